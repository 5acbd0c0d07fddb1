package com.syrovia.Sigue_En_LineaCom.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the app's loaders: loads in the background when started, keeps the delivered result and
 * hands it again on the next start. A subclass whose verifyLoad() answers false is not loaded.
 */
public abstract class GenericLoader<T> extends AsyncTaskLoader<T> {

	private T mResult;

	public GenericLoader(Context context) {
		super(context);
	}

	/**
	 * Whether this loader has what it needs to load.
	 */
	protected boolean verifyLoad() {
		return true;
	}

	@Override
	protected void onStartLoading() {
		if (mResult != null)
			deliverResult(mResult);
		if ((mResult == null || takeContentChanged()) && verifyLoad())
			forceLoad();
	}

	@Override
	public void deliverResult(T data) {
		if (isReset())
			return;
		mResult = data;
		if (isStarted())
			super.deliverResult(data);
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mResult = null;
	}
}
