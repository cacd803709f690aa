package com.raltaro.api.utils.gbm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.StandInTest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class GBMSyncManagerTest extends StandInTest {

	/**
	 * One PNG per report, named by its report key (dashboard id, then query id), for example
	 * 1_101.png for query 101 of dashboard 1.
	 */
	private static final Set<String> REPORT_PNGS = Set.of("1_101.png", "1_102.png", "2_103.png", "2_105.png", "4_103.png");

	private File uploaded() {
		return new File(out, "bi_server/5");
	}

	private Set<String> uploadedNames() {
		return new TreeSet<>(Arrays.asList(uploaded().list()));
	}

	@Test
	void fullSyncUploadsMetadataImagesLineageAndQueryLog() throws Exception {
		connect("");
		new GBMSyncManager().startProcess();

		Set<String> expected = new TreeSet<>(REPORT_PNGS);
		expected.addAll(Set.of("bi_user", "bi_folder", "bi_datasource", "bi_dimension", "bi_measure", "bi_report"));
		assertEquals(expected, uploadedNames());
		assertEquals(5, lines(new File(uploaded(), "bi_report")).size());
		byte[] png = Files.readAllBytes(new File(uploaded(), "1_101.png").toPath());
		// Bytes 1 to 3 of a PNG signature spell PNG; byte 0 is not ASCII, so it is skipped.
		assertEquals("PNG", new String(png, 1, 3));
		assertEquals(4, lines(new File(out, "lineage.jsonl")).size());
		assertEquals(2, lines(new File(out, "query_log/1.jsonl")).size());
		assertEquals(2, lines(new File(out, "query_log/2.jsonl")).size());
	}

	@Test
	void reportsWithoutImagesGetTheDefaultPicture() throws Exception {
		connect(";load.images=false");
		new GBMSyncManager().startProcess();

		byte[] placeholder;
		// The placeholder is read from the same classpath resource that each report picture must
		// equal byte for byte.
		try (InputStream in = GBMSyncManager.class.getResourceAsStream("/Samples/Sisense/image_not_available.png")) {
			placeholder = in.readAllBytes();
		}
		for (String png : REPORT_PNGS) {
			assertArrayEquals(placeholder, Files.readAllBytes(new File(uploaded(), png).toPath()), png);
		}
	}

	@Test
	void removeOldDefaultsToTrueAndFalseKeepsEarlierFiles() throws Exception {
		// The stale file is made before the first sync. With remove.old left at its default the
		// sync deletes it; the second run, with remove.old=false, keeps it while still uploading
		// bi_report.
		File stale = new File(uploaded(), "stale.png");
		uploaded().mkdirs();

		Files.write(stale.toPath(), new byte[] { 1 });
		connect("");
		new GBMSyncManager().startProcess();
		assertFalse(stale.exists());

		Files.write(stale.toPath(), new byte[] { 1 });
		connect(";remove.old=false");
		new GBMSyncManager().startProcess();
		assertTrue(stale.exists());
		assertTrue(uploadedNames().contains("bi_report"));
	}

	@Test
	void wrongClientSecretLeavesTheCallsUnauthorisedWithoutCrashing() throws Exception {
		connect(";bi.client.secret=wrong");
		new GBMSyncManager().startProcess();

		// the refused users are not uploaded as an empty list
		assertEquals(Set.of("bi_dimension", "bi_measure"), uploadedNames());
		assertFalse(new File(out, "lineage.jsonl").exists());
	}
}
