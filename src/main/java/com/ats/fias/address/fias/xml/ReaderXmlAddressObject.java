package com.ats.fias.address.fias.xml;

import com.ats.fias.address.common.FiasEntry;
import com.ats.fias.address.common.FiasLevel;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Streams one AS_ADDROBJ file with StAX and keeps, by AOGUID, the live objects of the filtered
 * region at levels REGION, DISTRICT, CITY, VILLAGE or STREET.
 */
public class ReaderXmlAddressObject {

    public static String ELEMENT_NAME = "Object";

    private HashMap<String,FiasEntry> addrObjects = new HashMap<>();
    private String regionFilter;
    private Path sourceFolder;

    public ReaderXmlAddressObject(Path sourceFolder) {
        this.sourceFolder = sourceFolder;
    }

    public void setRegionFilter(String regionFilter) {
        this.regionFilter = regionFilter;
    }

    /**
     * Актуальные объекты региона по AOGUID
     */
    public HashMap<String,FiasEntry> getAddrObjects() {
        return addrObjects;
    }

    /**
     * Читает первый файл AS_ADDROBJ_*.XML из исходного каталога
     */
    public void readAnny( ) {
        FiasEntry fias_ent = null;
        ExtAttr ext_attr = null;

        // Takes whichever match the directory listing returns first. With no matching file,
        // indexing the empty array throws ArrayIndexOutOfBoundsException before any parsing.
        File in_file =
                sourceFolder.toFile().listFiles( new FileFilter() {
                    @Override
                    public boolean accept(File pathname)  {
                        return (pathname.isFile() &&
                                pathname.getName().startsWith("AS_ADDROBJ_") &&
                                (pathname.getName().endsWith(".XML") || pathname.getName().endsWith(".XML.gz"))
                        );
                    }
                } )[0]
        ;

        // First, create a new XMLInputFactory
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Внешние сущности и DTD не обрабатываются
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // The gzip wrapper is chosen only by the ".gz" suffix; a plain ".XML" file is read as is.
        try ( InputStream in = in_file.getName().endsWith(".gz") ? new GZIPInputStream(new FileInputStream(in_file)) : new FileInputStream(in_file) ) {
            XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
            // Check
            assert(reader.getEventType() == XMLStreamReader.START_DOCUMENT) ;
            // Read
            while ( reader.hasNext() ) {
            int eventType = reader.next();
            switch ( eventType ) {
                case XMLStreamReader.START_ELEMENT:
                    // Every start element replaces both holders, so an element other than Object
                    // leaves fias_ent null.
                    fias_ent = startElement(reader.getLocalName());
                    ext_attr =  new ExtAttr();
                    for (int i = 0, c = reader.getAttributeCount(); i < c; i++) {
                        // Each attribute name must be an Attr constant; see attribute().
                        attribute(fias_ent, ext_attr, reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                    } // attribute
                    break;
                case XMLStreamReader.END_ELEMENT:
                    // Uses the holders of the most recent start element, which for an Object with
                    // no child elements are its own.
                    ended(reader.getLocalName(), fias_ent, ext_attr);
                    break;
            } // switch
            } // while
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
    } // readAnny

    private void attribute(FiasEntry fias_ent, ExtAttr ext_attr, String attr, String value) {

        // Attr.valueOf is exact and case-sensitive; an attribute name outside Attr throws
        // IllegalArgumentException and stops the read.
        switch ( Attr.valueOf(attr) ) {
            case
                    AOGUID ->      fias_ent.setId( value );
            case
                    PARENTGUID ->  fias_ent.setParentId( value );
            case
                    PLACECODE ->   fias_ent.setLocalityCode( value );
            case
                    CODE ->        fias_ent.setPlainCode( value );
            // CODE always overwrites, PLAINCODE fills only an empty slot, so CODE wins whatever
            // the attribute order.
            case
                    PLAINCODE ->   { if ( fias_ent.getPlainCode() == null ) fias_ent.setPlainCode( value ); }
            case
                    AREACODE ->    fias_ent.setDistrictCode( value );
            case
                    CITYCODE ->    fias_ent.setCityCode( value );
            case
                    STREETCODE ->  fias_ent.setStreetCode( value );
            case
                    SHORTNAME ->   fias_ent.setCityType( value );
            // Also kept in ext_attr because the region filter in ended() reads it from there.
            case
                    REGIONCODE -> {fias_ent.setRegionCode( value ); ext_attr.regionCode = value;}
            // Null when AOLEVEL matches no FiasLevel; such entries are skipped in ended().
            case
                    AOLEVEL ->     fias_ent.setLevel( levelName( value ) );
            case
                    OKATO ->      fias_ent.setOkato( value );
            case
                    OKTMO ->      fias_ent.setOktmo( value );
            case
                    POSTALCODE -> fias_ent.setPostalCode( value );
            case
                    OFFNAME ->     fias_ent.setCity(value);
            case
                    LIVESTATUS -> ext_attr.live = value;
            default -> {}
        } // switch


    } // attribute

    private void ended(String name, FiasEntry fias_ent, ExtAttr ext_attr) {
        if ( name.equals(ReaderXmlAddressObject.ELEMENT_NAME) ) {
            // regionFilter must be set before readAnny; an Object without REGIONCODE never
            // matches.
            if ( regionFilter.equals(ext_attr.regionCode) ) {
                // Requires LIVESTATUS on every Object of the filtered region; only the value "1"
                // is kept.
                if ( ext_attr.live.equals("1") ) {
                    // Добавлять в итоговый результат?
                    if ( fias_ent.getLevel() == null ) return;
                    switch ( FiasLevel.valueOf(fias_ent.getLevel()) ) {
                        // A later entry with the same AOGUID replaces the earlier one.
                        case REGION, DISTRICT, CITY, VILLAGE, STREET -> addrObjects.put(fias_ent.getId(), fias_ent);
                        default -> {
                            return;
                        }
                    } // switch
                } // if
            } // if
        } // if
    } // ended

    /**
     * Уровень FiasLevel по значению AOLEVEL, null для других уровней
     */
    private static String levelName(String aoLevel) {
        for ( FiasLevel level : FiasLevel.values() ) {
            // AOLEVEL is parsed as a number, so "7" and "7.0" match alike; non-numeric text throws
            // NumberFormatException.
            if ( level.getValue() == Double.parseDouble(aoLevel) ) return level.name();
        }
        return null;
    }

    /**
     * Начало записи, элемента
     * @param name имя элемента
     * @return FiasEntry
     *
     */
    private FiasEntry startElement(String name) {
        // Only Object elements get an entry.
        if ( name.equals(ReaderXmlAddressObject.ELEMENT_NAME) ) {
            return new FiasEntry();
        }
        return null;
    } // startElement

    /**
     * Дополнительные аттрибуты
     */
    class ExtAttr {
        /**
         * Values used for filtering and not stored in FiasEntry.
         */
        String live, current, cent, oper, start, end, regionCode;
    }

    /**
     * Constant names must equal the XML attribute names exactly, since they are resolved with
     * valueOf.
     */
    enum Attr {
        // Внутренний идентификатор
        AOID,
        // Глобальный уникальный идентификатор адресного объекта
        AOGUID,
        PARENTGUID,
        PREVID,
        NEXTID,
        // Формализованное наименование
        FORMALNAME,
        // Официальное наименование
        OFFNAME,
        SHORTNAME,
        // Уровень адресного объекта
        AOLEVEL,
        // Код региона
        REGIONCODE,
        AREACODE,
        AUTOCODE,
        // Код города
        CITYCODE,
        CTARCODE,
        // Код населенного пункта
        PLACECODE,
        // Код элемента планировочной структуры
        PLANCODE,
        // Код улицы
        STREETCODE,
        // Код дополнительного адресообразующего элемента
        EXTRCODE,
        // Код подчиненного дополнительного адресообразующего элемента
        SEXTCODE,
        // Код адресного объекта одной строкой с признаком актуальности из КЛАДР 4.0.
        PLAINCODE,
        CODE,
        //Статус актуальности адресного объекта ФИАС. Актуальный адрес на текущую дату.
        CURRSTATUS,
        // Статус актуальности КЛАДР 4 (последние цифры в коде)
        ACTSTATUS,
        // Признак действующего адресного объекта
        LIVESTATUS,
        // Статус центра
        CENTSTATUS,
        // Статус действия над записью – причина появления записи
        OPERSTATUS,
        // Код ИФНС ФЛ
        IFNSFL,
        // Код ИФНС ЮЛ
        IFNSUL,
        // Код территориального участка ИФНС ФЛ
        TERRIFNSFL,
        // Код территориального участка ИФНС ЮЛ
        TERRIFNSUL,
        // ОКАТО
        OKATO,
        // ОКТМО
        OKTMO,
        // Почтовый индекс
        POSTALCODE,
        STARTDATE,
        ENDDATE,
        UPDATEDATE,
        // Внешний ключ на нормативный документ
        NORMDOC,
        // Тип адресации
        DIVTYPE
        ;
    } // enum Attr


} // class ReaderXmlAddressObject
