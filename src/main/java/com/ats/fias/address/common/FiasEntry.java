/*
 * Builds flat address records at six levels, from region down to house, and turns them into Solr
 * documents. Region, district and city entries are built from raw values. Village, street and
 * house entries copy the district, city, street and locality fields from an already built parent
 * entry, so parents must be created first. Each child's full address is the parent's full address
 * plus a formatted short name and name, and its length is stored next to it. asSolrInputDocument
 * writes the fields under the same names the @Field annotations use.
 */
package com.ats.fias.address.common;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.beans.Field;
import org.apache.solr.common.SolrInputDocument;

public class FiasEntry implements Serializable 
{	
    public static final String ENTITY_NAME = "entityname_s";
	public static final String FULL_ADDRESS = "fullAddress_s"; 
	public static final String FULL_ADDRESS_LENGTH = "fullAddressLength_i"; 
		
	public static final String CITY = "city_txt_ru";
	public static final String DISTRICT = "district_txt_ru";
	public static final String STREET = "street_txt_ru";
	public static final String BUILDNUM = "housing_s";
	public static final String HOUSE = "house_txt_ru";
	public static final String OKTMO = "oktmo_s";
	public static final String OKATO = "okato_s";
	public static final String LEVEL = "level_s";
	public static final String POSTALCODE = "postalcode_s";
	public static final String APPARTMENT = "appartment_s";
	public static final String REGION = "region_txt_ru";
	public static final String REGION_CODE = "regionCode_s";
	public static final String REGION_TYPE = "regionType_s";
	
	/**
	 * The same field names without the type suffix.
	 */
	public static final String FULL_ADDRESS_BARE = "fullAddress";
	public static final String FULL_ADDRESS_LENGTH_BARE = "fullAddressLength";
	public static final String CITY_BARE = "city";
	public static final String DISTRICT_BARE = "district";
	public static final String STREET_BARE = "street";
	public static final String BUILDNUM_BARE = "housing";
	public static final String HOUSE_BARE = "house";
	public static final String OKTMO_BARE = "oktmo";
	public static final String OKATO_BARE = "okato";
	public static final String LEVEL_BARE = "level";
	public static final String POSTALCODE_BARE = "postalcode";
	public static final String APPARTMENT_BARE = "appartment";
	public static final String REGION_BARE = "region";
	public static final String PLAINCODE = "plaincode_s";
	public static final String PLAINCODE_BARE = "plaincode";
	public static final String FIAS_UID = "id";
	/**
	 * Same value as REGION_CODE, so both constants name one index field.
	 */
	public static final String REGIONCODE = "regionCode_s";
	public static final String DISTRICT_CODE = "districtCode_s";
	public static final String DISTRICT_TYPE = "districtType_s";
	public static final String CITY_CODE = "cityCode_s";
	public static final String CITY_TYPE = "cityType_s";
	public static final String STREET_CODE = "streetCode_s";
	public static final String STREET_TYPE = "streetType_s";
	public static final String LOCALITY_CODE = "localityCode_s";
	public static final String LOCALITY_TYPE = "localityType_s";
	public static final String REGIONCODE_BARE = "regionCode";
	public static final String PARENT_ID = "parentId_s";
	/**
	 * Written to the document only for region-level entries, see asSolrInputDocument.
	 */
	private static final String INDEX_UPDATE_VERSION = "indexUpdateVersion_i";
	private static final String INDEX_UPDATE_VERSION_FINISHED = "indexUpdateVersionFinished_b";

    @Field
    private String id; //AOGUID
	@Field(ENTITY_NAME)
	private String entityName= "Fias";
	@Field(DISTRICT)
	private String district;
	@Field(CITY)
	private String city;
	@Field(STREET)
	private String street;
	@Field(BUILDNUM)
	private String buildnum;
	@Field(HOUSE)
	private String house;
	@Field(OKTMO)
	private String oktmo;
	@Field(OKATO)
	private String okato;
    @Field(FULL_ADDRESS)
    private String fullAddress;
	@Field(FULL_ADDRESS_LENGTH)
	private int fullAddressLength;
	@Field(LEVEL)
	private String level;
	@Field(POSTALCODE)
	private String postalcode;
	@Field(REGION)
	private String region;
	@Field(APPARTMENT)
	private String apt;
	@Field(PLAINCODE)
	private String plainCode;
	@Field(REGION_CODE)
	private String regionCode;
	@Field(REGION_TYPE)
	private String regionType;
	@Field(DISTRICT_CODE)
	private String districtCode;
	@Field(DISTRICT_TYPE)
	private String districtType;
	@Field(CITY_CODE)
	private String cityCode;
	@Field(CITY_TYPE)
	private String cityType;
	@Field(STREET_CODE)
	private String streetCode; 
	@Field(STREET_TYPE)
	private String streetType;
	@Field(LOCALITY_CODE)
	private String localityCode;
	@Field(LOCALITY_TYPE)
	private String localityType;
	@Field(PARENT_ID)
	private String parentId; //id of the parent entry
	@Field(INDEX_UPDATE_VERSION)
	private int indexUpdateVersion;
	@Field(INDEX_UPDATE_VERSION_FINISHED)
	private boolean indexUpdateVersionFinished;

