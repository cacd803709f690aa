package com.raltaro.bi.looker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.StandInTest;
import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Each provider run after the ones the sync runs before it, against the Looker stand-in.
 */
class LookerProvidersTest extends StandInTest {

	/**
	 * These are step counts for runSteps, which are also one-based positions in its order list;
	 * REPORTS = 6 runs all six steps.
	 */
	private static final int USERS = 1, FOLDERS = 2, DATA_SOURCES = 3, DIMENSIONS = 4, MEASURES = 5, REPORTS = 6;
	private static final Set<String> REPORT_PNGS = Set.of("1_101.png", "1_102.png", "2_103.png", "2_105.png", "4_103.png");

	/** Runs the first steps of the sync's order and returns what the last of them serialized. */
	private static List<JSONObject> runSteps(LookerGBMProvider provider, int steps) throws Exception {
		// The getters are bound to this provider when the list is built. runSteps(provider,
		// FOLDERS) calls getUsers and then getFolders, and only the folders stream is parsed; the
		// users stream matters only through what it leaves in the store.
		List<Supplier<InputStream>> order = List.of(provider.getBIUser()::getUsers, provider.getBIFolder()::getFolders,
				provider.getBIDataSource()::getDataSources, provider.getBIDimensionProvider()::getDimensions,
				provider.getBIMeasure()::getMeasures, provider.getBIReport()::getReports);
		InputStream last = null;
		for (int i = 0; i < steps; i++) {
			last = order.get(i).get();
		}
		return lines(last);
	}

	private static List<Object> values(List<JSONObject> objects, String field) {
		List<Object> values = new ArrayList<>();
		for (JSONObject object : objects) {
			values.add(object.get(field));
		}
		return values;
	}

	/**
	 * Reads the shared store that the steps fill, after connect has emptied it.
	 */
	private static Object stored(String key) {
		return GBMObjectStore.getStore().get(key);
	}

	@Test
	void usersAreNamedByFirstAndLastNameOrEmail() throws Exception {
		connect("");
		List<JSONObject> users = runSteps(provider(), USERS);

		assertEquals(List.of("1", "2", "3"), values(users, "key"));
		// The third user is named by its email.
		assertEquals(List.of("Ann Lee", "Bo", "cy@example.com"), values(users, "name"));
		// The users map goes from user id to email, and it is what later steps use to find owners.
		assertEquals(Map.of("1", "ann.lee@example.com", "2", "bo@example.com", "3", "cy@example.com"), stored("users"));
	}

	@Test
	void usersThatCannotBeReadAreNotPassedOffAsRead() throws Exception {
		// a user without an email is still listed, but has no email to map
		((JSONObject) ((JSONArray) looker.data.get("users")).get(2)).remove("email");
		connect("");
		assertEquals(List.of("1", "2", "3"), values(runSteps(provider(), USERS), "key"));
		assertEquals(Map.of("1", "ann.lee@example.com", "2", "bo@example.com"), stored("users"));

		// refused users are not uploaded as none, and the folders still find a map of them
		looker.refused.add("GET users");
		// connect runs again to empty the store, so the folders below cannot be using the users
		// map from the first half of the test.
		connect("");
		LookerGBMProvider provider = provider();
		assertNull(provider.getBIUser().getUsers());
		assertEquals(List.of("1", "2", "4"), values(lines(provider.getBIFolder().getFolders()), "key"));
	}

	@Test
	void aRefusedDashboardIsLeftOutOfTheFoldersOnly() throws Exception {
		looker.refused.add("GET dashboards/2");
		connect("");

		// Only the refused dashboard 2 is missing, both from the folder lines and from
		// dashboardIds.
		assertEquals(List.of("1", "4"), values(runSteps(provider(), FOLDERS), "key"));
		assertEquals(List.of("1", "4"), stored("dashboardIds"));
	}

