/*
 * Stand-in for the context module (sensors and machine learning, not rebuilt): stores a context
 * value where ContextSdk reads it and announces the change to the rule manager.
 */
package velverix.stubs;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import velverix.util.constants.EnumConstants.VotingEnum.VotingTypeString;

public class ContextModule
{
	public static void set(Context ctx, VotingTypeString type, String value)
	{
		ctx.getSharedPreferences("velverix_context", Context.MODE_PRIVATE).edit().putString(type.name().toLowerCase(), value).commit();
		Intent change = new Intent("rulemgr_context_change_event");
		change.putExtra("rulemgr_context_change_type", type.name());
		LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(change);
	}
}
