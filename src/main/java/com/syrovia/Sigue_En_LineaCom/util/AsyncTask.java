package com.syrovia.Sigue_En_LineaCom.util;

/**
 * The app's AsyncTask: the platform one, whose execute() runs tasks one after another, and which
 * calls onCancelled(result) instead of onPostExecute once a task is cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
