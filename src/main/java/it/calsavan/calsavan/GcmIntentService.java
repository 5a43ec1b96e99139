/*
 * Turns incoming cloud messages into either an in-app update or a system notification.
 * onHandleIntent keeps only ordinary data messages and passes their title and sender mail to
 * sendNotification. sendNotification routes each message by the screen currently recorded in
 * MyApplication. When none of those screens is open, it vibrates and posts a notification that
 * reopens MainActivity with the same two values.
 */
package it.calsavan.calsavan;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.calsavan.calsavan.utils.HelperClass;

import java.util.Random;

public class GcmIntentService extends IntentService {


	public GcmIntentService() {
		// The string names the worker thread that IntentService uses for onHandleIntent.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

			String messageType = gcm.getMessageType(intent);

			// Other GCM message types, and messages without extras, produce nothing.
			if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				sendNotification(extras.getString("title"),extras.getString("senderMail"));
			}

		}catch(Exception ex)
		{
			Log.e("Notification", ex.getMessage());
		}finally
		{
			// Sits in finally so the receiver's wakeful intent is completed even when handling
			// throws.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}


	private void sendNotification(String title,String senderMail) 
	{
		// An open chat takes priority. A message from that chat's partner refreshes it, and
		// messages from anyone else are dropped with no notification.
		// Each screen is read once: the main thread may clear these fields while this runs.
		ChatActivity chatActivity = MyApplication.ChatActivityInstance;
		MainActivity mainActivity = MyApplication.MainActivityInstance;
		QuizActivity quizActivity = MyApplication.QuizActivityInstance;
		if (chatActivity!=null)
		{
			if (chatActivity.ToUser().getMail().equals(senderMail))
			{
				chatActivity.CheckMessagesOnLine();
			}
		}
		else if (mainActivity!=null)
		{
			mainActivity.RequestViewMessages(title, senderMail);
		}
		else if (quizActivity!=null)
		{
			quizActivity.RequestViewMessages(title, senderMail);
		}
		else
		{
			NotificationManager notificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			
			//far vibrare il dispositivo all'arrivo di un messaggio
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The vibration lasts 300 milliseconds.
			vibrator.vibrate(300);
			
			Intent notificationIntent = new Intent(getApplicationContext(),MainActivity.class);
			notificationIntent.putExtra("notificationTitle", title);
			notificationIntent.putExtra("notificationSenderMail", senderMail);
						
			// With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and
			// handed the intent instead of a new copy being stacked.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						
			// The request code comes from the current time, so separate notifications get distinct
			// pending intents and keep their own extras; FLAG_UPDATE_CURRENT refreshes the extras
			// if a code repeats.
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(),
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(HelperClass.ApplicationName)
			.setStyle(new NotificationCompat.BigTextStyle()
			.bigText(title))
			.setContentText(title)
			.setSound(soundUri)
			.setAutoCancel(true);
			notificationBuilder.setContentIntent(contentIntent);
			
			Random rnd = new Random();
			rnd.nextInt(100000);
			rnd.nextInt(100000);
			// Ids fall in 0 to 99,999, and a repeated id replaces the earlier notification.
			int notificationId=rnd.nextInt(100000);
			notificationManager.notify(notificationId, notificationBuilder.build());
		}
	}
}
