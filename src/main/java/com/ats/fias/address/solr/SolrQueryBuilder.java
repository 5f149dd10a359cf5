/*
 * Builds SolrJ queries for address search as a fluent chain. A static query factory seeds the base
 * query text, and setToken splits user input into text and numeric tokens that accumulate across
 * calls. The with* methods set mode flags, while addFilter and set collect filter queries and
 * parameters. Finally build or build2 assembles a SolrQuery: build appends tokens to the base text
 * with prefix wildcards, and build2 replaces the base text with tokens joined by AND. Tokens,
 * presets and flags must be set before calling build, which adds its level filter to the same
 * filters list, so that filter stays on the builder afterwards.
 */
package com.ats.fias.address.solr;

import com.ats.fias.address.common.FiasLevel;
import com.ats.fias.address.model.SearchPreset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;

public class SolrQueryBuilder {

	/**
	 * Rows returned when setRows gave no positive count and the preset (if any) has no row count.
	 */
	private static int DEFAULT_SEARCH_ROW_COUNT = 30;
    /**
     * Empty disables stop-word handling; the check is String.contains, so any token that is a
     * substring counts, e.g. stop word "улица" makes the token "ул" a stop word.
     */
    private String stopWord = "";

    public static SolrQueryBuilder query(String q) {

		SolrQueryBuilder query = new SolrQueryBuilder();
		// Tokens and preset text are appended after this seed, so it forms the start of the query
		// string in build.
		query.queryInit.append(q);

		return query;
	}

	public static SolrQueryBuilder query() {
		// Match-all seed, so the result is narrowed only by tokens, presets and filters.
		return query("*:*");
	}

	private SolrQueryBuilder() {}

	private SearchPreset preset;

	/**
	 * The preset must not be null, because build and build2 call its getters without a null check
	 * once usePreset is true.
	 */
	public SolrQueryBuilder withPreset(SearchPreset preset) {
		this.usePreset = true;
		this.preset = preset;
		return this;
	}

	/**
	 * When no preset applies, build appends tokens to this buffer itself, so its text grows on
	 * every build call.
	 */
	private StringBuilder queryInit = new StringBuilder(200);

	private boolean usePreset = false;

	private List<String> filters = new ArrayList<>();
	private Map<String, String> props = new HashMap<>();

	private List<String> textTokens = new ArrayList<>();
	private List<String> numberTokens = new ArrayList<>();
	/**
	 * Reflects only the last kept fragment; it decides in free search whether the final number is
	 * treated as a house number.
	 */
	private boolean lastTokenIsNumber = false;

    public SolrQueryBuilder setToken(String find) {

        // Splits on space, plus, dot and comma, e.g. "Ленина 10,2" gives text [Ленина] and numbers
        // [10, 2] with lastTokenIsNumber true; empty and one-character non-digit fragments are
        // dropped, and "10а" is a text token because it is not all digits.
        List<String> frags = Arrays.asList( find.split("[ +.,]") );
        for ( String frag : frags ) {
            if ( StringUtils.isNumeric(frag) ) {
                lastTokenIsNumber = true;
                numberTokens.add(frag);
            } else if ( frag.length() > 1 ) {
                lastTokenIsNumber = false;
                textTokens.add(frag);
            }
        }
        return this;
    }

	/**
	 * Zero means unset; only a positive value overrides the preset and default row counts.
	 */
	private Integer rowCount = 0;
	private boolean useTokenAsFilter = false;
	/**
	 * Selects edismax search, where the token count and whether the last token is a number choose
	 * the level filter.
	 */
	private boolean useFreeSearch = false;
	/**
	 * Puts tokens both in the query text and into filters in build, but only into the text in
	 * build2.
	 */
	private boolean useTokenTwice = false;

	public SolrQueryBuilder withTokenAsFilter() {
		useTokenAsFilter = true;
		return this;
	}

	public SolrQueryBuilder addCriteria(String criteria) {

		// A leading space keeps the criteria separate from the existing text.
		queryInit.append(" ").append(criteria);
		return this;
	}

	public SolrQueryBuilder addFilter(String filter) {
		filters.add(filter);
		return this;
	}


    /**
     * Установить количество строк в ответе
     * @param count
     * @return this
     */
    public SolrQueryBuilder setRows(int count) {
        rowCount = count;
        return this;
    }

