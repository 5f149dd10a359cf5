/*
 * Checks what indexing region 77 puts into Solr: ids, parent links, levels, rows that are skipped
 * and houses expanded from an interval. Further tests cover a delta applied after the full update,
 * a gap in the delta chain, deleting a region and write errors when Solr is unreachable. Each test
 * starts from the index built by indexRegion77 and adds its own updates to the shared data and
 * updates folders.
 */
package com.ats.fias.address.fias.tools;

import static com.ats.fias.address.fias.tools.Fixtures.N;
import static com.ats.fias.address.fias.tools.Fixtures.data;
import static com.ats.fias.address.fias.tools.Fixtures.out;
import static com.ats.fias.address.fias.tools.Fixtures.updateFias;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ats.fias.address.common.FiasEntry;

class SolrIndexTest {
	private FiasService fias;

	@BeforeEach
	void setUp() throws Exception {
		fias = Fixtures.indexRegion77();
	}

	/**
	 * Gives null when findSameHouse finds nothing, so assertNull checks that an id is not in the
	 * index.
	 */
	private String fullAddress(String id) throws Exception {
		FiasEntry entry = fias.findSameHouse(id);
		return entry == null ? null : entry.getFullAddress();
	}

	private long count(String query) throws Exception {
		// Runs a raw Solr query and returns only the total hit count.
		return new SolrService().query(new SolrQuery(query)).getResults().getNumFound();
	}

	@Test
	void indexesRegionFromFullUpdate() throws Exception {
		FiasEntry region = fias.getRegion("77");
		assertEquals("Москва г", region.getFullAddress());
		assertEquals(N, region.getIndexUpdateVersion());
		assertTrue(region.isIndexUpdateVersionFinished());
		// A full address is built by following parents, for example s2 to v1 to d1 to r1.
		assertEquals("Москва г, р-н Троицкий", fullAddress("A-d1"));
		assertEquals("Москва г, г. Зеленоград, ул. Тверская", fullAddress("A-s1"));
		assertEquals("Москва г, р-н Троицкий, с. Вороново, ул. Лесная", fullAddress("A-s2"));
		FiasEntry house = fias.findSameHouse("H-h1");
		assertEquals("Москва г, г. Зеленоград, ул. Тверская, д. 7, к. 2, стр. 1", house.getFullAddress());
		// HOUSENUM 7, BUILDNUM 2 as "к." and STRUCNUM 1 as "стр.".
		assertEquals("7, к. 2, стр. 1", house.getHouse());
		assertEquals("A-s1", house.getParentId());
		assertEquals("A-d1", fias.findSameHouse("A-v1").getParentId());
		assertEquals("A-r1", fias.findSameHouse("A-d1").getParentId());
		assertEquals("A-r1", fias.findSameHouse("A-c1").getParentId());
		// A house from interval i1 has the id "H-i1-I-" plus its number, and its postal code comes
		// from the HOUSEINT row.
		assertEquals("Москва г, р-н Троицкий, с. Вороново, ул. Лесная, д. 9", fullAddress("H-i1-I-9"));
		assertEquals("108800", fias.findSameHouse("H-i1-I-9").getPostalCode());
		// Odd numbers from 1 to 9 give 1, 3, 5, 7 and 9, which is five documents.
		assertEquals(5, count("id:H-i1-I-*"));
	}

	@Test
	void indexRulesLevelsSkippedRowsAndHousePlainCode() throws Exception {
		// AOLEVEL 4 is expected as CITY and AOLEVEL 6 as VILLAGE.
		assertEquals("CITY", fias.findSameHouse("A-c1").getLevel());
		assertEquals("VILLAGE", fias.findSameHouse("A-v1").getLevel());
		assertEquals("Зеленоград", fias.findSameHouse("A-s1").getCity());
		// неактуальная улица, улица без родителя, объект другого региона
		assertNull(fullAddress("A-s3"));
		assertNull(fullAddress("A-s4"));
		assertNull(fullAddress("A-x1"));
		// код дома: 15 знаков кода улицы и счётчик COUNTER
		assertEquals("7700000100000010005", fias.findSameHouse("H-h1").getPlainCode());
		// нечётные 1..9 включая INTEND
		assertEquals(0, count("id:(H-i1-I-2 OR H-i1-I-11)"));
		// INTSTART itself is included.
		assertEquals(1, count("id:H-i1-I-1"));
	}

