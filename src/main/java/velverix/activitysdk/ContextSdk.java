/*
 * Reads every value in the private "velverix_context" preferences into a new ContextData on each
 * call, so later writes need a fresh call.
 */
package velverix.activitysdk;

import android.content.Context;

public class ContextSdk
{
	private Context mContext = null;

	public ContextSdk(Context ctx)
	{
		mContext = ctx;
	}

	public ContextData getCurrentContext()
	{
		return new ContextData(mContext.getSharedPreferences("velverix_context", Context.MODE_PRIVATE).getAll());
	}
}