	@Test
	void foldersSkipDashboardsWithoutContentMetadataAndOwnerlessOnes() throws Exception {
		connect("");
		List<JSONObject> folders = runSteps(provider(), FOLDERS);

		// Dashboard 3 gives no folder, while dashboard 4 is kept with a null owner.
		assertEquals(List.of("1", "2", "4"), values(folders, "key"));
		assertEquals(Arrays.asList("ann.lee@example.com", "bo@example.com", null), values(folders, "owner"));
		JSONObject sales = folders.get(0);
		assertEquals("Sales overview", sales.get("name"));
		assertEquals("2019-04-01 12:34:56", sales.get("created_at"));
		assertEquals("2019-05-02 08:15:00", sales.get("last_updated"));
		assertEquals("project", sales.get("folder_type"));
		assertEquals("http://localhost:" + looker.getPort() + "/dashboards/1", sales.get("source_url"));
		assertEquals(List.of("1", "2", "4"), stored("dashboardIds"));
		// Dashboard ids map to the sets of connection names of their tiles; dashboard 4 has no
		// entry.
		assertEquals(Map.of("1", Set.of("warehouse", "analytics"), "2", Set.of("analytics")), stored("dashboardDatabaseMap"));
	}

	@Test
	void dataSourcesGoToTheirDashboardsAndUnmatchedOnesToTheRest() throws Exception {
		connect("");
		List<JSONObject> dataSources = runSteps(provider(), DATA_SOURCES);

		// A key is a connection name joined to its position in the output list, as the padding
		// test shows with warehouse_0, warehouse_1 and warehouse_2.
		assertEquals(List.of("warehouse_0", "analytics_1", "archive_2"), values(dataSources, "key"));
		// archive matches no dashboard's connections and is given dashboard 2, which had none
		assertEquals(List.of("1", "1", "2"), values(dataSources, "parent_folder_key"));
		// Dashboard 1 has two data sources (warehouse_0 and analytics_1), but this map holds a
		// single key per dashboard, and for dashboard 1 that key is analytics_1.
		Map<?, ?> dashboardDataSources = (Map<?, ?>) stored("dashboardDataSourceMap");
		assertEquals("analytics_1", dashboardDataSources.get("1"));
		assertEquals("archive_2", dashboardDataSources.get("2"));
	}

	@Test
	void dataSourcesArePaddedToOnePerDashboardWithTheFirstConnectionIfAny() throws Exception {
		JSONArray connections = (JSONArray) looker.data.get("connections");
		// Only the first connection, warehouse, is left.
		connections.subList(1, connections.size()).clear();
		connect("");
		List<JSONObject> dataSources = runSteps(provider(), DATA_SOURCES);

		// With three dashboards and one connection, the first connection is repeated with the next
		// position each time: warehouse_0 goes to dashboard 1, warehouse_1 to 2 and warehouse_2 to
		// 4.
		assertEquals(List.of("warehouse_0", "warehouse_1", "warehouse_2"), values(dataSources, "key"));
		assertEquals(List.of("1", "2", "4"), values(dataSources, "parent_folder_key"));
		// with no connection at all there is nothing to pad with
		connections.clear();
		connect("");
		// With no connections the step serializes no lines at all.
		assertEquals(List.of(), runSteps(provider(), DATA_SOURCES));
	}

