/*
 * Заглушка (stand-in) сервиса обновлений ФИАС: SOAP-сервис ФНС DownloadService.asmx здесь недоступен.
 * Публикует DownloadServiceSoap через JAX-WS Endpoint на 127.0.0.1 и отдаёт файлы архивов по HTTP.
 * Папка обновлений: подпапка на каждое обновление с именем VersionId, в ней fias_dbf.zip и/или fias_delta_xml.zip;
 * дата в TextVersion - дата изменения подпапки.
 * Запуск: java -cp "target/classes:target/test-classes:target/lib/*" ru.nalog.fias.ws.stub.DownloadServiceStub <папка> <порт>
 */
package ru.nalog.fias.ws.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.nalog.fias.ws.updater.ArrayOfDownloadFileInfo;
import ru.nalog.fias.ws.updater.DownloadFileInfo;
import ru.nalog.fias.ws.updater.DownloadServiceSoap;

@WebService(endpointInterface = "ru.nalog.fias.ws.updater.DownloadServiceSoap", serviceName = "DownloadService",
		portName = "DownloadServiceSoap", targetNamespace = "http://fias.nalog.ru/WebServices/Public/DownloadService.asmx")
public class DownloadServiceStub implements DownloadServiceSoap {
	public static final String PATH = "/WebServices/Public/DownloadService.asmx";
	public static final String FULL_DBF = "fias_dbf.zip";
	public static final String DELTA_XML = "fias_delta_xml.zip";

	private final File folder;
	private final HttpServer server;

	public DownloadServiceStub(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Endpoint.create(this).publish(server.createContext(PATH));
		server.createContext("/files/", this::sendFile);
		server.start();
	}

	public String getWsdlUrl() {
		return baseUrl() + PATH + "?wsdl";
	}

	private String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public ArrayOfDownloadFileInfo getAllDownloadFileInfo() {
		ArrayOfDownloadFileInfo result = new ArrayOfDownloadFileInfo();
		for (File dir : folder.listFiles(f -> f.isDirectory() && f.getName().matches("[0-9]+"))) {
			DownloadFileInfo info = new DownloadFileInfo();
			info.setVersionId(Integer.parseInt(dir.getName()));
			info.setTextVersion("БД ФИАС от " + new SimpleDateFormat("dd.MM.yyyy").format(new Date(dir.lastModified())));
			info.setFiasCompleteDbfUrl(fileUrl(dir, FULL_DBF));
			info.setFiasDeltaXmlUrl(fileUrl(dir, DELTA_XML));
			result.getDownloadFileInfo().add(info);
		}
		return result;
	}

	private String fileUrl(File dir, String name) {
		return new File(dir, name).isFile() ? baseUrl() + "/files/" + dir.getName() + "/" + name : null;
	}

	private void sendFile(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		DownloadServiceStub stub = new DownloadServiceStub(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Сервис обновлений ФИАС (заглушка): " + stub.getWsdlUrl());
	}
}
