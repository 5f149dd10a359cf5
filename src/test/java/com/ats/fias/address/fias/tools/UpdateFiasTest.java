/*
 * Runs UpdateFias commands against DownloadServiceStub: the usage text, the online list,
 * downloading full and delta updates into the data folder, cleanup by age and the error messages.
 * setUp empties both folders and publishes versions 100, 101 and 102, with version 100's folder
 * dated 90 days back.
 */
package com.ats.fias.address.fias.tools;

import static com.ats.fias.address.fias.tools.Fixtures.data;
import static com.ats.fias.address.fias.tools.Fixtures.out;
import static com.ats.fias.address.fias.tools.Fixtures.update;
import static com.ats.fias.address.fias.tools.Fixtures.updateFias;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateFiasTest {

	@BeforeEach
	void setUp() throws Exception {
		Fixtures.setUp();
		// The folder time is set after the archives are written. It gives the date in the listed
		// text, and at 90 days it is older than the two months used by
		// cleansUpdatesOlderThanMonths.
		update(100).toFile().setLastModified(System.currentTimeMillis() - 90L * 24 * 3600 * 1000);
		update(101);
		update(102);
	}

	private static String[] dataFolder() {
		// Sorted because File.list gives names in no fixed order.
		String[] names = data.toFile().list();
		Arrays.sort(names);
		return names;
	}

	@Test
	void noOptionsPrintsUsage() throws Exception {
		// An array, so the lambda can store the exit code.
		int[] exitCode = new int[1];
		String usage = out(() -> exitCode[0] = new UpdateFias(new String[0]).showHeplFormatter());
		assertEquals(1, exitCode[0]);
		assertTrue(usage.contains("Параметры запуска обновления индекса ФИАС"));
		assertTrue(usage.contains("--online-view"));
	}

	@Test
	void listsOnlineUpdates() throws Exception {
		String list = out(() -> assertEquals(0, updateFias("-V").showOnlineUpdateList()));
		// Each line reads " ==> Обновление  <version>, БД ФИАС от dd.mm.yyyy", with two spaces
		// before the version. (?s) lets .* cross lines, and \R matches any line break.
		assertTrue(list.matches("(?s) ==> Обновление  100, БД ФИАС от \\d\\d\\.\\d\\d\\.\\d{4}\\R ==> Обновление  101, .*102, .*"), list);
	}

	@Test
	void downloadsNewestFullUpdateUnpackedAndCompressed() throws Exception {
		// With no version after -O, the newest, 102, is taken, and only its folder is created.
		updateFias("-O", "-s", data.toString()).downloadFullUpdate();
		assertArrayEquals(new String[] { "102-full" }, dataFolder());
		assertArrayEquals(new String[] { "FILE102.TXT.gz" }, data.resolve("102-full").toFile().list());
	}

	@Test
	void downloadsGivenFullUpdateThenDeltasAfterIt() throws Exception {
		updateFias("-O", "100", "-s", data.toString()).downloadFullUpdate();
		// -o without a version is expected to fetch the deltas after the newest full update on
		// disk: 101 and 102.
		updateFias("-o", "-s", data.toString()).downloadDeltaUpdate();
		assertArrayEquals(new String[] { "100-full", "101", "102" }, dataFolder());
		assertArrayEquals(new String[] { "FILE101.TXT.gz" }, data.resolve("101").toFile().list());
	}

	@Test
	void deltasUpToGivenVersionAfterNewestOnDisk() throws Exception {
		// Empty folders are enough to mark 100-full and 101 as present. With a limit of 102, delta
		// 103 is not fetched even though it is listed.
		data.resolve("100-full").toFile().mkdir();
		data.resolve("101").toFile().mkdir();
		update(103);
		updateFias("-o", "102", "-s", data.toString()).downloadDeltaUpdate();
		assertArrayEquals(new String[] { "100-full", "101", "102" }, dataFolder());
	}

	@Test
	void cleansUpdatesOlderThanMonths() throws Exception {
		// These folders are all new, so removing both 100 folders follows the 90-day date the
		// service lists for version 100, not the folders' own times.
		for (String name : new String[] { "100-full", "100", "101", "102" }) {
			data.resolve(name).toFile().mkdir();
		}
		updateFias("-C", "2", "-s", data.toString()).cleanOlderUpdates();
		assertArrayEquals(new String[] { "101", "102" }, dataFolder());
	}

	@Test
	void errorPaths() throws Exception {
		// data is empty, so there is no full update to fetch deltas after.
		assertEquals("Не найдено откуда обновлять, нечего обновлять", assertThrows(IOException.class,
				() -> updateFias("-o", "-s", data.toString()).downloadDeltaUpdate()).getMessage());
		// Version 999 is not in the service list.
		assertEquals("Нет такого обновления", assertThrows(IOException.class,
				() -> updateFias("-O", "999", "-s", data.toString()).downloadFullUpdate()).getMessage());
		// A newer full update on disk makes fetching full 100 an error.
		data.resolve("101-full").toFile().mkdir();
		assertEquals("Уже есть более свежее полное обновление", assertThrows(IOException.class,
				() -> updateFias("-O", "100", "-s", data.toString()).downloadFullUpdate()).getMessage());
		// The error comes from updateFias itself, before any action method runs.
		assertEquals("Папка источник не найдена", assertThrows(IOException.class,
				() -> updateFias("-s", "/no/such/folder")).getMessage());
	}
}
