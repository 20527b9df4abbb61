/*
 * Stand-in for the bank's e-commerce server, which can't be had here. It is not the bank's
 * server: it listens on localhost only, over TLS with its own key, requires a client
 * certificate that its key store trusts, and answers each POST with the parameters it
 * received, URL-decoded as UTF-8, one "name: value" line each in the order received.
 *
 * Start it from the repository root: java stubs/EcommServer.java [port] (default 8443).
 *
 * Its key stores were made once with keytool (password "changeit", valid 36500 days):
 *   keytool -genkeypair -alias ecomm-server -keyalg RSA -keysize 2048 -dname CN=localhost
 *     -ext SAN=dns:localhost,ip:127.0.0.1 -validity 36500 -storetype PKCS12
 *     -keystore stubs/ecomm-server.p12 -storepass changeit
 *   keytool -genkeypair -alias merchant -keyalg RSA -keysize 2048 -dname CN=shop01
 *     -validity 36500 -storetype PKCS12 -keystore stubs/merchant.p12 -storepass changeit
 * then each certificate was exported with keytool -exportcert and imported into the other
 * store as a trusted entry with keytool -importcert.
 */
package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class EcommServer {

	static final String KEYSTORE = "stubs/ecomm-server.p12";
	static final char[] PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		start(port);
		System.out.println("stand-in e-commerce server on https://localhost:" + port);
	}

	/**
	 * Starts the server on the given port of localhost (0 takes a free one) and returns it.
	 */
	public static HttpsServer start(int port) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmFactory.init(keyStore, PASSWORD);
		TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmFactory.init(keyStore);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmFactory.getKeyManagers(), tmFactory.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParams = ctx.getDefaultSSLParameters();
				sslParams.setNeedClientAuth(true);
				params.setSSLParameters(sslParams);
			}
		});
		// the stream is taken now, so that a caller that redirects System.out later reads only
		// its own output there
		PrintStream log = System.out;
		server.createContext("/", exchange -> {
			log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			StringBuilder answer = new StringBuilder();
			for (String pair : body.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				answer.append(URLDecoder.decode(name, StandardCharsets.UTF_8)).append(": ")
					.append(URLDecoder.decode(value, StandardCharsets.UTF_8)).append('\n');
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}
}