	@Test
	void solrWriteFailureIsAnError() throws Exception {
		// Solr не отвечает: сохранение и удаление - ошибки, а не молчаливый успех
		Path down = Files.writeString(Fixtures.root.resolve("solr-down.properties"),
				"solr.url=http://127.0.0.1:1/solr/fias\nsolr.max-connection-total=1\nsolr.max-connection-host=1\n");
		// Port 1 on localhost has nothing listening, and the pool allows one connection. The
		// original config is restored before the asserts, so the expected failures hold only if
		// noSolr keeps the Solr settings it was built with.
		Config.loadConfig(down.toString());
		FiasService noSolr = new FiasService();
		Config.loadConfig(Fixtures.root.resolve("config.properties").toString());
		// Both writing and deleting must throw SolrServerException instead of returning normally.
		assertThrows(SolrServerException.class, () -> noSolr.processFiasFiles(data.resolve(N + "-full"), "77", N));
		assertThrows(SolrServerException.class, () -> noSolr.deleteRegion("77"));
	}

	/** Дельта version в data и в списке заглушки: файл AS_ADDROBJ, сжатый gzip */
	private static void delta(int version, String... objects) throws Exception {
		// The version gets a folder in updates, so the service lists it, and a folder in data with
		// the gzipped XML, as if it had already been downloaded.
		Files.createDirectories(Fixtures.updates.resolve(String.valueOf(version)));
		Path file = Files.createDirectories(data.resolve(String.valueOf(version))).resolve("AS_ADDROBJ_20261211_6f1e.XML.gz");
		try (Writer xml = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(file)), StandardCharsets.UTF_8)) {
			xml.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AddressObjects>");
			for (String object : objects) {
				// Each object becomes one Object element; CODE, STREETCODE and the other codes are
				// the same for every object.
				xml.write("<Object " + object + " CODE=\"77000001000000500\" STREETCODE=\"0005\" PLANCODE=\"0000\" DIVTYPE=\"0\" OKATO=\"45\" POSTALCODE=\"101000\"/>\n");
			}
			xml.write("</AddressObjects>");
		}
	}

	private static String object(String guid, String parent, int level, String name, String shortName, String region, int live) {
		// Values are inserted without XML escaping, so names must not contain quotes or '&'.
		return String.format("AOGUID=\"%s\" PARENTGUID=\"%s\" AOLEVEL=\"%d\" OFFNAME=\"%s\" SHORTNAME=\"%s\" REGIONCODE=\"%s\" LIVESTATUS=\"%d\"",
				guid, parent, level, name, shortName, region, live);
	}

	@Test
	void appliesDeltaUpdatesInOrder() throws Exception {
		// Renames s1 and adds s5. s6 comes before its parent v2 in the same file and must still
		// resolve through it. s7 is inactive and x2 belongs to region 50; both are expected to
		// stay out of the index.
		delta(N + 1, object("s1", "c1", 7, "Тверская-Ямская", "ул", "77", 1),
				object("s5", "c1", 7, "Новая", "ул", "77", 1),
				object("s6", "v2", 7, "Садовая", "ул", "77", 1),
				object("v2", "d1", 6, "Марушкино", "д", "77", 1),
				object("s7", "c1", 7, "Закрытая", "ул", "77", 0),
				object("x2", "x1", 7, "Чужая", "ул", "50", 1));
		// After applying the delta, the region's index version is expected to move from N to N+1.
		updateFias("-u", "77", "-s", data.toString()).updateSolrIndex();
		assertEquals("Москва г, г. Зеленоград, ул. Тверская-Ямская", fullAddress("A-s1"));
		assertEquals("Москва г, г. Зеленоград, ул. Новая", fullAddress("A-s5"));
		assertEquals("Москва г, р-н Троицкий, д. Марушкино", fullAddress("A-v2"));
		assertEquals("Москва г, р-н Троицкий, д. Марушкино, ул. Садовая", fullAddress("A-s6"));
		assertNull(fullAddress("A-s7"));
		assertNull(fullAddress("A-x2"));
		FiasEntry region = fias.getRegion("77");
		assertEquals(N + 1, region.getIndexUpdateVersion());
		assertTrue(region.isIndexUpdateVersionFinished());
	}

	@Test
	void missingDeltaEndsTheChain() throws Exception {
		// N+1 is listed by the service but has nothing in data, so the chain is expected to stop
		// at N: the object from N+2 is not indexed and the version stays N.
		Files.createDirectories(Fixtures.updates.resolve(String.valueOf(N + 1)));
		delta(N + 2, object("s5", "c1", 7, "Новая", "ул", "77", 1));
		updateFias("-u", "77", "-s", data.toString()).updateSolrIndex();
		assertNull(fullAddress("A-s5"));
		assertEquals(N, fias.getRegion("77").getIndexUpdateVersion());
	}

	@Test
	void deletesRegionFromIndex() throws Exception {
		// The confirmation is printed to System.out, so it is captured. Region 98 was never
		// indexed and is expected to print nothing.
		String deleted = out(() -> updateFias("-D", "77", "-s", data.toString()).deleteSolrIndex());
		assertEquals("Регион 77 - Москва г удалён из индекса SOLR.", deleted.trim());
		assertEquals(0, count("regionCode_s:77"));
		assertEquals("", out(() -> updateFias("-D", "98", "-s", data.toString()).deleteSolrIndex()));
	}
}
