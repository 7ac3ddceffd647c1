/*
 * Runs Robolectric tests of rule gathering and firing from end to end. gather runs
 * RuleGatherService for an app id against the local rules server. ContextModule stores a context
 * value and broadcasts the change. Results are read from the stored rules, the shadow alarm and
 * notification managers, and the CampaignEvent broadcasts the app sent. setUp starts the server
 * once per run and clears three singletons, so each test gets its own database helper, Api and
 * broadcast manager.
 */
package velverix.ruleengine.rulemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import velverix.activitysdk.Api;
import velverix.context.database.DataSourceHandler;
import velverix.context.database.DbCacheRuleObject;
import velverix.stubs.ContextModule;
import velverix.stubs.RulesServer;
import velverix.util.constants.EnumConstants.VotingEnum.VotingTypeString;

@RunWith(RobolectricTestRunner.class)
public class RuleEngineTest
{
	private Application app = RuntimeEnvironment.getApplication();
	private ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

	/**
	 * The flag is static so the server, bound to port 443, starts only once per JVM; a second bind
	 * in the same run would fail.
	 */
	private static boolean serverStarted = false;

	@Before
	public void setUp() throws Exception
	{
		//	started in the test, where Robolectric has put Conscrypt in place for both ends
		if(!serverStarted)
		{
			RulesServer.start("src/test/resources/rules.json");
			serverStarted = true;
		}
		//	each test is a fresh app: drop the singletons that the last one left
		for(Field field : Arrays.asList(LocalBroadcastManager.class.getDeclaredField("mInstance"), DataSourceHandler.class.getDeclaredField("instance"), Api.class.getDeclaredField("instance")))
		{
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	private void gather(String appId)
	{
		Bundle meta = new Bundle();
		meta.putString("com.velverix.analytics.appid", appId);
		// Puts appId into the package's application meta-data under the key the test uses, then
		// runs the service's handleIntent synchronously on this thread.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		Robolectric.buildIntentService(RuleGatherService.class).create().handleIntent();
	}

	private List<String> campaigns()
	{
		List<String> contents = new ArrayList<String>();
		for(Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if("com.velverix.CampaignEvent".equals(intent.getAction()))
			{
				// Each entry is recorded as "type:content"; a missing extra shows as "null".
				contents.add(intent.getStringExtra("NotificationType") + ":" + intent.getStringExtra("ContentData"));
			}
		}
		return contents;
	}

	@Test
	public void gatherReplacesStoredRulesAndAlarms()
	{
		gather("a");
		List<DbCacheRuleObject> rules = DataSourceHandler.getInstance(app).getAllCacheRuleObject();
		assertEquals(2, rules.size());
		assertEquals("New day", rules.get(1).getContent());
		assertEquals(1, alarms.getScheduledAlarms().size());
		// A next time of day always falls within 24 hours of now, hence the bound on the wait.
		long wait = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(wait > 0 && wait <= 24 * 60 * 60 * 1000);
		ContextModule.set(app, VotingTypeString.ACTIVITY, "walking");
		assertEquals(Arrays.asList("NOTIFICATION:Keep going!"), campaigns());

		// A second gather replaces what was stored rather than adding to it: only app b's rule is
		// left, and the earlier alarm is gone.
		gather("b");
		rules = DataSourceHandler.getInstance(app).getAllCacheRuleObject();
		assertEquals(1, rules.size());
		assertEquals("Welcome", rules.get(0).getContent());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		//	a malformed answer keeps the stored rules
		gather("f");
		// Still app b's single rule.
		assertEquals(1, DataSourceHandler.getInstance(app).getAllCacheRuleObject().size());
	}

	@Test
	public void contextChangeFiresMatchingRuleOncePerDay()
	{
		gather("c");
		// The manager is built directly here, outside Api, so the test can call stopRuleManager on
		// it later.
		RuleManager manager = new RuleManager(app);
		manager.startRuleManager();
		ContextModule.set(app, VotingTypeString.GENDER, "female");
		assertEquals(Arrays.asList("NOTIFICATION:Hi you"), campaigns());
		// The broadcast carries the content as "Hi you", while the notification's text is checked
		// with the quotes.
		assertEquals("Hi \"you\"", shadowOf(notifications.getAllNotifications().get(0)).getContentText());
		// The same value again on the same day brings no second campaign, as the rule has already
		// run today.
		ContextModule.set(app, VotingTypeString.GENDER, "female");
		assertEquals(1, campaigns().size());

		manager.stopRuleManager();
		ContextModule.set(app, VotingTypeString.GENDER, "male");
		// After stopRuleManager the campaign count stays at one.
		assertEquals(1, campaigns().size());
	}

	@Test
	public void expiredFutureAndSilentRules()
	{
		gather("d");
		new RuleManager(app).startRuleManager();
		// The capital F still matches, since conditions compare ignoring case. Only the
		// silent-push rule fires, and it posts no notification.
		ContextModule.set(app, VotingTypeString.GENDER, "Female");
		assertEquals(Arrays.asList("SILENT-PUSH:Quiet"), campaigns());
		assertEquals(0, notifications.size());
	}

	@Test
	public void timeRuleAlarmFiresReachedTimeOncePerDay() throws Exception
	{
		gather("e");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Sends the alarm's PendingIntent as the system would. Idling the main looper then
		// delivers it to the receiver.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(":New day"), campaigns());
		assertEquals(1, notifications.size());
		// A second alarm on the same day adds no campaign, since the rule has already run today.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, campaigns().size());
	}
}