    public SolrQuery build() {

		SolrQuery query = null;
        // Returns null when the base text is empty, which only happens after query("").
        StringBuilder q = queryInit;

		if ( q != null && q.length() != 0 ) {
		    if ( usePreset ) {
                // Copies the base text so the region code and tokens do not stay in queryInit.
                q = new StringBuilder( queryInit ) ;
                if ( preset.getRegionCode() != null && !preset.getRegionCode().isEmpty() ) {
                    q.append( qtextByRegionCode(preset.getRegionCode()) ) ;
                }
            }

			if ( useFreeSearch ) {
                // По-умолчанию, выполнить общий поиск построенного запроса
                // Добавить еще фильтра
                int tok = textTokens.size() + numberTokens.size() ;
                // With zero tokens no branch runs, so no token text or level filter is added, yet
                // qf and defType are still set.
                if ( tok == 1 ) {
                    // Допустимо искать региональный объект или место проживания.
                    // Номер здания/строения недопустим
                    qTextAppendToken(q, false);
                    // One token: only region, district, city or village can match, so a lone
                    // number is not read as a house.
                    addFilter(qtextLevelRegionCity());
                } else if ( tok >= 2 && !lastTokenIsNumber ) {
                    // Страна, Регион, район, улица? Без номера строения/дома
                    qTextAppendToken(q, false);
                    addFilter(qtextLevelCityToStreet());
                } else if ( tok >= 2 && lastTokenIsNumber ) {
                    // Страна, Регион, район, улица, номер строения/дома ?
                    qTextAppendToken(q, true);
                    // Two or more tokens ending in a number: the last number becomes house_txt_ru
                    // and streets and houses are allowed.
                    addFilter(qtextLevelCityAndLower());
                }

                // Приоритет поиска полей
				set("qf", "region_txt_ru^25 regionCode_s^25 district_txt_ru^7 city_txt_ru^10 street_txt_ru^2 house_txt_ru^0.4 fullAddress_s^0.02");
				set("defType", "edismax");

            } else if ( !useTokenAsFilter || useTokenTwice ) {
                // Tokens go into the text unless they are meant only as filters.
                qTextAppendToken(q, false);
			}

            query = new SolrQuery(q.toString());
            for (String f : filters)
                query.addFilterQuery( f );

            if ( useTokenAsFilter || useTokenTwice ) {
                addTokenFilters(query);
                for ( String frag : numberTokens ) {
                }
            }

			// Parameters from set are applied after the filters but before rows, so a "rows"
			// parameter is overwritten by the row rule below.
			for ( String key : props.keySet() ) {
				query.set( key, props.get(key));
			}

            // Row precedence is a positive setRows value, then the preset row count, then 30.
            if ( rowCount > 0 )
                query.setRows(rowCount);
            else
                if ( preset != null && preset.getSearchRowCount() != null )
				    query.setRows(preset.getSearchRowCount());
                else
                    query.setRows(DEFAULT_SEARCH_ROW_COUNT);
		}

		return query;
	}

