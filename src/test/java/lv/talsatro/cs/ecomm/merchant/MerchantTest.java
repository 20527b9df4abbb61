package lv.talsatro.cs.ecomm.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.sun.net.httpserver.HttpsServer;

/**
 * Runs the agent against the stand-in of the bank's server, which answers with the request it
 * received, one "name: value" line per parameter.
 */
public class MerchantTest {

	static int port;

	/**
	 * Starts the stand-in once, on a free port.
	 */
	static synchronized int port() throws Exception {
		// Port 0 lets the system pick a free port, and the real port is read back from the bound
		// address; synchronized keeps two tests running at once from starting two servers.
		if (port == 0) port = stubs.EcommServer.start(0).getAddress().getPort();
		return port;
	}

	/**
	 * Writes a configuration for the given bank server URL (left out when null) with the
	 * merchant's key store, followed by the extra lines.
	 */
	static String config(String url, String... extra) throws IOException {
		List<String> lines = new ArrayList<>();
		// A null url leaves the mandatory key out, which is how configurationErrorsGoToStderr gets
		// the absent-property error.
		if (url != null) lines.add("bank.server.url=" + url);
		// The relative path is resolved against the current working directory, so the tests must
		// run from the directory that holds stubs/.
		lines.add("keystore.file=" + new File("stubs/merchant.p12").getAbsolutePath());
		lines.add("keystore.type=PKCS12");
		lines.add("keystore.password=changeit");
		// Extra lines come last, so standIn("keystore.password=wrong") writes a file with two
		// keystore.password lines, the wrong one second.
		lines.addAll(Arrays.asList(extra));
		Path file = Files.createTempFile("merchant", ".properties");
		// The file is deleted only when the JVM exits, so each call leaves one more temporary file
		// until then.
		file.toFile().deleteOnExit();
		Files.write(file, lines);
		return file.toString();
	}

	static String standIn(String... extra) throws Exception {
		return config("https://localhost:" + port() + "/ecomm/MerchantHandler", extra);
	}

