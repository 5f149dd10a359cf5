/*
 * Builds the shared environment for the tests in this package. On the first call, setUp creates
 * one temporary root that holds an updates folder and a data folder, starts DownloadServiceStub
 * over the updates folder and writes a copy of the working directory's config.properties that
 * points at both. Every call then reloads that config and empties both folders. solr() needs setUp
 * first and makes sure Solr answers at the configured URL. region77 writes a gzipped cp866 DBF
 * full update into data, and indexRegion77 re-indexes region 77 from it through UpdateFias.
 * update() fills the updates folder with zip archives, and out() captures console output.
 */
package com.ats.fias.address.fias.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import ru.nalog.fias.ws.stub.DownloadServiceStub;

/**
 * Общее для тестов: заглушка сервиса обновлений, конфигурация, Solr, данные ФИАС региона 77.
 */
public final class Fixtures {
	/**
	 * The full update version used by region77: its rows go to data/100-full, and updates/100
	 * makes the service list that version.
	 */
	public static final int N = 100;

	/**
	 * Set once per JVM and shared by every test class; data is also imported statically by the
	 * other tests.
	 */
	static Path root;
	static Path updates;
	static Path data;

	/** Заглушка сервиса на свободном порту, config.properties теста указывает на неё и на папку data */
	static synchronized void setUp() throws Exception {
		// Only the first call creates folders, starts the service and writes config; later calls
		// reuse them, so the service port stays the same for the whole run.
		if (root == null) {
			root = Files.createTempDirectory("fias-test");
			updates = Files.createDirectories(root.resolve("updates"));
			data = root.resolve("data");
			// Port 0 lets the OS choose a free port; getWsdlUrl then reads the real port from the
			// bound server address.
			DownloadServiceStub stub = new DownloadServiceStub(updates.toFile(), 0);
			Properties props = new Properties();
			// Read relative to the working directory, so tests must run from the project root; a
			// missing file throws here.
			try (InputStream in = Files.newInputStream(Paths.get("config.properties"))) {
				props.load(in);
			}
			props.setProperty(Config.FIAS_ONLINE_WSDL_URL, stub.getWsdlUrl());
			props.setProperty(Config.FIAS_DATA_PATH, data.toString());
			try (OutputStream out = Files.newOutputStream(root.resolve("config.properties"))) {
				props.store(out, null);
			}
		}
		// Reloaded on every call, so a config another test loaded in between is replaced by this
		// one.
		Config.loadConfig(root.resolve("config.properties").toString());
		// Both folders are emptied and recreated for each test; on the first call they don't exist
		// yet and deleteDirectory just returns.
		FileUtils.deleteDirectory(updates.toFile());
		FileUtils.deleteDirectory(data.toFile());
		Files.createDirectories(updates);
		Files.createDirectories(data);
	}

