/*
 * Constructing an instance replaces the JVM-wide default HTTPS hostname verifier with a wrapper.
 * The wrapper prints a warning when the URL host differs from the TLS peer host, then returns the
 * previous verifier's decision. Each new instance wraps the current wrapper, so the warnings
 * repeat.
 */
package lv.talsatro.cs.ecomm.merchant;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HostVerifier {

	public HostVerifier() {
		final HostnameVerifier platformVerifier = HttpsURLConnection
				.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

			@Override
			public boolean verify(String urlHost, SSLSession session) {
				String peerHost = session.getPeerHost();
				if (!urlHost.equalsIgnoreCase(peerHost)) {
					System.out
							.println("warning: wrong server hostname <"
									+ peerHost
									+ ">, should be <"
									+ urlHost
									+ "> as given in merchant.properties file! ");
				}
				return platformVerifier.verify(urlHost, session);
			}
		});
	}
}