	/**
	 * Runs Merchant.main and returns what it printed on stdout and on stderr.
	 */
	static String[] run(String... args) {
		// The current streams are saved and then restored in finally, so an exception thrown by
		// main does not leave later tests writing into these buffers.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
		// Both streams autoflush and use UTF-8, the same charset used to decode the buffers below,
		// so non-ASCII output comes back unchanged.
		System.setOut(new PrintStream(stdout, true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(stderr, true, StandardCharsets.UTF_8));
		try {
			Merchant.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { stdout.toString(StandardCharsets.UTF_8), stderr.toString(StandardCharsets.UTF_8) };
	}

	/**
	 * Runs the agent with the given configuration and arguments, separated by '|'.
	 */
	static String[] send(String cfg, String commandLine) {
		List<String> args = new ArrayList<>(List.of(cfg));
		// split takes a regular expression, so the bar must be escaped;
		// "-b|--MerchantPassword=secret" gives the arguments cfg, "-b",
		// "--MerchantPassword=secret".
		args.addAll(Arrays.asList(commandLine.split("\\|")));
		return run(args.toArray(new String[0]));
	}

	/**
	 * The answer of the stand-in: one line for each '|'-separated parameter.
	 */
	static String answer(String parameters) {
		return parameters.replace('|', '\n') + "\n";
	}

	/**
	 * ';' separates the two columns of each row, which leaves '|' for the argument and parameter
	 * lists. The rows show that the command sent is not always the switch letter (-c sends C, -r
	 * sends R), that some switches add fixed parameters such as msg_type, perspayee_gen or amount:
	 * 0, and that -c with a biller client id sends server_version 2.0.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', textBlock = """
		-v|100|428|127.0.0.1|Order 1 ; command: v|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: SMS|description: Order 1|server_version: 1.0
		-a|100|428|127.0.0.1 ; command: a|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: DMS|server_version: 1.0
		-t|AUTH1|100|428|127.0.0.1|Order 1|lv ; command: t|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: DMS|description: Order 1|trans_id: AUTH1|language: lv|server_version: 1.0
		-c|TRANS1|127.0.0.1 ; command: C|trans_id: TRANS1|client_ip_addr: 127.0.0.1|server_version: 1.0
		-c|TRANS1|RP1|127.0.0.1 ; command: C|trans_id: TRANS1|biller_client_id: RP1|client_ip_addr: 127.0.0.1|server_version: 2.0
		-z|100|428|127.0.0.1|Order 1|RP1|1228 ; command: z|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: SMS|description: Order 1|biller_client_id: RP1|perspayee_expiry: 1228|perspayee_gen: 1|server_version: 1.0
		-d|100|428|127.0.0.1|Order 1|RP1|1228|lv ; command: d|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: DMS|description: Order 1|language: lv|biller_client_id: RP1|perspayee_expiry: 1228|perspayee_gen: 1|server_version: 1.0
		-e|100|428|127.0.0.1|Order 1|RP1 ; command: e|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|description: Order 1|biller_client_id: RP1|server_version: 1.0
		-f|100|428|127.0.0.1|Order 1|RP1 ; command: f|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|description: Order 1|biller_client_id: RP1|server_version: 1.0
		-s|100|428|127.0.0.1|Order 1 ; command: s|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: P2P|description: Order 1|server_version: 1.0
		-o|100|428|127.0.0.1 ; command: o|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: POUT|server_version: 1.0
		-r|TRANS1|50|yes ; command: R|trans_id: TRANS1|amount: 50|suspected_fraud: yes|server_version: 1.0
		-k|TRANS1|50 ; command: K|trans_id: TRANS1|amount: 50|server_version: 1.0
		-g|TRANS1 ; command: G|trans_id: TRANS1|server_version: 1.0
		-b ; command: B|server_version: 1.0
		-p|428|127.0.0.1|Order 1|RP1|1228 ; command: p|amount: 0|currency: 428|client_ip_addr: 127.0.0.1|msg_type: AUTH|description: Order 1|biller_client_id: RP1|perspayee_expiry: 1228|perspayee_gen: 1|server_version: 1.0
		-x|RP1 ; command: X|biller_client_id: RP1|server_version: 1.0
		-y|TRANS1 ; command: Y|trans_id: TRANS1|amount: 0|server_version: 1.0
		-m|100|428|127.0.0.1|J Smith|4111111111111111|2812|123 ; command: m|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: DMS|csc: 123|cardname: J Smith|expiry: 2812|pan: 4111111111111111|server_version: 1.0
		-q|100|428|127.0.0.1|J Smith|4111111111111111|2812|123|Order 1 ; command: q|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: SMS|description: Order 1|csc: 123|cardname: J Smith|expiry: 2812|pan: 4111111111111111|server_version: 1.0
		-i|100|428|127.0.0.1|J Smith|4111111111111111|2812|123|Order 1|lv ; command: i|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: SMS|description: Order 1|language: lv|csc: 123|cardname: J Smith|expiry: 2812|pan: 4111111111111111|server_version: 1.0
		""")
	void everySwitchSendsItsRequest(String commandLine, String parameters) throws Exception {
		String[] printed = send(standIn(), commandLine);
		// stderr is passed as the assertion message, so a failing row shows the agent's error.
		assertEquals(answer(parameters), printed[0], printed[1]);
	}

	@Test
	void helpForHelpSwitchTooFewArgumentsWrongCountAndUnknownSwitch() throws Exception {
		String cfg = standIn();
		// The three cases are the help switch itself, -v with only one of its arguments, and a
		// switch letter that has no command.
		for (String[] args : new String[][] { { cfg, "-h" }, { cfg, "-v", "100" }, { cfg, "-w" } }) {
			assertEquals(Merchant.helpMe(), run(args)[0], String.join(" ", args));
		}
		// With no switch at all, the expected output is the help text followed by one extra line
		// separator, unlike the cases above.
		assertEquals(Merchant.helpMe() + System.lineSeparator(), run(cfg)[0]);
	}

	@Test
	void configurationErrorsGoToStderr() throws Exception {
		// In each case stdout stays empty, so the agent prints nothing before it fails on the
		// configuration.
		String[] printed = run(new File("no-such.properties").getAbsolutePath(), "-b");
		assertEquals("", printed[0]);
		assertTrue(printed[1].startsWith("error: exception reading property file"), printed[1]);

		printed = run(config(null), "-b");
		assertEquals("", printed[0]);
		assertEquals("error: mandatory property 'bank.server.url' absent in property file", printed[1].trim());

		// The check uses endsWith after trim, so other text may come before the final error line.
		printed = run(standIn("keystore.password=wrong"), "-b");
		assertEquals("", printed[0]);
		assertTrue(printed[1].trim().endsWith("error: configuration problems (keystore password was incorrect)"), printed[1]);

		// A value without a scheme passes the absent-property check and fails only when it is
		// parsed as a URL.
		printed = run(config("not a url"), "-b");
		assertEquals("", printed[0]);
		assertTrue(printed[1].trim().endsWith("error: java.io.IOException: java.net.MalformedURLException: no protocol: not a url"), printed[1]);
	}

	@Test
	void optionsAreSentAsExtraParameters() throws Exception {
		// Options after the positional arguments become extra parameters split at the first '='
		// only: --order=a=b sends order with value a=b, --note= sends an empty value, and --flag
		// sends nothing. In the answer note comes before order, the reverse of the order given.
		String[] printed = send(standIn(), "-v|100|428|127.0.0.1|--order=a=b|--flag|--note=");
		assertEquals(answer("command: v|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: SMS|note: |order: a=b|server_version: 1.0"), printed[0]);
	}

	@Test
	void merchantPasswordAddsIdentifierFromKeyStoreUnlessGiven() throws Exception {
		// A MerchantPassword option without a MerchantIdentifier makes the agent add
		// MerchantIdentifier: shop01, the CN of the merchant certificate in the key store. When
		// MerchantIdentifier is given, both options are sent as given and nothing is added.
		String[] printed = send(standIn(), "-b|--MerchantPassword=secret");
		assertEquals(answer("command: B|MerchantIdentifier: shop01|MerchantPassword: secret|server_version: 1.0"), printed[0]);

		printed = send(standIn(), "-b|--MerchantPassword=secret|--MerchantIdentifier=own");
		assertEquals(answer("command: B|MerchantPassword: secret|MerchantIdentifier: own|server_version: 1.0"), printed[0]);
	}

	@Test
	void recurringPaymentsWithoutExpiryAreRefused() throws Exception {
		// The Merchant methods are called directly rather than through main. Each one returns the
		// refusal string instead of a server answer when the trailing arguments, which include the
		// expiry, are null.
		Merchant merchant = new Merchant(standIn());
		String refused = "Error: Expiry for reccurring payments not defined";
		assertEquals(refused, merchant.startSMSTransRP("100", "428", "127.0.0.1", "Order 1", null, "RP1", null, null));
		assertEquals(refused, merchant.startDMSAuthRP("100", "428", "127.0.0.1", "Order 1", null, "RP1", null, null));
		assertEquals(refused, merchant.registerRP("428", "127.0.0.1", "Order 1", null, "RP1", null, null));
	}

	@Test
	void reversalFlagsSuspectedFraudOnlyForYes() throws Exception {
		// suspected_fraud is sent only when the fourth argument is yes in any letter case: no
		// leaves it out, and YES sends it as lowercase yes.
		assertEquals(answer("command: R|trans_id: TRANS1|amount: 50|server_version: 1.0"), send(standIn(), "-r|TRANS1|50|no")[0]);
		assertEquals(answer("command: R|trans_id: TRANS1|amount: 50|suspected_fraud: yes|server_version: 1.0"), send(standIn(), "-r|TRANS1|50|YES")[0]);
	}

	@Test
	void nonAsciiDescriptionReachesTheServerAsUtf8() throws Exception {
		String expected = answer("command: v|amount: 100|currency: 428|client_ip_addr: 127.0.0.1|msg_type: SMS|description: \u0101 1|server_version: 1.0");
		assertEquals(expected, send(standIn(), "-v|100|428|127.0.0.1|\u0101 1")[0]);
		// Naming ISO-8859-1 as the native encoding and UTF-8 as the source encoding must still
		// deliver the same UTF-8 description to the server.
		assertEquals(expected, send(standIn("encoding.native=ISO-8859-1", "encoding.source=UTF-8"), "-v|100|428|127.0.0.1|\u0101 1")[0]);
	}

	@Test
	void serverNotListeningGivesError() throws Exception {
		int closed;
		// A free port is taken and its socket closed at once, so nothing listens there when the
		// agent connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String[] printed = send(config("https://localhost:" + closed + "/ecomm/MerchantHandler"), "-v|100|428|127.0.0.1");
		assertEquals("", printed[0]);
		assertTrue(printed[1].startsWith("error: java.net.ConnectException"), printed[1]);
	}

	/**
	 * SEPARATE_THREAD lets JUnit fail the test after 30 seconds even when the agent blocks on a
	 * socket.
	 */
	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void silentServerTimesOut() throws Exception {
		// the system accepts the connection, and nothing ever answers on it
		try (ServerSocket silent = new ServerSocket(0)) {
			// The ServerSocket is never accepted in code and never answers, so the TLS handshake
			// waits until connection.timeout runs out, and the test expects both the SSL error and
			// the timeout.
			String[] printed = send(config("https://localhost:" + silent.getLocalPort() + "/ecomm/MerchantHandler",
				"connection.timeout=500"), "-v|100|428|127.0.0.1");
			assertEquals("", printed[0]);
			assertTrue(printed[1].contains("error: SSL connection problems"), printed[1]);
			assertTrue(printed[1].contains("error: java.net.SocketTimeoutException"), printed[1]);
		}
		// the stand-in takes the request, and its answer never comes
		HttpsServer server = stubs.EcommServer.start(0);
		CountDownLatch release = new CountDownLatch(1);
		server.createContext("/silent", exchange -> {
			exchange.getRequestBody().readAllBytes();
			try {
				// An interrupt ends the wait early, and the exchange is closed all the same.
				release.await();
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		try {
			String[] printed = send(config("https://localhost:" + server.getAddress().getPort() + "/silent",
				"connection.timeout=500"), "-v|100|428|127.0.0.1");
			assertEquals("", printed[0]);
			assertTrue(printed[1].contains("error: java.net.SocketTimeoutException"), printed[1]);
		} finally {
			// This releases the handler thread still blocked in await and then stops this second
			// server at once, whether or not the assertions passed.
			release.countDown();
			server.stop(0);
		}
	}
}
