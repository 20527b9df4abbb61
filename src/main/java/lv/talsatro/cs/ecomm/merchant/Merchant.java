package lv.talsatro.cs.ecomm.merchant;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <code>Merchant</code> is the main service class of e-commerce merchant agent.
 *
 */

public class Merchant {
    mtbcParams     params;
	/**
	 * Set once when the class is initialised. Elapsed times count from then, not from the
	 * construction of a Merchant.
	 */
	static final long START_TIME = System.currentTimeMillis();
    /**
     * This field is replaced wholesale by loadProperties(Properties). After construction from a
     * Properties object it is the caller's object.
     */
    Properties props = new Properties();

    /**
     * Constructor for the Merchant class.
     * @param cfgFile a <code>String</code> value which must contain a path and
     *                file name for the configuration properties file.
     */
    public Merchant(String cfgFile) throws ConfigurationException {
		// Properties are loaded and checked before mtbcParams receives this Merchant. A
		// ConfigurationException stops construction before params exists.
		loadProperties(cfgFile);
		params = new mtbcParams(this);
    }

    /**
     * Constructor for the Merchant class.
     * @param properties a <code>Properties</code> value which must contain
     *                   configuration properties.
     */
    public Merchant(Properties properties) throws ConfigurationException {
		// Same order as the file constructor. The given object itself becomes the configuration
		// and receives the defaults.
		loadProperties(properties);
		params = new mtbcParams(this);
    }

	/**
	 * Writes to stderr, so timing lines never mix with responses printed on stdout.
	 */
	static void printWithElapsed(String text) {
		// round to two decimal places
		double seconds = Math.round((System.currentTimeMillis() - START_TIME) / 10) / 100.0;
		String result = text + " (" + seconds + " sec)";
		System.err.println(result);
	}	

	/**
	 * Present values are kept, and absent ones take strDefault when one is given. Only an absent
	 * mandatory property without a default throws.
	 */
	private void checkProperty(String property, String strDefault, boolean
		mandatory)
		throws ConfigurationException {

		String tmp; //temp storage for property value
		// A value found by getProperty may come from the defaults list of the Properties object.
		// Writing it back with setProperty copies it into the object's own table. An empty string
		// counts as present. A non-null default is applied before the mandatory check, so a
		// property with a default never throws.
		if( (tmp = props.getProperty(property)) == null ) {
			if(strDefault != null) props.setProperty(property, strDefault);
			else if(mandatory) throw new ConfigurationException(
				"mandatory property '" + property +
				"' absent in property file"
			);
		} else props.setProperty(property, tmp);
	}

	/**
	 * Method loads configuration parameters from a property file. All default
	 * property values are set as well.
	 * @param propFile a <code>String</code> value which must contain a path and file
	 *             name for the property file.
	 */
	public void loadProperties(String propFile)
		throws ConfigurationException {

		try {
			// Keys are loaded into the current props object. On a second call, the file's keys
			// override earlier values, and keys absent from the file keep their old values.
			try (FileInputStream in = new FileInputStream(propFile)) {
				props.load(in);
			}
		} catch(IOException e) {
			throw new ConfigurationException("exception reading property file " +
				"(" + propFile + ")", e);
		}

		// Passes props to itself, so the assignment there changes nothing and only the checks and
		// defaults take effect.
		loadProperties(props);
	}

	/**
	 * Method loads configuration parameters from a properties type object. All
	 * default property values are set as well.
	 * @param properties a <code>Properties</code> value which must contain
	 *             configuration properties.
	 */
	public void loadProperties(Properties properties) 
		throws ConfigurationException {

		// The caller's object is kept, not copied. The defaults written by checkProperty below
		// land in it, and later changes to it affect this Merchant.
		props = properties;

		/* Then we will check the existence of parameters:
		    1) mandatory: bank.server.url, keystore.file, keystore.type, keystore.password;
		    2) optional: https.proxy.host, https.proxy.port, https.handler, https.cipher;
		    3) defaulted: encoding.source, encoding.native, ecomm.server.version;
		*/

		checkProperty("bank.server.url", null, true);
		checkProperty("https.proxy.host", null, false);
		checkProperty("https.proxy.port", null, false);
		checkProperty("https.handler", null, false);
		checkProperty("https.cipher", null, false);
		checkProperty("keystore.file", null, true);
		checkProperty("keystore.type", null, true);
		checkProperty("keystore.password", null, true);
		checkProperty("encoding.source", "default", false);
		checkProperty("encoding.native", "default", false);
		checkProperty("ecomm.server.version", "1.0", false);
	}

	/**
		* METHOD  : public static Properties loadPropsFromShell(String[] args, int fromarg)
	*     purpose : parsing shell args of the form --name=value and convert them into the Properties object
	*/
	public static Properties loadPropsFromShell(String[] args, int fromarg)
	{
		Properties prop = new Properties();
		String p_name  = null;
		String p_value = null;
		String p_item  = null;

		// When fromarg is at or past the end of the array, nothing is parsed and an empty
		// Properties is returned, never null.
		if (args.length > fromarg)
			for(int i = fromarg; i < args.length; i++)
			{
				p_item =  args[i];
				if(p_item.startsWith("--")) //is the keyword
				{
					p_item = p_item.substring(2);
					// The name is the text before the first '=' and the value is everything after
					// it, both trimmed, so "--url=a=b" stores url as "a=b". The '=' must sit above
					// index 0, so "--=x" and "--flag" without '=' are dropped without notice.
					// "--name=" stores an empty value.
					p_name = (p_item.indexOf('=') > 0) ? p_item.substring(0, p_item.indexOf('=')).trim() : null;
					p_value = (p_item.indexOf('=') > 0) ? p_item.substring(p_item.indexOf('=') + 1).trim() : null;
					if ((p_name != null) && (p_value != null))
						prop.setProperty(p_name, p_value);
				}
			}
		return prop;
	}

	/**
		* METHOD  : private static Properties addCardData(Properties props, String cardname, String pan, String expiry, String csc)
	*     purpose : adding card data information in the properties structure
	*/
	private static Properties addCardData(Properties props, String cardname, String pan, String expiry, String csc)
	{
		// No second card number is added.
		return addCardData(props, cardname, pan, expiry, csc, null);
	}

	/**
		* METHOD  : private static Properties addCardData(Properties props, String cardname, String pan, String expiry, String csc, String pan2)
	*     purpose : adding card data information in the properties structure
	*/
	private static Properties addCardData(Properties props, String cardname, String pan, String expiry, String csc, String pan2)
	{
		// A null props gets a fresh object. Otherwise the caller's Properties is changed in place
		// and returned, so the card fields stay in it after the call and overwrite keys of the
		// same name. Properties.setProperty rejects null values, so cardname, pan, expiry and csc
		// must not be null. pan2 is written only when given.
		if (props == null) props = new Properties();
		props.setProperty("cardname", cardname);
		props.setProperty("pan", pan);
		props.setProperty("expiry", expiry);
		props.setProperty("csc", csc);
		if (pan2 != null)
			props.setProperty("pan2", pan2);
		return props;
	}