	/**
	 * Unlike build, non-filter tokens replace the base text, e.g. text [Москва, Тверская] and
	 * number [7] in free search give " Москва AND Тверская AND house_txt_ru:7" filtered to level
	 * HOUSE.
	 */
	public SolrQuery build2() {

		SolrQuery query = null;
        StringBuilder q = queryInit;

		if ( q != null && q.length() != 0 ) {
            // Токены только фильтром, запрос остаётся
            boolean tokenOnlyAsFilter = useTokenAsFilter && !useFreeSearch && !useTokenTwice;
            if ( textTokens.size() + numberTokens.size() > 0 && !tokenOnlyAsFilter ) {
                // Starts an empty buffer, so queryInit is left unchanged and the base criteria are
                // dropped from the query.
                q = new StringBuilder();
            }
			set("tie", "1.0");
			if ( useFreeSearch ) {
				// По-умолчанию, выполнить общий поиск построенного запроса
				// Добавить еще фильтра
                int tok = textTokens.size() + numberTokens.size() ;
                if ( tok == 1 ) {
                    // Допустимо искать региональный объект или место проживания.
                    // Номер здания/строения недопустим
                    qTextAppendTokenWithAND(q, false);
                    addFilter(qtextLevelRegionCity());
                } else if ( tok >= 2 && !lastTokenIsNumber ) {
                    // Страна, Регион, район, улица? Без номера строения/дома
                    qTextAppendTokenWithAND(q, false);
                    addFilter(qtextLevelCityToStreet());
                } else if ( tok >= 2 && lastTokenIsNumber ) {
                    // Страна, Регион, район, улица, номер строения/дома ?
                    qTextAppendTokenWithAND(q, true);
                    // Unlike build, only the HOUSE level remains when the input ends in a number.
                    addFilter(qtextLevelHouse());
                }

                set("qf", // Приоритеты поиска
						"region_txt_ru^40 district_txt_ru^10 city_txt_ru^20 street_txt_ru^5 house_txt_ru^2.5");
				set("defType", "edismax");
			} else if ( !useTokenAsFilter || useTokenTwice ) {
                qTextAppendTokenWithAND(q, false);
			}

            query = new SolrQuery(q.toString());
            for (String f : filters)
                query.addFilterQuery( f );

            // Filter-only mode: the base text stays as the query and each text token narrows it.
            if ( tokenOnlyAsFilter ) {
                addTokenFilters(query);
            }

			// Presets are matched by name as quoted phrases here, whereas build uses only the
			// region code.
			if ( usePreset ) {
				if ( preset.getRegion() != null && !preset.getRegion().isEmpty() )
                	query.addFilterQuery( qtextByRegion(preset.getRegion()) );
				if ( preset.getDistrict() != null && !preset.getDistrict().isEmpty() )
                	query.addFilterQuery( qtextByDistrict(preset.getDistrict()) ) ;
				if ( preset.getCity() != null && !preset.getCity().isEmpty() )
                	query.addFilterQuery( qtextByCity(preset.getCity()) ) ;
				if ( preset.getStreet() != null && !preset.getStreet().isEmpty() )
                	query.addFilterQuery( qtextByStreet(preset.getStreet()) ) ;
			}

			for ( String key : props.keySet() ) {
				query.set( key, props.get(key));
			}

            if ( rowCount > 0 ) {
                query.setRows(rowCount);
            } else {
                if ( preset != null && preset.getSearchRowCount() != null )
                    query.setRows(preset.getSearchRowCount());
                else
                    query.setRows(DEFAULT_SEARCH_ROW_COUNT);
            }
		}

		return query;
	}

    private static String qtextLevelRegionCity() {
        return "(level_s:CITY || level_s:REGION || level_s:VILLAGE || level_s:DISTRICT)";
    }

    /**
     * Добавить текстовые токены фильтрами запроса
     * @param query
     */
    private void addTokenFilters(SolrQuery query) {
        // Numeric tokens never become filters; each non-stop text token becomes an escaped
        // prefix-wildcard filter.
        for ( String frag : textTokens ) {
            if ( stopWord == null || stopWord.isEmpty() || !stopWord.contains(frag) )
                query.addFilterQuery( String.format("%s*", ClientUtils.escapeQueryChars(frag)) );
        }
    }

    /**
     * Добавить токен в строку запроса
     * Требуется проверка токена
     * @param queryText
     * @param withHouse последний числовой токен считать номером дома
     */
    private void qTextAppendToken(StringBuilder queryText, boolean withHouse) {
        // Tokens [Ленина] and [10, 2] with withHouse give " Ленина* 10 house_txt_ru:2*"; stop
        // words keep their text but lose the wildcard.
        int l = numberTokens.size() - 1;
        String house = null;
        List<String> numToks = null;
        for ( String frag : textTokens ) {
            if ( stopWord == null || stopWord.isEmpty() || !stopWord.contains(frag) )
                queryText.append(String.format(" %s*", ClientUtils.escapeQueryChars(frag)));
            else
                queryText.append(String.format(" %s", ClientUtils.escapeQueryChars(frag)));
        }
        if ( withHouse && l >= 0 ) {
            // Последний числовой токен - номер дома
            house = numberTokens.get(l) + "*";
            // Removes the last number from a copy, so numberTokens stays whole for later build
            // calls.
            numToks = new ArrayList<>(numberTokens);
            numToks.remove( l );
        } else {
            // Добавить токен как есть
            numToks = numberTokens;
        }
        for ( String frag : numToks )
            queryText.append(String.format(" %s", frag));

        // isAnyEmpty is true for a null house, so the house clause is added only when withHouse
        // picked a number.
        if ( !StringUtils.isAnyEmpty(house) )
            queryText.append(String.format(" %s:%s", "house_txt_ru", house));
    }

