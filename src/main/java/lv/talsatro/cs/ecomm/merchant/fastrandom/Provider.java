/*
 * Security provider with one entry, mapping the SecureRandom algorithm name SHA1PRNG to the class
 * name given in the constructor.
 */
package lv.talsatro.cs.ecomm.merchant.fastrandom;

public final class Provider extends java.security.Provider {

	private static final String NAME = "FastRandomProvider";
	private static final String INFO = "Less secure yet much faster random generator";
	private static final double VERSION = 0.1D;

	public Provider() {
		super(NAME, VERSION, INFO);
		put("SecureRandom.SHA1PRNG", "lv.talsatro.cs.ecomm.merchant.fastrandom.getFastRandom");
	}
}
