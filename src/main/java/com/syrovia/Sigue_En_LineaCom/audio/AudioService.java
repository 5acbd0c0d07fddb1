/*
 * Bound and started service that plays one Track at a time from its url with a MediaPlayer and
 * mirrors the state in a single custom status-bar notification. play starts a worker thread that
 * resets the player and prepares it asynchronously. onPrepared starts playback and the error
 * listener clears the state, and both notify registered AudioControlListeners. The loading and
 * prepared flags tell pause whether to pause, resume, restart the stored track or wait. Broadcasts
 * from the notification toggle pause, dismissing it stops the service, and an incoming call stops
 * playback.
 */
package com.syrovia.Sigue_En_LineaCom.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.Track;

import java.util.HashSet;

public class AudioService extends Service
{
	/**
	 * One id for every notify and cancel, so each update replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 1728451;

	/*** Broadcast ***/
	public static final String KEY_AUDIO_NOTIFICATION_PLAY = "AudioControllerSignalPlay"; 
	/**
	 * Used both for the notification's broadcast PendingIntents and for the receiver filters
	 * registered in onCreate; PLAY and PAUSE reach the same receiver, which toggles through
	 * pause().
	 */
	public static final String KEY_AUDIO_NOTIFICATION_PAUSE = "AudioControllerSignalPause";
	public static final String KEY_AUDIO_NOTIFICATION_DELETE = "AudioControllerSignalDelete";

	/*** inline class ***/
	public interface AudioControlListener 
	{
		/**
		 * paused is the result of pause(): true when playback was paused, false when it was
		 * resumed or restarted.
		 */
		public void onPause(boolean paused);
		public void onError();
		public void onStop();
		public void onStart();
		/**
		 * Receives the argument given to play, which may be null.
		 */
		public void onPlay(Track track);
	}

	// Player
	MediaPlayer mMediaPlayer;
	
	// Listener
	HashSet <AudioControlListener> mListeners;
	
	// StreamData
	Track streamData;

	// State
	boolean loading = false;
	/**
	 * loading runs from play() until the player is prepared or fails; prepared runs from
	 * onPrepared until stop, an error or the next play.
	 */
	boolean prepared = false;
	boolean bound = false;
	
	// broadcast receiver
	private AudioBroadCastReceiver mAudioControlReceiver;
	private NotificationDeleteReceiver mDeleteReceiver;
    
	// Threads
	private final class PlayRunnable implements Runnable
	{
		private String streamUrl;
		
		public PlayRunnable(String stream)
		{
			streamUrl = stream;
		}
		
		@Override
		public void run() 
		{
			showNotification();
			
			try
			{
				Log.d("AudioService", "Playing url: " + streamUrl);

				// Any current playback is stopped first, then reset returns the player to the idle
				// state required before setDataSource.
				if(mMediaPlayer.isPlaying())
				{
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mMediaPlayer.setLooping(false);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(AudioService.this, Uri.parse(streamUrl));
				// Returns at once and playback begins in mOnMediaPreparedListener; exceptions
				// thrown here are only printed.
				mMediaPlayer.prepareAsync();
				
			} catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Each bind gets a new AudioBinder holding this service weakly; AudioController reads it with
	 * getService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return new AudioBinder<AudioService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		return super.onUnbind(intent);
	}

	void showNotification()
	{
		updateNotification(null, false);
	}
	
	void updateNotification(String message, boolean showPause)
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if(streamData == null)
		{
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
		else
		{
			Intent notificationIntent = null;
			
			// isPlaying includes the loading state, so while preparing the button sends PAUSE.
			if(isPlaying())
			{
				notificationIntent = new Intent(KEY_AUDIO_NOTIFICATION_PAUSE);
			}
			else
			{
				notificationIntent = new Intent(KEY_AUDIO_NOTIFICATION_PLAY);
			}
					
			notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Intent deleteNotificationIntent = new Intent(KEY_AUDIO_NOTIFICATION_DELETE);
			
			// Both PendingIntents use request code 0 but differ by action, so they stay distinct.
			PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, 0);
			PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 0, deleteNotificationIntent, 0);
			
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_status_bar_audio);
			
			if(message != null)
				contentView.setTextViewText(R.id.notification_message, message);
			
			String text = streamData.title_key;
			
			if(text != null)
			{
				contentView.setTextViewText(R.id.notification_title,  text);
			}
			
			if(showPause)
			{
				contentView.setImageViewResource(R.id.notification_button, android.R.drawable.ic_media_pause);
			}	
			else
			{
				contentView.setImageViewResource(R.id.notification_button, android.R.drawable.ic_media_play);
			}
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
		    .setSmallIcon(R.drawable.ic_launcher)
		    .setContentIntent(contentIntent)
		    .setDeleteIntent(deleteIntent);
			
			// Title and message come only from contentView, since the builder sets no title or
			// text.
			Notification notification = notificationBuilder.getNotification();
			notification.contentView = contentView;

			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	private MyPhoneStateListener mPhoneStateListener = null;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();

