package lv.talsatro.cs.ecomm.merchant.fastrandom;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class generates seeds for random number generators.
 *
 */

class FastSeedGenerator implements Runnable
{

    private static FastSeedGenerator myself = new FastSeedGenerator();

    private FastSeedGenerator()
    {
    	try {
			MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			  throw new InternalError ("internal error: SHA-1 not available.");
		}
    }

    public final void run() {}

    /**
     * Returns one byte of seed material taken from Math.random().
     */
    public static byte getByte()
    {
        return myself._getByte();
    }

    private byte _getByte()
    {
    	return (byte)(Math.random() * 256);
    }

    /**
     * Returns a byte[] containing some seed bytes generated from system
     * information.
     */
    static byte[] getSystemEntropy()
    {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance ("SHA");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new InternalError ("internal error: SHA-1 not available.");
        }

        // base entropy on the current time in milliseconds and the nanosecond timer.
        sha.update(longToByteArray(System.currentTimeMillis()));
        sha.update(longToByteArray(System.nanoTime()));
        return sha.digest();
    }

    /**
     * Converts a long to an array of bytes.
     */
    private static byte[] longToByteArray(long l)
    {
        byte[] retVal = new byte[8];

        for (int i = 0;  i < 8;  i++) {
            retVal[i] = (byte) l;
            l >>= 8;
        }

        return retVal;
    }
}
