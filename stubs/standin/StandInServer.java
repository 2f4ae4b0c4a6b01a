/*
 * Stand-in for the ad server and CrossRoad's image server, which can't be had here: one loopback
 * HTTP server on 127.0.0.1:18080. GET /yie/ld/ms answers {"ads": [...]} for the request's zoneid
 * from stubs/ads.json (an unknown zone gets an empty list); any other path answers the icon image,
 * stubs/crossroad_icon.gif. Each request's path and query are kept in {@link #requests}. Started
 * in-process by the start command and the tests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {

	public static final int PORT = 18080;
	private static final File DIR = new File("stubs");

	private static HttpServer server;
	/** Every request's path and query, oldest first. */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The body of every image answer; the GIF from stubs/ unless replaced. */
	public static volatile byte[] icon;

	public static synchronized void start() throws IOException {
		if (server == null) {
			icon = Files.readAllBytes(new File(DIR, "crossroad_icon.gif").toPath());
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.createContext("/", new StandInServer());
			server.start();
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().toString());
		byte[] body;
		String type;
		if (exchange.getRequestURI().getPath().equals("/yie/ld/ms")) {
			body = ads(zoneId(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
			type = "application/json";
		} else {
			body = icon;
			type = "image/gif";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String zoneId(String query) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("zoneid=")) {
					return URLDecoder.decode(pair.substring("zoneid=".length()), "UTF-8");
				}
			}
		}
		return "";
	}

	private static String ads(String zoneId) throws IOException {
		try {
			JSONObject zones = new JSONObject(new String(
					Files.readAllBytes(new File(DIR, "ads.json").toPath()), StandardCharsets.UTF_8));
			JSONArray ads = zones.optJSONArray(zoneId);
			return new JSONObject().put("ads", ads == null ? new JSONArray() : ads).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
