/*
 * Keeps one process-wide Api, created on first getInstance, through which callers such as the
 * time-rule alarm receiver make sure the rule engine is running; startContext builds and starts a
 * single RuleManager and keeps it for the rest of the process.
 */
package velverix.activitysdk;

import android.content.Context;

import velverix.ruleengine.rulemanager.RuleManager;
import velverix.util.constants.EnumConstants.VelverixHARRunReasonEnum.VelverixHARRunReasonTypeString;

public class Api
{
	private static Api instance = null;
	private RuleManager ruleManager = null;

	public static synchronized Api getInstance()
	{
		if(instance == null)
		{
			instance = new Api();
		}
		return instance;
	}

	//	Starts the context module once: one rule manager on the application context
	public synchronized void startContext(Context ctx, VelverixHARRunReasonTypeString reason)
	{
		// Any later call, from another alarm for instance, finds the manager already set and
		// starts nothing.
		if(ruleManager == null)
		{
			ruleManager = new RuleManager(ctx.getApplicationContext());
			ruleManager.startRuleManager();
		}
	}
}