    /**
     * Copies the fields into a new document under the constant names. Housing, OKTMO and postal
     * code are left out entirely when null or empty, and the index update version fields are added
     * only for region entries.
     */
    public SolrInputDocument asSolrInputDocument()
    {
        final SolrInputDocument document = new SolrInputDocument();
        document.addField(ENTITY_NAME, entityName);
        document.addField(DISTRICT, district);
		document.addField(DISTRICT_CODE, districtCode);
		document.addField(DISTRICT_TYPE, districtType);
		document.addField(CITY, city);
		document.addField(CITY_CODE, cityCode);
		document.addField(CITY_TYPE, cityType);
		document.addField(STREET_CODE, streetCode);
		document.addField(STREET_TYPE, streetType);
		document.addField(LOCALITY_CODE, localityCode);
		document.addField(LOCALITY_TYPE, localityType);
        document.addField(STREET, street);
        if(buildnum!=null && !buildnum.equals("")){
        	document.addField(BUILDNUM, buildnum);
        }
        document.addField(HOUSE, house);
        if(oktmo!=null && !oktmo.equals("")){
        	document.addField(OKTMO, oktmo);
        }
        document.addField(OKATO, okato);
        document.addField(FULL_ADDRESS, fullAddress);
        document.addField(FULL_ADDRESS_LENGTH, fullAddressLength);
        document.addField(LEVEL, level);
        if(postalcode!=null && !postalcode.equals("")){
        	document.addField(POSTALCODE, postalcode);
        }
        document.addField(APPARTMENT, apt);
        document.addField(REGION, region);
        document.addField(REGION_CODE, regionCode);
        document.addField(REGION_TYPE, regionType);
        document.addField(PLAINCODE, plainCode);
        document.addField(FIAS_UID, id);

        // FiasLevel does not override toString, so this equals name(), which is the string the
        // factories store in level.
        if (FiasLevel.REGION.toString().equals(level)) {
        	document.addField(INDEX_UPDATE_VERSION, indexUpdateVersion);
        	document.addField(INDEX_UPDATE_VERSION_FINISHED, indexUpdateVersionFinished);
        }

        document.addField(PARENT_ID, parentId);
        return document;
    }

    
    /**
     * Full address is "region, short name + district name". With short name "р-н", which is not in
     * the dotted set, and district "Name", this gives "<region>, р-н Name". Unlike createCity, the
     * region and comma are always prepended.
     */
    public static FiasEntry createDistrict(final String regionNum, final String AOGUID,
												final String districtName,
												final String districtShortName,
												final String plainCode,
												final String oktmo,
												final String okato,
												final String postalcode,
												final String parentId,
												final String districtCode,
												final String regType)
    {
        final FiasEntry entry = new FiasEntry();
        entry.setLevel(FiasLevel.DISTRICT.name());
        entry.setPlainCode(plainCode);
        entry.setPostalCode(postalcode);
        entry.setRegionCode(regionNum);
        entry.setOktmo(oktmo);
        entry.setOkato(okato);
        entry.setDistrict(districtName);

        final StringBuilder fulladress = new StringBuilder();
        // FiasSocrBase.formatShortName returns the short name followed by ". " or " ", or an empty
        // string if the short name is empty, so no separator is added here.
        fulladress.append(FiasRegion.getRegion(regionNum))
        		.append(", ")
        		.append(FiasSocrBase.formatShortName(districtShortName))
        		.append(districtName);
        entry.setFullAddress(fulladress.toString());
        entry.setFullAddressLength(entry.getFullAddress().length());
        entry.setDistrictCode(districtCode);
        entry.setDistrictType(districtShortName);
        entry.setRegionType(regType);
        entry.setRegion(FiasRegion.getRegion(regionNum));
        entry.setId("A-"+AOGUID);
        // A null parent id stays null instead of becoming "A-null".
        entry.setParentId(parentId == null ? null : "A-"+parentId);

        return entry;
    }    
    
    
    /**
     * Full address is "region, short name + city name". The region part and its comma are skipped
     * when FiasRegion.getRegion returns an empty string. For example, "г" is a dotted short name,
     * so a city "Name" gives "<region>, г. Name".
     */
    public static FiasEntry createCity(final String regionNum, final String AOGUID,
    		final String cityName,
    		final String cityShortName,
    		final String plainCode,
    		final String oktmo,
    		final String okato,
    		final String postalcode,
    		final String parentId,  
    		final String cityCode,
    		final String regType)
    {
    	final FiasEntry entry = new FiasEntry();
    	entry.setLevel(FiasLevel.CITY.name());
    	entry.setPlainCode(plainCode);
    	entry.setPostalCode(postalcode);
    	entry.setRegionCode(regionNum);
    	entry.setOktmo(oktmo);
    	entry.setOkato(okato);
    	entry.setCity(cityName);
    	entry.setCityType(cityShortName);
    	entry.setCityCode(cityCode);
    	entry.setRegionType(regType);
    	entry.setRegion(FiasRegion.getRegion(regionNum));

    	final StringBuilder fulladress = new StringBuilder();
    	// Calls isEmpty on the lookup result, so getRegion must not return null for this
    	// regionNum.
    	if (!FiasRegion.getRegion(regionNum).isEmpty()){
    		fulladress.append(FiasRegion.getRegion(regionNum)).append(", ");
    	}
    	fulladress.append(FiasSocrBase.formatShortName(cityShortName))
    		.append(cityName);
    	entry.setFullAddress(fulladress.toString());
    	entry.setFullAddressLength(entry.getFullAddress().length());
    	entry.setId("A-"+AOGUID);
    	entry.setParentId(parentId == null ? null : "A-"+parentId);
    	return entry;
    }
    
    
    /**
     * The parent must be non-null and already built, since its region type, district fields, full
     * address and id are read. The village name goes into the city fields so that a street built
     * under this village copies it as its city.
     */
    public static FiasEntry createVillage(final String regionNum, final String AOGUID,
    		final String villageName,
    		final String villageShortName,
    		final String plainCode,
    		final String oktmo,
    		final String okato,
    		final String postalcode,
    		final FiasEntry parent,
    		final String localityCode)   	
    {
    	final FiasEntry entry = new FiasEntry();
    	entry.setLevel(FiasLevel.VILLAGE.name());
    	entry.setPlainCode(plainCode);
    	entry.setPostalCode(postalcode);
    	entry.setRegionCode(regionNum);
    	entry.setRegion(FiasRegion.getRegion(regionNum));
    	entry.setRegionType(parent.getRegionType());
    	entry.setOktmo(oktmo);
    	entry.setOkato(okato);
    	entry.setDistrict(parent.getDistrict());
    	entry.setDistrictCode(parent.getDistrictCode());
    	entry.setDistrictType(parent.getDistrictType());
    	entry.setLocalityCode(localityCode);
    	// The village short name is stored both as the locality type and, further down, as the
    	// city type.
    	entry.setLocalityType(villageShortName);
    	
    	// a city parent takes the district slot
    	if(parent.getLevel().equals(FiasLevel.CITY.name()) ){
    		entry.setDistrict(parent.getCity());
        	entry.setDistrictCode(parent.getCityCode());
        	entry.setDistrictType(parent.getCityType());
    	}
    	// Overwrites nothing the parent set, because a new entry starts with null city fields; the
    	// village becomes the city for any street or house built below it.
    	entry.setCity(villageName);
    	entry.setCityCode(localityCode);
    	entry.setCityType(villageShortName);
    	
    
    	final StringBuilder fulladress = new StringBuilder();
    	// The parent's full address already includes the region, so the result is "<parent
    	// address>, <short name><village name>".
    	fulladress.append(parent.getFullAddress())
    		.append(", ")
    		.append(FiasSocrBase.formatShortName(villageShortName))
    		.append(villageName);

    	entry.setFullAddress(fulladress.toString());
    	entry.setFullAddressLength(entry.getFullAddress().length());
    	entry.setId("A-"+AOGUID);
    	// The parent's id already carries its "A-" prefix, so it is used as is.
    	entry.setParentId(parent.getId());
    	return entry;
    }
    
    
    /**
     * Copies every district, city and locality field from the parent, then adds its own street
     * fields. For example, a parent "<region>, г. Name" with short name "ул" and street "Main"
     * gives "<region>, г. Name, ул. Main".
     */
    public static FiasEntry createStreet(final String regionNum, final String AOGUID,
    		final String streetName,
    		final String streetShortName,
    		final String plainCode,
    		final String oktmo,
    		final String okato,
    		final String postalcode,
    		final FiasEntry parent,
    		final String streetCode)
    {
        final FiasEntry entry = new FiasEntry();
        entry.setLevel(FiasLevel.STREET.name());
        entry.setPlainCode(plainCode);
        entry.setPostalCode(postalcode);
        entry.setRegionCode(regionNum);
        entry.setRegion(FiasRegion.getRegion(regionNum));
    	entry.setRegionType(parent.getRegionType());
        entry.setOktmo(oktmo);
        entry.setOkato(okato);
        entry.setDistrict(parent.getDistrict());
        entry.setDistrictCode(parent.getDistrictCode());
        entry.setDistrictType(parent.getDistrictType());
        entry.setCity(parent.getCity());
        entry.setCityCode(parent.getCityCode());
        entry.setCityType(parent.getCityType());
        entry.setLocalityCode(parent.getLocalityCode());
        entry.setLocalityType(parent.getLocalityType());
        entry.setStreet(streetName);
        entry.setStreetCode(streetCode);
        entry.setStreetType(streetShortName);
        
        final StringBuilder fulladress = new StringBuilder();
        fulladress.append(parent.getFullAddress())
        		.append(", ")
        		.append(FiasSocrBase.formatShortName(streetShortName))
        		.append(streetName);        
        entry.setFullAddress(fulladress.toString());
        entry.setFullAddressLength(entry.getFullAddress().length());
        entry.setId("A-"+AOGUID);
        entry.setParentId(parent.getId());
        return entry;
    }