		mPhoneStateListener = new MyPhoneStateListener(this);

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		mAudioControlReceiver = new AudioBroadCastReceiver();
		mDeleteReceiver = new NotificationDeleteReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(KEY_AUDIO_NOTIFICATION_PLAY);
		filter.addAction(KEY_AUDIO_NOTIFICATION_PAUSE);
		
		registerReceiver(mAudioControlReceiver, filter);
		registerReceiver(mDeleteReceiver, new IntentFilter(KEY_AUDIO_NOTIFICATION_DELETE));
		
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(mOnMediaPreparedListener);
		mMediaPlayer.setOnErrorListener(mOnMediaErrorListener);

		mListeners = new HashSet <AudioControlListener>();
	}

	public boolean isPlaying()
	{
		// True while preparing as well as while the player is actually playing.
		return loading || (mMediaPlayer != null && mMediaPlayer.isPlaying());
	}
	
	private MediaPlayer.OnPreparedListener mOnMediaPreparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp) 
		{
			mMediaPlayer.start();
			loading = false;
			prepared = true;

			updateNotification(getString(R.string.audio_running), true);

			for(AudioControlListener listener : mListeners)
			{
				if(listener != null)
					listener.onStart();
			}
		}
	};
	
	private MediaPlayer.OnErrorListener mOnMediaErrorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) 
		{
			loading = false;
			prepared = false;

			for(AudioControlListener listener : mListeners)
			{
				if(listener != null)
					listener.onError();
			}
			return false;
		}
	};

	public boolean play(Track stream) 
	{
		boolean ret = false;
		
		// Check if we need to update stream
		if(stream != null)
		{
			// A null argument keeps the previous track, so play(null) replays the stored one.
			streamData = stream;
		}

		// Launch async
		if(streamData != null)
		{
			String url = streamData.url_key;
			// A missing url is passed on as an empty string rather than null.
			if(url == null)
				url = "";
			
			// Preparation runs off the calling thread; the flags below are set right after
			// starting it, without waiting.
			new Thread(new PlayRunnable(url)).start();
			
			// Now loading...
			loading = true;
			prepared = false;
			ret = true;
		}

		// Notify listeners
		for(AudioControlListener listener : mListeners)
		{
			// Listeners are told even when no track was available and ret stays false.
			if(listener != null) 
				listener.onPlay(stream);
		}

		return ret;
	}
	
	class AudioBroadCastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			pause();
		}
	}

	public boolean pause()
	{
		boolean ret = false;  
		
		// A playing player is paused and reported as paused; in every other case the call resumes
		// or restarts and reports false.
		if(mMediaPlayer.isPlaying())
		{
			mMediaPlayer.pause();
			updateNotification(getString(R.string.audio_pause), false);
			ret = true;
		}
		else
		{
			// A stopped player is prepared again; one still preparing starts once prepared.
			if(prepared)
				mMediaPlayer.start();
			else if(!loading)
				play(null);
			updateNotification(getString(R.string.audio_running), true);
		}

		for(AudioControlListener listener : mListeners)
		{
			if(listener != null) listener.onPause(ret);
		}

		return ret;
	}
	
	/**
	 * Leaves the player stopped (reset, if not prepared yet) without updating the notification; a
	 * later play() resets it.
	 */
	public void stop()
	{
		// Stop
		if(prepared)
			mMediaPlayer.stop();
		else
			mMediaPlayer.reset();
		loading = prepared = false;

		// Notify listeners
		for(AudioControlListener listener : mListeners)
		{
			if(listener != null) 
				listener.onStop();
		}
	}
	
	public Track getCurrentStream()
	{
		return streamData;
	}
	
	@Override
	public void onDestroy() 
	{
		// Released first so the player is not reused; the receivers and telephony listener set up
		// in onCreate are undone below.
		mMediaPlayer.release();
		mMediaPlayer = null;

		unregisterReceiver(mAudioControlReceiver);
		unregisterReceiver(mDeleteReceiver);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);

		if(mPhoneStateListener != null)
		{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// LISTEN_NONE stops call-state callbacks for this listener.
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs when the user dismisses the notification.
	 */
	class NotificationDeleteReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// stop
			stop();

			// stop service
			stopSelf();
		}
	}
	
	
	// PHONE STATE LISTENER
	private class MyPhoneStateListener extends PhoneStateListener
	{
		public MyPhoneStateListener(Context context)
		{
			// FIXME:Do nothing for the moment
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) 
		{
			switch (state) 
			{
				// Only ringing is handled: the notification shows the paused text with a play
				// button, then playback stops; other call states are ignored.
				case TelephonyManager.CALL_STATE_RINGING:
					updateNotification(getString(R.string.audio_pause), false);
					stop();
					break;
			}
		}
	}

	/*
	 * ADD_SERVICE_LISTENER
	 */	
	public void addAudioControlListener(AudioControlListener listener) 
	{
		if(mListeners == null)
		{
			mListeners = new HashSet<AudioService.AudioControlListener>();
		}

		// A HashSet ignores duplicate registrations.
		mListeners.add(listener);
	}

	public void removeAudioControlListener(AudioControlListener listener) 
	{
		mListeners.remove(listener);
	}
}
