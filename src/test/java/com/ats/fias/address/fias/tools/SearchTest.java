/*
 * Runs searches against region 77, which indexRegion77 re-indexes before every test. Some tests go
 * through the FiasService methods; others build queries with SolrQueryBuilder and run them through
 * SolrService, mapping the results to FiasEntry.
 */
package com.ats.fias.address.fias.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ats.fias.address.common.FiasEntry;
import com.ats.fias.address.model.SearchPreset;
import com.ats.fias.address.solr.SolrQueryBuilder;

class SearchTest {
	/**
	 * The full address expected for house h1 from region77: region r1, city c1, street s1, house
	 * 7, building 2, structure 1.
	 */
	private static final String HOUSE = "Москва г, г. Зеленоград, ул. Тверская, д. 7, к. 2, стр. 1";
	private FiasService fias;

	@BeforeEach
	void setUp() throws Exception {
		fias = Fixtures.indexRegion77();
	}

	@Test
	void matchedAddresses() throws Exception {
		assertTrue(fias.getMatchedAddresses("Тверская 7").contains(HOUSE));
		// Blank input is expected to give an empty list.
		assertEquals(List.of(), fias.getMatchedAddresses(" "));
	}

	@Test
	void fullMatchedAddressIsTheBest() throws Exception {
		assertEquals(HOUSE, fias.getFullMatchedAddress("Зеленоград, Тверская 7").getFullAddress());
	}

	@Test
	void autoComplete() throws Exception {
		// The order of the results is asserted exactly, not just their content.
		assertEquals(List.of("Московская обл", "Москва г"), fias.getAutoComplete(Map.of("field", "region", "region", "моск")));
		assertEquals(List.of("Тверская"), fias.getAutoComplete(Map.of("field", "street", "city", "Зеленоград", "street", "Тв")));
		// Вороново belongs to district Троицкий, so the prefix "В" is narrowed by the district
		// prefix "Троиц".
		assertEquals(List.of("Вороново"), fias.getAutoComplete(Map.of("field", "city", "district", "Троиц", "city", "В")));
		assertEquals(List.of(), fias.getAutoComplete(Map.of("field", "")));
	}

	@Test
	void findsEntryById() throws Exception {
		// Houses have ids "H-" plus HOUSEGUID, and address objects have "A-" plus AOGUID.
		assertEquals(HOUSE, fias.findSameHouse("H-h1").getFullAddress());
	}

	@Test
	void converterIndexesRegionsInBackground() throws Exception {
		// Deleting the region first means that finding h1 at the end proves the converter rebuilt
		// the index.
		fias.deleteRegion("77");
		// A region or version that is not a number is expected to give the "not started" message.
		assertEquals("Fias convert not started!", fias.startFiasConverter("abc", "0"));
		assertEquals("Fias convert not started!", fias.startFiasConverter("77", "abc"));
		assertEquals("Fias convert to Solr start!", fias.startFiasConverter("77", "0"));
		FiasEntry region = null;
		// Polls up to 100 times at 200 ms, about 20 seconds. If the region never appears, region
		// stays null and the next line fails with NullPointerException.
		for (int i = 0; i < 100 && (region == null || !region.isIndexUpdateVersionFinished()); i++) {
			Thread.sleep(200);
			region = fias.getRegion("77");
		}
		assertEquals(Fixtures.N, region.getIndexUpdateVersion());
		assertTrue(region.isIndexUpdateVersionFinished());
		assertEquals(HOUSE, fias.findSameHouse("H-h1").getFullAddress());
	}

	@Test
	void freeSearchFindsHouse() throws Exception {
		// Exactly one hit is expected: the house, not the street that is also named Тверская.
		SolrQuery query = SolrQueryBuilder.query().setToken("Тверская 7").withFreeSearch().build2();
		List<FiasEntry> found = new SolrService().query(query).getBeans(FiasEntry.class);
		assertEquals(List.of(HOUSE), found.stream().map(FiasEntry::getFullAddress).collect(Collectors.toList()));
	}

	@Test
	void tokensAsFilterOnly() throws Exception {
		SolrQuery query = SolrQueryBuilder.query().setToken("Тверская").withTokenAsFilter().build2();
		List<FiasEntry> found = new SolrService().query(query).getBeans(FiasEntry.class);
		// The results are sorted before comparing, so the order Solr returns doesn't matter.
		assertEquals(List.of("Москва г, г. Зеленоград, ул. Тверская", HOUSE),
				found.stream().map(FiasEntry::getFullAddress).sorted().collect(Collectors.toList()));
	}

	@Test
	void tokenSearchWithPresetCity() throws Exception {
		// Параметры вызывающего: только город
		SearchPreset preset = (SearchPreset) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SearchPreset.class },
				(proxy, method, args) -> method.getName().equals("getCity") ? "Зеленоград" : null);
		// The proxy answers getCity with "Зеленоград" and every other method with null; a preset
		// method with a primitive return type would fail on unboxing if the builder called it.
		SolrQuery query = SolrQueryBuilder.query().setToken("Тверская").withPreset(preset).build2();
		List<FiasEntry> found = new SolrService().query(query).getBeans(FiasEntry.class);
		assertEquals(List.of("Москва г, г. Зеленоград, ул. Тверская", HOUSE),
				found.stream().map(FiasEntry::getFullAddress).sorted().collect(Collectors.toList()));
	}
}
