package com.syrovia.Sigue_En_LineaCom.audio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Extended Binder for Audio Service. Internally retains a weak reference to the service. 
 *  
 * @param <S> Type of the bound service.
 */
public class AudioBinder<S> extends Binder
{
	/**
	 * Weak reference: getService returns null once the service is collected.
	 */
	private WeakReference<S> mService;
	
	public AudioBinder(S serv)
	{
		mService = new WeakReference<S>(serv);
	}
	
	public S getService()
	{
		return mService.get();
	}
}
