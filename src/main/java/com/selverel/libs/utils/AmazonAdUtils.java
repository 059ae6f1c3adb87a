/*
 * Creates Amazon banner ads in a container of a SignalActivity and keeps them reloading. The first
 * setupAds call that finds an app id in AppKeys registers it and sets the static initialized flag.
 * enableLogging and enableTesting only take effect after that. Each setupAds call attaches a new
 * AdLayout, wraps it, and starts the first load. After each successful load, the wrapper schedules
 * one reload 30 s later, so loads chain until one fails or the activity is destroyed.
 */
package com.selverel.libs.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.selverel.libs.signal.ActivitySignals;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.utils.AppKeys;

import java.util.Timer;
import java.util.TimerTask;

public class AmazonAdUtils {
	static final String TAG = AmazonAdUtils.class.getSimpleName();
    private static boolean initialized = false;
	
	
	
	
	public static AdViewWrapper setupAds(SignalActivity activity, int containerViewId)
	{
        // The id must resolve to a ViewGroup in the activity's layout, since the view is added to
        // it without a null check.
        return setupAds(activity, (ViewGroup)activity.findViewById(containerViewId));
	}

    public static AdViewWrapper setupAds(SignalActivity activity, ViewGroup container)
    {
        return setupAds(activity, container, null, null, null);
    }

    public static AdViewWrapper setupAds(SignalActivity activity, ViewGroup container, AdSize adSize, String adName, AdTargetingOptions adOptions)
	{
        // The flag is static, so the app key is set once per process. While the id is empty,
        // setupAds returns null and leaves the flag false, so a later call tries again.
        if (!initialized) {
            String appId = AppKeys.getShared().amazonAppId;
            if (TextUtils.isEmpty(appId)) {
                Log.w(TAG, "Amazon app id is not set or specified");
                return null;
            }
            AdRegistration.setAppKey(appId);
            initialized = true;
        }

        if (adSize == null) {
            adSize = AdSize.SIZE_AUTO;
        }
        if (adOptions == null) {
            adOptions = getDefaultOptions();
        }

        AdLayout adView = new AdLayout(activity, adSize);
        // A load that gets no answer within 10 000 ms is given up.
        adView.setTimeout(10000);  // 10 seconds timeout
        ViewGroup.LayoutParams adParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The ad takes the container's full width and its own height.
        container.addView(adView, adParam);

        // The wrapper sets the listener before the first loadAd, so the first onAdLoaded can start
        // the refresh chain.
        AdViewWrapper wrapper = new AdViewWrapper(activity, adView, adName);

		// Only this first load uses the caller's targeting options; adName is just stored.
		adView.loadAd(adOptions);

        return wrapper;
	}


    // ------
    // Utility
    // ------
    public static void enableLogging(boolean enable)
    {
        // Before initialization this only logs an error and changes nothing.
        if (!initialized) {
            Log.e(TAG, "Please initialize first by calling setupAds(...)");
        }
        else {
            AdRegistration.enableLogging(enable);
        }
    }

    public static void enableTesting(boolean enable)
    {
        if (!initialized) {
            Log.e(TAG, "Please initialize first by calling setupAds(...)");
        }
        else {
            AdRegistration.enableTesting(enable);
        }
    }

    public static AdTargetingOptions getDefaultOptions()
    {
        return new AdTargetingOptions();
    }





    // ------
    // Internal wrapper to handle signals and stuff
    // ------
    public static class AdViewWrapper implements SignalManager.SignalListener
    {
        private AdLayout mAdView;
        private String mAdName;
        private long mMinRefreshWaitTime, mLastRefreshTime;
        /** the latest load's refresh timer, cancelled when the activity is destroyed */
        private Timer mRefreshTimer;

        public AdViewWrapper(SignalActivity activity, AdLayout adView, String adName)
        {
            mAdView = adView;
            mAdName = adName;
            // This default sets a minimum of 10 000 ms between loads started through refreshAd.
            mMinRefreshWaitTime = 10000;
            // The -1 lets the first refreshAd call pass the throttle.
            mLastRefreshTime = -1;

            AdListener listener = new AdListener() {
                @Override
                public void onAdLoaded(AdLayout adLayout, AdProperties adProperties) {
                    Log.d(TAG, "Amazon Ad onAdLoaded");

                    // Refresh ad every 30 seconds
                    mRefreshTimer = new Timer();
                    // Each successful load starts a new Timer that reloads once after 30 s.
                    // The reload is posted from that Timer's thread to the main thread.
                    mRefreshTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, so the reload is posted to
                            // the view to run on its UI thread.
                            mAdView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The 30 000 ms delay is above the 10 000 ms default, so the
                                    // reload normally runs. If setMinRefreshWaitTime is set to 40
                                    // 000, the reload is skipped, no new load succeeds, and the
                                    // chain stops.
                                    AdViewWrapper.this.refreshAd();
                                }
                            });
                        }
                    }, 30000);
                }

                @Override
                public void onAdFailedToLoad(AdLayout adLayout, AdError adError) {
                    Log.d(TAG, "Amazon Ad onAdFailedToLoad");
                    // No timer is scheduled after a failure, so a failed load ends the 30 s reload
                    // chain.
                    Log.d(TAG, adError.getCode() + ": " + adError.getMessage());
                }

                @Override
                public void onAdExpanded(AdLayout adLayout) {
                    Log.d(TAG, "Amazon Ad onAdExpanded");
                }

                @Override
                public void onAdCollapsed(AdLayout adLayout) {
                    Log.d(TAG, "Amazon Ad onAdCollapsed");
                }
            };
            mAdView.setListener(listener);

            activity.getSignals().registerAll(this);
        }


        public AdLayout getAdView()
        {
            return mAdView;
        }

        public void setMinRefreshWaitTime(long ms)
        {
            mMinRefreshWaitTime = ms;
        }

        public void refreshAd()
        {
            if (mAdView != null) {
                long refreshTime = SystemClock.uptimeMillis();
                if (refreshTime - mLastRefreshTime > mMinRefreshWaitTime) {
                    // Reloads always use fresh default options, not the options given to setupAds.
                    mAdView.loadAd(getDefaultOptions());
                    mLastRefreshTime = refreshTime;
                }
            }
        }


        @Override
        public void onSignal(Object sender, Comparable<?> signalName, Object[] args)
        {
            if (mAdView == null) {
                return;
            }

            // Only destroy is handled; pause and resume do not reach this view. A pending refresh
            // is cancelled with it.
            if (signalName.equals(ActivitySignals.onDestroyPre)) {
                mAdView.destroy();
                // Only the timer from the most recent successful load is kept, so this cancels a
                // reload that is still pending.
                if (mRefreshTimer != null)
                    mRefreshTimer.cancel();
            }
        }
    }




}
