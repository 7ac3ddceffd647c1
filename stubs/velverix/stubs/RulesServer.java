/*
 * Stand-in for the rules server (rules-server.example): HTTPS on 127.0.0.1:443 with the
 * certificate that the build makes with keytool. Holds rules per app id from a JSON file
 * ({"appId": {rule, ...}}) and answers GET /i/rules/all with what it holds for args's app_id.
 */
package velverix.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class RulesServer
{
	public static void start(String rulesFile) throws Exception
	{
		JSONObject rules = new JSONObject(new String(Files.readAllBytes(Paths.get(rulesFile)), "UTF-8"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/i/rules/all", exchange ->
		{
			String query = exchange.getRequestURI().getQuery();
			try
			{
				Object appRules = rules.opt(new JSONObject(query.substring(query.indexOf("args=") + 5)).getString("app_id"));
				byte[] body = (appRules == null ? "{}" : appRules.toString()).getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
			catch(JSONException ex)
			{
				throw new IOException(ex);
			}
		});
		server.start();
	}
}
