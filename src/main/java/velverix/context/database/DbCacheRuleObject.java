/*
 * Holds one cached rule: who, what, where and when conditions as JSON text, plus content, types
 * and start and expiry days. checkTriggerStatus fires the rule only if three things hold. Today
 * must be on or after starts, and today's when time must be reached. Every key of who, what and
 * where must equal, ignoring case, the same key in the user's ContextData. Days are compared as
 * yyyy-MM-dd strings, which sort in calendar order. lastUsed is set by updateLastUsed, and
 * isRanToday uses it to limit a rule to one firing per day.
 */
package velverix.context.database;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.ContextData;

public class DbCacheRuleObject
{
	/**
	 * These fields are package-private so DataSourceHandler can fill and read them directly; id is
	 * the row's _id.
	 */
	long id;
	String ruleId, ruleName, when, where, what, who, content, pType, cType, expires, starts;
	long lastUsed = 0;

	public long getId() { return id; }
	public String getContent() { return content; }
	public String getPType() { return pType; }
	public String getCType() { return cType; }

	public void setRuleId(String ruleId) { this.ruleId = ruleId; }
	public void setRuleName(String ruleName) { this.ruleName = ruleName; }
	public void setWhen(String when) { this.when = when; }
	public void setWhere(String where) { this.where = where; }
	public void setWhat(String what) { this.what = what; }
	public void setWho(String who) { this.who = who; }
	public void setContent(String content) { this.content = content; }
	public void setPType(String pType) { this.pType = pType; }
	public void setCType(String cType) { this.cType = cType; }
	public void setExpires(String expires) { this.expires = expires; }
	public void setStarts(String starts) { this.starts = starts; }

	/**
	 * A condition counts only if its text parses to a JSON object with at least one key. Text that
	 * is not a JSON object parses to an empty one and gives false.
	 */
	public boolean isWhoBased() { return json(who).length() > 0; }
	public boolean isWhatBased() { return json(what).length() > 0; }
	public boolean isWhereBased() { return json(where).length() > 0; }
	public boolean isWhenBased() { return json(when).length() > 0; }

	//	Next time of day of when.time ("HH:mm"): today, or tomorrow once it has passed
	public Calendar getWhenTime()
	{
		Calendar time = whenToday();
		// For example, at 21:00 a time of "08:30" is already past today, so the result is 08:30
		// tomorrow. At 07:00 it stays 08:30 today.
		if(time.before(Calendar.getInstance()))
		{
			time.add(Calendar.DAY_OF_MONTH, 1);
		}
		return time;
	}

	public boolean isExpired()
	{
		// On the expires day itself the two strings are equal, so the rule still counts; it is
		// expired only from the next day on.
		return expires.length() > 0 && day(new Date()).compareTo(expires) > 0;
	}

	public boolean isRanToday()
	{
		// Days are compared as formatted in the default time zone, so a rule used late yesterday
		// is not run today; a lastUsed of 0 means never used.
		return lastUsed > 0 && day(new Date(lastUsed)).equals(day(new Date()));
	}

	public void updateLastUsed()
	{
		lastUsed = System.currentTimeMillis();
	}

	public boolean checkTriggerStatus(ContextData user)
	{
		// A rule with no starts day has no lower bound. On the starts day itself the rule has
		// already started.
		boolean started = starts.length() == 0 || day(new Date()).compareTo(starts) >= 0;
		// Unlike getWhenTime, this check looks only at today's time. A rule set for 08:30 counts
		// as reached from 08:30 until midnight, and a rule with no when condition always passes.
		boolean timeReached = !isWhenBased() || !Calendar.getInstance().before(whenToday());
		return started && timeReached && matches(who, user) && matches(what, user) && matches(where, user);
	}

	private static boolean matches(String condition, ContextData user)
	{
		JSONObject values = json(condition);
		for(Iterator<String> keys = values.keys(); keys.hasNext();)
		{
			String key = keys.next();
			// If the user has no value for a key, get returns null, which equalsIgnoreCase never
			// matches, so the rule fails. Condition keys must be the lower-case names that
			// ContextData holds. An empty condition has no keys and matches everyone.
			if(!values.optString(key).equalsIgnoreCase(user.get(key)))
			{
				return false;
			}
		}
		return true;
	}

	private Calendar whenToday()
	{
		// The time must be hours and minutes joined by a colon; anything else throws from parseInt
		// or from the array index.
		String[] hourMinute = json(when).optString("time").split(":");
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
		time.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}

	private static String day(Date date)
	{
		// A new formatter is made on each call, since SimpleDateFormat is not thread-safe when
		// shared.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	private static JSONObject json(String str)
	{
		try
		{
			return new JSONObject(str);
		}
		catch(JSONException ex)
		{
			return new JSONObject();
		}
	}
}
