package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Utility class for sending HTTP POST requests to a server.
 * <p>
 * Sends query strings via HTTP POST and returns the raw response body as a
 * String.
 */
public final class HttpTransporter {
	/**
	 * Sends a POST request to the given URL with the specified query parameters.
	 * Returns the server's response body.
	 */
	public static String send(String url, String queryString) throws IOException {
		int flags = Screen.flags;
		long timeStart = System.currentTimeMillis();
		// Opened read-write because the body is written before the response is read.
		HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
		conn.setRequestMethod(HttpConnection.POST);
		conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
		conn.setRequestProperty("Accept_Language", "en-US");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		DataOutputStream os = conn.openDataOutputStream();
		// The query string is the raw POST body, encoded with the platform default charset.
		os.write(queryString.getBytes());

		// Asking for the response code completes the request; any status but 200 becomes an
		// IOException.
		int responseCode = conn.getResponseCode();
		if (responseCode != HttpConnection.HTTP_OK) {
			throw new IOException("http error code = " + responseCode + " : " + conn.getResponseMessage());
		}

		DataInputStream is = conn.openDataInputStream();
		StringBuffer buffer = new StringBuffer();
		int ch;
		while ((ch = is.read()) != -1) {
			// Each byte is widened to one char with no charset decoding.
			buffer.append((char) ch);
			if (flags != 0) {
				break;
			}
		}
		String result = buffer.toString();

		os.close();
		is.close();
		conn.close();
		long timeEnd = System.currentTimeMillis();

		// The request, reply and elapsed time are printed to the console on every call.
		System.out.println("HttpTransporter.send( " + queryString + " ) = ");
		System.out.println(result);
		System.out.println(timeEnd - timeStart + "ms elapsed");
		System.out.println("====================================================");
		return result;
	}
}
