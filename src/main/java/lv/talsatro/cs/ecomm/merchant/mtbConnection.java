/*
 * Sends one request string to the bank server and reads its reply, using the connection stored in
 * a shared mtbcParams. write opens a fresh connection, so it must run before getMessage reads from
 * that same connection. Timeouts are logged to standard error and rethrown.
 */
package lv.talsatro.cs.ecomm.merchant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;

public class mtbConnection {

	mtbcParams params;

	public mtbConnection(mtbcParams parameters) throws IOException {
		params = parameters;
	}

	public void write(String str) throws IOException {
		params.openConnection();
		PrintWriter out;

		try {
			out = new PrintWriter(params.Conn.getOutputStream());
			out.println(str);
			out.close();
		} catch (SocketTimeoutException e) {
			System.err.println("error: SSL connection problems for output "
					+ "stream (" + e.getMessage() + ")");
			throw e;
		}
	}

	public String getMessage() throws IOException {

		String message = "", inputLine;

		BufferedReader in;
		try {
			in = new BufferedReader(new InputStreamReader(
					params.Conn.getInputStream()));

			// Every line, including the last, gets a trailing newline, so an empty reply yields ""
			// and a one-line reply ends in \n.
			while ((inputLine = in.readLine()) != null)
				message += inputLine + "\n";

			in.close();
		} catch (SocketTimeoutException e) {
			System.err.println("error: SSL connection problems for input "
					+ "stream (" + e.getMessage() + ")");
			throw e;
		}

		return message;
	}
}
