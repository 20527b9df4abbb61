package lv.talsatro.cs.ecomm.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lv.talsatro.cs.ecomm.merchant.fastrandom.Provider;

/**
 * The faster SHA1PRNG, installed the way a caller installs it: first in the provider list.
 */
public class FastRandomTest {

	@BeforeAll
	static void install() {
		Security.insertProviderAt(new Provider(), 1);
	}

	@AfterAll
	static void remove() {
		Security.removeProvider("FastRandomProvider");
	}

	@Test
	void agentStillReachesTheServer() throws Exception {
		String[] printed = MerchantTest.send(MerchantTest.standIn(), "-b");
		assertEquals(MerchantTest.answer("command: B|server_version: 1.0"), printed[0], printed[1]);
	}

	@Test
	void providerServesSha1prng() throws Exception {
		assertEquals("FastRandomProvider", new SecureRandom().getProvider().getName());
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "FastRandomProvider");
		byte[] first = new byte[32], second = new byte[32];
		random.nextBytes(first);
		random.nextBytes(second);
		assertFalse(Arrays.equals(first, second));
		assertFalse(Arrays.equals(new byte[16], random.generateSeed(16)));

		// more generators than a single byte of the clock could tell apart
		Set<String> outputs = new HashSet<>();
		for (int i = 0; i < 257; i++) {
			SecureRandom generator = SecureRandom.getInstance("SHA1PRNG", "FastRandomProvider");
			generator.nextBytes(first);
			// Arrays.toString turns each output into a string of its values, so the set counts
			// distinct contents rather than distinct array objects.
			outputs.add(Arrays.toString(first));
		}
		assertEquals(257, outputs.size());
	}
}
