/*
 * Downloads the app's rule definitions from the rules server, replaces every locally cached rule
 * with them and sets up their alarms. gatherNewRules reads the app's ids and keys from the
 * manifest metadata, makes a blocking GET request on the service's worker thread and passes the
 * response to parseServerNewRulesJson. The parser first builds all new rules in memory. It then
 * cancels the alarms of the old rules and deletes them, inserts the new rules, and schedules a
 * daily alarm for each when-based stored rule. Finally it starts the context module if any stored
 * rule is what- or where-based.
 */
package velverix.ruleengine.rulemanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.database.DataSourceHandler;
import velverix.context.database.DbCacheRuleObject;
import velverix.context.utility.Utility;
import velverix.util.constants.EnumConstants;

import util.logger.Log;

public class RuleGatherService extends IntentService
{
	/**
	 * Set at the start of onHandleIntent, before any other method runs, and shared by all methods
	 * below as their Context.
	 */
	Context mContext = null;
	private static final String TAG = "RuleGatherService";

	public RuleGatherService()
	{
		super("RuleGatherService");
	}

	public RuleGatherService(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		mContext = this.getApplicationContext();
		gatherNewRules();
	}
	
	private void parseServerNewRulesJson(String jsonStr)
	{
		//	Temorary List of newly pulled rules
		List<DbCacheRuleObject> newRules = new ArrayList<DbCacheRuleObject>();
		try
		{
			JSONObject root = new JSONObject(jsonStr);
			String key = null;
			
			// Each top-level key maps to one rule object. The inner try skips only a malformed
			// rule: if one of three rules lacks "pushtype", the other two are still stored.
			for(Iterator iter = root.keys(); iter.hasNext();)
			{
				key = (String)iter.next();
				try
				{
					JSONObject value = root.getJSONObject(key);
					
					DbCacheRuleObject ruleObj = new DbCacheRuleObject();
					
					ruleObj.setRuleId(value.getString("_id"));
					ruleObj.setRuleName(value.getString("name"));
					ruleObj.setWhen(value.getJSONObject("when").toString());
					ruleObj.setWhere(value.getJSONObject("where").toString());
					ruleObj.setWhat(value.getJSONObject("what").toString());
					ruleObj.setWho(value.getJSONObject("who").toString());
					
					ruleObj.setContent(value.getString("content"));
					ruleObj.setPType(value.getString("pushtype"));
					ruleObj.setCType(value.getString("contenttype"));
					
					ruleObj.setExpires(value.getString("expires"));
					ruleObj.setStarts(value.getString("starting"));
					
					newRules.add(ruleObj);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			//	No usable answer: keep the stored rules and their alarms
			return;
		}
		
		DataSourceHandler db = DataSourceHandler.getInstance(mContext);
		
		// Alarms are cancelled before the rows are deleted, because each alarm's request code is
		// the row id of the rule it belongs to.
		List<DbCacheRuleObject> oldRules = db.getAllCacheRuleObject();
		//	Flushing all the old rules
		if(oldRules != null && oldRules.size() > 0)
		{
			for(DbCacheRuleObject obj : oldRules)
			{
				if(obj.isWhenBased() == true)
				{
					int alarmId = (int) obj.getId();
					stopAlarm(alarmId, mContext);
				}
				
				db.deleteCacheRuleObject(obj);
			}
		}
		
		if(newRules != null && newRules.size() > 0)
		{
			for(DbCacheRuleObject obj : newRules)
			{
				//	Store the Rule Definition in local db
				db.insertCacheRuleObject(obj);
			}
		}
		
		// The rules are read back from the database instead of taken from newRules, so each alarm
		// id is the stored row's id, the same value stopAlarm later cancels with.
		List<DbCacheRuleObject> newDbRules = db.getAllCacheRuleObject();
		if(newDbRules != null && newDbRules.size() > 0)
		{
			//	Setup timer based, or when based rules
			for(DbCacheRuleObject obj : newDbRules)
			{
				if(obj.isWhenBased() == true)
				{
					//	setup timer
					int alarmId = (int) obj.getId();
					Calendar alarmTime = obj.getWhenTime();
					
					// Fires first at getWhenTime and then every 24 hours (INTERVAL_DAY), until
					// stopAlarm cancels it on the next rule refresh.
					setAlarm(alarmTime, alarmId, true, mContext);
				}
			}
		}
		
		Log.info(TAG, "parsing rules json, flushed old rules, stored new rules, setted up when based rules");
		
		//	Start context module if not already running if some rules definitions need it
		boolean isMLServiceReq = false;
		
		// Scans the stored rules and stops at the first what- or where-based one. If none is
		// found, the context module is not started here.
		List<DbCacheRuleObject> allRules = db.getAllCacheRuleObject();
		for(DbCacheRuleObject ruleObj : allRules)
		{
			boolean isWhereType = false;
			boolean isWhatType = false;

			isWhatType = ruleObj.isWhatBased();
			isWhereType = ruleObj.isWhereBased();

			if(isWhatType == true || isWhereType == true)
			{
				isMLServiceReq = true;
				break;
			}
		}
		
		if(isMLServiceReq == true)
		{
			Api.getInstance().startContext(mContext, EnumConstants.VelverixHARRunReasonEnum.VelverixHARRunReasonTypeString.RULEBASED);
		}
		
		this.stopSelf();
	}
	
	private void setAlarm(Calendar targetCal, int ruleId, boolean isRepeating, Context ctx)
	{
		Intent intent = new Intent(ctx, RuleTimerEventHandler.class);
		Bundle bundle = new Bundle();
		bundle.putInt( "ruleId", ruleId );
		intent.putExtras(bundle);
		// The request code ruleId keeps one distinct PendingIntent per rule. The "ruleId" extra
		// tells RuleTimerEventHandler which rule fired.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, ruleId, intent,
		      0);

		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		  
		if(isRepeating == true)
		{
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		}
		else
		{
			alarmManager.set(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), pendingIntent);	
		}
	}
	
	
	private void stopAlarm(int ruleId, Context ctx)
	{
		Intent intent = new Intent(ctx, RuleTimerEventHandler.class);
		// This Intent has no extras, yet it still matches the one built in setAlarm, because
		// PendingIntent matching ignores extras and compares component and request code.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, ruleId, intent,
		      0);
		
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
	
	private void gatherNewRules()
	{
		String apiKey = "";
		String appKey = "";
		String appId = "";
		
		try
		{
			// If the metadata cannot be read, or the bundle is null, the exception is caught. The
			// keys then keep their initial values and the request is still sent.
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = ai.metaData;
			
		    appId = bundle.getString("com.velverix.analytics.appid");
			appKey = bundle.getString("com.velverix.analytics.appkey");
			apiKey = bundle.getString("com.velverix.analytics.apikey");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
				
		// The args query parameter carries this object as JSON text, holding only the app id.
		JSONObject argVals = new JSONObject();
		try
		{
			argVals.put("app_id", appId);
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
		
		//	Build the URL
		String URL = "https://rules-server.example/i/rules/all" + "?api_key=" + apiKey + "&app_key=" + appKey + "&args=" + argVals.toString();
		
		Log.info(TAG, "Gathering new rules from server");
		
		//	this one time do a sync request
		String serverRes = Utility.doGetRequest(URL);
		
		Log.info(TAG, "Rule gather response : success : ");
		
		//	Parse the rule metadata returned
		parseServerNewRulesJson(serverRes);
	}
}
