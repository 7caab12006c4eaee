package mobi.zendanix.platform;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the integration platform's server (not part of this build): a small HTTP server on
 * this machine, at PLATFORM_URL of the channel config. It takes form posts and answers JSON
 * {"code":0,"msg":"ok","data":{...}}, code 1 for a refusal. /login/check gives an account computed
 * from the token and refuses a blank one; /order/create gives a new order id each time;
 * /role/save keeps and prints the role data.
 */
public class PlatformServer {

	private static HttpServer server;
	private static final AtomicInteger orders = new AtomicInteger();

	public static volatile String lastOrderId;

	// path -> the last form posted there
	public static final Map<String, Map<String, String>> received = new ConcurrentHashMap<String, Map<String, String>>();

	public static synchronized void start(Context context) throws Exception {
		if (server != null) {
			return;
		}
		JSONObject config = new JSONObject(new Scanner(context.getAssets().open("channel_config.json"), "UTF-8")
				.useDelimiter("\\A").next());
		URI uri = new URI(config.getString("PLATFORM_URL"));
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	// the same token gives the same account, another token another account
	public static String accountFor(String token) {
		return "u" + Long.toHexString(token.trim().hashCode() & 0xffffffffL);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		received.put(path, form);
		JSONObject answer = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			answer.put("code", 0).put("msg", "ok");
			if ("/login/check".equals(path)) {
				String token = form.containsKey("token") ? form.get("token").trim() : "";
				if (token.isEmpty()) {
					answer.put("code", 1).put("msg", "invalid token");
				} else {
					data.put("account", accountFor(token));
				}
			} else if ("/order/create".equals(path)) {
				lastOrderId = "PO" + System.currentTimeMillis() + "_" + orders.incrementAndGet();
				data.put("order_id", lastOrderId);
			} else if ("/role/save".equals(path)) {
				System.out.println("platform <- role data " + form);
			} else {
				answer.put("code", 1).put("msg", "unknown path");
			}
			answer.put("data", data);
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

}
