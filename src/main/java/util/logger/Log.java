/*
 * Passes an info-level message with its tag straight to android.util.Log.
 */
package util.logger;

public class Log
{
	public static void info(String tag, String msg)
	{
		android.util.Log.i(tag, msg);
	}
}
