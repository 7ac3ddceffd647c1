/*
 * Handles the time-rule alarm. It makes sure the rule manager is running through Api, then sends a
 * TIME context-change broadcast. The broadcast is synchronous, so receivers in this process have
 * handled it before onReceive returns.
 */
package velverix.ruleengine.rulemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import velverix.activitysdk.Api;
import velverix.util.constants.EnumConstants;

import util.logger.Log;

public class RuleTimerEventHandler extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.info("RuleTimerEventHandler", "time rule alarm, rule " + intent.getIntExtra("ruleId", -1));
		// This step comes first so that a rule manager exists before the change event goes out.
		Api.getInstance().startContext(context, EnumConstants.VelverixHARRunReasonEnum.VelverixHARRunReasonTypeString.RULEBASED);
		Intent change = new Intent("rulemgr_context_change_event");
		change.putExtra("rulemgr_context_change_type", EnumConstants.VotingEnum.VotingTypeString.TIME.toString());
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(change);
	}
}
