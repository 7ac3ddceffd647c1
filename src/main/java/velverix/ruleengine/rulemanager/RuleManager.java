/*
 * Runs the app's cached rules whenever a context change is announced. startRuleManager registers a
 * local broadcast receiver for "rulemgr_context_change_event", and stopRuleManager removes it.
 * Each event's change type selects one rule dimension: who, what, where or when. Stored,
 * non-expired rules of that dimension are checked against the current context. A rule that matches
 * and has not run today is marked as used and stored, shown as a notification depending on its
 * push type, and sent out as a "com.velverix.CampaignEvent" broadcast.
 */
package velverix.ruleengine.rulemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.context.database.DataSourceHandler;
import velverix.context.database.DbCacheRuleObject;
import velverix.context.utility.NotificationHandler;
import velverix.util.constants.EnumConstants;

import util.logger.Log;

public class RuleManager 
{
	private Context mContext = null;

	private static final String TAG = "RuleManager";

	public RuleManager(Context ctx)
	{
		mContext = ctx;
	}

	public void startRuleManager()
	{
		Log.info(TAG, "starting ruleManager, ruleChangeEvent & contextChangeEvent Receiver Done");	
		registerContextChangedEventReceiver();
	}

	public void stopRuleManager()
	{
		Log.info(TAG, "stoping ruleManager, stoping rule change & context change event receiver");
		unregisterContextChangedEventReceiver();
	}


	private BroadcastReceiver contextChangedEvent = new BroadcastReceiver()
	{
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			// A missing extra yields null, which matches no type below, so no rule is checked.
			String changeTypeS = intent.getStringExtra("rulemgr_context_change_type");
			handleContextChangeEvent(changeTypeS);
		}
	};

	private void registerContextChangedEventReceiver()
	{
		// Removing any earlier registration first means that calling startRuleManager twice still
		// leaves only one registration.
		unregisterContextChangedEventReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(contextChangedEvent, new IntentFilter("rulemgr_context_change_event"));
	}

	private void unregisterContextChangedEventReceiver()
	{
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(contextChangedEvent);
	}

	private void handleContextChangeEvent(String eventType)
	{
		//	Get the DB object if any rules matches with this - with given result
		//	If rules not empty then pass them to partial rule trigger checks - limit checking, expiry checks or when type check
		boolean checkWhen = false;
		boolean checkWhere = false;
		boolean checkWho = false;
		boolean checkWhat = false;
		
		// GENDER, HEIGHT and WEIGHT map to who, ACTIVITY to what, LOCATION to where and TIME to
		// when. For an unknown type all four flags stay false, so no rule is filtered and the
		// context module is not started.
		if(EnumConstants.VotingEnum.VotingTypeString.GENDER.toString().equals(eventType))
		{
			checkWho = true;
		}
		else if(EnumConstants.VotingEnum.VotingTypeString.HEIGHT.toString().equals(eventType))
		{
			checkWho = true;
		}
		else if(EnumConstants.VotingEnum.VotingTypeString.WEIGHT.toString().equals(eventType))
		{
			checkWho = true;
		}
		else if(EnumConstants.VotingEnum.VotingTypeString.ACTIVITY.toString().equals(eventType))
		{
			checkWhat = true;
		}
		else if(EnumConstants.VotingEnum.VotingTypeString.LOCATION.toString().equals(eventType))
		{
			checkWhere = true;
		}
		else if(EnumConstants.VotingEnum.VotingTypeString.TIME.toString().equals(eventType))
		{
			checkWhen = true;
		}
		
		DataSourceHandler db = DataSourceHandler.getInstance(mContext);
		ContextSdk sdk = new ContextSdk(mContext);
		// One snapshot of the current context is taken per event and shared by every rule checked
		// below.
		ContextData userData = sdk.getCurrentContext();
		
		boolean isMLServiceReq = false;
		
		List<DbCacheRuleObject> allRules = db.getAllCacheRuleObject();
		for(DbCacheRuleObject ruleObj : allRules)
		{
			boolean isRuleFiltered = false;
			
			boolean isWhenType = false;
			boolean isWhereType = false;
			boolean isWhoType = false;
			boolean isWhatType = false;
			
			if(checkWho == true)
			{
				isWhoType = ruleObj.isWhoBased();
			}
			if(checkWhat == true)
			{
				isWhatType = ruleObj.isWhatBased();
			}
			if(checkWhere == true)
			{
				isWhereType = ruleObj.isWhereBased();
			}
			if(checkWhen == true)
			{
				isWhenType = ruleObj.isWhenBased();
			}

			if( (isWhenType == true || isWhereType == true || isWhoType == true || isWhatType == true) 
					&& ruleObj.isExpired() == false)
			{
				isRuleFiltered = true;
			}

			// This flag is set whenever the event's dimension is what or where and the rule has
			// that dimension, whether or not the rule has expired.
			if(isWhatType == true || isWhereType == true)
			{
				isMLServiceReq = true;
			}

			if(isRuleFiltered == true)
			{
				checkRuleConditionMatches(ruleObj, userData);
			}
		}
		
		if(isMLServiceReq == true)
		{
			Api.getInstance().startContext(mContext, EnumConstants.VelverixHARRunReasonEnum.VelverixHARRunReasonTypeString.RULEBASED);
		}
	}
	
	private void checkRuleConditionMatches(DbCacheRuleObject obj, ContextData user)
	{
		// Rules for which isRanToday reports true are skipped entirely: they get no trigger check,
		// notification or broadcast.
		boolean isAlreadyRan = obj.isRanToday();
		
		if(isAlreadyRan == false)
		{
			boolean triggerRule = obj.checkTriggerStatus(user);
            if(triggerRule == true)
            {
                //	Check if this rule was ran earlier, based on last used
                // if isranToday = false
                //	Now we can run this task - if tasks consumes more time, then this should be done in a service/async
                //	1) First Update last used
                obj.updateLastUsed();
                DataSourceHandler db = DataSourceHandler.getInstance(mContext);
                // The updated last-used value is persisted before the notification is shown, so
                // the stored row already reflects this run.
                db.updateCacheRuleObject(obj);
                
                NotificationHandler noti = new NotificationHandler();
                
                // With "NOTIFICATION", or with a null or empty push type, the user is notified.
                // With "SILENT-PUSH", or any other non-empty type, only the broadcast below is
                // sent.
                if(obj.getPType() != null && obj.getPType().length() > 0)
                {
                	if(obj.getPType().equalsIgnoreCase("NOTIFICATION"))
                    {
                    	noti.notifyUser(mContext, obj.getCType(), obj.getContent(), "Alert!", 0);
                    }
                    else if(obj.getPType().equalsIgnoreCase("SILENT-PUSH"))
                    {
                    	//do nothing as of now
                    }
                }
                else
                {
                	//	If no type is defined, do a normal push
                	noti.notifyUser(mContext, obj.getCType(), obj.getContent(), "Alert!", 0);
                }
                
                //	Also send a broadcast for devs
                Intent intent = new Intent();
                // This flag lets the broadcast also reach apps in the stopped state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.setAction("com.velverix.CampaignEvent");
                intent.putExtra("NotificationType", obj.getPType());
                intent.putExtra("ContentType", obj.getCType());
                // The regex \" matches a double-quote character, so every double quote is removed.
                // For example, {"a":1} becomes {a:1}.
                intent.putExtra("ContentData", obj.getContent().replaceAll("\\\"", ""));

                //now send broadcast
                mContext.sendBroadcast(intent);
		
            }
		}
	}
}
