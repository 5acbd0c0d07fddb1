package com.syrovia.Sigue_En_LineaCom.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gag.annotation.disclaimer.ProbablyIllegalIn;
import com.google.gag.enumeration.RegionType;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.ConfigLoader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Loading activity of the app. Shows the splash image while the configuration is loaded, then starts the
 * main activity.
 */
public class SplashActivity extends FragmentActivity {
    /**
     * Amount of time we want the splash screen displayed.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 3000;

    /**
     * Delay before finishing after the error toast, in line with how long a long toast usually
     * shows.
     */
    private static final long LENGTH_LONG_MILLIS = 3500;

    public static final String APP_JSON_DATA_FROM_ADMIN = "com.syrovia.jotasondata";

    private static final int DOWNLOAD_DATA_LOADER = 10663620;

    long launchTime;
    /**
     * Bitmap set from outside through this static field. It is shown only when the intent has
     * extras and it is not recycled, and it is recycled and cleared in onDestroy.
     */
    @ProbablyIllegalIn(number = 10, region = RegionType.GALAXIES)
    public static Bitmap ____uglyhack;
    ImageView mSplashView;

    Timer launcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layout setup
        setContentView(com.syrovia.Sigue_En_LineaCom.R.layout.splash_layout);

        // setting currently loades splash
        mSplashView = (ImageView) findViewById(com.syrovia.Sigue_En_LineaCom.R.id.splashImageView);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (____uglyhack != null && !____uglyhack.isRecycled()) {
                mSplashView.setImageBitmap(____uglyhack);
            }
        }
        // Load the configuration in the background
        getSupportLoaderManager().initLoader(DOWNLOAD_DATA_LOADER, getIntent().getExtras(), mDownloadDataLoader);
    }

    LoaderManager.LoaderCallbacks<Boolean> mDownloadDataLoader = new LoaderManager.LoaderCallbacks<Boolean>() {

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
            if (success != null && success) {

                // Measured from when the loader was created. For example, a 1200 ms load waits
                // 1800 ms more; anything over 3000 ms launches at once.
                long timeDiff = System.currentTimeMillis() - launchTime;
                if (timeDiff > SPLASH_DISPLAY_LENGTH) {
                    launchApp();
                } else {
                    // TimerTask runs on the timer's own thread, so launchApp is called from there.
                    launcher = new Timer();
                    TimerTask launchAppTask = new TimerTask() {

                        @Override
                        public void run() {
                            launchApp();
                        }
                    };

                    // Keep the splash for the rest of its display length
                    launcher.schedule(launchAppTask, (timeDiff < 0 ? 0 : SPLASH_DISPLAY_LENGTH - timeDiff));
                }

            } else {
                closeAppWithErrorMsg();
            }
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle params) {
            // Marks the start of the splash display time.
            launchTime = System.currentTimeMillis();
            return new ConfigLoader(SplashActivity.this, params);
        }
    };

    /**
     * Shows an error message and closes the activity once the message has been displayed.
     */
    void closeAppWithErrorMsg() {

        Toast.makeText(SplashActivity.this, com.syrovia.Sigue_En_LineaCom.R.string.error_msg_load_config, Toast.LENGTH_LONG).show();

        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                // Event if we not load it, so we need to close the app.
                finish();
            }
        }, LENGTH_LONG_MILLIS);
    }

    /**
     * Create and start the {@link OctopusActivity}
     */
    void launchApp() {
        // Create an intent that will start the main activity.
        Intent mainIntent = new Intent(SplashActivity.this, OctopusActivity.class);
        SplashActivity.this.startActivity(mainIntent);
        // Finish splash activity so user cant go back to it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clear the splash view
        mSplashView.setImageDrawable(null);

        try {
            // Release the splash bitmap
            if (____uglyhack != null && !____uglyhack.isRecycled()) {
                ____uglyhack.recycle();
                ____uglyhack = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancelling stops a pending launch if the activity goes away before it fires.
        if (launcher != null) {
            launcher.cancel();
        }

        getSupportLoaderManager().destroyLoader(DOWNLOAD_DATA_LOADER);
    }
}