    /**
     * Inherits the district, city, street and locality fields from the parent, which must be
     * non-null. The plain code is derived from the parent's plain code plus a zero-padded
     * buildPosNum.
     */
    public static FiasEntry createHouse(final String regionNum, final String AOGUID,
    		final String houseNum,
    		final String buildNum,
    		final String strucNum,
    		final String oktmo,
    		final String okato,
    		final int buildPosNum,
    		final FiasEntry parent,
    		final String postalcode)
    {
        final FiasEntry entry = new FiasEntry();
        entry.setLevel(FiasLevel.HOUSE.name());
        entry.setOktmo(oktmo);
        entry.setOkato(okato);
        entry.setDistrict(parent.getDistrict());
        entry.setDistrictCode(parent.getDistrictCode());
        entry.setDistrictType(parent.getDistrictType());
        entry.setCity(parent.getCity());
        entry.setCityCode(parent.getCityCode());
        entry.setCityType(parent.getCityType());
        entry.setStreet(parent.getStreet());
        entry.setStreetCode(parent.getStreetCode());
        entry.setStreetType(parent.getStreetType());
        entry.setLocalityCode(parent.getLocalityCode());
        entry.setLocalityType(parent.getLocalityType());
        // A non-empty postal code of the house wins; otherwise the parent's postal code is reused,
        // which may itself be null.
        if(postalcode!=null && !postalcode.isEmpty()){
        	entry.setPostalCode(postalcode);
        } else {
        	entry.setPostalCode(parent.getPostalCode());
        }
        entry.setRegionCode(regionNum);
        entry.setRegion(FiasRegion.getRegion(regionNum));
    	entry.setRegionType(parent.getRegionType());
    	entry.setBuildnum(buildNum);
    	
        // Builds a name such as "12, к. 1, стр. 2" from house 12, building 1 and structure 2.
        // StringUtils.isEmpty treats null and "" alike, so either part is skipped when missing.
        String houseName = houseNum;
        if (!StringUtils.isEmpty(buildNum)) {
            houseName += ", к. " + buildNum;
        }
        if (!StringUtils.isEmpty(strucNum)) {
            houseName += ", стр. " + strucNum;
        }
        
        entry.setHouse(houseName);
        
        final StringBuilder fulladress = new StringBuilder();
        // The "д. " literal matches FiasSocrBase.HOUSE_SHORT_NAME. The result is "<street
        // address>, д. 12, к. 1".
        fulladress.append(parent.getFullAddress()).append(", ").append("д. ").append(houseName);
        entry.setFullAddress(fulladress.toString());
        entry.setFullAddressLength(entry.getFullAddress().length());
        // House ids use "H-", while every other level uses "A-".
        entry.setId("H-"+AOGUID);
        entry.setParentId(parent.getId());
        
        try{
        	// Takes the first 15 characters of the parent code and appends buildPosNum padded to 4
        	// digits, so 7 gives "...0007" with 19 characters. If the parent code is shorter, the
        	// first 11 characters plus 8 digits give the same total length. A parent code under 11
        	// characters still throws. A buildPosNum above 9999 (or above 99999999 in the
        	// fallback) is not truncated and lengthens the code.
        	entry.setPlainCode(String.format("%s%04d", parent.getPlainCode().substring(0,15), buildPosNum));
        } catch (StringIndexOutOfBoundsException e){
        	// parent plain code shorter than 15 characters
        	entry.setPlainCode(String.format("%s%08d", parent.getPlainCode().substring(0,11), buildPosNum));
        }

        return entry;
    }
    

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getBuildnum() {
		return buildnum;
	}

