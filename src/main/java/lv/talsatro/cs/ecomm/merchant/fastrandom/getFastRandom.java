package lv.talsatro.cs.ecomm.merchant.fastrandom;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandomSpi;

/**
 * Less secure yet much faster SHA1PRNG: a SHA-1 chain seeded from the system entropy of
 * FastSeedGenerator.
 */
public final class getFastRandom extends SecureRandomSpi {

	private final MessageDigest sha;
	private byte[] state;

	public getFastRandom() {
		try {
			sha = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError("internal error: SHA-1 not available.");
		}
		state = FastSeedGenerator.getSystemEntropy();
	}

	/**
	 * Mixes the given bytes into the state.
	 */
	protected void engineSetSeed(byte[] seed) {
		sha.update(state);
		state = sha.digest(seed);
	}

	/**
	 * Fills the array from digests of the state, which moves on with each digest.
	 */
	protected void engineNextBytes(byte[] bytes) {
		for (int i = 0; i < bytes.length; i += state.length) {
			byte[] output = sha.digest(state);
			sha.update(state);
			state = sha.digest(output);
			System.arraycopy(output, 0, bytes, i, Math.min(output.length, bytes.length - i));
		}
	}

	/**
	 * Returns the given number of seed bytes from FastSeedGenerator.
	 */
	protected byte[] engineGenerateSeed(int numBytes) {
		byte[] seed = new byte[numBytes];
		for (int i = 0; i < numBytes; i++)
			seed[i] = FastSeedGenerator.getByte();
		return seed;
	}
}
