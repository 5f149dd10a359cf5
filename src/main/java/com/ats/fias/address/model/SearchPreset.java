/*
 * Defines the search settings a caller hands to SolrQueryBuilder. In build, a non-empty region
 * code narrows the query text. In build2, non-empty region, district, city and street names become
 * phrase filters. The search row count is the fallback for the number of result rows when setRows
 * was not given a positive count.
 */
package com.ats.fias.address.model;

/**
 * Параметры поиска по адресам
 *
 */
public interface SearchPreset {


    public String getRegionCode();

    public void setRegionCode(String regionCode);


    public String getRegionId();

    public void setRegionId(String regionId);


    public String getDistrict();

    public void setDistrict(String district);

    public String getDistrictId();
    public void setDistrictId(String districtId);

    public String getCity();

    public void setCity(String city);

    public String getCityId();

    public void setCityId(String cityId);


    public SearchPreset getCurrentPreset();


    public void setSearchRowCount(Integer searchRowCount);
    public Integer getSearchRowCount();



    public String getRegion();
    public void setRegion(String region);

    public String getStreet();
    public void setStreet(String street);

}
