/*
 * Turns merchant properties into JVM-wide HTTPS settings and opens client-certificate connections
 * to the bank server. The constructor installs the hostname-warning verifier and points the trust
 * store at the keystore file that also holds the client key. It then builds one SSL socket factory
 * and applies the optional handler, cipher, protocol and proxy settings. Each openConnection call
 * creates a new connection from that factory and stores it in Conn, where mtbConnection uses it.
 */
package lv.talsatro.cs.ecomm.merchant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class mtbcParams {

	String bankServerURL;
	String proxyHost;
	String proxyPort;
	String httpsHandler;
	String httpsCipher;
	String httpsProtocols;
	String keystoreFile;
	String keystoreType;
	String keystorePass;
	String connectionTimeout;

	/**
	 * Latest connection from openConnection; null until the first call and replaced on every call.
	 */
	HttpsURLConnection Conn;
	private SSLSocketFactory sslFactory;

	public mtbcParams(Merchant merchant) throws ConfigurationException {
		try {
			// Reads the Java version characters; the values are not used
			String jVersion = System.getProperty("java.version");
			// A java.version shorter than three characters makes charAt throw, which ends in a
			// ConfigurationException.
			jVersion.charAt(0);
			jVersion.charAt(2);

			// Defining a host verifier for URL class
			Class.forName("lv.talsatro.cs.ecomm.merchant.HostVerifier")
					.newInstance();
			
			bankServerURL = merchant.props.getProperty("bank.server.url");
			proxyHost = merchant.props.getProperty("https.proxy.host");
			proxyPort = merchant.props.getProperty("https.proxy.port");
			httpsHandler = merchant.props.getProperty("https.handler");
			httpsCipher = merchant.props.getProperty("https.cipher");
			httpsProtocols = merchant.props.getProperty("https.protocols");
			keystoreFile = merchant.props.getProperty("keystore.file");
			keystoreType = merchant.props.getProperty("keystore.type");
			keystorePass = merchant.props.getProperty("keystore.password");
			connectionTimeout = merchant.props.getProperty("connection.timeout");

			// System.setProperty rejects a null value, so a missing keystore.file, keystore.type
			// or keystore.password property fails here.
			System.setProperty("javax.net.ssl.trustStore", keystoreFile);
			System.setProperty("javax.net.ssl.trustStoreType", keystoreType);
			System.setProperty("javax.net.ssl.trustStorePassword", keystorePass);
	        sslFactory = getFactory(new File(keystoreFile), keystoreType, keystorePass);
			
			// Optional settings apply only when longer than one character; empty or
			// single-character values leave JVM defaults untouched.
			if (httpsHandler != null && httpsHandler.length() > 1) {
				System.setProperty("java.protocol.handler.pkgs", httpsHandler);
			}
			if (httpsCipher != null && httpsCipher.length() > 1) {
				System.setProperty("https.cipherSuites", httpsCipher);
			}
			if (httpsProtocols != null && httpsProtocols.length() > 1) {
				System.setProperty("https.protocols", httpsProtocols);
			}

			if (proxyHost != null && proxyHost.length() > 1) {
				System.getProperties().setProperty("https.proxyHost", proxyHost);
				if (proxyPort != null && proxyPort.length() > 1) {
					System.getProperties().setProperty("https.proxyPort",
							proxyPort);
				}
			}

		} catch (Exception e) {
			// Printed because only the message is carried into the ConfigurationException.
			e.printStackTrace(System.err);
			throw new ConfigurationException("configuration problems ("
					+ e.getMessage() + ")");
		}
	}

    /**
     * Creates factory for SSL Context using given key store and
     * appropriate key password.
     */
    private SSLSocketFactory getFactory(
    		File keyFile,
            String keyStoreType, 
            String keyPassword) throws Exception
    {
        KeyManagerFactory kmFactory = 
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        InputStream is = new FileInputStream(keyFile);
        keyStore.load(is, keyPassword.toCharArray());
        is.close();
        kmFactory.init(keyStore, keyPassword.toCharArray());
        
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers select the defaults, which the standard JSSE provider builds from
        // the trustStore properties, so the constructor must set those first.
        ctx.init(kmFactory.getKeyManagers(), null, new SecureRandom());
        
        return ctx.getSocketFactory();
    }

    public void openConnection() throws IOException {
		/* establishing a connection with communication module of the bank */
		try {
			URL pserver = new URL(bankServerURL);
			// A non-https URL fails this cast; the failure is rethrown below as IOException.
			this.Conn = (HttpsURLConnection) pserver.openConnection();
			this.Conn.setSSLSocketFactory(sslFactory);
			if (connectionTimeout != null && connectionTimeout.length() > 0) {
				// Milliseconds for both connecting and reading, e.g. 30000 allows 30 seconds each;
				// a non-number ends in IOException.
				this.Conn.setConnectTimeout(Integer.parseInt(connectionTimeout));
				this.Conn.setReadTimeout(Integer.parseInt(connectionTimeout));
			}
			this.Conn.setRequestProperty("ecomm_merchant_ip", InetAddress
					.getLocalHost().getHostAddress());
			// Lets mtbConnection.write obtain the output stream for the request.
			this.Conn.setDoOutput(true);
		} catch (Exception e) {
			System.err.println("error: SSL connection problems ("
					+ e.getMessage() + ")");
			e.printStackTrace();
			throw new IOException(e);
		}
	}
}
