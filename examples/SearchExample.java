// Пример вызывающей программы библиотеки поиска адресов ФИАС (FiasService, SolrQueryBuilder).
// Запуск из корня проекта (config.properties), с Solr, где проиндексирован регион:
//   java -cp "target/classes:target/lib/*" examples/SearchExample.java <слова адреса>

import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;

import com.ats.fias.address.common.FiasEntry;
import com.ats.fias.address.fias.tools.FiasService;
import com.ats.fias.address.fias.tools.SolrService;
import com.ats.fias.address.solr.SolrQueryBuilder;

public class SearchExample {

	/**
	 * Joins all arguments into one search string, while args[0] alone is reused below as the
	 * autocomplete prefix, so at least one argument is required.
	 */
	public static void main(String[] args) throws Exception {
		String words = String.join(" ", args);
		FiasService fias = new FiasService();

		System.out.println("getMatchedAddresses: " + fias.getMatchedAddresses(words));
		FiasEntry best = fias.getFullMatchedAddress(words);
		System.out.println("getFullMatchedAddress: " + (best == null ? null : best.getFullAddress()));
		System.out.println("getAutoComplete(region): " + fias.getAutoComplete(Map.of("field", "region", "region", args[0])));
		// Street autocomplete and the same-house lookup both need the best full match, so they run
		// only when one was found and it has a city.
		if (best != null && best.getCity() != null) {
			System.out.println("getAutoComplete(street): "
					+ fias.getAutoComplete(Map.of("field", "street", "city", best.getCity(), "street", args[0])));
			System.out.println("findSameHouse(" + best.getId() + "): " + fias.findSameHouse(best.getId()).getFullAddress());
		}

		// Builds a free-search query for the same words without going through FiasService, then
		// maps each returned document to a FiasEntry and prints its full address.
		SolrQuery query = SolrQueryBuilder.query().setToken(words).withFreeSearch().build2();
		for (FiasEntry entry : new SolrService().query(query).getBeans(FiasEntry.class)) {
			System.out.println("SolrQueryBuilder: " + entry.getFullAddress());
		}
	}
}