	@Test
	void dimensionsComeFromEveryQueryOfEachTile() throws Exception {
		connect("");
		List<JSONObject> dimensions = runSteps(provider(), DIMENSIONS);

		assertEquals(List.of("1010", "1020", "1030", "1040", "1050"), values(dimensions, "key"));
		// The leading space and the spaced dash are part of the expected text.
		assertEquals(" Status  -  @public.orders.status", dimensions.get(0).get("description_at_source"));
		assertEquals("analytics_1", dimensions.get(0).get("data_source_key"));
		// the merged tile has no query of its own to describe its fields
		assertNull(dimensions.get(2).get("description_at_source"));
		Map<?, ?> reportTables = (Map<?, ?>) stored("reportTablesMap");
		// The seven dashboard_query keys are more than the five report keys. 2_104 and 4_104 come
		// from the second query of the merged tiles of dashboards 2 and 4.
		assertEquals(Set.of("1_101", "1_102", "2_103", "2_104", "2_105", "4_103", "4_104"), reportTables.keySet());
		assertEquals(Set.of("orders.status"), reportTables.get("1_101"));
		Map<?, ?> tileDimensions = (Map<?, ?>) stored("dimensionsMap");
		// This map is keyed by dashboard_tile (1_11 is tile 11 of dashboard 1), not by query as
		// reportTablesMap is. Both merged tiles, 2_21 and 4_21's counterpart 4_41, get the
		// dimensions of both merged queries.
		assertEquals(Set.of("1010"), tileDimensions.get("1_11"));
		assertEquals(Set.of("1030", "1040"), tileDimensions.get("2_21"));
		assertEquals(Set.of("1030", "1040"), tileDimensions.get("4_41"));
	}

	@Test
	void measuresComeFromEveryQueryOfEachTile() throws Exception {
		connect("");
		List<JSONObject> measures = runSteps(provider(), MEASURES);

		List<Object> keys = values(measures, "key");
		assertEquals(7, keys.size());
		assertEquals(List.of("101orders0", "102customers0"), keys.subList(0, 2));
		assertEquals("105campaigns0", keys.get(4));
		assertEquals("count", measures.get(0).get("expression"));
		assertEquals("Count  -  @public.orders.count", measures.get(0).get("description_at_source"));
		Map<?, ?> tileMeasures = (Map<?, ?>) stored("measuresMap");
		assertEquals(Set.of("101orders0"), tileMeasures.get("1_11"));
		// The keys for the merged tiles are taken from the serialized list by position instead of
		// being written out.
		assertEquals(Set.of(keys.get(2), keys.get(3)), tileMeasures.get("2_21"));
		assertEquals(Set.of(keys.get(5), keys.get(6)), tileMeasures.get("4_41"));
	}

	@Test
	void measuresOfAMergedTileWithItsOwnQueryAreKeyedByEachQuery() throws Exception {
		// tile 41 of dashboard 4 also names the merge's first query as its result_maker query
		JSONArray tiles = (JSONArray) ((JSONObject) ((JSONArray) looker.data.get("dashboards")).get(2)).get("elements");
		((JSONObject) tiles.get(0)).put("query_id", 103);
		connect("");
		runSteps(provider(), MEASURES);

		// Once the tile has a query of its own, its two measures are keyed by the ids of the
		// merge's two queries, 103 and 104.
		assertEquals(Set.of("103orders0", "104orders0"), ((Map<?, ?>) stored("measuresMap")).get("4_41"));
	}

	@Test
	void reportsTakeNameTypeOwnerAndKeysFromTheirTile() throws Exception {
		connect("");
		List<JSONObject> reports = runSteps(provider(), REPORTS);

		// the text tile gives no report; the merged tile is keyed by the merge's first query
		assertEquals(List.of("1_101", "1_102", "2_103", "2_105", "4_103"), values(reports, "key"));
		assertEquals(List.of("Orders by status", "Customers by country", "Orders and campaigns", "Spend by channel",
				"Orders and campaigns again"), values(reports, "name"));
		// The report at index 1 is the only one typed simple.
		assertEquals(List.of("dashboard", "simple", "dashboard", "dashboard", "dashboard"), values(reports, "report_type"));
		assertEquals(Arrays.asList("ann.lee@example.com", "ann.lee@example.com", "bo@example.com", "bo@example.com", null),
				values(reports, "owner"));
		JSONObject orders = reports.get(0);
		assertEquals(List.of("1010"), orders.get("dimension_keys"));
		assertEquals(List.of("101orders0"), orders.get("measure_keys"));
		assertEquals(List.of("analytics_1"), orders.get("data_source_keys"));
		assertEquals("2019-04-01 12:40:00", orders.get("created_at"));
		assertEquals("2019-04-20 16:00:00", orders.get("last_updated"));
		assertEquals("http://localhost:" + looker.getPort() + "/x/101", orders.get("source_url"));
		assertEquals("", reports.get(2).get("source_url"));
		// Tile keys (dashboard_tile) map to report keys (dashboard_query); the text tile has no
		// entry.
		assertEquals(Map.of("1_11", "1_101", "1_12", "1_102", "2_21", "2_103", "2_22", "2_105", "4_41", "4_103"),
				stored("dashboardDashboardElementMap"));
	}

