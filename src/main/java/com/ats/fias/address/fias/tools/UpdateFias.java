/*
 * Command-line tool that keeps a Solr index of FIAS address regions up to date from update
 * archives listed by an online SOAP download service. main builds one instance, which parses the
 * arguments, then runs a fixed chain of steps: help, config load, online listing, data-folder
 * setup, full download, delta download, index deletion, index update and cleanup. Each step
 * returns -1 to let the chain go on, or an exit code to stop it. The steps share the parsed
 * command line, the data folder set by setSourceFolder, a lazily created FiasService and an update
 * list fetched once and kept sorted by version id.
 */
package com.ats.fias.address.fias.tools;

import com.ats.fias.address.common.FiasEntry;
import com.ats.fias.address.common.FiasRegion;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;

import ru.nalog.fias.ws.updater.DownloadFileInfo;
import ru.nalog.fias.ws.updater.DownloadService;
import ru.nalog.fias.ws.updater.DownloadServiceSoap;

public class UpdateFias {

	/**
	 * Parses the date that follows " от " in an update's text version, as cleanOlderUpdates does.
	 */
	public static final DateFormat FIAS_TEXT_DATE = new SimpleDateFormat("dd.MM.yyyy");

	private Options opts;
	private CommandLineParser clp = new DefaultParser();
	private CommandLine cline;
	private String dataPath;
	private FiasService fias;
	/**
	 * Filled on the first call to getCurrentUpdateList and reused after that, sorted ascending by
	 * version id.
	 */
	private List<DownloadFileInfo> updateOnlineList;

