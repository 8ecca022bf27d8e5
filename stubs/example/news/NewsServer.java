/*
 * Small working replacement for the news server http://news.example/, which can't be had here.
 * json/getting_json2.php answers with the news of a data file (news.json beside this file: a JSON
 * array of items with id, title, date in seconds and data_html); json/stat.php records the read
 * ids that it is sent. The app reaches it through the JVM's proxy settings:
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
 *
 * Start: java -cp target/classes example.news.NewsServer [port] [data file]
 */
package example.news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsServer {
	private final HttpServer mServer;
	private final List<Integer> mStatIds = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * Port 0 takes a free one. The data file is read at each request.
	 */
	public NewsServer(int port, final File data) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(port), 0);
		mServer.createContext("/json/getting_json2.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				log(exchange);
				reply(exchange, Files.readAllBytes(data.toPath()));
			}
		});
		mServer.createContext("/json/stat.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				log(exchange);
				String ids = parameter(exchange, "ids");
				if (ids != null) {
					for (String id : ids.split("-")) {
						mStatIds.add(Integer.valueOf(id));
					}
				}
				reply(exchange, "OK".getBytes("UTF-8"));
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/**
	 * The ids that stat.php has been sent, in the order they came.
	 */
	public List<Integer> getStatIds() {
		return new ArrayList<Integer>(mStatIds);
	}

	public void stop() {
		mServer.stop(0);
	}

	private static String parameter(HttpExchange exchange, String name) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	private static void log(HttpExchange exchange) {
		System.out.println("news server: " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/example/news/news.json");
		System.out.println("news server on port " + new NewsServer(port, data).getPort() + " serving " + data);
	}
}