	/**
	 * All six steps run so that getImages finds every report in the store.
	 */
	private LookerGBMProvider providerThroughReports(String settings) throws Exception {
		connect(settings);
		LookerGBMProvider provider = provider();
		runSteps(provider, REPORTS);
		return provider;
	}

	@Test
	void imagesArePngsOfEachReportsQuery() throws Exception {
		Map<String, InputStream> images = providerThroughReports("").getImages().getImages();

		assertEquals(REPORT_PNGS, images.keySet());
		for (InputStream image : images.values()) {
			try (InputStream in = image) {
				// Each image must start with a PNG signature; bytes 1 to 3 spell PNG.
				assertEquals("PNG", new String(in.readNBytes(4), 1, 3));
			}
		}
	}

	@Test
	void imagesAreNullWhenLoadImagesIsOffOrThePngFails() throws Exception {
		Map<String, InputStream> imagesOff = providerThroughReports(";load.images=false").getImages().getImages();
		LookerGBMProvider provider = providerThroughReports("");
		looker.stop();
		Map<String, InputStream> imagesFailed = provider.getImages().getImages();

		for (Map<String, InputStream> images : List.of(imagesOff, imagesFailed)) {
			// In both cases every report key is still present, each with a null stream.
			assertEquals(REPORT_PNGS, images.keySet());
			assertTrue(images.values().stream().allMatch(Objects::isNull));
		}
	}

	@Test
	void lineageLinksCatalogTablesToReportsAndLogsTheirSql() throws Exception {
		connect("");
		LookerGBMProvider provider = provider();
		// Lineage is generated after the dimensions step; the reports step is not run.
		runSteps(provider, DIMENSIONS);
		provider.generateLineage();

		List<JSONObject> lineage = lines(new File(out, "lineage.jsonl"));
		JSONObject orders = null;
		Set<Object> targets = new HashSet<>();
		for (JSONObject line : lineage) {
			// A target key is the source id 5, then bi_report, then the report key.
			Object target = ((JSONObject) ((JSONArray) line.get("target_tables")).get(0)).get("key");
			targets.add(target);
			if (target.equals("5.bi_report.1_101")) {
				orders = line;
			}
		}
		// orders is not among the tables of Analytics, dashboard 2's only catalog data source, and
		// dashboard 4, whose only data tile is a merged result, has no connections at all
		assertEquals(Set.of("5.bi_report.1_101", "5.bi_report.1_102", "5.bi_report.2_104", "5.bi_report.2_105"), targets);
		assertEquals("1.public.orders", ((JSONObject) ((JSONArray) orders.get("source_tables")).get(0)).get("key"));
		String sql = "SELECT  orders.status AS \"orders.status\",  COUNT(*) AS \"orders.count\" FROM public.orders AS orders GROUP BY 1";
		assertEquals(sql, orders.get("query"));
		// The logged entry is matched by its SQL text; get() fails the test if no such entry was
		// logged.
		JSONObject logged = lines(new File(out, "query_log/1.jsonl")).stream()
				.filter(entry -> sql.equals(entry.get("text"))).findFirst().get();
		assertEquals("sess1", logged.get("sessionId"));
		assertEquals("public", logged.get("defaultDatabases"));
	}
}
