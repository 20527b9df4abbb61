/*
 * Checked exception for unusable merchant settings; the two-argument form joins the reason and the
 * cause's toString() with a newline.
 */
package lv.talsatro.cs.ecomm.merchant;

public class ConfigurationException extends Exception {

	public ConfigurationException(String reason) {
        super(reason);
    }

    public ConfigurationException(String reason, Throwable t) {
        super(reason + "\n" + t.toString());
    }
}
