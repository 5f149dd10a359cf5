/*
 * Redraws one console line per update with the percentage, a '#' bar and a spinner character,
 * starting a fresh bar once 100% is reached.
 */
package com.ats.fias.address.fias.tools;

public class ConsoleProgressbar {
  private StringBuilder progress;

  public ConsoleProgressbar() {
    init();
  }

  /**
   * Updates the progress bar.
   *
   * @param done выполненная часть
   * @param total Максимум прогресс-бара
   */
  public void update(long done, long total) {
    char workchars[] = {'|', '/', '-', '\\'};
    String format = "\r%3.2f%% %s %c";

    done++;

    float percent = done * 100f / total;
    // Appends only the missing '#' so the bar holds percent/2 marks; e.g. 50% gives 25.
    long i = ((long) percent / 2) - progress.length();
    while (i-->0) {
      progress.append('#');
    }
    System.out.printf(format, percent, progress, workchars[(int) (done % workchars.length)]);

    if (percent >= 100f) {
      System.out.flush();
      System.out.println();
      init();
    }
  }

  private void init() {
    progress = new StringBuilder(60);
  }
}
