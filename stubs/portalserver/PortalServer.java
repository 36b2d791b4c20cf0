/*
 * Small replacement for the portal server's login (the real server can't be had here):
 * a local HTTP server (JDK com.sun.net.httpserver). POST /login with the form fields
 * account and password is checked against a users file, a JSON array of objects with
 * account, password, userName, sex, email, type, orgCode and orgName. A match answers
 * 200 with that user's fields as JSON (without the password); anything else 401.
 * Start: java portalserver.PortalServer PORT USERS_FILE
 */
package portalserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PortalServer implements HttpHandler {

	private final Map<String, String>[] users;
	private final HttpServer server;

	@SuppressWarnings("unchecked")
	public PortalServer(int port, File usersFile) throws IOException {
		Reader in = new InputStreamReader(new FileInputStream(usersFile), "UTF-8");
		try {
			users = new Gson().fromJson(in, Map[].class);
		} finally {
			in.close();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/login", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
		Map<String, String> answer = null;
		if ("POST".equals(exchange.getRequestMethod())) {
			for (Map<String, String> user : users) {
				if (user.get("account") != null
						&& user.get("account").equals(form.get("account"))
						&& user.get("password") != null
						&& user.get("password").equals(form.get("password"))) {
					answer = new LinkedHashMap<String, String>(user);
					answer.remove("password");
				}
			}
		}
		int status = answer != null ? 200 : 401;
		if (answer == null) {
			answer = new HashMap<String, String>();
			answer.put("message", "账号或密码错误");
		}
		byte[] body = new Gson().toJson(answer).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type",
				"application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		PortalServer server = new PortalServer(Integer.parseInt(args[0]),
				new File(args[1]));
		System.out.println("portal server on http://localhost:"
				+ server.getPort() + "/login");
	}
}