    /**
     * Добавить токен в строку запроса текстом с оператором AND
     * Требуется проверка токена
     * @param queryText
     * @param withHouse последний числовой токен считать номером дома
     */
    private void qTextAppendTokenWithAND(StringBuilder queryText, boolean withHouse) {
        int l = numberTokens.size() - 1;
        String house = null;
        List<String> numToks = null;
        for ( String frag : textTokens ) {
            // Stop words are left out entirely here, unlike in qTextAppendToken.
            if ( stopWord == null || stopWord.isEmpty() || !stopWord.contains(frag) )
                queryText.append(String.format(" %s", ClientUtils.escapeQueryChars(frag))).append(" AND");
        }
        if ( withHouse && l >= 0 ) {
            // Последний числовой токен - номер дома
            house = numberTokens.get(l);
            numToks = new ArrayList<>(numberTokens);
            numToks.remove( l );
        } else {
            // Добавить токен как есть
            numToks = numberTokens;
        }
        for ( String frag : numToks )
            queryText.append(String.format(" %s", frag)).append(" AND");

        if ( !StringUtils.isAnyEmpty(house) )
            queryText.append(String.format(" %s:%s", "house_txt_ru", house));

        // Strips the dangling AND when no house clause ends the text, e.g. " Москва AND" becomes "
        // Москва " with its trailing space.
        if ( queryText.toString().endsWith("AND") )
            queryText.delete( queryText.length() - 3, queryText.length() );
    }

	public SolrQueryBuilder set(String key, String val) {
		// A later call with the same key replaces the earlier value.
		props.put(key, val);
		return this;
	}


	public static String qtextByRegionCode(String region) {
		// The leading space lets build append the result straight after the existing query text.
		return String.format(" %s:%s", "regionCode_s", ClientUtils.escapeQueryChars(region));
	}
	public static String qtextByRegion(String region) {
		// The value is quoted as a phrase after escaping, so spaces within a name do not split it
		// into separate terms.
		return String.format("%s:\"%s\"", "region_txt_ru", escapePhrase(region));
	}
	public static String qtextByDistrict(String district) {
		return String.format("%s:\"%s\"", "district_txt_ru", escapePhrase(district));
	}
	public static String qtextByCity(String city) {
		return String.format("%s:\"%s\"", "city_txt_ru", escapePhrase(city));
	}
	public static String qtextByStreet(String street) {
		return String.format("%s:\"%s\"", "street_txt_ru", escapePhrase(street));
	}

	private static String escapePhrase(String text) {
		// Backslashes are doubled first so the escapes added for quotes are not doubled again,
		// e.g. a"b becomes a\"b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static String qtextLevelCityAndLower() {
		return "(level_s:CITY || level_s:VILLAGE || level_s:STREET || level_s:HOUSE)";
	}

	public static String qtextLevelCityToStreet() {
		return "(level_s:CITY || level_s:VILLAGE || level_s:STREET)";
	}


    public static String qtextLevelRegion() {
        // Uses the string form of FiasLevel.REGION as the level_s value.
        return String.format("%s:%s", "level_s", FiasLevel.REGION);
    }

    public static String qtextByParent(String guid) {
		// The guid goes in unescaped, unlike the region code.
		return String.format("%s:%s", "parentId_s", guid);
	}

    public static String qtextById(String guid) {
        return String.format("id:%s", guid);
    }

	public static String qtextLevelCities() {
		return "(level_s:CITY || level_s:VILLAGE)";
	}


    public static String qtextLevelDistrict() { return String.format("%s:%s", "level_s", FiasLevel.DISTRICT); }

    public static String qtextLevelStreet() {
		return String.format("%s:%s", "level_s", FiasLevel.STREET);
	}

    public static String qtextLevelHouse() {
        return String.format("%s:%s", "level_s", FiasLevel.HOUSE);
    }

    public SolrQueryBuilder withFreeSearch() {
        // Free search overrides the filter-only mode in both build methods.
        useFreeSearch = true;
        return this;
    }

    public SolrQueryBuilder withStopWord(String stWord) {
        stopWord = stWord;
        return this;
    }

    public SolrQueryBuilder withTokenTwice() {
        // build also adds the token filters when this flag is set, even without withTokenAsFilter.
        useTokenTwice = true;
        return this;
    }



}
