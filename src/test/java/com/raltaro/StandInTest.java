package com.raltaro;

import com.raltaro.api.utils.PropHelper;
import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.api.utils.gbm.GBMObjectStore;
import com.raltaro.bi.looker.LookerGBMProvider;
import com.raltaro.spider.jdbc.LookerDriver;
import com.raltaro.stubs.LookerApiStub;
import com.raltaro.stubs.RaltaroCatalogStub;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts both stand-ins on free ports for each test, with a fresh catalog output folder.
 */
public abstract class StandInTest {

	protected LookerApiStub looker;
	protected RaltaroCatalogStub catalog;
	protected File out;

	@BeforeEach
	void startStandIns() throws Exception {
		// A new temporary folder per test keeps the uploads of one test out of the folder listings
		// and line counts of the next.
		out = Files.createTempDirectory("catalog").toFile();
		looker = new LookerApiStub(stubFile("looker-data.json"), 0);
		catalog = new RaltaroCatalogStub(stubFile("raltaro-data.json"), out, 0);
	}

	@AfterEach
	void stopStandIns() {
		looker.stop();
		catalog.stop();
	}

	protected static File stubFile(String name) {
		// The basedir system property is used when set; otherwise the path is resolved from the
		// working directory, so data files are found under stubs/ in either case.
		return new File(System.getProperty("basedir", "."), "stubs/" + name);
	}

	/**
	 * Hands the settings over as a JDBC host does, after emptying what earlier runs left in the
	 * store; a setting in extra (";key=value") wins over the default before it.
	 */
	protected Connection connect(String extra) throws Exception {
		// The store is reached through a static getter and outlives a single test. Its maps
		// (users, dashboardIds and so on) are reset to null so that a step cannot read what an
		// earlier connect or test left there.
		GBMObjectStore store = GBMObjectStore.getStore();
		for (String key : store.keys()) {
			store.put(key, null);
		}
		// Loading LookerDriver lets DriverManager find a driver for the jdbc:looker URL built
		// below.
		Class.forName(LookerDriver.class.getName());
		String looker = "http://localhost:" + this.looker.getPort();
		// The source id is spelled bi_source_id here but read back as bi.source.id. Because extra
		// is appended last, connect(";load.images=false") produces
		// "...;load.images=true;load.images=false", and false is the value stored.
		return DriverManager.getConnection("jdbc:looker;raltaro.base.url=http://localhost:" + catalog.getPort()
				+ "/;auth.token=raltaro-demo-token;bi_source_id=5;bi.api.url=" + looker + "/;bi.base.url=" + looker
				+ ";bi.client.id=looker-demo-client;bi.client.secret=looker-demo-secret;load.images=true" + extra);
	}

	/** A provider set up from the settings as GBMSyncManager sets it up. */
	protected static LookerGBMProvider provider() throws Exception {
		PropHelper helper = PropHelper.getHelper();
		Properties properties = helper.getProperties();
		// The source id is read with dots, under the same key that LookerDriverTest shows the
		// URL's bi_source_id being stored as.
		GBMConfig config = new GBMConfig(helper.getBaseURL(), helper.getToken(), properties.getProperty("bi.source.id"), null);
		config.setBiBaseURL(properties.getProperty("bi.base.url"));
		config.setBiApiURL(properties.getProperty("bi.api.url"));
		config.setClientId(properties.getProperty("bi.client.id"));
		config.setClientSecret(properties.getProperty("bi.client.secret"));
		config.setProperties(properties);
		LookerGBMProvider provider = new LookerGBMProvider();
		provider.setConfig(config);
		// The providers are set up here because runSteps and the image and lineage tests call the
		// provider's getters straight away.
		provider.setupProviders();
		return provider;
	}

	protected static List<JSONObject> lines(InputStream stream) throws Exception {
		return lines(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
	}

	protected static List<JSONObject> lines(File file) throws Exception {
		return lines(Files.readString(file.toPath()));
	}

	private static List<JSONObject> lines(String text) throws Exception {
		List<JSONObject> lines = new ArrayList<>();
		// Each non-blank line must hold one JSON object. Blank lines, such as the one left after a
		// trailing newline, are skipped instead of failing the parse.
		for (String line : text.split("\n")) {
			if (!line.isBlank()) {
				lines.add((JSONObject) new JSONParser().parse(line));
			}
		}
		return lines;
	}
}
