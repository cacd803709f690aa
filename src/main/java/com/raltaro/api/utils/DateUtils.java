package com.raltaro.api.utils;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtils {

	private static final DateTimeFormatter OUTPUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private DateUtils() {
	}

	/**
	 * @param isoDate an ISO-8601 time with offset, e.g. 2019-04-01T12:34:56.000+00:00
	 * @return the same time as yyyy-MM-dd HH:mm:ss, e.g. 2019-04-01 12:34:56
	 */
	public static String getDateInStringFormat(String isoDate) {
		return OffsetDateTime.parse(isoDate).format(OUTPUT);
	}
}
