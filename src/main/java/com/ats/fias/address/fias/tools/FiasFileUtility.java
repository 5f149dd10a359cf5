package com.ats.fias.address.fias.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileUtils;

/**
 * Утилиты для скачивания и подготовки обновлений ФИАС.
 */
public class FiasFileUtility {
  private static final int BUFFER_SIZE = 4096;

  /**
   * Скачивает файл по HTTP, отображая прогресс в консоли.
   *
   * @param urlName   ссылка на файл для скачивания.
   * @param fileName  путь, куда сохраняется файл.
   *
   * @throws IOException
   */
  public static void download(String urlName, String fileName) throws IOException {
    URL url = new URL(urlName);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // Any status other than 200 returns without writing a file or throwing.
    int httpResponse = conn.getResponseCode();

    if (httpResponse == HttpURLConnection.HTTP_OK) {
      // Is -1 when the server sends no length, which makes the percentage meaningless.
      long fileSize = conn.getContentLengthLong();
      System.out.println(String.format("Скачивается файл %s", urlName));

      try (InputStream input = conn.getInputStream()) {
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(fileName))) {
          int bytesRead = -1;
          byte[] buffer = new byte[BUFFER_SIZE];

          ConsoleProgressbar bar = new ConsoleProgressbar();
          long bytesReaded = 0;

          while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
            bytesReaded += bytesRead;
            bar.update(bytesReaded, fileSize);
          }
          // The closing call with the full size ends the bar's line.
          bar.update(fileSize, fileSize);
        }
      }
    }
  }

  /**
   * Скачивает обновление ФИАС, распаковывает его и сжимает файлы.
   *
   * @param srcFolder      путь к папке с базами ФИАС
   * @param version        номер версии
   * @param url            путь для скачивания архива с обновлением
   * @param isFull         полное обновление или только дельта от прошлой версии базы ФИАС?
   *
   * @throws java.io.IOException
   */
  public static void downloadFiasUpdate(Path srcFolder, int version, String url, boolean isFull) throws IOException {
    DefaultExecutor executor = new DefaultExecutor();
    // For version 123: "123-temp", then "123-temp-full-dbf.rar" or "123-temp-delta-xml.rar", and
    // the result is "123-full" or "123".
    Path destFolderTemp = srcFolder.resolve(Paths.get(Integer.toString(version) + "-temp"));
    Path destFileTemp = srcFolder.resolve(Paths.get(Integer.toString(version) + "-temp-" + (isFull ? "full-dbf" : "delta-xml") + ".rar"));
    Path destFolder = srcFolder.resolve(Paths.get(Integer.toString(version) + (isFull ? "-full" : "")));

    // Если папка с версией существует, значит она уже распакована, поэтому выходим
    if (destFolder.toFile().isDirectory()) {
      return;
    }

    try {
      download(url, destFileTemp.toString());

      //** распаковываем RAR **//
      CommandLine cmdLine = CommandLine.parse(String.format("%s %s %s %s/",
        Config.getString(Config.SYS_TOOL_UNRAR), Config.getString(Config.SYS_TOOL_UNRAR_OPT), destFileTemp, destFolderTemp));
      // The paths are spliced into a command string split on whitespace, so they must not contain
      // spaces.
      int exitValue = executor.execute(cmdLine);

      if (exitValue != 0) {
        throw new IOException("Ошибка при распаковке архива с обновлениями");
      }

      // сжимаем файлы в базе
      CommandLine gzipCmdLine = CommandLine.parse(String.format("%s %s %s/",
        Config.getString(Config.SYS_TOOL_GZIP), Config.getString(Config.SYS_TOOL_GZIP_OPT), destFolderTemp));
      int gzipExitValue = executor.execute(gzipCmdLine);

      if (gzipExitValue != 0) {
        throw new IOException("Ошибка при минимизации обновлений");
      }

      // The move comes only after both tools succeed, so destFolder exists only for a complete
      // update; the early return relies on this.
      Files.move(destFolderTemp, destFolder);      
    } catch (IOException ex) {
      throw ex;
    } finally {
      // удаляем лишние данные
      FileUtils.deleteDirectory(destFolderTemp.toFile());
      FileUtils.deleteQuietly(destFileTemp.toFile());
    }
  }

  /**
   * Highest N among subfolders named "N-full", or 0 if there are none. The folder must exist,
   * since listFiles returns null otherwise.
   */
  public static int lastFullNumber(Path folder) throws IOException {
    List<File> list = Arrays.asList(folder.toFile().listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          return pathname.isDirectory() && pathname.getName().matches("^[0-9]+-full$");
        }
      }));

    // сортируем список с обратным порядком, чтобы начать с конца
    Collections.sort(list, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
          return Integer.compare(Integer.parseInt(o1.getName().split("-")[0]), Integer.parseInt(o2.getName().split("-")[0])) * -1;
        }
      });

    if (list.isEmpty()) {
      return 0;
    }

    return Integer.parseInt(list.get(0).getName().split("-")[0]);
  }

  public static int lastDeltaNumber(Path folder) {
    return headOrTailDeltaNumber(folder, false);
  }

  public static int firstDeltaNumber(Path folder) {
    return headOrTailDeltaNumber(folder, true);
  }

  /**
   * Delta folders are those named only by digits. getHead gives the smallest number, otherwise the
   * largest; 0 if there are none. A name beyond int range throws NumberFormatException.
   */
  private static int headOrTailDeltaNumber(Path folder, final boolean getHead) {
    List<File> list = Arrays.asList(folder.toFile().listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          return pathname.isDirectory() && pathname.getName().matches("^[0-9]+$");
        }
      }));

    // сортируем по возрастанию (getHead) или по убыванию
    Collections.sort(list, new Comparator<File>() {
      int sort = (getHead) ? 1 : -1;

      @Override
      public int compare(File o1, File o2) {
        return Integer.compare(Integer.parseInt(o1.getName()), Integer.parseInt(o2.getName())) * sort;
      }
    });

    return (list.isEmpty()) ? 0 : Integer.parseInt(list.get(0).getName());
  }
}
