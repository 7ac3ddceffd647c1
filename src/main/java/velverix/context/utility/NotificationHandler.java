/*
 * Posts a notification with the given title and text under the caller's id, so posting again with
 * the same id replaces the earlier one.
 */
package velverix.context.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationHandler
{
	private static final String CHANNEL = "velverix_rules";

	public void notifyUser(Context ctx, String cType, String content, String title, int id)
	{
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(ctx);
		// From API 26 a notification needs a channel. Creating one that already exists does no
		// harm, so this runs on every call.
		if(Build.VERSION.SDK_INT >= 26)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Rules", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(ctx, CHANNEL);
		}
		manager.notify(id, builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(content).build());
	}
}