	/**
		* METHOD  : main()
	*     purpose : command line entry point: merchant config_file switch [arguments] [--name=value ...]
	*/
	public static void main(String[] args)
	{
		char command;

		// args[0] is the config file and args[1] is the switch, which must start with "-". A
		// "--name=value" in the switch position also passes this check, gives command '-', and
		// ends in the help text. A lone "-" has no command letter and gets the help text too.
		if(args.length<2 || !args[1].startsWith("-") || args[1].length()<2) { 
			System.out.println(helpMe());
			return;
		}
		Merchant merchant = null;
		try {
			merchant = new Merchant(args[0]);
		} catch(ConfigurationException e) {
			System.err.println("error: " + e.getMessage());
			return;
		}
		// Only the second character matters, and case is ignored. The lowercased letter is also
		// what sendTransData sends as the command.
		command = args[1].toLowerCase().charAt(1);

		String amount      = null;
		String ccy         = null;
		String client_ip   = null;
		String description = null;
		String txtype      = null;
		String transid     = null;
		String txlang      = null;
        // Parsing starts at index 0, so the config path also becomes a property if it starts with
        // "--" and contains '='. The count below starts at index 1 and does not include it.
        Properties add_props = loadPropsFromShell(args,0);
		String message;
		// An empty set becomes null, so the request builders add no extra parameters and skip the
		// key store lookup.
		if(add_props.isEmpty()) add_props = null;

		//count the additional --name=value arguments, so they are left out of the positional argument count
		boolean add_props_started = false;
		int add_props_cnt = 0; //the additional argument props cnt
		for (int i=1; i < args.length; i++) {
			if (args[i].startsWith("--")) add_props_started = true;
			if (add_props_started) add_props_cnt++;
		}

		switch(command)
		{
			case 'v': //-v amount currency client_ip [description] [language]
				// Five positional arguments mean no description, six add a description, and seven
				// add a language. A language cannot be given without a description.
				if(args.length-add_props_cnt==5) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					null, "SMS", null, null, null, null, add_props);
				else if(args.length-add_props_cnt==6) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "SMS", null, null, null, null, add_props);
				else if(args.length-add_props_cnt==7) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "SMS", null, args[6], null, null, add_props);
				else message = helpMe();
			break;

			case 'a': //-a amount currency client_ip [description] [language]
				if(args.length-add_props_cnt==5) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					null, "DMS", null, null, null, null, add_props);
				else if(args.length-add_props_cnt==6) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "DMS", null, null, null, null, add_props);
				else if(args.length-add_props_cnt==7) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "DMS", null, args[6], null, null, add_props);
				else message = helpMe();
			break;

			case 't': //-t auth_id amount currency client_ip [description] [language]
				// auth_id comes before the amount, so every index shifts by one compared with -v.
				// auth_id is sent as trans_id.
				if(args.length-add_props_cnt==6) message = merchant.sendTransData(command, args[3], args[4], args[5], 
					null, "DMS", args[2], null, null, null, add_props);
				else if(args.length-add_props_cnt==7) message = merchant.sendTransData(command, args[3], args[4], args[5], 
					args[6], "DMS", args[2], null, null, null, add_props);
				else if(args.length-add_props_cnt==8) message = merchant.sendTransData(command, args[3], args[4], args[5], 
					args[6], "DMS", args[2], args[7], null, null, add_props);
				else message = helpMe();
			break;

			case 'c': //-c trans_id client_ip  or  -c trans_id rec_payment_id client_ip
				// Four positional arguments give trans_id and client IP. Five treat args[3] as the
				// recurring payment id and args[4] as the client IP.
				if(args.length-add_props_cnt==4) message = merchant.getTransResult(args[2], args[3], add_props);
				else if(args.length-add_props_cnt==5) message = merchant.getTransResult(args[2], args[3], args[4], add_props);
				else message = helpMe();
			break;

			case 'z': //-z amount currency client_ip description rec_payment_id rec_payment_expiry [language]
				// The description is mandatory here. With nine positional arguments the language
				// is args[8], after the recurring id and expiry.
				if(args.length-add_props_cnt==8) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "SMS", null, null, args[6], args[7], add_props);
				else if(args.length-add_props_cnt==9) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "SMS", null, args[8], args[6], args[7], add_props);
				else message = helpMe();
			break;
			
			case 'd': //-d amount currency client_ip description rec_payment_id rec_payment_expiry [language]
				if(args.length-add_props_cnt==8) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "DMS", null, null, args[6], args[7], add_props);
				else if(args.length-add_props_cnt==9) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "DMS", null, args[8], args[6], args[7], add_props);
				else message = helpMe();
			break;

			case 'e': //-e amount currency client_ip description rec_payment_id
				// No message type is passed, so the request carries no msg_type and no perspayee
				// fields.
				if(args.length-add_props_cnt==7) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], null, null, null, args[6], null, add_props);
				else message = helpMe();
			break;

			case 'f': //-f amount currency client_ip description rec_payment_id
				if(args.length-add_props_cnt==7) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], null, null, null, args[6], null, add_props);
				else message = helpMe();
			break;

			case 'y': //-y trans_id [amount]
				// Without an amount, "0" is sent.
				if(args.length-add_props_cnt==3) message = merchant.incrementalAuthorization(args[2], "0", add_props);
				else if(args.length-add_props_cnt==4) message = merchant.incrementalAuthorization(args[2], args[3], add_props);
				else message = helpMe();
			break;

			case 's': //-s amount currency client_ip [description] [language]
				if(args.length-add_props_cnt==5) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					null, "P2P", null, null, null, null, add_props);
				else if(args.length-add_props_cnt==6) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "P2P", null, null, null, null, add_props);
				else if(args.length-add_props_cnt==7) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "P2P", null, args[6], null, null, add_props);
				else message = helpMe();
			break;

		    case 'o': //-o amount currency client_ip [description] [language]
				if(args.length-add_props_cnt==5) message = merchant.sendTransData(command, args[2], args[3], args[4],
					null, "POUT", null, null, null, null, add_props);
				else if(args.length-add_props_cnt==6) message = merchant.sendTransData(command, args[2], args[3], args[4],
					args[5], "POUT", null, null, null, null, add_props);
				else if(args.length-add_props_cnt==7) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[5], "POUT", null, args[6], null, null, add_props);
				else message = helpMe();
			break;

			case 'r': //-r trans_id [amount] [susp_fraud]
				// Three to five positional arguments select the reverse overload with trans_id,
				// then amount, then the fraud flag.
				if(args.length-add_props_cnt==3) message = merchant.reverse(args[2], add_props);
				else if(args.length-add_props_cnt==4) message = merchant.reverse(args[2], args[3], add_props);
				else if(args.length-add_props_cnt==5) message = merchant.reverse(args[2], args[3], args[4], add_props);
				else message = helpMe();
			break;

			case 'k': //-k trans_id [amount]
				// Three positional arguments refund without an amount parameter.
				if(args.length-add_props_cnt==4) message = merchant.refund(args[2], args[3], add_props);
				else if(args.length-add_props_cnt==3) message = merchant.refund(args[2], add_props);
				else message = helpMe();
			break;

			case 'g': //-g trans_id [amount]
				if(args.length-add_props_cnt==4) message = merchant.credit(args[2], args[3], add_props);
				else if(args.length-add_props_cnt==3) message = merchant.credit(args[2], add_props);
				else message = helpMe();
			break;

			case 'x': //-x rec_payment_id 
				if(args.length-add_props_cnt==3) message = merchant.deleteRecurring(args[2], add_props);
				else message = helpMe();
			break;
			
			case 'b': //-b
				// There is no count check here, so extra positional arguments are ignored.
				message = merchant.closeDay(add_props);
			break;

			case 'p': //-p currency client_ip description rec_payment_id rec_payment_expiry [language]
				// The amount is fixed at "0" and every index shifts left by one compared with -z,
				// because there is no amount argument. args[7] is the optional language.
				if(args.length-add_props_cnt==7 || args.length-add_props_cnt==8) message = merchant.sendTransData(command, "0", args[2], args[3], 
					args[4], "AUTH", null, 
					(args.length-add_props_cnt >= 8) ? args[7] : null, 
					args[5], args[6], add_props);
				else message = helpMe();
			break;

			case 'm': //-m amount currency client_ip cardname pan expiry csc [description] [lang]
				// The four card fields become ordinary request parameters through
				// getPropertiesParamString. They are merged into add_props, or into a new object
				// when no "--" options were given.
				if(args.length-add_props_cnt==9) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					null, "DMS", null, null, null, null, 
					addCardData(add_props, args[5], args[6], args[7], args[8]));
				else if(args.length-add_props_cnt==10) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[9], "DMS", null, null, null, null, 
					addCardData(add_props, args[5], args[6], args[7], args[8]));
				else if(args.length-add_props_cnt==11) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[9], "DMS", null, args[10], null, null, 
					addCardData(add_props, args[5], args[6], args[7], args[8]));
				else message = helpMe();
			break;

			case 'q': //-q amount currency client_ip cardname pan expiry csc [description] [lang]
				if(args.length-add_props_cnt==9) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					null, "SMS", null, null, null, null, 
					addCardData(add_props, args[5], args[6], args[7], args[8]));
				else if(args.length-add_props_cnt==10) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[9], "SMS", null, null, null, null, 
					addCardData(add_props, args[5], args[6], args[7], args[8]));
				else if(args.length-add_props_cnt==11) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[9], "SMS", null, args[10], null, null, 
					addCardData(add_props, args[5], args[6], args[7], args[8]));
				else message = helpMe();
			break;

			case 'i': //-i amount currency client_ip cardname pan expiry csc [description] [lang]
				if(args.length-add_props_cnt==9) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					null, "SMS", null, null, null, null, 
					addCardData(add_props, args[5], args[6], args[7], args[8]));
				else if(args.length-add_props_cnt==10) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[9], "SMS", null, null, null, null, 
					addCardData(add_props, args[5], args[6], args[7], args[8]));
				else if(args.length-add_props_cnt==11) message = merchant.sendTransData(command, args[2], args[3], args[4], 
					args[9], "SMS", null, args[10], null, null, 
					addCardData(add_props, args[5], args[6], args[7], args[8]));
				else message = helpMe();
			break;

			case 'h': //-h
			default:
				// -h, unknown letters and wrong argument counts all produce the help text, which
				// is printed to stdout.
				message = helpMe();
			break;
		}
		// Results beginning with "error:" go to stderr with a newline. Anything else goes to
		// stdout exactly as received, with no newline added.
		if(message.startsWith("error:")) System.err.println(message);
		else System.out.print(message);
	}

	/**
	 * Method for printing of the merchant agent usage help information.
	 */

	public static String helpMe() {

		// getImplementationVersion returns null when the manifest carries no version, and the text
		// then shows "null".
		return (
			"e-commerce Integrated Merchant Agent (IMA) version " +
			Merchant.class.getPackage().getImplementationVersion() + "\n" +
			"(C) Example Vendor 2004\n\n" +

			"usage:\n" +

			" merchant config_file switch [arguments]\n\n" +

			"switches and corresponding arguments:\n" +

			" -h                                - prints this help information\n" +

			" -v amount currency client_ip_addr [description] [language]\n"+
			"                                   - starts a new SMS transaction\n" +

			" -a amount currency client_ip_addr [description] [language]\n"+
			"                                   - starts a new DMS authorization\n" +

			" -t auth_id amount currency client_ip_addr [description] [language]\n"+
			"                                   - creates transaction for previously\n" +
                        "                                     started DMS authorization\n" +

			" -c trans_id client_ip_addr        - returns transaction result\n" +

			" -z amount currency client_ip_addr description rec_payment_id rec_payment_expiry [language]\n"+
			"                                   - starts a new SMS transaction with registering new recurring payment (only in ecomm2)\n" +

			" -d amount currency client_ip_addr description rec_payment_id rec_payment_expiry [language]\n"+
			"                                   - starts a new DMS authorization with registering new recurring payment (only in ecomm2)\n" +

			" -e amount currency client_ip_addr description rec_payment_id\n"+
			"                                   - makes previously created recurring payment (only in ecomm2)\n" +

			" -f amount currency client_ip_addr description rec_payment_id\n"+
			"                                   - starts previously created recurring payment (only in ecomm2)\n" +

			" -s amount currency client_ip_addr [description] [language]\n"+
			"                                   - starts a new P2P transaction\n" + 

			" -o amount currency client_ip_addr [description] [language]\n"+
                        "                                   - starts a new Payout transaction\n" +

			" -r trans_id [amount] [susp_fraud] - process transaction reversal\n" + 

			" -k trans_id [amount]              - transaction refund (only in ecomm2)\n" +

			" -g trans_id [amount]              - credit transaction (only in ecomm2)\n" +

			" -b                                - closes current business day\n" +

			" -p currency client_ip_addr description rec_payment_id rec_payment_expiry [language]\n"+
			"                                   - performs an authorization on card and registers new recurring payment (only in ecomm2)\n" +

			" -x rec_payment_id                 - deletes recurring payment (only in ecomm2)\n" +

			" -y trans_id [amount]              - make incremental authorization for an existing DMS pre-authorization (only in ecomm2)\n" +

			" -m amount currency client_ip_addr cardname pan expiry cvc2 [description] [language]\n"+
			"                                   - executes a DMS authorization with given card data and returns transaction result\n" +

			" -q amount currency client_ip_addr cardname pan expiry cvc2 [description] [language]\n"+
			"                                   - executes a SMS transaction  with given card data and returns transaction result\n" +

			" -i amount currency client_ip_addr cardname pan expiry cvc2 [description] [language]\n"+
			"                                   - starts a new SMS transaction with given card data\n" +
			"arguments:\n" +

			" trans_id - transaction identifier (28 characters)\n" +

			" auth_id - authorization identifier (28 characters)\n" +

			" amount - transaction amount (up to 12 numeric characters)\n" +

			" currency - transaction currency code (ISO 4217) (3 numeric characters)\n" +

			" client_ip_addr - ip address of client (15 characters)\n" +

			" description - transaction description (up to 125 characters) (optional)\n" +

			" rec_payment_id - recurring payment identifier (up to 30 characters)\n" +

			" rec_payment_expiry - recurring payment expiry (MMYY or YYYYMMDDHHMISS)\n" +

			" language - transaction language (up to 32 characters) (optional)\n" +

			" susp_fraud - suspected fraud flag (for reversals) - yes/no, no is default (optional)\n" +

			" cardname - cardholder name\n" +

			" pan - card number\n" +
			
			" expiry - card expiry (YYMM)\n" +

			" cvc2 - card CVC2 value\n" +

			"   Note! If language is used, description becomes mandatory!\n" +

			"output:\n" +
			" consult documentation for output parameters\n"
		);
	}

	/**
	 * Starts a new SMS transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., SMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String sendTransData(String amount, String currency, String ip, 
		String desc) {

		// Sends the same request as startSMSTrans with four arguments, using uppercase command
		// 'V'.
		return sendTransData('V', amount, currency, ip, desc, "SMS", null, null,
			null, null, null);
	}

	/**
	 * Starts a new SMS transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., SMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startSMSTrans(String amount, String currency, String ip, 
		String desc) {

		return sendTransData('V', amount, currency, ip, desc, "SMS", null, null,
			null, null, null);
	}

	/**
	 * Initiates DMS transaction authorization.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., DMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startDMSAuth(String amount, String currency, String ip,
		String desc) {

		return sendTransData('A', amount, currency, ip, desc, "DMS", null, null,
			null, null, null);
	}

	/**
	 * Creates DMS transaction for previously initiated authorisation.
	 * @param auth_id a <code>String</code> value which contains an authorisation
	 *                identifier;
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., DMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String makeDMSTrans(String auth_id, String amount, String currency,
		String ip, String desc) {

		return sendTransData('T', amount, currency, ip, desc, "DMS", auth_id,
			null, null, null, null);
	}

	/**
	 * Starts a new SMS transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., SMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String sendTransData(String amount, String currency, String ip, 
		String desc, String language) {

		return sendTransData('V', amount, currency, ip, desc, "SMS", null,
			language, null, null, null);
	}

    	/**
	 * Starts a new SMS transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., SMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startSMSTrans(String amount, String currency, String ip,
		String desc, String language) {

		return sendTransData('V', amount, currency, ip, desc, "SMS", null,
			language, null, null, null);
	}

	/**
	 * Initiates DMS transaction authorization.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., DMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startDMSAuth(String amount, String currency, String ip,
		String desc, String language) {

		return sendTransData('A', amount, currency, ip, desc, "DMS", null,
			language, null, null, null);
	}

	/**
	 * Creates DMS transaction for previously initiated authorisation.
	 * @param auth_id a <code>String</code> value which contains an authorisation
	 *                identifier;
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., DMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String makeDMSTrans(String auth_id, String amount, String currency,
		String ip, String desc, String language) {

		return sendTransData('T', amount, currency, ip, desc, "DMS", auth_id,
			language, null, null, null);
	}

	/**
	 * Starts a new SMS transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., SMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String sendTransData(String amount, String currency, String ip, 
		String desc, String language, Properties properties) {

		return sendTransData('V', amount, currency, ip, desc, "SMS", null,
			language, null, null, properties);
	}

    	/**
	 * Starts a new SMS transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., SMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startSMSTrans(String amount, String currency, String ip,
		String desc, String language, Properties properties) {

		return sendTransData('V', amount, currency, ip, desc, "SMS", null,
			language, null, null, properties);
	}

	/**
	 * Initiates DMS transaction authorization.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., DMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startDMSAuth(String amount, String currency, String ip,
		String desc, String language, Properties properties) {

		return sendTransData('A', amount, currency, ip, desc, "DMS", null,
			language, null, null, properties);
	}

	/**
	 * Creates DMS transaction for previously initiated authorisation.
	 * @param auth_id a <code>String</code> value which contains an authorisation
	 *                identifier;
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * and sends it to mtb e-commerce server. Transaction type (2 param) is built
	 * into a method (i.e., DMS).
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String makeDMSTrans(String auth_id, String amount, String currency,
		String ip, String desc, String language, Properties properties) {

		return sendTransData('T', amount, currency, ip, desc, "DMS", auth_id,
			language, null, null, properties);
	}

	/**
	 * Starts new P2P transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * and sends it to mtb e-commerce server command S.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startP2PTrans(String amount, String currency, String ip,
		String desc) 
	{
		// P2P uses command S; msg_type P2P tells it apart from a payout.
		return sendTransData('S', amount, currency, ip, desc, "P2P", null, null,
			null, null, null);
	}

	/**
	 * Starts new P2P transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * and sends it to mtb e-commerce server command S.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startP2PTrans(String amount, String currency, String ip,
		String desc, String language) 
	{
		return sendTransData('S', amount, currency, ip, desc, "P2P", null, language,
			null, null, null);
	}

	/**
	 * Starts new P2P transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * and sends it to mtb e-commerce server command S.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startP2PTrans(String amount, String currency, String ip,
		String desc, String language,  Properties properties) 
	{
		return sendTransData('S', amount, currency, ip, desc, "P2P", null, language,
			null, null, properties);
	}

	/**
	 * Starts new Payout transaction.
	 * @param amount a <code>String</code> value which contains a transaction
         *               amount in cents without fraction separator;
         * @param currency a <code>String</code> value which contains a 3-digit
         *                 ISO-4217 transaction currency code;
         * @param ip a <code>String</code> value which contains an IP address of the
         *           cardholder;
         * @param desc a <code>String</code> value which contains a transaction
         *             description to be shown to cardholder (maximum 125 characters)
         *             (optional).
         * and sends it to mtb e-commerce server command S.
         * @return a <code>String</code> value which contains server response to
         *         client request.
         */

	public String startPOUTTrans(String amount, String currency, String ip,
		String desc) 
	{
		// Uses command S like P2P, so only msg_type POUT distinguishes the two requests.
		return sendTransData('S', amount, currency, ip, desc, "POUT", null, null,
			null, null, null);
	}

	/**
	 * Starts new Payout transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * and sends it to mtb e-commerce server command S.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startPOUTTrans(String amount, String currency, String ip,
		String desc, String language) 
	{
		return sendTransData('S', amount, currency, ip, desc, "POUT", null, language,
			null, null, null);
	}

	/**
	 * Starts new Payout transaction.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startPOUTTrans(String amount, String currency, String ip,
		String desc, String language,  Properties properties) 
	{
		return sendTransData('S', amount, currency, ip, desc, "POUT", null, language,
			null, null, properties);
	}



	/**
	 * Starts a new SMS transaction with registering new recurring payment.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param recc_pmnt_id a <code>String</code> value which contains a recurring payment id
	 * @param expiry a <code>String</code> value which contains a recurring payment expiry date
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startSMSTransRP(String amount, String currency, String ip,
		String desc, String language, String recc_pmnt_id, String expiry, Properties properties) 
	{
		// Returns the message without opening a connection when expiry is missing. recc_pmnt_id is
		// not checked.
		if (expiry == null)
			return "Error: Expiry for reccurring payments not defined";
		
		return sendTransData('Z', amount, currency, ip, desc, "SMS", null, language,
			recc_pmnt_id, expiry, properties);
	}

	/**
	 * Performs an authorization on card and registers new recurring payment.
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param recc_pmnt_id a <code>String</code> value which contains a recurring payment id
	 * @param expiry a <code>String</code> value which contains a recurring payment expiry date
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String registerRP(String currency, String ip,
		String desc, String language, String recc_pmnt_id, String expiry, Properties properties) 
	{
		if (expiry == null)
			return "Error: Expiry for reccurring payments not defined";
		
		// Registration sends a zero amount with message type AUTH, and expiry adds
		// perspayee_gen=1.
		return sendTransData('P', "0", currency, ip, desc, "AUTH", null, language,
			recc_pmnt_id, expiry, properties);
	}

	/**
	 * Starts a new DMS authorization with registering new recurring payment.
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param recc_pmnt_id a <code>String</code> value which contains a recurring payment id
	 * @param expiry a <code>String</code> value which contains a recurring payment expiry date
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startDMSAuthRP(String amount, String currency, String ip,
		String desc, String language, String recc_pmnt_id, String expiry, Properties properties) 
	{
		if (expiry == null)
			return "Error: Expiry for reccurring payments not defined";
		
		// Same fields as startSMSTransRP, with command D and message type DMS.
		return sendTransData('D', amount, currency, ip, desc, "DMS", null, language,
			recc_pmnt_id, expiry, properties);
	}

	/**
	 * Makes previously created recurring payment.
	 * @param recc_pmnt_id a <code>String</code> value which contains a recurring payment id
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String makeRP(String recc_pmnt_id, String amount, String currency,
		String ip, String desc,Properties properties) 
	{
		// With a null type, language and expiry, only the recurring id is added, as
		// biller_client_id.
		return sendTransData('E', amount, currency, ip, desc, null, null, 
			null, recc_pmnt_id, null, properties);
	}

	/**
	 * Starts previously created recurring payment.
	 * @param recc_pmnt_id a <code>String</code> value which contains a recurring payment id
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional).
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startRP(String recc_pmnt_id, String amount, String currency,
		String ip, String desc, Properties properties) 
	{
		// Differs from makeRP only in the command letter F.
		return sendTransData('F', amount, currency, ip, desc, null, null,
			null, recc_pmnt_id, null, properties);
	}

    private String getMerchantIdFromKeystore()
    {
		// Every failure, including a missing property or a missing file, ends in the empty-string
		// return below.
		try {
			// Load the key store and get certificate's subject DN
			KeyStore ks = KeyStore.getInstance(props.getProperty("keystore.type"));
			char [] pass = props.getProperty("keystore.password").toCharArray(); // store password
			FileInputStream fis = null; // store file stream

			// The stream is closed in finally even when load fails, for example on a wrong
			// password.
			try {
				fis = new FileInputStream(props.getProperty("keystore.file"));
				ks.load(fis, pass);
			} finally {
				if(fis != null) fis.close();
			}
			String	alias = null;
			Enumeration aliases = ks.aliases();
			// The first alias holding a key entry wins, and certificate-only entries are skipped.
			// When several key entries exist, which one comes first depends on the key store's
			// enumeration order.
			while (aliases.hasMoreElements() && alias == null) { //looking for private key
				String nm = (String)aliases.nextElement();
				if(ks.isKeyEntry(nm)) alias=nm; //private key
			}
			// With no key entry, alias stays null and cert lookup or use fails. That failure is
			// caught below and the method returns an empty string.
			X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
			String subj = cert.getSubjectDN().getName();
			// The CN value runs from just after "CN=" to the next comma, or to the end when CN is
			// the last component. Example: "CN=shop01, OU=Web, O=Shop" gives start 3 and end 9, so
			// "shop01" is returned.
			int start = subj.indexOf("CN=") + 3;
			int end = subj.indexOf(",", start);
			return end > start ? subj.substring(start, end) : subj.substring(start);
		} catch(Exception e) {} // ignore the exception

		// An empty string means no identifier, and getMerchantIdParamString then adds nothing.
		return "";
	}

	/**
	 * An identifier is looked up only when the caller passes a non-empty MerchantPassword and no
	 * non-empty MerchantIdentifier of its own. A non-empty caller-supplied identifier then travels
	 * only through getPropertiesParamString and is not sent twice. Any failure, or an empty
	 * identifier from the key store, adds nothing.
	 */
	private String getMerchantIdParamString(Properties properties, String encoding)
	{
		/* extract merchant identifier from key store */
		if ((properties == null) || (properties.getProperty("MerchantPassword", "").length() == 0) || (properties.getProperty("MerchantIdentifier", "").length() > 0))
			return "";
		try {
			String merchantId = getMerchantIdFromKeystore();
			if (merchantId.length() <= 0)
				return "";
			// Encoded with the same encoding as the rest of the request.
			return "&MerchantIdentifier=" + URLEncoder.encode(merchantId, encoding);
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Method prepares parameters to string from properties
	 * @param properties a <code>Properties</code> value containing request properties;
	 * @return a <code>String</code> value which contains list of extra parameters.
	 */
	private String getPropertiesParamString (Properties properties, String encoding)
	{
		// null means no extra parameters.
		if (properties == null) 
			return "";

		String str = "";
		try {
			Enumeration elem = properties.keys();
			while (elem.hasMoreElements()) {
					String m_key = elem.nextElement().toString();
					// Properties.getProperty returns null when the key or value is not a String,
					// so such entries are skipped rather than sent. Only values are URL-encoded
					// and keys go out as given, so keys must not contain '&', '=' or other
					// characters that need encoding. keys() walks only the object's own table,
					// never a defaults list. The order follows the hashtable, not the order of
					// insertion.
					if (properties.getProperty(m_key) != null)
							str += ("&" + m_key + "=" + URLEncoder.encode(properties.getProperty(m_key), encoding));
			}
		} catch (Exception e) {
			// Any failure, such as an unknown encoding name, makes this method contribute nothing.
			// That includes card data added by addCardData.
			return "";
		}
		return str;
	}

	/**
	 * Method prepares and sends to mtb e-commerce server transaction data
	 * @param amount a <code>String</code> value which contains a transaction
	 *               amount;
	 * @param currency a <code>String</code> value which contains a 3-digit
	 *                 ISO-4217 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (up to 125 characters)
	 *             (optional).
	 * @param type a <code>String</code> value which contains a message type
	 *             (e.g. SMS, DMS, P2P, POUT, AUTH) or null;
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param command the command letter sent to the server;
	 * @param language a <code>String</code> value which contains a transaction language
	 *                 in which description was given;
	 * @param recc_pmnt_id a <code>String</code> value which contains a recurring payment id
	 * @param expiry a <code>String</code> value which contains a recurring payment expiry date
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String sendTransData(char command, String amount, String currency,
		String ip, String desc, String type, String trans_id, String language,
		String recc_pmnt_id, String expiry, Properties properties) {

			// None of these three is ever null after loadProperties, because checkProperty gives
			// each a default. That is why compareTo and URLEncoder.encode below have no null
			// checks. srcenc is used only when a native encoding is configured.
			String srcenc = props.getProperty("encoding.source");
			String trgenc = props.getProperty("encoding.native");
			String ecommVersion = props.getProperty("ecomm.server.version");

			String slResult; // stores returned value
			try {
				// The connection is created before the request is built. A failure here, in
				// encoding, in write or in getMessage all ends in the same catch.
				mtbConnection mtbconnection = new mtbConnection(params);
				// amount, currency and the client IP are appended without URL encoding. They must
				// not contain characters that need encoding; the numeric and dotted forms given in
				// the usage text do not.
				String str = "command="+command +
				"&amount=" + amount + "&currency=" + currency +
				"&client_ip_addr=" + ip;

				// The value "default" selects UTF-8 for URL encoding and leaves the description
				// unconverted.
				if (trgenc.compareTo("default")==0) { //no encoding to native is required
					if(type != null) str +=
					"&msg_type=" + URLEncoder.encode(type, "UTF-8");
					if(desc != null) str +=
					"&description=" + URLEncoder.encode(desc, "UTF-8");
					if(trans_id != null) str +=
					"&trans_id=" + URLEncoder.encode(trans_id, "UTF-8");
					if(language != null) str +=
					"&language=" + URLEncoder.encode(language, "UTF-8");
					if(recc_pmnt_id != null) str +=
					"&biller_client_id=" + URLEncoder.encode(recc_pmnt_id, "UTF-8");
					if(expiry != null) str +=
					"&perspayee_expiry=" + URLEncoder.encode(expiry, "UTF-8");
					// perspayee_gen=1 is sent only together with perspayee_expiry, and both depend
					// on expiry. A recurring id on its own, as from makeRP and startRP, sends just
					// biller_client_id.
					if(expiry != null) str +=
					"&perspayee_gen=1";
					// The merchant identifier and the extra properties follow the fixed fields.
					// server_version always comes last.
					str += getMerchantIdParamString(properties, "UTF-8");
					str += getPropertiesParamString(properties, "UTF-8");

					// server_version is always the last parameter.
					str += "&server_version=" + URLEncoder.encode(ecommVersion, "UTF-8");
				}
				else { // description must be converted from source to native encoding
					if(type != null) str +=
					"&msg_type=" + URLEncoder.encode(type, trgenc);
					if(desc != null) {
						// The description is turned into bytes in the source encoding, and those
						// bytes are then read as native-encoding characters, so the raw bytes are
						// what reach the server. Example: with encoding.source UTF-8 and
						// encoding.native ISO-8859-1, "ā" becomes the bytes C4 81. These are read
						// back as two ISO-8859-1 characters and sent as %C4%81. When a description
						// is present, encoding.source must name a real charset here. Its defaulted
						// value "default" does not, so getBytes throws and the caller gets an
						// "error:" result.
						byte[] baiti = desc.getBytes(srcenc); // convert bytes
						desc = new String(baiti, trgenc); // convert signs
						str += "&description=" +
									URLEncoder.encode(desc, trgenc);
					}
					if(trans_id != null) str +=
					"&trans_id=" + URLEncoder.encode(trans_id, trgenc);
					if(language != null) str +=
					"&language=" + URLEncoder.encode(language, trgenc);
					if(recc_pmnt_id != null) str +=
					"&biller_client_id=" + URLEncoder.encode(recc_pmnt_id, trgenc);
					if(expiry != null) str +=
					"&perspayee_expiry=" + URLEncoder.encode(expiry, trgenc);
					if(expiry != null) str +=
					"&perspayee_gen=1";
					str += getMerchantIdParamString(properties, trgenc);
					str += getPropertiesParamString(properties, trgenc);

					str += "&server_version=" + URLEncoder.encode(ecommVersion, trgenc);
				}
				// The whole query is written in one call. The response text is returned as
				// getMessage gives it.
				mtbconnection.write(str);
				slResult = mtbconnection.getMessage(); //get response from server
			}
			catch(Exception e) {
				// Failures come back as a string starting with "error:", the prefix main checks to
				// choose stderr.
				slResult = "error: " + e.toString();
			}
			return slResult;
		}

	/**
	 * Sends a transaction result request to server.
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String getTransResult(String trans_id, String ip) {

		// The cast is required. With a bare null, both getTransResult(String, String, Properties)
		// and getTransResult(String, String, String) would fit, and neither is more specific, so
		// the call would not compile. The cast selects the variant without a recurring payment id.
		return getTransResult(trans_id, ip, (Properties)null);
	}

	/**
	 * Sends a transaction result request to server.
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String getTransResult(String trans_id, String ip, Properties properties) {

			String trgenc = props.getProperty("encoding.native");
			String ecommVersion = props.getProperty("ecomm.server.version");
			String slResult; // stores returned value
			try {
				mtbConnection mtbconnection = new mtbConnection(params);
				// The client IP is appended unencoded, as in sendTransData.
				if (trgenc.compareTo("default")==0) {
					mtbconnection.write("command=C&trans_id="+
														URLEncoder.encode(trans_id,"UTF-8")+
														"&client_ip_addr="+ip +
														getMerchantIdParamString(properties, "UTF-8") +
														getPropertiesParamString (properties, "UTF-8") +
														"&server_version=" + URLEncoder.encode(ecommVersion, "UTF-8")
													 );
				} else {
					mtbconnection.write("command=C&trans_id="+
														URLEncoder.encode(trans_id, trgenc)+
														"&client_ip_addr="+ip +
														getMerchantIdParamString(properties, trgenc) +
														getPropertiesParamString (properties, trgenc) +
														"&server_version=" + URLEncoder.encode(ecommVersion, trgenc)
													 );
				}
				slResult = mtbconnection.getMessage();
			}
			catch(Exception e) {
				slResult = "error: " + e.toString();
			}
			return slResult; // what we have got
		}


	/**
	 * Sends a transaction result request to server.
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param recc_pmnt_id a <code>String</code> value which contains a recurring payment id;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String getTransResult(String trans_id, String recc_pmnt_id, String ip) {

		// With four arguments only one overload fits, so the null needs no cast.
		return getTransResult(trans_id, recc_pmnt_id, ip,null);
	}

	/**
	 * Sends a transaction result request to server.
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param recc_pmnt_id a <code>String</code> value which contains a recurring payment id;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String getTransResult(String trans_id, String recc_pmnt_id, String ip, Properties properties) {

			String trgenc = props.getProperty("encoding.native");
			String slResult; // stores returned value

			try {
				mtbConnection mtbconnection = new mtbConnection(params);
				// This variant always sends server_version=2.0 and ignores ecomm.server.version. A
				// null recc_pmnt_id makes URLEncoder.encode throw before write is reached, so
				// nothing is written and the caller gets an "error:" result.
				if (trgenc.compareTo("default")==0) {
					mtbconnection.write("command=C&trans_id="+
															URLEncoder.encode(trans_id, "UTF-8")+"&"+
															"biller_client_id="+
															URLEncoder.encode(recc_pmnt_id, "UTF-8")+
															"&client_ip_addr="+ip +
														getMerchantIdParamString(properties, "UTF-8") +
														getPropertiesParamString (properties, "UTF-8") +
														"&server_version=2.0");
				} else {
					mtbconnection.write("command=C&trans_id="+
															URLEncoder.encode(trans_id, trgenc)+"&"+
															"biller_client_id="+
															URLEncoder.encode(recc_pmnt_id, trgenc)+
															"&client_ip_addr="+ip +
														getMerchantIdParamString(properties, trgenc) +
														getPropertiesParamString (properties, trgenc) +
																				 "&server_version=2.0");
				}
				slResult = mtbconnection.getMessage();
			}
			catch(Exception e) {
				slResult = "error: " + e.toString();
			}
			return slResult; // what we have got
		}

	/**
	 * Process transaction reversal.
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String reverse(String trans_id) {
		
		// With four arguments only the full overload fits.
		return reverse(trans_id, null, null, null);
	}
	
	/**
	 * Process transaction reversal.
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */
	
	public String reverse(String trans_id, Properties properties) {
		
		return reverse(trans_id, null, null, properties);
	}

	/**
	 * Process transaction reversal.
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param amount a <code>String</code> value which contains amount to reverse;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String reverse(String trans_id, String amount) {
		
		return reverse(trans_id, amount, null, null);
	}

	/**
	 * Process transaction reversal.
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param amount a <code>String</code> value which contains amount to reverse;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String reverse(String trans_id, String amount, Properties properties) {
		
		return reverse(trans_id, amount, null, properties);
	}

	/**
	 * Process transaction reversal.
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param amount a <code>String</code> value which contains amount to reverse;
	 * @param suspected_fraud a <code>String</code> value which contains 'yes'
	 *                        to flag the reversal as suspected fraud;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String reverse(String trans_id, String amount, String suspected_fraud) {
		
		// A caller passing a bare null as the third argument must cast it, because reverse(String,
		// String, Properties) also accepts it.
		return reverse(trans_id, amount, suspected_fraud, null);
	}

	/**
	 * Process transaction reversal.
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param amount a <code>String</code> value which contains amount to reverse;
	 * @param suspected_fraud a <code>String</code> value which contains 'yes'
	 *                        to flag the reversal as suspected fraud;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String reverse(String trans_id, String amount, String suspected_fraud, Properties properties) {

		String trgenc = props.getProperty("encoding.native");
		String ecommVersion = props.getProperty("ecomm.server.version");
		String slResult; // stores returned value
		try {
			mtbConnection mtbconnection = new mtbConnection(params);
			// Here the extra properties sit between trans_id and amount.
			String str = "command=R";
			if (trgenc.compareTo("default")==0) {
				str += "&trans_id="+ URLEncoder.encode(trans_id, "UTF-8") +
					getMerchantIdParamString(properties, "UTF-8") +
					getPropertiesParamString (properties, "UTF-8");
			} else {
				str += "&trans_id="+ URLEncoder.encode(trans_id, trgenc) +
					getMerchantIdParamString(properties, trgenc) +
					getPropertiesParamString (properties, trgenc);
			}

			// The amount is appended unencoded. null omits the parameter.
			if (amount != null) {
				str += "&amount=" + amount;
			}
			// Only "yes", in any letter case, adds the flag. null, "no" and anything else leave it
			// out.
			if ("yes".equalsIgnoreCase(suspected_fraud)) {
				str += "&suspected_fraud=" + "yes";
			}

			if (trgenc.compareTo("default")==0) {
				str += "&server_version=" + URLEncoder.encode(ecommVersion, "UTF-8");
			} else {
				str +=	"&server_version=" + URLEncoder.encode(ecommVersion, trgenc);
			}

			mtbconnection.write(str);
			slResult = mtbconnection.getMessage();
		}
		catch(Exception e) {
			slResult = "error: " + e.toString();
		}
		return slResult; // what we have got
	}

	/**
	 * Process transaction refund (ecomm2 only!)
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String refund(String trans_id) {

		return refund(trans_id, null, null);
	}

	/**
	 * Process transaction refund (ecomm2 only!)
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String refund(String trans_id, Properties properties) {

		return refund(trans_id, null, properties);
	}


	/**
	 * Process transaction refund (ecomm2 only!)
	 * @param trans_id a <code>String</code> value which contains a transaction
	 *                 identifier;
	 * @param amount a <code>String</code> value which contains amount to refund, or null to omit the amount;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String refund(String trans_id, String amount, Properties properties) {

		String trgenc = props.getProperty("encoding.native");
		String ecommVersion = props.getProperty("ecomm.server.version");
		String slResult; // stores returned value
		try {
			mtbConnection mtbconnection = new mtbConnection(params);
			String str = "command=K";
			// Unlike reverse and credit, the extra parameters come before trans_id here.
			if (trgenc.compareTo("default")==0) {
				str += 
					getMerchantIdParamString(properties, "UTF-8") +
					getPropertiesParamString (properties, "UTF-8") +
					"&trans_id=" + URLEncoder.encode(trans_id, "UTF-8");
			} else {
				str +=	
					getMerchantIdParamString(properties, trgenc) + 
					getPropertiesParamString (properties, trgenc) +
					"&trans_id=" + URLEncoder.encode(trans_id, trgenc);
			}

			// The amount is appended unencoded, and null omits it.
			if (amount != null) {
				str += "&amount=" + amount;
			}

			if (trgenc.compareTo("default") == 0) {
				str += "&server_version=" + URLEncoder.encode(ecommVersion, "UTF-8");
			} else {
				str +=	"&server_version=" + URLEncoder.encode(ecommVersion, trgenc);
			}
			mtbconnection.write(str);
			slResult = mtbconnection.getMessage();
		}
		catch(Exception e) {
			slResult = "error: " + e.toString();
		}
		return slResult; // what we have got
	}

	/**
	 * Method implements incremental authorization for an existing pre-authorization
	 * @param trans_id a <code>String</code> value which contains a transaction identifier;
	 * @param amount a <code>String</code> value which contains authorization amount to add, or 0;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String incrementalAuthorization(String trans_id, String amount, Properties properties) {

		String trgenc = props.getProperty("encoding.native");
		String ecommVersion = props.getProperty("ecomm.server.version");
		String slResult; // stores returned value
		try {
			mtbConnection mtbconnection = new mtbConnection(params);
			// Same layout as refund: extra parameters first, then trans_id, amount and
			// server_version.
			String str = "command=Y";
			if (trgenc.compareTo("default")==0) {
				str += 
					getMerchantIdParamString(properties, "UTF-8") +
					getPropertiesParamString (properties, "UTF-8") +
					"&trans_id=" + URLEncoder.encode(trans_id, "UTF-8");
			} else {
				str +=	
					getMerchantIdParamString(properties, trgenc) + 
					getPropertiesParamString (properties, trgenc) +
					"&trans_id=" + URLEncoder.encode(trans_id, trgenc);
			}

			// null omits the amount. From the command line the caller passes "0" instead when no
			// amount is given.
			if (amount != null) {
				str += "&amount=" + amount;
			}

			if (trgenc.compareTo("default") == 0) {
				str += "&server_version=" + URLEncoder.encode(ecommVersion, "UTF-8");
			} else {
				str +=	"&server_version=" + URLEncoder.encode(ecommVersion, trgenc);
			}
			mtbconnection.write(str);
			slResult = mtbconnection.getMessage();
		}
		catch(Exception e) {
			slResult = "error: " + e.toString();
		}
		return slResult; // what we have got
	}

	/**
	* Method implements credit transaction.
	* @param trans_id a <code>String</code> value which contains a transaction
	*                 identifier;
	* @param properties a <code>Properties</code> value containing optional request
	*              properties;
	* @return a <code>String</code> value which contains server response to
	*            client request.
	*/

	public String credit(String trans_id, Properties properties) {
		// A null amount leaves the amount parameter out.
		return credit(trans_id, null, properties);
	}
	
	/**
	* Method implements credit transaction.
	* @param trans_id a <code>String</code> value which contains a transaction
	*                 identifier;
	* @param amount a <code>String</code> value which contains amount to credit;
	* @param properties a <code>Properties</code> value containing optional request
	*              properties;
	* @return a <code>String</code> value which contains server response to
	*            client request.
	*/
	public String credit(String trans_id, String amount, Properties properties) {
		
		String trgenc = props.getProperty("encoding.native");
		String ecommVersion = props.getProperty("ecomm.server.version");
		String slResult; // stores returned value
		try {
			mtbConnection mtbconnection = new mtbConnection(params);
			// The order is trans_id, then merchant identifier and extra properties, then amount
			// and server_version.
			String str = "command=G";
			if (trgenc.compareTo("default")==0) {
				str += 
					"&trans_id=" + URLEncoder.encode(trans_id, "UTF-8") +
					getMerchantIdParamString(properties, "UTF-8") +
					getPropertiesParamString (properties, "UTF-8");
			} else {
				str +=	
					"&trans_id=" + URLEncoder.encode(trans_id, trgenc) +
					getMerchantIdParamString(properties, trgenc) + 
					getPropertiesParamString (properties, trgenc);
			}

			// The amount is appended unencoded, and null omits it.
			if (amount != null) {
				str += "&amount=" + amount;
			}

			if (trgenc.compareTo("default") == 0) {
				str += "&server_version=" + URLEncoder.encode(ecommVersion, "UTF-8");
			} else {
				str +=	"&server_version=" + URLEncoder.encode(ecommVersion, trgenc);
			}
			
			mtbconnection.write(str);
			slResult = mtbconnection.getMessage();
        }
        catch(Exception e) {
			slResult = "error: " + e.toString();
        }
        return slResult; // what we have got
	}


	/**
	 * Method implements delete of a recurring payment
	 * @param recc_pmnt_id a <code>String</code> value which contains a recurring payment id
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String deleteRecurring(String recc_pmnt_id, Properties properties) {

        String trgenc = props.getProperty("encoding.native");
		String ecommVersion = props.getProperty("ecomm.server.version");
        String slResult; // stores returned value
        
        try {
			mtbConnection mtbconnection = new mtbConnection(params);
			
			// The recurring payment id travels as biller_client_id, the same name used when it is
			// registered.
			String str = "command=X";
			if (trgenc.compareTo("default")==0) {
				str += "&biller_client_id="+ URLEncoder.encode(recc_pmnt_id, "UTF-8") +
						getMerchantIdParamString(properties, "UTF-8") + 
						getPropertiesParamString (properties, "UTF-8");
            } else {
				str +=	"&biller_client_id="+ URLEncoder.encode(recc_pmnt_id, trgenc) +
						getMerchantIdParamString(properties, trgenc) + 
						getPropertiesParamString (properties, trgenc);
            }

            if (trgenc.compareTo("default")==0) {
				str += "&server_version=" + URLEncoder.encode(ecommVersion, "UTF-8");
            } else {
				str +=	"&server_version=" + URLEncoder.encode(ecommVersion, trgenc);
            }
            mtbconnection.write(str);
            slResult = mtbconnection.getMessage();
        }
        catch(Exception e) {
			slResult = "error: " + e.toString();
        }
        return slResult; // what we have got
	}

	/**
	 * Sends close day message to server.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String closeDay() {
		
		return closeDay(null);
	}
	
	/**
	* Sends close day message to server.
	* @param properties a <code>Properties</code> value containing optional request
	*              properties;
	* @return a <code>String</code> value which contains server response to
	*         client request.
	*/

	public String closeDay(Properties properties) {
		
		String trgenc = props.getProperty("encoding.native");
		String ecommVersion = props.getProperty("ecomm.server.version");
		// Folding "default" into UTF-8 up front lets a single path serve both cases. The request
		// matches the two-branch form used elsewhere.
		if (trgenc.compareTo("default")==0) {
			trgenc = "UTF-8";
		}
		String slResult; // stores returned value
		try {
			mtbConnection mtbconnection = new mtbConnection(params);
			mtbconnection.write("command=B" +
				getMerchantIdParamString(properties, trgenc) + 
				getPropertiesParamString (properties, trgenc) +
				"&server_version=" + URLEncoder.encode(ecommVersion, trgenc));
			slResult = mtbconnection.getMessage();
		}
		catch(Exception e) {
			slResult = "error: " + e.toString();
		}
		return slResult; // what we have got
	}

	/**
	 * Starts a new DMS transaction (combined authorisation plus transaction).
	 * @param amount a <code>String</code> value which contains a transaction amount
	 *               in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit ISO-4217
	 *                 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * @param cardname a <code>String</code> value which contains cardholder name;
	 * @param pan a <code>String</code> value which contains card number;
	 * @param expiry a <code>String</code> value which contains card expiry (YYMM);
	 * @param csc a <code>String</code> value which contains CVC2 value;
	 * and sends it to mtb e-commerce server command M.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String makeCardDMSAuth(String amount, String currency, String ip, 
		String desc, String cardname, String pan, String expiry, String csc) {

		// Card data goes into a new Properties object and is sent as extra request parameters.
		return sendTransData('M', amount, currency, ip, desc, "DMS", null, 
			null, null, null, addCardData(null, cardname, pan, expiry, csc));
	}

	/**
	 * Starts a new DMS transaction (combined authorisation plus transaction).
	 * @param amount a <code>String</code> value which contains a transaction amount
	 *               in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit ISO-4217
	 *                 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional);
	 * @param cardname a <code>String</code> value which contains cardholder name;
	 * @param pan a <code>String</code> value which contains card number;
	 * @param expiry a <code>String</code> value which contains card expiry (YYMM);
	 * @param csc a <code>String</code> value which contains CVC2 value;
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * and sends it to mtb e-commerce server command M.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String makeCardDMSAuth(String amount, String currency, String ip,
		String desc, String cardname, String pan, String expiry, String csc, String language) {

		return sendTransData('M', amount, currency, ip, desc, "DMS", null,
			language, null, null, addCardData(null, cardname, pan, expiry, csc));
	}

	/**
	 * Starts a new DMS transaction (combined authorisation plus transaction).
	 * @param amount a <code>String</code> value which contains a transaction amount
	 *               in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit ISO-4217
	 *                 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional);
	 * @param cardname a <code>String</code> value which contains cardholder name;
	 * @param pan a <code>String</code> value which contains card number;
	 * @param expiry a <code>String</code> value which contains card expiry (YYMM);
	 * @param csc a <code>String</code> value which contains CVC2 value;
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * and sends it to mtb e-commerce server command M.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String makeCardDMSAuth(String amount, String currency, String ip,
		String desc, String cardname, String pan, String expiry, String csc, String language, Properties properties) {

		// addCardData changes the caller's properties object, which keeps the card fields
		// afterwards.
		return sendTransData('M', amount, currency, ip, desc, "DMS", null,
			language, null, null, addCardData(properties, cardname, pan, expiry, csc));
	}

	/**
	 * Starts a new SMS transaction (combined authorisation plus transaction).
	 * @param amount a <code>String</code> value which contains a transaction amount
	 *               in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit ISO-4217
	 *                 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * @param cardname a <code>String</code> value which contains cardholder name;
	 * @param pan a <code>String</code> value which contains card number;
	 * @param expiry a <code>String</code> value which contains card expiry (YYMM);
	 * @param csc a <code>String</code> value which contains CVC2 value;
	 * and sends it to mtb e-commerce server command Q.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String makeCardSMSTrn(String amount, String currency, String ip,
		String desc, String cardname, String pan, String expiry, String csc) {

		return sendTransData('Q', amount, currency, ip, desc, "SMS", null,
			null, null, null, addCardData(null, cardname, pan, expiry, csc));
	}

	/**
	 * Starts a new SMS transaction (combined authorisation plus transaction).
	 * @param amount a <code>String</code> value which contains a transaction amount
	 *               in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit ISO-4217
	 *                 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional);
	 * @param cardname a <code>String</code> value which contains cardholder name;
	 * @param pan a <code>String</code> value which contains card number;
	 * @param expiry a <code>String</code> value which contains card expiry (YYMM);
	 * @param csc a <code>String</code> value which contains CVC2 value;
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * and sends it to mtb e-commerce server command Q.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String makeCardSMSTrn(String amount, String currency, String ip,
		String desc, String cardname, String pan, String expiry, String csc, String language) {

		return sendTransData('Q', amount, currency, ip, desc, "SMS", null,
			language, null, null, addCardData(null, cardname, pan, expiry, csc));
	}

	/**
	 * Starts a new SMS transaction (combined authorisation plus transaction).
	 * @param amount a <code>String</code> value which contains a transaction amount
	 *               in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit ISO-4217
	 *                 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional);
	 * @param cardname a <code>String</code> value which contains cardholder name;
	 * @param pan a <code>String</code> value which contains card number;
	 * @param expiry a <code>String</code> value which contains card expiry (YYMM);
	 * @param csc a <code>String</code> value which contains CVC2 value;
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * and sends it to mtb e-commerce server command Q.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String makeCardSMSTrn(String amount, String currency, String ip,
		String desc, String cardname, String pan, String expiry, String csc, String language, Properties properties) {

		// As with the DMS variant, the caller's properties object keeps the card fields after the
		// call.
		return sendTransData('Q', amount, currency, ip, desc, "SMS", null,
			language, null, null, addCardData(properties, cardname, pan, expiry, csc));
	}

	/**
	 * Starts a new SMS transaction with given card data.
	 * @param amount a <code>String</code> value which contains a transaction amount
	 *               in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit ISO-4217
	 *                 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional),
	 * @param cardname a <code>String</code> value which contains cardholder name;
	 * @param pan a <code>String</code> value which contains card number;
	 * @param expiry a <code>String</code> value which contains card expiry (YYMM);
	 * @param csc a <code>String</code> value which contains CVC2 value;
	 * and sends it to mtb e-commerce server command I.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startCardSMSTrans(String amount, String currency, String ip,
		String desc, String cardname, String pan, String expiry, String csc) {

		return sendTransData('I', amount, currency, ip, desc, "SMS", null,
			null, null, null, addCardData(null, cardname, pan, expiry, csc));
	}

	/**
	 * Starts a new SMS transaction with given card data.
	 * @param amount a <code>String</code> value which contains a transaction amount
	 *               in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit ISO-4217
	 *                 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional);
	 * @param cardname a <code>String</code> value which contains cardholder name;
	 * @param pan a <code>String</code> value which contains card number;
	 * @param expiry a <code>String</code> value which contains card expiry (YYMM);
	 * @param csc a <code>String</code> value which contains CVC2 value;
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * and sends it to mtb e-commerce server command I.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startCardSMSTrans(String amount, String currency, String ip,
		String desc, String cardname, String pan, String expiry, String csc, String language) {

		return sendTransData('I', amount, currency, ip, desc, "SMS", null,
			language, null, null, addCardData(null, cardname, pan, expiry, csc));
	}

	/**
	 * Starts a new SMS transaction with given card data.
	 * @param amount a <code>String</code> value which contains a transaction amount
	 *               in cents without fraction separator;
	 * @param currency a <code>String</code> value which contains a 3-digit ISO-4217
	 *                 transaction currency code;
	 * @param ip a <code>String</code> value which contains an IP address of the
	 *           cardholder;
	 * @param desc a <code>String</code> value which contains a transaction
	 *             description to be shown to cardholder (maximum 125 characters)
	 *             (optional);
	 * @param cardname a <code>String</code> value which contains cardholder name;
	 * @param pan a <code>String</code> value which contains card number;
	 * @param expiry a <code>String</code> value which contains card expiry (YYMM);
	 * @param csc a <code>String</code> value which contains CVC2 value;
	 * @param language a <code>String</code> value which contains a transaction language
	 *             in which description was given;
	 * @param properties a <code>Properties</code> value containing optional request
	 *              properties;
	 * and sends it to mtb e-commerce server command I.
	 * @return a <code>String</code> value which contains server response to
	 *         client request.
	 */

	public String startCardSMSTrans(String amount, String currency, String ip,
		String desc, String cardname, String pan, String expiry, String csc, String language, Properties properties) {

		return sendTransData('I', amount, currency, ip, desc, "SMS", null,
			language, null, null, addCardData(properties, cardname, pan, expiry, csc));
	}

}
