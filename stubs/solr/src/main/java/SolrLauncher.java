/*
 * Запуск настоящего Apache Solr 9.10.1 (JettySolrRunner из solr-test-framework, jar-файлы из Maven Central)
 * с ядром fias проекта из src/main/solr: это не заглушка, а сам Solr во встроенном Jetty на 127.0.0.1.
 * Конфигурация копируется в stubs/solr/target/solr-home, там же хранятся данные индекса.
 * Запуск: mvn -q -f stubs/solr/pom.xml compile exec:java
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;

public class SolrLauncher {

	public static void main(String[] args) throws Exception {
		Path source = Paths.get(args[0]);
		Path home = Paths.get(args[1]);
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = home.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		JettySolrRunner solr = new JettySolrRunner(home.toString(),
				JettyConfig.builder().setPort(Integer.parseInt(args[2])).setContext("/solr").stopAtShutdown(true).build());
		solr.start();
		System.out.println("Solr: " + solr.getBaseUrl() + "/fias");
		Thread.currentThread().join();
	}
}
