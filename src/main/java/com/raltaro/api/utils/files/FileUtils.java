package com.raltaro.api.utils.files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.Gson;

public class FileUtils {

	private static final Gson GSON = new Gson();

	private FileUtils() {
	}

	/**
	 * @return one JSON object per line, the form the Raltaro bulk metadata API takes
	 */
	public static String serialize(List<?> objects) {
		return objects.stream().map(GSON::toJson).collect(Collectors.joining("\n"));
	}

	public static File getTempFile(String suffix) throws IOException {
		return File.createTempFile("gbm", suffix);
	}
}
