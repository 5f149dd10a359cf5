/*
 * Builds and queries a Solr index of address entries taken from address-register data. Queries
 * turn free text or autocomplete fields into Solr prefix queries sorted by score and then by
 * shorter full address. Full conversion reads one region's ADDROB DBF first and keeps the entries
 * in memory, keyed by id. HOUSEINT and HOUSE rows then find their parent in that map, so that read
 * must come first. Delta updates read XML objects, resolve parents from the same run or from the
 * index, and save everything in one batch. Every write goes through saveFiasEntry, which commits
 * after each batch.
 */
package com.ats.fias.address.fias.tools;

import com.ats.fias.address.common.FiasEntry;
import com.ats.fias.address.common.FiasLevel;
import com.ats.fias.address.common.FiasRegion;
import com.ats.fias.address.fias.dbf.AddrObjField;
import com.ats.fias.address.fias.dbf.HouseField;
import com.ats.fias.address.fias.dbf.HouseIntField;
import com.ats.fias.address.fias.dbf.HouseIntervalStatus;
import com.ats.fias.address.fias.xml.ReaderXmlAddressObject;
import com.ats.fias.address.solr.SolrQueryBuilder;
import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FiasService {
	/**
	 * Solr field names and the filter that the queries and sorts below build on; FULL_ADDRESS is
	 * both the searched text field and the field returned by getMatchedAddresses.
	 */
	private static final String FULL_ADDRESS = "fullAddress_t";
	private static final String CITY = "city_s";
	private static final String DISTRICT = "district_s";
	private static final String STREET = "street_s";
	private static final String FIAS_FILTER = "entityname_s:Fias";
	private static final String FULL_ADDRESS_LENGTH = "fullAddressLength_i";
	private static final String DESC_SORT_FIELD = "score";

	/**
	 * Batch size for Solr writes; processHouses also uses it to decide how often it refreshes
	 * progress.
	 */
	private static final int SOLR_BULK_SIZE = 200;
	/**
	 * Upper bound on the house numbers an interval row is expanded into, whatever its INTEND says.
	 */
	private static final int MAX_HOUSENUM = 300;
	/**
	 * Buffer size in bytes (20 MiB) for the buffered streams wrapped around DBF input.
	 */
	private static final int DBF_FS_BUFFER = 20 * 1024 * 1024;
	/**
	 * Percentage of HOUSE rows read in the latest processHouses run; it is updated only every
	 * SOLR_BULK_SIZE rows.
	 */
	private double PROGRESS = 0;

	private SolrService solrService;

	private Logger log;
	
	private static final DateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");


	/**
	 * A single worker thread, so conversions started by startFiasConverter run one after another
	 * in submit order and never overlap.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();


	public FiasService() {
		this.solrService = new SolrService();
		this.log = LoggerFactory.getLogger(this.getClass());
	}

	/**
	 * Blank input returns an empty list without querying Solr; otherwise only the full-address
	 * field is fetched, and the results are deduplicated by getAddresses.
	 */
	public List<String> getMatchedAddresses(String address) throws SolrServerException {
		if (StringUtils.isBlank(address)) return Collections.emptyList();
		String query = buildQuery(address);
		SolrQuery solrQuery = buildSolrQuery(query, FULL_ADDRESS,"");
		return getAddresses(solrQuery, FULL_ADDRESS);
	}

	/**
	 * The "field" entry names which index field's distinct values to return. Entries keyed city,
	 * district or street become prefix filters, and region restricts the main query. For example,
	 * {field=street, region=R, city=Kaz, street=Len} gives q fullAddress_t:R and fq city_s:Kaz*
	 * AND street_s:Len*, in map iteration order, and returns distinct street_s values.
	 */
	public List<String> getAutoComplete(Map<String, String> parametrs) throws SolrServerException {

		if ("".equals(parametrs.get("field")) || parametrs.get("field") == null) {
			return new ArrayList<>();
		}

		// Region suggestions come from FiasRegion and not from Solr, so no query is built for
		// them.
		if ("region".equals(parametrs.get("field"))) {
			FiasRegion fiasRegion = new FiasRegion();
			return fiasRegion.findRegion(parametrs.get("region"));
		}

		StringBuilder queryFilter = new StringBuilder();

		StringBuilder query = new StringBuilder();
		query.append(FULL_ADDRESS).append(':');
		String region = parametrs.get("region");
		// Without a region the main query matches any full address; the region text is escaped and
		// used without a wildcard.
		if (region != null) {
			query.append(ClientUtils.escapeQueryChars(region));
		} else {
			query.append('*');
		}

		// Keys that switchParam does not map, such as field and region, are skipped, so only city,
		// district and street add filters, joined with AND.
		for (Map.Entry<String, String> entry : parametrs.entrySet()) {
			String param = switchParam(entry.getKey());
			if (param != null) {
				if (queryFilter.length() != 0) queryFilter.append(" AND ");
				queryFilter.append(param).append(':').append(ClientUtils.escapeQueryChars(String.valueOf(entry.getValue()))).append('*');
			}
		}

		SolrQuery solrQuery = buildSolrQuery(query.toString(), "", queryFilter.toString());
		// An unknown field value, for example "house", ends with an empty list even though the
		// query was built.
		String field = switchParam(parametrs.get("field"));

		if (field == null) {
			return new ArrayList<>();
		}

		return getAddresses(solrQuery, field);
	}

	/**
	 * Maps a request key to its Solr field name; any other key gives null, which callers treat as
	 * "not a filter" or "no result field".
	 */
	private String switchParam(String field) {
		switch (field) {
			case "city":
				return CITY;

			case "district":
				return DISTRICT;

			case "street":
				return STREET;

			default:
				return null;
		}
	}

	/**
	 * Passing an empty field list makes buildSolrQuery skip setFields, so every stored field comes
	 * back and can be mapped onto FiasEntry; the best-scoring match is returned, or null.
	 */
	public FiasEntry getFullMatchedAddress(String fullAddress) throws SolrServerException {
		if (StringUtils.isBlank(fullAddress)) return null;

		String ALL_FIELDS = "";
		String query = buildQuery(fullAddress);
		SolrQuery solrQuery = buildSolrQuery(query, ALL_FIELDS, "");
		return getMatchedAddress(solrQuery);
	}

	/**
	 * Each term becomes a prefix match and the terms are ORed, so terms [a, b] give
	 * fullAddress_t:(a* OR b*); documents that match more terms tend to score higher.
	 */
	private String buildQuery(String addressQuery) {
		StringBuilder builder = new StringBuilder(FULL_ADDRESS);
		String[] terms = getTerms(addressQuery);
		builder.append(":(").append(terms[0]).append('*');
		if (terms.length > 1)
			for (int i = 1; i < terms.length; i++)
				builder.append(" OR ").append(terms[i]).append('*');
		builder.append(')');

		return builder.toString();
	}

	/**
	 * Slashes, dots, hyphens and comma-space become spaces before escaping, so "5/2" or "st."
	 * split into separate terms; spaces are normalized and the result is split on whitespace.
	 */
	private String[] getTerms(String addressQuery) {
		String addressWithoutSpecialSymbols = addressQuery.replaceAll("/", " ").
		replaceAll("\\.", " ").replaceAll(", ", " ").replaceAll("-", " ");
		return StringUtils.split(StringUtils.normalizeSpace(ClientUtils.escapeQueryChars(addressWithoutSpecialSymbols)));
	}

	/**
	 * Sorting by score descending and then full address length ascending puts, among equal scores,
	 * the shorter address first, which getMatchedAddress relies on when it takes the first result.
	 */
	private SolrQuery buildSolrQuery(String query, String field, String filter) {
		SolrQuery solrQuery = new SolrQuery(query);
		solrQuery.setFilterQueries(filter);
		solrQuery.setSorts(Arrays.asList(SolrQuery.SortClause.desc(DESC_SORT_FIELD),SolrQuery.SortClause.asc(FULL_ADDRESS_LENGTH)));
		// A blank field list leaves the field list unset, so all stored fields are returned.
		if(StringUtils.isNotBlank(field)) solrQuery.setFields(field);
		return solrQuery;
	}

	/**
	 * Collecting into a HashSet drops duplicate values but also the Solr sort order, so the
	 * returned list is in no particular order; documents without the field are skipped.
	 */
	private List<String> getAddresses(SolrQuery query, String field) throws SolrServerException {
		SolrDocumentList documents = solrService.query(query).getResults();
		Set<String> set = new HashSet<>();

		for (SolrDocument doc : documents) {
			if (doc.getFieldValue(field) != null)
				set.add(doc.getFieldValue(field).toString());
		}

		List<String> addresses = new ArrayList<>(set.size());
		addresses.addAll(set);
		return addresses;
	}

	/**
	 * Only the first bean is used, which with the sorts from buildSolrQuery is the top match; an
	 * empty result gives null.
	 */
	private FiasEntry getMatchedAddress(SolrQuery query) throws SolrServerException {
		List<FiasEntry> fiasEntries = solrService.query(query).getBeans(FiasEntry.class);
		return fiasEntries.isEmpty() ? null : fiasEntries.get(0);
	}

	/**
	 * Looks an entry up by exact id within Fias documents; processFiasDeltaFiles uses it to find
	 * parents already in the index, passing ids in the "A-" form.
	 */
	public FiasEntry findSameHouse(String id) throws SolrServerException {
		StringBuilder qb = new StringBuilder();
		qb.append("id").append(":\"").append(ClientUtils.escapeQueryChars(String.valueOf(id))).append('"');
		SolrQuery solrQuery = new SolrQuery(qb.toString());
		solrQuery.setFilterQueries(FIAS_FILTER);
		return getMatchedAddress(solrQuery);
	}

	/**
	 * The whole batch is sent in one add and committed right away, so each call makes its entries
	 * searchable; Solr errors are printed and rethrown to the caller.
	 */
	public void saveFiasEntry(List<FiasEntry> houseBulk) throws SolrServerException, IOException {
		HttpSolrClient solr = solrService.getServer();
		List<SolrInputDocument> docs = new ArrayList<>(houseBulk.size());

		for (FiasEntry fiasEntry : houseBulk) {
			docs.add(fiasEntry.asSolrInputDocument());
		}
		try {
			solr.add(docs);
			solr.commit();
		} catch (SolrServerException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Writes one bean and commits at once; processFiasFullUpdate uses it to store the region entry
	 * with its finished flag.
	 */
	public void updateFiasEntry(FiasEntry one) throws IOException, SolrServerException {
		HttpSolrClient solr = solrService.getServer();
		solr.addBean(one);
        solr.commit();
	}

	/**
	 * Checks the arguments synchronously and returns a status string; the conversion itself runs
	 * later on the executor thread.
	 */
	public String startFiasConverter(String start, String end) {
		try {
			// Start must be a number from 0 to 100; a null or non-numeric start or end throws
			// NumberFormatException, which also leads to the "not started" reply.
			if ("".equals(start) || Integer.parseInt(start) < 0 || Integer.parseInt(start) > 100) {
				return "Fias convert not started!";
			}
			Integer.parseInt(end); // конец диапазона - число
		} catch (NumberFormatException e) {
			return "Fias convert not started!";
		}

		// The range is parsed again into fields, which is safe because both strings were checked
		// above.
		Runnable runnable = new Runnable() {
			int region = Integer.parseInt(start);
			int edge = Integer.parseInt(end);

			private String strRegion;

			@Override
			public void run() {

				// An end of 0 or below the start converts only the start region; otherwise every
				// code from start to end inclusive is converted, so start 5 and end 7 give "05",
				// "06" and "07".
				if (edge == 0 || edge < region) {

					strRegion = String.valueOf(region);

					// Codes are padded to two digits because processAddrObjDbf compares REGIONCODE
					// text exactly and builds file names such as ADDROB05.DBF.
					if (strRegion.length() == 1) {
						strRegion = "0" + strRegion;
					}
					convertRegion(strRegion);
				} else {

					for (int i = region; i <= edge; i++) {

						strRegion = String.valueOf(i);

						if (strRegion.length() == 1) {
							strRegion = "0" + strRegion;
						}
						convertRegion(strRegion);
					}
				}
			}
		};
		// The Future is not kept, so failures are seen only in what convertRegion logs.
		executorService.submit(runnable);
		return "Fias convert to Solr start!";
	}

	/**
	 * Индекс региона из последнего полного обновления в fias.data-path, как UpdateFias -u
	 */
	private void convertRegion(String region) {
		try {
			// Any failure is logged and swallowed, so in a range conversion one broken region does
			// not stop the following ones.
			Path dataPath = Paths.get(Config.getString(Config.FIAS_DATA_PATH));
			processFiasFullUpdate(dataPath, region, FiasFileUtility.lastFullNumber(dataPath));
		} catch (Exception e) {
			log.error("Fias convert of region " + region + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Индекс региона из полного обновления <dataPath>/<version>-full, отмеченный законченным
	 * @return запись региона в индексе
	 */
	public FiasEntry processFiasFullUpdate(Path dataPath, String region, int version) throws Exception {
		// Data comes from <dataPath>/<version>-full, for example version 512 gives "512-full". The
		// region entry is then read back from Solr and flagged finished. This works because
		// processAddrObjDbf saved it with the version set and the flag false.
		processFiasFiles(dataPath.resolve(version + "-full"), region, version);
		FiasEntry regIndex = getRegion(region);
		regIndex.setIndexUpdateVersionFinished(true);
		updateFiasEntry(regIndex);
		return regIndex;
	}

	private void saveRegion(String strRegion) {
		// Only logs a warning; it writes nothing to Solr.
		log.warn(String.format("=====> run Save Region [%s] warring",strRegion));
	}

    /**
     * The region type is read first because processAddrObjDbf hands it to each city and district.
     * ADDROB is processed before HOUSEINT and HOUSE because its returned map is their only source
     * of parents. Every exception is logged and rethrown, so saveRegion runs only after all steps
     * succeed.
     */
    public void processFiasFiles(Path dir, String fiasRegionCode, int version) throws Exception {
        try {
            log.info("processFiasFiles for region " + fiasRegionCode);

			String regType = getRegType(dir + "/ADDROB" + fiasRegionCode + ".DBF",fiasRegionCode);
            HashMap<String, FiasEntry> addrObjects = processAddrObjDbf(dir + "/ADDROB" + fiasRegionCode + ".DBF", fiasRegionCode, version,regType);
            processHouseIntervals(dir + "/HOUSEINT.DBF", addrObjects, fiasRegionCode);
            processHouses(dir + "/HOUSE" + fiasRegionCode + ".DBF", addrObjects, fiasRegionCode);
        } catch (DBFException dbfe) {
            log.error("DBFException occured: " + dbfe.getMessage(), dbfe);
            throw dbfe;
        } catch (IOException ioe) {
            log.error("IOException occured: " + ioe.getMessage(), ioe);
            throw ioe;
        } catch (SolrServerException sse) {
            log.error("SolrServerException occured: " + sse.getMessage(), sse);
            throw sse;
        } catch (Exception e) {
            log.error("Unexpected Exception occured: " + e.getMessage(), e);
            throw e;
        }

        saveRegion(fiasRegionCode);
    }

    /**
     * A missing HOUSE file (neither .DBF nor .DBF.gz) is logged and skipped, so a region can be
     * indexed without houses. Rows whose AOGUID does not match a loaded address object are counted
     * but not saved. Saved rows go to Solr in batches of SOLR_BULK_SIZE.
     */
    private void processHouses(String file, HashMap<String, FiasEntry> addrObjects, String fiasRegionCode) throws IOException, SolrServerException {
        ConsoleProgressbar cbar = new ConsoleProgressbar();
        log.info("Processing HOUSE" + fiasRegionCode + ".DBF:");

        InputStream in = null;
        try {
            in = new BufferedInputStream(openDbf(file), DBF_FS_BUFFER);
        } catch (IOException ex) {
            log.info(ex.getMessage());

            return;
        }
        DBFReader reader = new DBFReader(in);

        // DBF text columns are decoded as cp866, here and in every other DBF reader in this class.
        reader.setCharactersetName("cp866");
        int records = reader.getRecordCount();
        int numberOfFields = reader.getFieldCount();

        System.out.println("All records  = " + records);

        // Maps each column that has a HouseField constant to its index; valueOf throws for other
        // column names, and those columns are skipped.
        HashMap<HouseField, Integer> fields = new HashMap<HouseField, Integer>();
        for (int i = 0; i < numberOfFields; i++) {
            DBFField field = reader.getField(i);
            try {
                fields.put(HouseField.valueOf(field.getName()), i);
            } catch (Exception e) {
                // skip unused fields
            }
        }
        List<FiasEntry> houseBulk = new ArrayList<>(SOLR_BULK_SIZE);
        Object[] row;
        int houseCount = 0;
        int saveCount = 0;
        while ((row = reader.nextRecord()) != null) {
            houseCount++;

            String oktmo = strField(row, fields.get(HouseField.OKTMO));
            // Parents are looked up by "A-" plus the AOGUID, so a parent is found only when its
            // entry id has that form.
            FiasEntry parent = addrObjects.get("A-" + strField(row, fields.get(HouseField.AOGUID)));
            if (parent != null) {
                FiasEntry houseEntry = FiasEntry.createHouse(
                        fiasRegionCode,
                        strField(row, fields.get(HouseField.HOUSEGUID)),
                        strField(row, fields.get(HouseField.HOUSENUM)),
                        strField(row, fields.get(HouseField.BUILDNUM)),
                        strField(row, fields.get(HouseField.STRUCNUM)),
                        oktmo,
                        strField(row, fields.get(HouseField.OKATO)),
                        Float.valueOf(strField(row, fields.get(HouseField.COUNTER))).intValue(),
                        parent,
                        strField(row, fields.get(HouseField.POSTALCODE)));
                houseBulk.add(houseEntry);
                // With SOLR_BULK_SIZE 200, every 200 saved houses trigger one add and commit; the
                // rest is flushed after the loop.
                if (houseBulk.size() >= SOLR_BULK_SIZE) {
                    saveFiasEntry(houseBulk);
                    saveCount += houseBulk.size();
                    houseBulk.clear();
                }
            }

            if (houseCount % SOLR_BULK_SIZE == 0) {
                // Progress is measured in rows read, not houses saved; for example 400 of 1000
                // rows gives 40.0.
                PROGRESS = (float) houseCount / records * 100.0f;

                cbar.update(houseCount, records);
            }
        }
        if (!houseBulk.isEmpty()) {
            saveFiasEntry(houseBulk);
            saveCount += houseBulk.size();
        }

        // The bar is forced to 100% because it is otherwise refreshed only on multiples of
        // SOLR_BULK_SIZE.
        cbar.update(records, records);
        log.info(houseCount + " total houses processed");
        log.info(saveCount + " total house  saved");

        in.close();

        log.info("Finished processing HOUSE for oktmo " + fiasRegionCode + " DBF");
    }

    /**
     * Turns each house-number interval row into one entry per house number. Only rows with a
     * non-empty OKTMO, an ENDDATE containing "2079" and a known parent are expanded. A missing
     * file is logged and skipped.
     */
    private void processHouseIntervals(String file, HashMap<String, FiasEntry> addrObjects, String region) throws IOException, SolrServerException {
        log.info("Processing HOUSEINT.DBF:");
        ConsoleProgressbar cbar = new ConsoleProgressbar();

        InputStream in = null;
        try {
            in = new BufferedInputStream(openDbf(file), DBF_FS_BUFFER);
        } catch (IOException ex) {
            log.info(ex.getMessage());

            return;
        }
        DBFReader reader = new DBFReader(in);

        reader.setCharactersetName("cp866");
        int records = reader.getRecordCount();
        int numberOfFields = reader.getFieldCount();
        HashMap<HouseIntField, Integer> fields = new HashMap<HouseIntField, Integer>();

        for (int i = 0; i < numberOfFields; i++) {
            DBFField field = reader.getField(i);
            try {
                fields.put(HouseIntField.valueOf(field.getName()), i);
            } catch (Exception e) {
                // skip unused fields
            }
        }
        List<FiasEntry> houseBulk = new ArrayList<>(SOLR_BULK_SIZE);
        Object[] row;
        int intCount = 0;
        int saveCount = 0;
        while ((row = reader.nextRecord()) != null) {

            String oktmo = strField(row, fields.get(HouseIntField.OKTMO));
            if (!StringUtils.isEmpty(oktmo) && strField(row, fields.get(HouseIntField.ENDDATE)).contains("2079")) {
                FiasEntry parent = addrObjects.get("A-" + strField(row, fields.get(HouseIntField.AOGUID)));

                if (parent != null) {
                    // INTSTATUS is stored as a number and used as an index into
                    // HouseIntervalStatus.values(), so its value must stay within the enum's
                    // range.
                    HouseIntervalStatus intStatus = HouseIntervalStatus.values()[((Double) row[fields.get(HouseIntField.INTSTATUS)]).intValue()];

					// Numbers above MAX_HOUSENUM are never generated; an interval 250 to 500
					// produces only 250 to 300, and one that starts above 300 produces nothing.
					int maxHouseNum = Math.min(MAX_HOUSENUM, ((Double) row[fields.get(HouseIntField.INTEND)]).intValue());

                    for (int houseNum = ((Double) row[fields.get(HouseIntField.INTSTART)]).intValue();
                         houseNum <= maxHouseNum; houseNum++) {

                        // For example INTSTART 1, INTEND 9 and status ODD give houses 1, 3, 5, 7
                        // and 9, with ids INTGUID-I-1, INTGUID-I-3 and so on.
                        if (matches(houseNum, intStatus)) {
                            // Interval houses have no building or structure number, and the postal
                            // code is read only if the file has that column.
                            FiasEntry house = FiasEntry.createHouse(
                                    region,
                                    strField(row, fields.get(HouseIntField.INTGUID)) + "-I-" + houseNum,
                                    String.valueOf(houseNum),
                                    null,
                                    null,
                                    oktmo,
                                    strField(row, fields.get(HouseIntField.OKATO)),
                                    Float.valueOf(strField(row, fields.get(HouseIntField.COUNTER))).intValue(),
                                    parent,
                                    fields.get(HouseIntField.POSTALCODE) != null ? strField(row, fields.get(HouseIntField.POSTALCODE)) : null);
                            houseBulk.add(house);
                            // The batch is saved once it reaches exactly SOLR_BULK_SIZE; whatever
                            // remains is flushed after the loop.
                            if (houseBulk.size() == SOLR_BULK_SIZE) {
                                saveCount += SOLR_BULK_SIZE;
                                saveFiasEntry(houseBulk);

                                houseBulk.clear();
                            }
                        }
                    }
                }
            }
            intCount++;
            // intCount counts every row, including skipped ones, so the bar tracks progress
            // through the file.
            if (intCount % 500 == 0) {
                cbar.update(intCount, records);
            }
        }
        if (!houseBulk.isEmpty()) {
            saveFiasEntry(houseBulk);
            saveCount += houseBulk.size();
        }

        cbar.update(records, records);
        log.info(intCount + " total house intervals processed");
        log.info(saveCount + " total house intervals saved");

        in.close();

        log.info("Finished processing HOUSEINT.DBF");
    }

    /**
     * EVEN keeps even numbers and ODD keeps odd ones; any other status keeps every number in the
     * range.
     */
    private boolean matches(int houseNum, HouseIntervalStatus intStatus) {
        switch (intStatus) {
            case EVEN:
                return houseNum % 2 == 0;
            case ODD:
                return houseNum % 2 == 1;
            default:
                return true;
        }
    }

    /**
     * Reads ADDROB twice. The first pass builds the region, cities and districts and holds back
     * village rows. Villages are then linked to those objects. The second pass links streets to
     * any object built so far. Everything is saved in batches of SOLR_BULK_SIZE and the whole map
     * is returned for house processing.
     */
    private HashMap<String, FiasEntry> processAddrObjDbf(String file, String fiasRegionCode, int version, String regType) throws IOException, SolrServerException {
        log.info("Processing ADDROBJ.DBF");

        InputStream in = new BufferedInputStream(openDbf(file), DBF_FS_BUFFER);
        DBFReader reader = new DBFReader(in);

        reader.setCharactersetName("cp866");
        int numberOfFields = reader.getFieldCount();
        HashMap<AddrObjField, Integer> fields = new HashMap<AddrObjField, Integer>();

        for (int i = 0; i < numberOfFields; i++) {
            DBFField field = reader.getField(i);
            try {
                fields.put(AddrObjField.valueOf(field.getName()), i);
            } catch (Exception e) {
                // skip unused fields
            }
        }

        log.info("fields count is " + fields.size());

        HashMap<String, FiasEntry> addressObjects = new HashMap<String, FiasEntry>();
        FiasEntry region = null;
        HashMap<String, FiasEntry> districts = new HashMap<String, FiasEntry>();
        HashMap<String, FiasEntry> cities = new HashMap<String, FiasEntry>();
        List<Object[]> villageRows = new ArrayList<Object[]>();
        Object[] row;

        // first pass - read cities, districts, the region and collect village rows
        log.info("Reading DBF, processing districts and big cities");
        while ((row = reader.nextRecord()) != null) {
            if (((Double) row[fields.get(AddrObjField.LIVESTATUS)]) == 1) {                    // actual

                // The region code is compared as text, so fiasRegionCode must match the DBF value
                // exactly, for example "05" rather than "5".
                if (row[fields.get(AddrObjField.REGIONCODE)].equals(fiasRegionCode)) {
                    if (((Double) row[fields.get(AddrObjField.AOLEVEL)]) == FiasLevel.CITY.getValue()) {
                        FiasEntry city = FiasEntry.createCity(fiasRegionCode,
                                strField(row, fields.get(AddrObjField.AOGUID)),
                                strField(row, fields.get(AddrObjField.OFFNAME)),
                                strField(row, fields.get(AddrObjField.SHORTNAME)),
                                strField(row, fields.get(AddrObjField.CODE)),
                                strField(row, fields.get(AddrObjField.OKTMO)),
                                strField(row, fields.get(AddrObjField.OKATO)),
                                strField(row, fields.get(AddrObjField.POSTALCODE)),
                                strField(row, fields.get(AddrObjField.PARENTGUID)),
                                strField(row, fields.get(AddrObjField.CITYCODE)),
								regType);
                        cities.put(city.getId(), city);
                        continue;
                    }
                    if (((Double) row[fields.get(AddrObjField.AOLEVEL)]) == FiasLevel.DISTRICT.getValue()) {
                        FiasEntry district = FiasEntry.createDistrict(fiasRegionCode,
                                strField(row, fields.get(AddrObjField.AOGUID)),
                                strField(row, fields.get(AddrObjField.OFFNAME)),
                                strField(row, fields.get(AddrObjField.SHORTNAME)),
                                strField(row, fields.get(AddrObjField.CODE)),
                                strField(row, fields.get(AddrObjField.OKTMO)),
                                strField(row, fields.get(AddrObjField.OKATO)),
                                strField(row, fields.get(AddrObjField.POSTALCODE)),
                                strField(row, fields.get(AddrObjField.PARENTGUID)),
                                strField(row, fields.get(AddrObjField.AREACODE)),
								regType);
                        districts.put(district.getId(), district);
                        continue;
                    } else if (((Double) row[fields.get(AddrObjField.AOLEVEL)]) == FiasLevel.VILLAGE.getValue()) {
                        // Village rows are only stored here because their parents may appear later
                        // in the file; they are resolved after the whole pass.
                        villageRows.add(row);
                    } else if (((Double) row[fields.get(AddrObjField.AOLEVEL)]) == FiasLevel.REGION.getValue()) {
                        // save it for add them the final structure
                        region = FiasEntry.createRegion(fiasRegionCode,
                                strField(row, fields.get(AddrObjField.AOGUID)),
                                strField(row, fields.get(AddrObjField.OFFNAME)),
                                strField(row, fields.get(AddrObjField.SHORTNAME)),
                                strField(row, fields.get(AddrObjField.CODE)),
                                strField(row, fields.get(AddrObjField.OKTMO)),
                                strField(row, fields.get(AddrObjField.OKATO)),
                                strField(row, fields.get(AddrObjField.POSTALCODE)));
                        // The region is stored with the update version and marked unfinished;
                        // processFiasFullUpdate sets the flag once houses are done.
                        region.setIndexUpdateVersion(version);
                        region.setIndexUpdateVersionFinished(false);
                        addressObjects.put(region.getId(), region);
                    }
                }
            }
        }

        in.close();

        log.info(districts.size() + cities.size() + " districts and big cities processed");
        log.info("finded cities:");

        for (Map.Entry<String, FiasEntry> key : cities.entrySet()) {
            FiasEntry city = key.getValue();
            log.info("city is " + city.getCity());
        }
        addressObjects.putAll(cities);
        cities.clear();

        log.info("finded districts:");
        if (districts != null) {
            for (Map.Entry<String, FiasEntry> key : districts.entrySet()) {
                FiasEntry district = key.getValue();
                log.info("districts is " + district.getFullAddress());
            }
        }
        addressObjects.putAll(districts);
        districts.clear();

        log.info("Processing villages");
        HashMap<String, FiasEntry> villages = new HashMap<String, FiasEntry>();
        // Parents are looked up only among the region, cities and districts, because villages are
        // added to the map after this loop; a village whose parent is not among those is skipped.
        for (Object[] villageRow : villageRows) {
            String parentGuid = "A-" + strField(villageRow, fields.get(AddrObjField.PARENTGUID));
            FiasEntry parent = addressObjects.get(parentGuid);

            if (parent == null) {
                continue;
            }
            FiasEntry village = FiasEntry.createVillage(
                    fiasRegionCode,
                    strField(villageRow, fields.get(AddrObjField.AOGUID)),
                    strField(villageRow, fields.get(AddrObjField.OFFNAME)),
                    strField(villageRow, fields.get(AddrObjField.SHORTNAME)),
                    strField(villageRow, fields.get(AddrObjField.CODE)),
                    strField(villageRow, fields.get(AddrObjField.OKTMO)),
                    strField(villageRow, fields.get(AddrObjField.OKATO)),
                    strField(villageRow, fields.get(AddrObjField.POSTALCODE)),
                    parent, strField(villageRow, fields.get(AddrObjField.PLACECODE)));
            villages.put(village.getId(), village);
        }

        log.info(villages.size() + " villages processed");
        addressObjects.putAll(villages);
        villages.clear();

        log.info("Reading DBF again, processing streets");

        // read file again to get all streets
        in = new BufferedInputStream(openDbf(file));
        reader = new DBFReader(in);

        reader.setCharactersetName("cp866");

        HashMap<String, FiasEntry> streets = new HashMap<String, FiasEntry>();

        int streetsCount = 0;
        while ((row = reader.nextRecord()) != null) {
            if (((Double) row[fields.get(AddrObjField.LIVESTATUS)]) == 1) {                    // actual
                if (row[fields.get(AddrObjField.REGIONCODE)].equals(fiasRegionCode)) {
                    if (((Double) row[fields.get(AddrObjField.AOLEVEL)]) == FiasLevel.STREET.getValue()) {
                        String parentGuid = "A-" + strField(row, fields.get(AddrObjField.PARENTGUID));
                        // Streets can hang under villages as well, since those are in the map by
                        // now; a street with no known parent is printed and skipped.
                        FiasEntry parent = addressObjects.get(parentGuid);

                        if (parent == null) {
                            System.out.println("Orphan street with name='" + strField(row, fields.get(AddrObjField.OFFNAME))
                                    + "', AOGUID=" + strField(row, fields.get(AddrObjField.AOGUID))
                                    + " and PARENTGUID=" + strField(row, fields.get(AddrObjField.PARENTGUID)));
                            continue;
                        }
                        // When CODE is empty the street takes PLAINCODE as its code.
                        FiasEntry street = FiasEntry.createStreet(
                                fiasRegionCode,
                                strField(row, fields.get(AddrObjField.AOGUID)),
                                strField(row, fields.get(AddrObjField.OFFNAME)),
                                strField(row, fields.get(AddrObjField.SHORTNAME)),
                                (strField(row, fields.get(AddrObjField.CODE)).isEmpty()) ? strField(row, fields.get(AddrObjField.PLAINCODE)) : strField(row, fields.get(AddrObjField.CODE)),
                                strField(row, fields.get(AddrObjField.OKTMO)),
                                strField(row, fields.get(AddrObjField.OKATO)),
                                strField(row, fields.get(AddrObjField.POSTALCODE)),
                                parent,
                                strField(row, fields.get(AddrObjField.STREETCODE)));
                        streets.put(street.getId(), street);
                        streetsCount++;
                        if (streetsCount % 500 == 0) {
                            log.info(streetsCount + " streets processed");
                        }
                    }
                }
            }
        }

        log.info(streetsCount + " total streets processed");

        in.close();
        addressObjects.putAll(streets);
        streets.clear();
        log.info("Saving " + addressObjects.size() + " processed objects to solr");
        // save in bulks of SOLR_BULK_SIZE
        List<FiasEntry> bulk = new ArrayList<FiasEntry>(SOLR_BULK_SIZE);
        // Every object, including region, cities, districts and villages, is saved in this one
        // loop, each batch with its own commit.
        for (FiasEntry entry : addressObjects.values()) {
            bulk.add(entry);
            if (bulk.size() == SOLR_BULK_SIZE) {
                saveFiasEntry(bulk);
                bulk.clear();
            }
        }
        if (!bulk.isEmpty()) {
            saveFiasEntry(bulk);
        }
        log.info("Finished processing ADDROBJ.DBF");
        return addressObjects;
    }
 
    /**
     * Открывает файл DBF, или сжатый gzip файл с тем же именем и окончанием .gz
     */
    private InputStream openDbf(String file) throws IOException {
        // Existence is checked only for the plain name; if neither file exists, the
        // FileInputStream for the .gz name throws, which processHouses and processHouseIntervals
        // treat as "skip this file".
        return new File(file).exists() ? new FileInputStream(file) : new GZIPInputStream(new FileInputStream(file + ".gz"));
    }

    private String strField(Object[] row, int index) {
        Object value = row[index];

        // Values are trimmed, and a null cell stays null, so callers that parse or call methods on
        // the result need the column to be filled.
        return value == null ? null : value.toString().trim();
    }


	/**
	 * Removes every document whose regionCode_s equals the escaped code and commits; errors are
	 * printed and rethrown.
	 */
	public void deleteRegion(String region) throws SolrServerException, IOException {
		HttpSolrClient client = solrService.getServer();
		log.debug(String.format("Удаление региона по коду = %s", region));
		try {
			client.deleteByQuery(String.format("regionCode_s:\"%s\"", ClientUtils.escapeQueryChars(region)));
			client.commit();
		} catch (SolrServerException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Asks for at most one region-level document with the given code. Solr errors are printed and
	 * swallowed, so both a failed query and a missing region return null.
	 */
	public FiasEntry getRegion(String region) {
		HttpSolrClient client = solrService.getServer();
		log.debug(String.format("Поиск региона по коду = %s", region));
		QueryResponse val = null;
		SolrQuery query = SolrQueryBuilder.query(SolrQueryBuilder.qtextLevelRegion())
				.addFilter(SolrQueryBuilder.qtextByRegionCode(region))
				.setRows(1)
				.build();
		try {
			val = client.query(query);
		} catch (SolrServerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return val != null && !val.getResults().isEmpty() ? val.getBeans(FiasEntry.class).get(0) : null;
	}

	/**
	 * Reads XML address objects for one region and sorts them by level value ascending so parents
	 * come first. Each object is rebuilt as a new entry, and all entries go to Solr in one add and
	 * commit. The region must already be indexed because its stored type is reused for districts
	 * and cities.
	 */
	public void processFiasDeltaFiles(Path srcFolder, String region, int version) throws SolrServerException, IOException {
		log.info(String.format("Дельта обновление %d региона %s из %s", version, region, srcFolder));
		ReaderXmlAddressObject xml = new ReaderXmlAddressObject(srcFolder);
		xml.setRegionFilter(region);
		xml.readAnny();
		// родители раньше детей
		List<FiasEntry> objects = new ArrayList<>(xml.getAddrObjects().values());
		objects.sort(Comparator.comparingDouble(o -> FiasLevel.valueOf(o.getLevel()).getValue()));
		String regType = getRegion(region).getRegionType();
		HashMap<String, FiasEntry> entries = new HashMap<>();
		for (FiasEntry o : objects) {
			// A parent is first looked for among entries built earlier in this run, which the sort
			// makes possible, and then in the index by its "A-" id.
			FiasEntry parent = entries.get("A-" + o.getParentId());
			parent = parent != null ? parent : findSameHouse("A-" + o.getParentId());
			// Region, district and city entries are built without a parent object. Village and any
			// other level need a resolved parent, and without one they become null and are
			// skipped.
			FiasEntry entry = switch (FiasLevel.valueOf(o.getLevel())) {
				case REGION -> FiasEntry.createRegion(region, o.getId(), o.getCity(), o.getCityType(), o.getPlainCode(),
						o.getOktmo(), o.getOkato(), o.getPostalCode());
				case DISTRICT -> FiasEntry.createDistrict(region, o.getId(), o.getCity(), o.getCityType(), o.getPlainCode(),
						o.getOktmo(), o.getOkato(), o.getPostalCode(), o.getParentId(), o.getDistrictCode(), regType);
				case CITY -> FiasEntry.createCity(region, o.getId(), o.getCity(), o.getCityType(), o.getPlainCode(),
						o.getOktmo(), o.getOkato(), o.getPostalCode(), o.getParentId(), o.getCityCode(), regType);
				case VILLAGE -> parent == null ? null : FiasEntry.createVillage(region, o.getId(), o.getCity(), o.getCityType(),
						o.getPlainCode(), o.getOktmo(), o.getOkato(), o.getPostalCode(), parent, o.getLocalityCode());
				default -> parent == null ? null : FiasEntry.createStreet(region, o.getId(), o.getCity(), o.getCityType(),
						o.getPlainCode(), o.getOktmo(), o.getOkato(), o.getPostalCode(), parent, o.getStreetCode());
			};
			if (entry == null) {
				log.info("Объект без родителя пропущен: AOGUID=" + o.getId() + ", PARENTGUID=" + o.getParentId());
			} else {
				entries.put(entry.getId(), entry);
			}
		}
		// When nothing was built, no Solr request or commit is made.
		if (!entries.isEmpty()) {
			saveFiasEntry(new ArrayList<>(entries.values()));
		}
	}

	/**
	 * Scans the whole ADDROB file for live region-level rows of this region and returns their
	 * SHORTNAME. If several match, the last one wins, and with none it returns an empty string.
	 */
	private String getRegType(String file, String fiasRegionCode) throws IOException, SolrServerException {
		log.info("Processing ADDROBJ.DBF");
		String regionType = "";
		InputStream in = new BufferedInputStream(openDbf(file), DBF_FS_BUFFER);
		DBFReader reader = new DBFReader(in);

		reader.setCharactersetName("cp866");
		int numberOfFields = reader.getFieldCount();
		HashMap<AddrObjField, Integer> fields = new HashMap<AddrObjField, Integer>();

		for (int i = 0; i < numberOfFields; i++) {
			DBFField field = reader.getField(i);
			try {
				fields.put(AddrObjField.valueOf(field.getName()), i);
			} catch (Exception e) {
				// skip unused fields
			}
		}

		log.info("fields count is " + fields.size());

		Object[] row;

		// find the short name of the actual region object
		log.info("Reading DBF, processing districts and big cities");
		while ((row = reader.nextRecord()) != null) {
			if (((Double) row[fields.get(AddrObjField.LIVESTATUS)]) == 1) {                    // actual

				if (row[fields.get(AddrObjField.REGIONCODE)].equals(fiasRegionCode)) {

					if (((Double) row[fields.get(AddrObjField.AOLEVEL)]) == FiasLevel.REGION.getValue()) {
						regionType = strField(row, fields.get(AddrObjField.SHORTNAME));
					}
				}
			}
		}

		in.close();

		return regionType;
	}

}
