package com.ats.fias.address.fias.tools;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class Config {
  // путь к папке с ФИАС
  public static final String FIAS_DATA_PATH = "fias.data-path";
  public static final String FIAS_ONLINE_WSDL_URL = "fias.online-wsdl-url";

  // путь к серверу Apache Solr
  public static final String SOLR_URL = "solr.url";
  // включить сжатие при обмене с сервером?
  public static final String SOLR_ALLOW_COMPRESSION = "solr.compression";
  // таймаут подключения к серверу (мс)
  public static final String SOLR_CONNECTION_TIMEOUT = "solr.timeout";
  // следовать перенаправлениям?
  public static final String SOLR_FOLLOW_REDIRECT = "solr.redirect";
  public static final String SOLR_MAX_CONNECTION_TOTAL = "solr.max-connection-total";
  public static final String SOLR_MAX_CONNECTION_HOST = "solr.max-connection-host";

  // путь к утилите Unrar
  public static final String SYS_TOOL_UNRAR = "sys-tool.unrar";
  // параметры утилиты Unrar
  public static final String SYS_TOOL_UNRAR_OPT = "sys-tool.unrar-opt";
  // путь к утилите Gzip
  public static final String SYS_TOOL_GZIP = "sys-tool.gzip";
  // параметры утилиты Gzip
  public static final String SYS_TOOL_GZIP_OPT = "sys-tool.gzip-opt";

  private static Properties props;

  static {
    // Runs once on class load; the file is resolved against the working directory, not the
    // classpath.
    loadConfig("config.properties");
  }

  public static String getString(String prop) {
    // A missing key gives an empty string, never null.
    return props.getProperty(prop, "");
  }

  public static int getInt(String prop) {
    return getInteger(prop);
  }

  public static Integer getInteger(String prop) {
    // A missing key gives 0; a present non-numeric value throws NumberFormatException.
    return Integer.valueOf(props.getProperty(prop, "0"));
  }

  public static Boolean getBoolean(String prop) {
    // Anything other than "true", in any letter case, gives false.
    return Boolean.valueOf(props.getProperty(prop, "false"));
  }

  /**
   * Вспомогательная функция для загрузки свойств из config.properties
   */
  public static void loadConfig(String config) {
    // Replaces all properties; a missing file leaves the set empty, so every getter falls back to
    // its default.
    props = new Properties();
    try (FileInputStream iconf = new FileInputStream(config)) {
      props.load(iconf);
    } catch (FileNotFoundException e) {
      /* используются значения по умолчанию */
    } catch (IOException e) {
      /* используются значения по умолчанию */
    }
  }
}
