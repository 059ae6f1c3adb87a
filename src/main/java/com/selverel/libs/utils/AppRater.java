package com.selverel.libs.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.selverel.libs.signal.ActivitySignals;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts launches in SharedPreferences. askRateApp prompts once the count is over
 * LAUNCH_UNTIL_PROMPT, DAYS_UNTIL_PROMPT days have passed since first launch, reminders are on and
 * the internet is connected.
 */
public class AppRater implements SignalManager.SignalListener
{
	private final String TAG = "AppRater";

	// NOTE: the following keys are being used for the application's SharedPreferences variable
	private final String PREFS_NAME_RATE = "apprater";
	/**
	 * These keys live in the "apprater" preferences file; renaming them drops stored state.
	 */
	private final String PREFS_RATE_REMIND_LATER = "Rate_Remind_Later";
	private final String PREFS_RATE_FIRST_LAUNCH = "Rate_First_Launch";
	private final String PREFS_RATE_LAUNCH_COUNT = "Rate_Launch_Count";

	private final int DAYS_UNTIL_PROMPT           = 5;  // Min number of days
	private final int LAUNCH_UNTIL_PROMPT		  = 7;  // Min number of launches
	/**
	 * "Later" or cancel sets the count to 4, so the count must climb back above 7: four more
	 * counted launches.
	 */
	private final int LAUNCH_RESET				  = 4;  // The number of launch to reset timer back to

	boolean hasLaunched = false;

    /**
     * A weak reference keeps the activity collectable; once it is gone, methods return quietly.
     */
    WeakReference<Context> mContextRef;

    private Context getContext() {
        return mContextRef == null ? null : mContextRef.get();
    }

    private SharedPreferences getPreference() {
        Context c = getContext();
        return c == null ? null : c.getSharedPreferences(PREFS_NAME_RATE, Context.MODE_PRIVATE);
    }

    @Deprecated
	public AppRater(Context context) { mContextRef = new WeakReference<Context>(context); }

    public AppRater(SignalActivity activity)
    {
        mContextRef = new WeakReference<Context>(activity);
        activity.getSignals().registerAll(this);
    }

    // ~~~~~~~~~~~~~~~~
    // public methods
    // ~~~~~~~~~~~~~~~~
    /**
     * Call this method within onCreate() or onResume() of the main parent activity. We save a flag in our app's SharedPreferences
     * to keep track of the number of times this method is being called, and we use this to determine whether to prompt the user or not.
     */
    public void appLaunched() {
		// Counts at most once per AppRater instance, although onResume fires repeatedly.
		if (hasLaunched == false) {
			hasLaunched = true;
			SharedPreferences prefs = getPreference();
            if (prefs == null) {
                return;
            }
			long installTime = prefs.getLong(PREFS_RATE_FIRST_LAUNCH, 0);
			// The first call only stores the first-launch time. Counting starts with the next
			// instance, so the earliest prompt comes on the ninth.
			if (installTime == 0) {
				installTime = System.currentTimeMillis();
				prefs.edit().putLong(PREFS_RATE_FIRST_LAUNCH, installTime).commit();
			} else {
				long launchCount = prefs.getLong(PREFS_RATE_LAUNCH_COUNT, 0);
				++launchCount;
				prefs.edit().putLong(PREFS_RATE_LAUNCH_COUNT, launchCount).commit();
			}
		}
    }