	public void setBuildnum(String buildnum) {
		this.buildnum = buildnum;
	}

	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public String getOktmo() {
		return oktmo;
	}

	public void setOktmo(String oktmo) {
		this.oktmo = oktmo;
	}

	public String getFullAddress() {
		return fullAddress;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getFullAddressLength() {
		return fullAddressLength;
	}

	public void setFullAddressLength(int fullAddressLength) {
		this.fullAddressLength = fullAddressLength;
	}

	public String getOkato() {
		return okato;
	}

	public void setOkato(String okato) {
		this.okato = okato;
	}

	/**
	 * Reads the field named postalcode, which is written as postalcode_s.
	 */
	public String getPostalCode() {
		return postalcode;
	}
	
	public String getApt() {
		return apt;
	}
	
	public void setPostalCode(String postalcode) {
		this.postalcode = postalcode;
	}

	public void setApt(String apt) {
		this.apt = apt;
	}
	
	public String getPlainCode() {
		return plainCode;
	}

	public void setPlainCode(String plainCode) {
		this.plainCode = plainCode;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public String getRegionType() {
		return regionType;
	}

	public void setRegionType(String regionType) {
		this.regionType = regionType;
	}

	public String getDistrictCode() {
		return districtCode;
	}

	public void setDistrictCode(String districtCode) {
		this.districtCode = districtCode;
	}

	public String getDistrictType() {
		return districtType;
	}

	public void setDistrictType(String districtType) {
		this.districtType = districtType;
	}
	

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getCityType() {
		return cityType;
	}

	public void setCityType(String cityType) {
		this.cityType = cityType;
	}

	public String getStreetCode() {
		return streetCode;
	}

	public void setStreetCode(String streetCode) {
		this.streetCode = streetCode;
	}

	public String getStreetType() {
		return streetType;
	}

	public void setStreetType(String streetType) {
		this.streetType = streetType;
	}

	public String getLocalityCode() {
		return localityCode;
	}

	public void setLocalityCode(String localityCode) {
		this.localityCode = localityCode;
	}

	public String getLocalityType() {
		return localityType;
	}

	public void setLocalityType(String localityType) {
		this.localityType = localityType;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentId() {
		return this.parentId;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * The top level has no parent and no parentId. The full address is "name short name", for
	 * example "Name обл", with the short name placed after the name and not passed through
	 * formatShortName. The region field comes from the FiasRegion lookup, not from regionName.
	 */
	public static FiasEntry createRegion(final String regionNum,
			final String AOGUID,
			final String regionName,
			final String regionShortName,
			final String plainCode,
			final String oktmo,
			final String okato,
			final String postalcode
			) 
	{


		final FiasEntry entry = new FiasEntry();
		entry.setLevel(FiasLevel.REGION.name());
		entry.setPlainCode(plainCode);
		entry.setPostalCode(postalcode);
		entry.setRegionCode(regionNum);
		entry.setOktmo(oktmo);
		entry.setOkato(okato);
		entry.setRegion(FiasRegion.getRegion(regionNum));
		entry.setRegionType(regionShortName);
		entry.setFullAddress(String.format("%s %s", regionName, regionShortName));
		entry.setFullAddressLength(entry.getFullAddress().length());
		entry.setId("A-"+AOGUID);
		return entry;
	}


	/**
	 * Only emitted into the Solr document when level is REGION.
	 */
	public int getIndexUpdateVersion() {
		return indexUpdateVersion;
	}


	public void setIndexUpdateVersion(int indexUpdateVersion) {
		this.indexUpdateVersion = indexUpdateVersion;
	}


	/**
	 * Paired with indexUpdateVersion; it is likewise written only for region-level entries.
	 */
	public boolean isIndexUpdateVersionFinished() {
		return indexUpdateVersionFinished;
	}


	public void setIndexUpdateVersionFinished(boolean indexUpdateVersionFinished) {
		this.indexUpdateVersionFinished = indexUpdateVersionFinished;
	}



}
