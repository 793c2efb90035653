/*
 * VendorWebStandIn - a stand-in for the app maker's web services at their fixed https addresses (used by
 * CCUsage, CCPromo, CCServiceProviders and CCActivation), for tests and local runs. It is not the real
 * service. It serves https on 127.0.0.1 (port 443, which the URLs imply; binding it needs root) with the key
 * in vendor-tls.p12 next to its data file (certificate for svc.vendor.example and activation.example, store
 * password "standin"). Settings, not the app's code, send the app to it: -Djdk.net.hosts.file=stubs/vendor-hosts
 * maps the host names to 127.0.0.1, and -Djavax.net.ssl.trustStore=stubs/standin-trust.p12
 * -Djavax.net.ssl.trustStorePassword=standin trusts its certificate (the test run sets both).
 *
 *   svc.vendor.example/cc.php          a usage report: records the query's parameters (reports()) and
 *                                      answers how many reports it holds
 *   svc.vendor.example/sp2.php         the service providers the data file lists for the query's appname,
 *                                      one a line as displayName;name;country;assigned, or "Not Found"
 *   svc.vendor.example/p.php           the app-store side of an upgrade offer: the code put for the query's
 *                                      token with putCode (none at the start), else "Not Found"
 *   activation.example/ccisactivated.php  an activation (licence) server that activates nobody: it
 *                                      refuses every lookup with error=
 *
 * Run alone: java stubs/VendorWebStandIn.java stubs/vendor-data.txt
 */
package com.dalrivio.callcontrol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorWebStandIn {
	static final String SVC = "svc.vendor.example", ACTIVATION = "activation.example";
	final Path dataFile;
	final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	HttpsServer server;

	public static void main(String[] args) throws Exception {
		new VendorWebStandIn(Paths.get(args.length > 0 ? args[0] : "stubs/vendor-data.txt")).start(443);
		System.out.println("vendor web services stand-in on https://127.0.0.1:443");
	}

	public VendorWebStandIn(Path dataFile) {
		this.dataFile = dataFile;
	}

	public void start(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(dataFile.resolveSibling("vendor-tls.p12"))) {
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::serve);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The usage reports received so far, each as its query's decoded parameters. */
	public List<Map<String, String>> reports() {
		return new ArrayList<Map<String, String>>(reports);
	}

	/** Puts an upgrade code in the store for a token (the token p.php is asked with). */
	public void putCode(String token, String code) {
		codes.put(token, code);
	}

	void serve(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String answer = null;
		if (host.equals(SVC) && path.equals("/cc.php")) {
			reports.add(query);
			answer = "recorded report " + reports.size();
		} else if (host.equals(SVC) && path.equals("/sp2.php")) {
			answer = serviceProviders(query.get("appname"));
		} else if (host.equals(SVC) && path.equals("/p.php")) {
			answer = codes.getOrDefault(String.valueOf(query.get("token")), "Not Found");
		} else if (host.equals(ACTIVATION) && path.equals("/ccisactivated.php")) {
			answer = "error=" + query.get("u") + " is not activated";
		}
		byte[] body = (answer == null ? "Not Found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The data file's lines for the app, without the app name; "Not Found" when it lists none. */
	String serviceProviders(String appName) throws IOException {
		StringBuilder answer = new StringBuilder();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			String[] fields = line.split(";", 2);
			if (!line.startsWith("#") && fields.length == 2 && fields[0].equals(appName)) {
				answer.append(answer.length() > 0 ? "\n" : "").append(fields[1]);
			}
		}
		return answer.length() > 0 ? answer.toString() : "Not Found";
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}
}