    /**
     * Call this method if you want to force check whether to prompt the user to rate your app or not.
     */
    public void askRateApp() {
        // Only this method shows the dialog; appLaunched just counts.
        if (checkShouldAsk()) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            showRateApp(context);
        }
    }

	
	/**
	 * Decides if the user should asked to rate the app at all.
	 *
	 * @return Should we ask the user to rate the app?
	 */
	private boolean checkShouldAsk()
	{
        // if user does not have a connected internet, we don't ask
        if (! DeviceInfo.isInternetConnected()) {
            return false;
        }

        SharedPreferences prefs = getPreference();
        if (prefs == null) {
            return false;
        }

		// Defaults to true until disableReminder stores false, which stops prompts for good.
		boolean reminderEnabled = prefs.getBoolean(PREFS_RATE_REMIND_LATER, true);

		if (!reminderEnabled) {
			return false;
		}

		long launchCount = prefs.getLong(PREFS_RATE_LAUNCH_COUNT, 0);
		if (launchCount <= LAUNCH_UNTIL_PROMPT) {
			return false;
		}

		// Wait at least n days before opening
		long dateFirstLaunched = prefs.getLong(PREFS_RATE_FIRST_LAUNCH, 0);
		// 3600 * 24 * 1000 * 5 = 432,000,000 ms, which fits in an int.
		long timeInMs = 3600 * 24 * 1000 * DAYS_UNTIL_PROMPT;
		if (System.currentTimeMillis() > dateFirstLaunched + timeInMs) {
			return true;
		}

		return false;
	}
	
	/**
	 * Disable further reminder alerts to the user by setting the reminder value in our app's SharedPreferences variable to false
	 */
	public void disableReminder()
	{
		SharedPreferences prefs = getPreference();
        if (prefs != null) {
            prefs.edit().putBoolean(PREFS_RATE_REMIND_LATER, false).commit();
        }
	}

    // ~~~~~~~~~~~~~~~~
    // Dialog
    // ~~~~~~~~~~~~~~~~
	public void showRateApp(Context context)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_rate_title)
            .setMessage(R.string.dialog_rate_message)
	        .setPositiveButton(R.string.dialog_rate_now,  new DialogInterface.OnClickListener() {
	            @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Uses the weak reference at click time, not the context passed to
                    // showRateApp.
                    Context context = getContext();
	        		if (context == null) {
                        return;
                    }
                    AppKeys.gotoAppStore(context, context.getPackageName());
                    disableReminder();
	        		flurryTrackingOfAppRatingSelection("yes");
	            }
	        })
	        .setNeutralButton(R.string.dialog_rate_later, new DialogInterface.OnClickListener() {
	            @Override
                public void onClick(DialogInterface dialog, int id) {
	        		// Reset launch count to LAUNCH_RESET
	        		SharedPreferences prefs = getPreference();
                    if (prefs != null) {
                        // The choice is logged to Flurry only when preferences are available.
                        prefs.edit().putLong(PREFS_RATE_LAUNCH_COUNT, LAUNCH_RESET).commit();
                        flurryTrackingOfAppRatingSelection("later");
                    }
	            }
	        })
	        .setNegativeButton(R.string.dialog_rate_never, new DialogInterface.OnClickListener() {
	            @Override
                public void onClick(DialogInterface dialog, int id) {
	        		// Never prompt the user again to rate our app
	            	disableReminder();
					flurryTrackingOfAppRatingSelection("never");
	            }
	        })
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	@Override
                public void onCancel(DialogInterface dialog) {
					// Reset launch count to LAUNCH_RESET
					SharedPreferences prefs = getPreference();
                    if (prefs != null) {
                        prefs.edit().putLong(PREFS_RATE_LAUNCH_COUNT, LAUNCH_RESET).commit();
                        flurryTrackingOfAppRatingSelection("cancel");
                    }
	            }
			});
		builder.show();
	}
	
	
	// ~~~~~~~~~~~~~~~~
	// Flurry
	// ~~~~~~~~~~~~~~~~
	private void flurryTrackingOfAppRatingSelection(String whichStr)
	{
		Map<String, String> params = new HashMap<String, String>(); 
		params.put("response", whichStr);
		FlurryAgent.logEvent("rate_app_response_selected", params);
	}




    // ~~~~~~~~~~~~~~~~
    // SignalListener
    // ~~~~~~~~~~~~~~~~
    @Override
    public void onSignal(Object sender, Comparable<?> signal, Object[] args) {
        // Each onResume counts as a launch attempt, limited by hasLaunched.
        if (signal.equals(ActivitySignals.onResume))
            appLaunched();
    }
}