	public UpdateFias(String[] args) {
		opts = _initOpts();
		try {
			// If parsing fails, the stack trace is printed and cline is left unassigned.
			cline = clp.parse(opts, args);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Заполняет параметры командной строки
	 *
	 *
	 * @return Список опций командной строки
	 */
	private Options _initOpts() {
		Options options = new Options();
		// D and u may be given with no value, or with several values split on ':', so that "-u
		// 77:50" yields two region codes; an empty value list later means every code from 00 to
		// 99.
		options.addOption(Option.builder("D").required(false).longOpt("deleteIndex").hasArgs().optionalArg(true)
				.valueSeparator(':').desc("Удаление регионов по коду или всех").type(String.class).build());

		options.addOption(Option.builder("u").required(false).longOpt("update").hasArgs().optionalArg(true)
				.valueSeparator(':').desc("Обновление регионов по коду или всех").type(String.class).build());

		options.addOption(Option.builder("s").required(false).longOpt("data-path").hasArg().optionalArg(false)
				.desc("Путь до файлов данных ФИАС в формате dbf").type(String.class).build());

		options.addOption(Option.builder("c").required(false).longOpt("config").hasArg().optionalArg(false)
				.desc("Использовать файл конфигурации").type(String.class).build());

		// The o and O options take an optional version number; when none is given, the newest
		// listed version is used.
		options.addOption(Option.builder("o").required(false).longOpt("online-check").hasArg().optionalArg(true)
				.desc("Найти обновления online").type(String.class).build());

		options.addOption(Option.builder("O").required(false).longOpt("online-full").hasArg().optionalArg(true)
				.desc("Получить последнее полное обновление online").type(String.class).build());

		options.addOption(Option.builder("V").required(false).longOpt("online-view").desc("Показать список обновлений online").build());

		options.addOption(Option.builder("C").required(false).longOpt("clean").hasArg().optionalArg(true)
				.desc("Удалить старые обновления на диске").type(String.class).build());

		return options;
	}

	/**
	 * A step result of -1 continues the chain; any other value ends the process with that code. An
	 * exception from any step prints its trace and exits with 1, and finishing the whole chain
	 * exits with 0.
	 */
	public static void main(String[] args) {
		UpdateFias update = new UpdateFias(args);
		int exitCode = 0;
		try {
			if ((exitCode = update.showHeplFormatter()) > -1) {
				System.exit(exitCode);
			}
			if ((exitCode = update.loadConfig()) > -1) {
				System.exit(exitCode);
			}
			if ((exitCode = update.showOnlineUpdateList()) > -1) {
				System.exit(exitCode);
			}
			if ((exitCode = update.setSourceFolder()) > -1) {
				System.exit(exitCode);
			}
			if ((exitCode = update.downloadFullUpdate()) > -1) {
				System.exit(exitCode);
			}
			if ((exitCode = update.downloadDeltaUpdate()) > -1) {
				System.exit(exitCode);
			}
			if ((exitCode = update.deleteSolrIndex()) > -1) {
				System.exit(exitCode);
			}
			if ((exitCode = update.updateSolrIndex()) > -1) {
				System.exit(exitCode);
			}
			if ((exitCode = update.cleanOlderUpdates()) > -1) {
				System.exit(exitCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	int cleanOlderUpdates() throws IOException, java.text.ParseException {
		if (cline.hasOption("C")) {
			Path srcFolder = Paths.get(dataPath);
			// The -C value defaults to 2 months and is raised to at least 1, so -C 0 behaves like
			// -C 1.
			int olderNMonth=Integer.parseInt(cline.getOptionValue("C", "2"));
			olderNMonth = olderNMonth<1?1:olderNMonth;
			Calendar minDate = Calendar.getInstance();
			minDate.clear(Calendar.HOUR);
			minDate.add(Calendar.MONTH, -1*olderNMonth);
			for (DownloadFileInfo info : getCurrentUpdateList()) {
				// The text version must contain " от " followed by a dd.MM.yyyy date, otherwise
				// the split or the parse throws and the whole run exits with 1.
				Date rowDate = FIAS_TEXT_DATE.parse(info.getTextVersion().split(" от ")[1]);
				if(rowDate.before(minDate.getTime())){
					// For example, with -C 3, each listed version dated more than three months
					// back has both its delta folder "<id>" and its full folder "<id>-full"
					// removed from the data folder.
					FileUtils.deleteDirectory(srcFolder.resolve(Integer.toString(info.getVersionId())).toFile());
					FileUtils.deleteDirectory(srcFolder.resolve(Integer.toString(info.getVersionId())+"-full").toFile());
				}
			}			
		}
		return -1;
	}
	

	/**
	 * Загрузка полного обновления
	 * 
	 * @return
	 * @throws IOException
	 */
	int downloadFullUpdate() throws IOException {
		if (!cline.hasOption("O"))
			return -1;

		Path srcFolder = Paths.get(dataPath);
		List<DownloadFileInfo> list = null;
		String url = null;
		int fullIndex = 0;
		int lastIndex = 0;

		try {
			list = getCurrentUpdateList();
			// Newest full update already on disk, used to reject an explicitly requested older or
			// equal one.
			lastIndex = FiasFileUtility.lastFullNumber(srcFolder);
			// With no value, the newest listed version is downloaded without comparing it to what
			// is on disk.
			if (StringUtils.isAnyEmpty(cline.getOptionValue("O"))) {
				fullIndex = list.get(list.size() - 1).getVersionId();
				url = list.get(list.size() - 1).getFiasCompleteDbfUrl();
			} else {
				DownloadFileInfo key = new DownloadFileInfo();
				fullIndex = Integer.parseInt(cline.getOptionValue("O"));
				key.setVersionId(fullIndex);
				// Binary search works only because getCurrentUpdateList returns the list sorted by
				// version id.
				int idx = Collections.binarySearch(list, key, new Comparator<DownloadFileInfo>() {
					public int compare(DownloadFileInfo o1, DownloadFileInfo o2) {
						return Integer.compare(o1.getVersionId(), o2.getVersionId());
					};
				});
				if (idx < 0) {
					throw new IOException("Нет такого обновления");
				}
				// For example, with full update 500 on disk, "-O 480" or "-O 500" is refused.
				if (fullIndex <= lastIndex) {
					throw new IOException("Уже есть более свежее полное обновление");
				}
				url = list.get(idx).getFiasCompleteDbfUrl();
			}
			
			// The true flag marks the download as a full dbf archive, as opposed to the delta call
			// in downloadDeltaUpdate.
			FiasFileUtility.downloadFiasUpdate(srcFolder, fullIndex, url, true);
			
		} catch (IOException e) {
			throw e;
		}

		return -1;
	}

	/**
	 * Обновление индекса
	 * 
	 * @return
	 * @throws IOException
	 * @throws Exception
	 */
	int updateSolrIndex() throws IOException, Exception {

		if (!cline.hasOption("u"))
			return -1;
		// The service is created lazily and shared with deleteSolrIndex.
		fias = fias == null ? new FiasService() : fias;
		String[] regions = cline.getOptionValues("u");
		List<DownloadFileInfo> list = getCurrentUpdateList();
		Path srcFolder = Paths.get(dataPath);
		int lastFullIndex = FiasFileUtility.lastFullNumber(srcFolder);
		// No values, or a first value containing ANY or ALL, expands to all codes from 00 to 99.
		if (regions == null || regions.length == 0) {
			regions = getAny();
		} else if (regions[0].contains("ANY") || regions[0].contains("ALL")) {
			regions = getAny();
		}
		for (String region : regions) {
			// Codes for which FiasRegion.getRegion gives an empty result are skipped.
			if (region.isEmpty() || FiasRegion.getRegion(region).isEmpty())
				continue;
			FiasEntry regIndex = fias.getRegion(region);
			// Индекса нет
			if (regIndex == null) {
				// A region not yet in the index is built from the newest full update on disk.
				regIndex = fias.processFiasFullUpdate(srcFolder, region, lastFullIndex);
			}
			// An entry whose last update is not marked finished is only reported and is not
			// changed.
			if (!regIndex.isIndexUpdateVersionFinished()) {
				System.err.println(
						String.format("===> Индеск %d по региону %s сломан.", regIndex.getIndexUpdateVersion(), region));
			} else {
				// Because the list is sorted and the expected version moves up after each applied
				// delta, one pass applies consecutive deltas: an entry at 500 takes 501, then 502,
				// and so on. The pass stops at the first expected version whose folder is missing.
				for (DownloadFileInfo info : list) {
					int updateIndex = info.getVersionId();
					if (updateIndex == regIndex.getIndexUpdateVersion() + 1) {
						Path deltaFolder = srcFolder.resolve(String.valueOf(updateIndex));
						if (!deltaFolder.toFile().isDirectory())
							break;
						fias.processFiasDeltaFiles(deltaFolder, region, updateIndex);
						// The entry is read again after the delta is processed, so that the new
						// version and finished flag are saved on its current state.
						regIndex = fias.getRegion(region);
						regIndex.setIndexUpdateVersion(updateIndex);
						regIndex.setIndexUpdateVersionFinished(true);
						fias.updateFiasEntry(regIndex);
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Удаление индекса
	 * 
	 * @return
	 */
	int deleteSolrIndex() throws IOException, SolrServerException {
		// The service is created even when -D is absent.
		fias = fias == null ? new FiasService() : fias;
		if (cline.hasOption("D")) {
			String[] regions = cline.getOptionValues("D");
			/*
			 * Проверяем список и выставляем для всех "регионов" параметры удаления.
			 */
			if (regions == null || regions.length == 0) {
				regions = getAny();
			} else {
				if (regions[0].contains("ANY") || regions[0].contains("ALL")) {
					regions = getAny();
				}
			}

			for (String region : regions) {
				if (region.isEmpty() || FiasRegion.getRegion(region).isEmpty())
					continue;
				FiasEntry reg = fias.getRegion(region);
				// Only regions that already exist in the index are deleted and reported.
				if (reg != null) {
					fias.deleteRegion(region);
					System.out.println(String.format("Регион %s - %s удалён из индекса SOLR.", reg.getRegionCode(),
							reg.getFullAddress()));
				}
			}
		}
		return -1;
	}

	/**
	 * Установка полного пути
	 * 
	 * @return
	 * @throws IOException
	 */
	int setSourceFolder() throws IOException {
		// -s overrides the config key fias.data-path; main runs loadConfig before this step so
		// that a file given with -c is already read.
		if (cline.hasOption("s")) {
			dataPath = cline.getOptionValue("s");
		} else {
			dataPath = Config.getString("fias.data-path");
		}

		File srcFolder = new File(dataPath);
		// Every later step that uses dataPath relies on this check having passed.
		if (!srcFolder.isDirectory()) {
			throw new IOException("Папка источник не найдена");
		}
		return -1;
	}

	/**
	 * Вывод usage опций командной строки
	 *
	 * @return
	 */
	int showHeplFormatter() {
		// Running with no options prints usage and ends the run with exit code 1.
		if (cline.getOptions() == null || cline.getOptions().length == 0) {
			HelpFormatter hf = new HelpFormatter();
			hf.printHelp("Параметры запуска обновления индекса ФИАС", opts);
			return 1;
		}
		return -1;
	}

	private int loadConfig() {
		// Without -c, no configuration file is loaded here.
		if (cline.hasOption("c")) {
			Config.loadConfig(cline.getOptionValue("c"));
		}
		return -1;
	}

	List<DownloadFileInfo> getCurrentUpdateList() throws MalformedURLException {
		// An empty fias.online-wsdl-url makes DownloadService use its default WSDL.
		String serviceWsdl = Config.getString("fias.online-wsdl-url");
		DownloadService ds = null;
		if (updateOnlineList == null) {
			if (StringUtils.isAnyEmpty(serviceWsdl)) {
				// Используется wsdl по умолчанию
				ds = new DownloadService();
			} else {
				ds = new DownloadService(new URL(serviceWsdl));
			}
			DownloadServiceSoap soap = ds.getDownloadServiceSoap();

			updateOnlineList = soap.getAllDownloadFileInfo().getDownloadFileInfo();
			// Сортируем по номеру
			Collections.sort(updateOnlineList, new Comparator<DownloadFileInfo>() {
				public int compare(DownloadFileInfo o1, DownloadFileInfo o2) {
					return Integer.compare(o1.getVersionId(), o2.getVersionId());
				};
			});
		}
		return updateOnlineList;
	}

	/**
	 * Вывод списка онлайн обновлений
	 * 
	 * @return
	 * @throws MalformedURLException
	 */
	int showOnlineUpdateList() throws MalformedURLException {
		// Returns 0 after listing, so main exits before any download or index work.
		if (!cline.hasOption("V"))
			return -1;
		try {
			for (DownloadFileInfo info : getCurrentUpdateList()) {
				System.out.printf(" ==> Обновление %4d, %s%n", info.getVersionId(), info.getTextVersion());
			}
		} catch (MalformedURLException e) {
			System.out.println("Опереция не может быть выполнена");
			throw e;
		}
		return 0;
	}

	/**
	 * Returns the zero-padded codes "00" through "99".
	 */
	private static String[] getAny() {
		List<String> names = new ArrayList<>(100);
		for (int i = 0; i < 100; i++) {
			names.add(String.format("%02d", i));
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Загрузка дельта обновления
	 * 
	 * @return
	 * @throws IOException
	 */
	int downloadDeltaUpdate() throws IOException {
		if (!cline.hasOption("o"))
			return -1;
		Path srcFolder = Paths.get(dataPath);
		// Upper bound of the versions to download: the -o value, or the newest listed version when
		// -o has no value.
		int fromUpdate = detectVersionByParameter(cline.getOptionValue("o"));
		int minUpdate = FiasFileUtility.lastDeltaNumber(srcFolder);
		List<DownloadFileInfo> list = getCurrentUpdateList();

		// The starting point is the newest delta on disk, or the newest full update when there are
		// no deltas; when neither exists there is nothing to build on.
		minUpdate = minUpdate == 0 ? FiasFileUtility.lastFullNumber(srcFolder) : minUpdate;
		if(minUpdate==0){
			throw new IOException("Не найдено откуда обновлять, нечего обновлять");
		}

		for (DownloadFileInfo update : list) {
			int versionId = update.getVersionId();
			// For example, with delta 505 on disk and "-o 508", versions 506, 507 and 508 are
			// downloaded.
			if (versionId > fromUpdate || versionId <= minUpdate)
				continue;
			
			// The false flag marks a delta XML archive.
			FiasFileUtility.downloadFiasUpdate(srcFolder, update.getVersionId(), update.getFiasDeltaXmlUrl(), false);
		}
		return -1;
	}

	/**
	 * An empty value gives the newest listed version id. Otherwise the number must appear in the
	 * sorted list, and a non-numeric value throws NumberFormatException.
	 */
	int detectVersionByParameter(String version) throws IOException {
		int numberVerion = 0;
		try {
			List<DownloadFileInfo> list = getCurrentUpdateList();
			if (StringUtils.isAnyEmpty(version)) {
				numberVerion = list.get(list.size() - 1).getVersionId();
			} else {
				numberVerion = Integer.parseInt(version);
				DownloadFileInfo key = new DownloadFileInfo();
				key.setVersionId(numberVerion);
				int index = Collections.binarySearch(list, key, new Comparator<DownloadFileInfo>() {
					public int compare(DownloadFileInfo o1, DownloadFileInfo o2) {
						return Integer.compare(o1.getVersionId(), o2.getVersionId());
					};
				});
				if (index < 0) {
					throw new IOException("Нет такой версии обновлений");
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return numberVerion;
	}
}