	/** Solr по адресу из конфигурации; если не отвечает - запуск stubs/solr до конца тестов */
	static synchronized void solr() throws Exception {
		// setUp has to run first so that Config holds the Solr URL that solrAnswers reads.
		setUp();
		// A Solr that is already running at the configured URL is reused, and nothing is started.
		if (solrAnswers()) {
			return;
		}
		// Paths are resolved against the working directory; output and errors go to
		// target/solr-test.log, and the process is not waited for.
		Process solr = new ProcessBuilder("mvn", "-q", "-f", "stubs/solr/pom.xml", "compile", "exec:java")
				.redirectErrorStream(true).redirectOutput(new File("target/solr-test.log")).start();
		// Descendants are destroyed before the Maven process itself, so that no child is left
		// running when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			solr.descendants().forEach(ProcessHandle::destroy);
			solr.destroy();
		}));
		// Polls up to 1200 times at 500 ms, about ten minutes; if Solr still doesn't answer, the
		// loop just ends and the later Solr calls fail.
		for (int i = 0; i < 1200 && !solrAnswers(); i++) {
			Thread.sleep(500);
		}
	}

	/**
	 * True only for HTTP 200; any other status, or any IOException such as a refused connection or
	 * a malformed URL, gives false.
	 */
	private static boolean solrAnswers() {
		try {
			// rows=0 asks only for the hit count, so the probe costs no documents.
			URL url = new URL(Config.getString(Config.SOLR_URL) + "/select?q=*:*&rows=0");
			return ((HttpURLConnection) url.openConnection()).getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}

	/** Регион 77 заново проиндексирован из region77() командой -u 77 */
	static FiasService indexRegion77() throws Exception {
		// solr() runs setUp, so data and updates are empty before region77 writes into them.
		solr();
		FiasService fias = new FiasService();
		// Solr is shared across tests, so documents left by an earlier test (names changed by a
		// delta, for example) are removed before indexing again.
		fias.deleteRegion("77");
		region77();
		updateFias("-u", "77", "-s", data.toString()).updateSolrIndex();
		return fias;
	}

	/** Обновление version в заглушке: папка с архивами полного и дельта обновления */
	static Path update(int version) throws IOException {
		// The folder name is the version; each archive holds one entry, FILE<version>.TXT, and
		// UpdateFiasTest expects it to be stored as FILE<version>.TXT.gz. Calling this again
		// overwrites the archives.
		Path dir = Files.createDirectories(updates.resolve(String.valueOf(version)));
		for (String name : new String[] { DownloadServiceStub.FULL_DBF, DownloadServiceStub.DELTA_XML }) {
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve(name)))) {
				zip.putNextEntry(new ZipEntry("FILE" + version + ".TXT"));
				zip.write(("обновление " + version).getBytes(StandardCharsets.UTF_8));
			}
		}
		return dir;
	}

	/**
	 * Every command in the tests goes through here, so setSourceFolder always runs before an
	 * action method; errorPaths expects this helper itself to throw for a missing -s folder.
	 */
	static UpdateFias updateFias(String... args) throws IOException {
		UpdateFias update = new UpdateFias(args);
		update.setSourceFolder();
		return update;
	}

	/** Выполняет действие и возвращает то, что оно вывело в System.out */
	static String out(Action action) throws Exception {
		// System.out is global, so output from other threads during the action is captured too;
		// the finally block restores the stream even when the action throws.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Like Runnable, but it allows checked exceptions, so lambdas that call throwing methods fit.
	 */
	interface Action {
		void run() throws Exception;
	}

	/** DBF в cp866, сжатый gzip как после скачивания; поля "ИМЯ:C36", "ИМЯ:N", "ИМЯ:D" */
	static void dbf(Path file, String fields, Object[]... rows) throws Exception {
		// Specs are separated by single spaces. For "OFFNAME:C120", the name is OFFNAME, the type
		// is 'C' and the length is the text after ':' plus two, which is 120. "AOLEVEL:N" gets
		// length 10 and 'D' keeps the default length. A spec without ':' throws
		// ArrayIndexOutOfBoundsException.
		String[] specs = fields.split(" ");
		DBFField[] dbfFields = new DBFField[specs.length];
		for (int i = 0; i < specs.length; i++) {
			dbfFields[i] = new DBFField();
			dbfFields[i].setName(specs[i].split(":")[0]);
			char type = specs[i].split(":")[1].charAt(0);
			// The type letter is used directly as the DBF type byte, so row values must match it:
			// N fields take Double, which is why the callers cast.
			dbfFields[i].setDataType((byte) type);
			if (type != 'D') {
				dbfFields[i].setFieldLength(type == 'C' ? Integer.parseInt(specs[i].substring(specs[i].indexOf(':') + 2)) : 10);
			}
		}
		DBFWriter writer = new DBFWriter();
		// Russian names are encoded in cp866.
		writer.setCharactersetName("cp866");
		writer.setFields(dbfFields);
		for (Object[] row : rows) {
			writer.addRecord(row);
		}
		// The name given gets ".gz" appended, so ADDROB77.DBF is stored as ADDROB77.DBF.gz.
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(Paths.get(file + ".gz")))) {
			writer.write(out);
		}
	}

	/**
	 * Values follow the ADDROB77 field order given in region77. PLAINCODE is the first 15
	 * characters of code, so "77000001000000100" gives "770000010000001", and a code shorter than
	 * 15 characters throws. OKATO, OKTMO, the postal code and the area, city, street and place
	 * codes are the same for every row.
	 */
	static Object[] addr(String guid, int level, String name, String shortName, String parent, String region, int live, String code) {
		return new Object[] { guid, (double) level, name, shortName, "45000000000", "45000000", parent, region, (double) live,
				code.substring(0, 15), "101000", code, "001", "002", "0003", "004" };
	}

	/**
	 * Полное обновление региона 77 в data/N-full: регион, район, город, село в районе, улицы в городе и в селе,
	 * дом с корпусом и строением, интервал нечётных домов 1..9; неактуальная улица, улица без родителя, объект региона 50.
	 */
	static Path region77() throws Exception {
		// With N = 100 the folder is data/100-full.
		Path dir = Files.createDirectories(data.resolve(N + "-full"));
		// Street s1 comes before its parents c1 and r1, and the tests still expect its full parent
		// chain. The tests expect s3 (LIVESTATUS 0), s4 (a parent not in the rows) and x1 (region
		// 50) to be left out of the index.
		dbf(dir.resolve("ADDROB77.DBF"), "AOGUID:C36 AOLEVEL:N OFFNAME:C120 SHORTNAME:C10 OKATO:C11 OKTMO:C11 PARENTGUID:C36"
				+ " REGIONCODE:C2 LIVESTATUS:N PLAINCODE:C15 POSTALCODE:C6 CODE:C17 AREACODE:C3 CITYCODE:C3 STREETCODE:C4 PLACECODE:C3",
				addr("s1", 7, "Тверская", "ул", "c1", "77", 1, "77000001000000100"),
				addr("r1", 1, "Москва", "г", "", "77", 1, "77000000000000000"),
				addr("d1", 3, "Троицкий", "р-н", "r1", "77", 1, "77001000000000000"),
				addr("c1", 4, "Зеленоград", "г", "r1", "77", 1, "77000001000000000"),
				addr("v1", 6, "Вороново", "с", "d1", "77", 1, "77001000002000000"),
				addr("s2", 7, "Лесная", "ул", "v1", "77", 1, "77001000002000200"),
				addr("s3", 7, "Старая", "ул", "c1", "77", 0, "77000001000000300"),
				addr("s4", 7, "Сиротская", "ул", "nowhere", "77", 1, "77000001000000400"),
				addr("x1", 4, "Химки", "г", "", "50", 1, "50000001000000000"));
		// House 7, building 2, structure 1 on s1 with COUNTER 5. SolrIndexTest expects plain code
		// 7700000100000010005, which is s1's 15-character PLAINCODE followed by 0005.
		dbf(dir.resolve("HOUSE77.DBF"), "AOGUID:C36 HOUSEGUID:C36 HOUSENUM:C20 BUILDNUM:C10 STRUCNUM:C10 OKATO:C11 OKTMO:C11 COUNTER:N POSTALCODE:C6",
				new Object[] { "s1", "h1", "7", "2", "1", "45000000000", "45000000", 5.0, "124000" });
		// Interval 1..9 with INTSTATUS 3 on street s2; the tests expect houses 1, 3, 5, 7 and 9
		// with postal code 108800.
		dbf(dir.resolve("HOUSEINT.DBF"), "AOGUID:C36 INTGUID:C36 INTSTART:N INTEND:N INTSTATUS:N OKATO:C11 OKTMO:C11 COUNTER:N STARTDATE:D ENDDATE:D POSTALCODE:C6",
				new Object[] { "s2", "i1", 1.0, 9.0, 3.0, "45000000000", "45000000", 8.0, new java.util.Date(0), new java.util.Date(3453000000000L), "108800" });
		// An empty updates/N makes the service list version N with no archive URLs.
		Files.createDirectories(updates.resolve(String.valueOf(N)));
		return dir;
	}
}
