/*
 * Makes a blocking GET and returns the whole response body as UTF-8 text. Any failure gives null,
 * including a bad URL or an HTTP error status, for which getInputStream throws.
 */
package velverix.context.utility;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;

public class Utility
{
	public static String doGetRequest(String url)
	{
		try
		{
			//	Percent-encode what a URI may not hold raw (quotes, braces of the args JSON)
			URL raw = new URL(url);
			URI uri = new URI(raw.getProtocol(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getRef());
			HttpURLConnection conn = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
			try(Scanner body = new Scanner(conn.getInputStream(), "UTF-8"))
			{
				// \A matches only at the start of the input, so the first token is the whole body.
				// An empty body has no token, so next throws and the method returns null.
				return body.useDelimiter("\\A").next();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
}
