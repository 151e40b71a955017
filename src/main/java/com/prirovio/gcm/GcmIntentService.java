/*
 * Turns incoming push messages and locally scheduled alarm intents into system notifications,
 * unless the user has switched them off in the "noti" preferences. onHandleIntent reads the title,
 * ticker, message, long text and optional image URL from the intent extras. It then either posts
 * at once through sendNotification or hands those fields to the nested AsyncTask, which downloads
 * the image and posts a picture-style notification. The wake lock taken by the broadcast receiver
 * is released once per intent: at the end of onHandleIntent on the direct path, or in
 * onPostExecute after an image download.
 */
package com.prirovio.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.unity.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

public class GcmIntentService extends IntentService {
	
	private static String TAG = GcmIntentService.class.getSimpleName();

	/**
	 * The tag also names the worker thread that IntentService creates.
	 */
	public GcmIntentService() {
		super(TAG);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent");
		
		SharedPreferences pref = getApplicationContext().getSharedPreferences("noti",  Context.MODE_PRIVATE);

		// Notifications are on unless the "noti" preferences store NotiEnable as false; when off,
		// the intent is dropped and only its wake lock released.
		boolean isNoti = pref.getBoolean("NotiEnable", true);
		if(isNoti == true)
		{
		
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);
			
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				
				Log.i(TAG, "!extras.isEmpty()");
				 /*
	             * Filter messages based on message type. Since it is likely that GCM
	             * will be extended in the future with new message types, just ignore
	             * any message types you're not interested in, or that you don't
	             * recognize. 
	             **/
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
		        	
		            Log.w(TAG, "Send Err:" + extras.toString());
		            
		        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
		        	
		            Log.w(TAG, "Deleted messages on server: " + extras.toString());

		        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
		        	//Normal Message
		        	    
		            Set<String> set = extras.keySet();
		            // Logs every extra for debugging; the keys read below are the ones with the
		            // "gcm.notification." prefix.
		            Iterator<String> it = set.iterator();
		            while(it.hasNext()){
		            	String key = it.next(); 
		            	String value = extras.get(key).toString();
		            	Log.d(TAG,  "onMessage :: key = ^" + key + "^, value = ^"+value+"^" );
		            }
		           
		            String url = intent.getStringExtra("gcm.notification.imageURL");
		            String msg = intent.getStringExtra("gcm.notification.msg");
		            String ticker = intent.getStringExtra("gcm.notification.ticker");
		            String title = intent.getStringExtra("gcm.notification.title");
		            String bigText = intent.getStringExtra("gcm.notification.bigText");
		            					
					// An empty or missing URL posts a text-only notification with id 0. With a
					// URL, the download task takes over, and the early return leaves the wake lock
					// for onPostExecute to release. A malformed URL is only printed, so no
					// notification is posted and the lock is released at the end of this method.
					if(url != null && url.length() > 0)
					{
						try {
							notiPicDownLoader downLoader = new notiPicDownLoader(title,  ticker, msg, bigText, intent);
							URL urlObj = new URL(url);
							downLoader.execute(urlObj);
							return;
							
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}					
					}
					else
					{
						Log.i(TAG, "URL is null" + url);
						sendNotification(title, ticker, msg, bigText,  null);
					}
		            
		            
		        } else if ("true".equals(intent.getStringExtra("localnotification"))) {
					
					//LocalNotification
								
					String url = intent.getStringExtra("imageURL");
					// This branch runs only when the type matched none of the three GCM kinds and
					// the "localnotification" extra is the string "true"; its keys carry no
					// prefix.
					String msg = intent.getStringExtra("msg");
					String ticker = intent.getStringExtra("ticker");
					String title = intent.getStringExtra("title");

					//AlarmID
					int notiID = intent.getIntExtra("notiID", -1);
					// -1 is both the default when "notiID" is absent and the marker for no alarm,
					// so only a real id is passed to GcmManager.removeAlarmId.
					if(notiID != -1)
						GcmManager.getInstance().removeAlarmId(notiID);
					String bigText = intent.getStringExtra("bigText");
					if(url != null && url.length() > 0)
					{
						try {
							notiPicDownLoader downLoader = new notiPicDownLoader(title,  ticker, msg, bigText, intent);
							URL urlObj = new URL(url);
							downLoader.execute(urlObj);
							return;
							
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}					
						
					}
					else
					{
						// Passing notiID as the notification id lets each alarm keep its own
						// notification. Posts with the same id replace one another, and an absent
						// notiID posts under -1.
						sendNotification(title, ticker, msg, bigText,  null, notiID);
					}
	            
	            }
			
			}
			
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroardcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Push messages and downloaded-image notifications come through here with id 0, so each new
	 * one replaces the previous one still shown under that id.
	 */
	private void sendNotification(String title, String ticker, String message, String bigText, Bitmap bm) {
		
		sendNotification(title, ticker, message, bigText, bm, 0);
	}
	
	
	private void sendNotification(String title, String ticker, String message, String bigText, Bitmap bm, int id) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Log.i(TAG, "Notification -> "+title);
		try {
			// The activity is looked up by name at run time; if it is not on the class path,
			// ClassNotFoundException skips the rest and nothing is posted.
			Intent intent = new Intent( getApplicationContext(), Class.forName("com.prirovio.pandorabase.PandoraMainActivity") );
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("msg", message);
			
			Resources r = getApplicationContext().getResources();
			// getIdentifier returns 0 when the app has no drawable called "smallicon", so the
			// library drawable is used as a fallback; the large icon below follows the same rule.
			int smallIconID = r.getIdentifier("smallicon", "drawable", getApplicationContext().getPackageName());
			Log.i(TAG, "iconID  "+smallIconID);
			
			if(smallIconID == 0)
				smallIconID = R.drawable.abc_ab_share_pack_mtrl_alpha;
			
			int largeIconID = r.getIdentifier("largeicon", "drawable", getApplicationContext().getPackageName());
			Log.i(TAG, "iconID  "+largeIconID);
			
			if(largeIconID == 0)
				largeIconID = R.drawable.abc_ab_share_pack_mtrl_alpha;
			
		    Bitmap notificationLargeIconBitmap = BitmapFactory.decodeResource(r, largeIconID);
			
			// All notifications use request code 0 for the same component, so FLAG_UPDATE_CURRENT
			// makes them share one PendingIntent whose "msg" extra is overwritten by the latest
			// post.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    // The vibration pattern waits 0 ms, vibrates 500 ms, then pauses 1000 ms.
		    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( this )
		    .setSmallIcon( smallIconID )
		    .setLargeIcon(notificationLargeIconBitmap)
		    .setContentTitle(title)
		    .setContentText(message)
		    .setAutoCancel(true)
		    .setVibrate(new long[] { 0, 500, 1000});
		    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		    
		    mBuilder.setTicker(ticker);
		    
		    // Only one style takes effect: when both long text and a bitmap are given, the picture
		    // style set next replaces the big-text style.
		    if(bigText != null && bigText.length() > 0)
		    {
		    	NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		    	bigStyle.bigText(bigText);
		    	mBuilder.setStyle(bigStyle);
		    }
		    
		    /* Creates the Photo style */
		    if(bm != null)
		    {
		    	NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
		    	bigStyle.bigPicture(bm);
		    	mBuilder.setStyle(bigStyle);
		    	Log.i(TAG, "ADD BM");
		    }
		    
		    mBuilder.setContentIntent(contentIntent);
		    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		    Notification noti = mBuilder.build();
		    
		    mNotificationManager.notify(id, noti);
		    
		    
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches an image synchronously on the calling thread and returns null if the connection or
	 * read throws an IOException; decodeStream also yields null for data it cannot decode.
	 */
	public Bitmap getBitmapFromURL(String strURL) {
	    Bitmap bitmap = null;
	    try {
	        URL url = new URL(strURL);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        bitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	    } catch (IOException e) {
	        e.printStackTrace();
	        
	    }
	    
		return bitmap;
	}
	
	/**
	 * Carries the text fields of one notification across the image download. doInBackground
	 * fetches the image off the main thread, and onPostExecute then posts the notification and
	 * releases the wake lock the receiver took for the saved intent.
	 */
	private class notiPicDownLoader extends AsyncTask<URL, Void, Bitmap> {
		private String _title;
		private String _ticker;
		private String _msg = "";
		private String _bigText = "";
		private Intent _intent;
		
		public notiPicDownLoader(String title, String ticker, String msg, String bigText, Intent intent) {
			_title = title;
			_ticker = ticker;
			_msg = msg;
			_bigText = bigText;
			_intent = intent;
		}
		
	   protected Bitmap doInBackground(URL... urls) {
	       Bitmap networkBitmap = null;
	       // Only the first URL is read; both callers pass exactly one.
	       URL networkUrl = urls[0];
	       try {
	    	   InputStream input = networkUrl.openConnection().getInputStream();
	    	   networkBitmap = BitmapFactory.decodeStream(input);
	    	   input.close();
	       } catch (IOException e) {
	    	   e.printStackTrace();
	       
	       }
	       
	       // Null here means the download or the decoding failed.
	       if(networkBitmap == null)
	    	   Log.i(TAG, "networkBitmap Null");
	       
	       return networkBitmap;
	   }
	   
	   protected void onPreExecute () {
		   Log.i(TAG, "onPreExecute");
	   }
	   
	  protected void onPostExecute(Bitmap result) {
		  Log.i(TAG, "result");
		  
		  if(result == null)
	    	   Log.i(TAG, "result Null");
		  
		  // A failed download still posts the notification, just without a picture, and under id 0
		  // even when it came from a local alarm.
		  sendNotification(_title,  _ticker, _msg, _bigText, result);
		  // Releasing here rather than in onHandleIntent keeps the wake lock held until the
		  // notification has been posted.
		  GcmBroardcastReceiver.completeWakefulIntent(_intent);
	   }   
	}
}
