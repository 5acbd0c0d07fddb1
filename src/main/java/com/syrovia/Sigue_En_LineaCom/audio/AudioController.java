/*
 * Process-wide singleton that lets UI code drive AudioService without handling the binding itself.
 * play stores the track and either hands it to the bound service or binds first. The
 * ServiceConnection then starts the service so it keeps running after unbinding, tells registered
 * OnServiceBound listeners, and plays any pending track. stop clears the pending track, unbinds if
 * bound and stops the service. Listeners for audio events are passed on to the service only while
 * it is bound.
 */
package com.syrovia.Sigue_En_LineaCom.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.syrovia.Sigue_En_LineaCom.model.Track;

import java.util.HashSet;

public class AudioController 
{
	/**
	 * Created by the first getInstance call with that call's context; later calls ignore their
	 * context argument.
	 */
	private static AudioController INSTANCE;
	
	public static interface OnServiceBound
	{
		public void onServiceBound();
		public void onServiceUnbound();
	}
	
	Context mContext;
	AudioService mBoundService;
	HashSet<OnServiceBound> mListeners;
	
	/**
	 * Track waiting for the connection; cleared once played, by detach and by stop.
	 */
	Track stream;
	
	ServiceConnection sc = new ServiceConnection() 
	{
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			onServiceUnbound();
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			AudioBinder<AudioService> audioBinder = (AudioBinder<AudioService>) binder;
			// Null when the service object behind the weak reference is gone; then no listener is
			// told and the pending track stays.
			mBoundService = audioBinder.getService();
			
			// Start service! 
			Intent intent = new Intent(mContext, AudioService.class);

			// Start service if not started yet
			mContext.startService(intent);
			
			if(mBoundService != null)
			{				
				onServiceBound();
				if(stream != null)
				{
					// stream has been set but playback has not started yet
					mBoundService.play(stream);
					stream = null;
				}
			}	
		}
	};
	
	public static AudioController getInstance(Context context)
	{
		if(INSTANCE == null)
		{
			INSTANCE = new AudioController(context);
		}
		return INSTANCE;
	}
	
	private AudioController(Context context)
	{
		mContext = context;

		mListeners = new HashSet<OnServiceBound>();
	}	

	public void addOnServiceBoundListener(OnServiceBound listener)
	{
		// Each listener is registered at most once.
		if(!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}
	
	public void removeOnServiceBoundListener(OnServiceBound listener)
	{
		mListeners.remove(listener);
	}
	
	public void play(Track data)
	{
		if(stream != data)
		{
			stream = data;
		}

		// When not bound, the track is played by onServiceConnected once binding completes.
		if(mBoundService != null)
		{
			mBoundService.play(stream);
		}
		else
		{
			// Bind and set stream
			bindAudioService();
		}
	}
	
	public boolean pause()
	{
		if(mBoundService != null)
		{
			return mBoundService.pause();
		}
		else
			return false;
	}

	
	public void stop() 
	{
		this.stream = null;
		detach();

		Intent intent = new Intent(mContext, AudioService.class);
		mContext.stopService(intent);
	}
	
	public Track getCurrentAudioTrack()
	{
		return (mBoundService != null) ? mBoundService.getCurrentStream() : null;
	}
	
	private void bindAudioService()
	{
		Intent intent = new Intent(mContext, AudioService.class);
		mContext.bindService(intent, sc, Context.BIND_AUTO_CREATE);
	}
	
	public void attach()
	{
		bindAudioService();
	}
	
	public void detach()
	{
		// Unbinds only when a service reference is held, so calling detach twice or before any
		// connection does nothing.
		if(mBoundService != null)
		{
			mBoundService = null;
			stream = null;

			mContext.unbindService(sc);
		}
	}
	
	public boolean isPlaying()
	{
		return mBoundService != null && mBoundService.isPlaying();
	}
	
	void onServiceUnbound()
	{
		Log.d("AudioController", "Service unbound");

		for(OnServiceBound listener : mListeners)
		{
			if(listener != null)
			{
				listener.onServiceUnbound();
			}
		}

	}
	
	void onServiceBound()
	{
		Log.d("AudioController", "Service bound");

		for(OnServiceBound listener : mListeners)
		{
			if(listener != null)
			{
				listener.onServiceBound();
			}
		}
	}

	/**
	 * Does nothing when not bound, so callers must register after onServiceBound to receive
	 * events.
	 */
	public void addServiceControlListener(AudioService.AudioControlListener listener) 
	{
		if(mBoundService != null)
		{
			mBoundService.addAudioControlListener(listener);
		}
	}

	public void removeServiceControlListener(AudioService.AudioControlListener listener) 
	{
		if(mBoundService != null)
		{
			mBoundService.removeAudioControlListener(listener);
		}
	}
}
