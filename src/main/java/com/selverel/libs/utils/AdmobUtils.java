/*
 * Builds AdMob banner views inside a container of a SignalActivity and returns them wrapped in an
 * AdViewWrapper. Every createAd overload funnels into the five-argument one, which fills in
 * defaults: the unit id from AppKeys, size SMART_BANNER, and a request from getDefaultRequest.
 * setupAd does the same and then asks for the first load. The wrapper's listener can log each ad
 * event to Flurry, tells an optional delegate about each load, and reloads after the ad is closed.
 * The wrapper also follows the activity's signals to pause, resume and destroy the view.
 */
package com.selverel.libs.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selverel.libs.signal.ActivitySignals;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.utils.AppKeys;

import java.util.HashMap;
import java.util.Map;

public class AdmobUtils {
	static final String TAG = AdmobUtils.class.getSimpleName();
	
	public static boolean disableTesting = false;




    // ------
    // Helpers
    // ------
    public static AdViewWrapper createAd(SignalActivity activity, int containerID) {
        // The unit id comes from the shared AppKeys; if it is empty, the five-argument createAd
        // returns null.
        return createAd(activity, containerID, AppKeys.getShared().admobId);
    }

    public static AdViewWrapper createAd(SignalActivity activity, ViewGroup container) {
        return createAd(activity, container, AppKeys.getShared().admobId);
    }

    public static AdViewWrapper createAd(SignalActivity activity, int containerID, String adUnitID) {
        // The id must resolve to a ViewGroup in the activity's current layout, because the view is
        // later added to it without a null check.
        ViewGroup container = (ViewGroup)activity.findViewById(containerID);
        return createAd(activity, container, adUnitID);
    }

    public static AdViewWrapper createAd(SignalActivity activity, ViewGroup container, String adUnitID) {
        return createAd(activity, container, adUnitID, null, null);
    }

    public static AdViewWrapper createAd(SignalActivity activity, ViewGroup container, String adUnitID, AdSize adSize, AdRequest adRequest) {
        // A null or empty id adds nothing to the container and returns null, so every caller of
        // createAd or setupAd must handle null.
        if (TextUtils.isEmpty(adUnitID)) {
            Log.w(TAG, "Cannot create admob ad because ad unit id is not provided");
            return null;
        }
        if (adSize == null) {
            adSize = AdSize.SMART_BANNER;
        }
        if (adRequest == null) {
            adRequest = getDefaultRequest();
        }

        // Only the view is created and attached here; no load starts until refreshAd is called, as
        // setupAd does.
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitID);
        adView.setAdSize(adSize);
        container.addView(adView);
        // The wrapper installs its listener and registers for activity signals in its constructor,
        // so the returned wrapper lives as long as the activity's signal registration.
        return new AdViewWrapper(activity, adView, adRequest);
    }

    public static AdViewWrapper setupAd(SignalActivity activity, int containerID) {
        return setupAd(activity, containerID, AppKeys.getShared().admobId);
    }

    public static AdViewWrapper setupAd(SignalActivity activity, ViewGroup container) {
        return setupAd(activity, container, AppKeys.getShared().admobId);
    }

    public static AdViewWrapper setupAd(SignalActivity activity, int containerID, String adUnitID) {
        ViewGroup container = (ViewGroup)activity.findViewById(containerID);
        return setupAd(activity, container, adUnitID);
    }

    public static AdViewWrapper setupAd(SignalActivity activity, ViewGroup container, String adUnitID) {
        return setupAd(activity, container, adUnitID, null, null);
    }

    public static AdViewWrapper setupAd(SignalActivity activity, ViewGroup container, String adUnitID, AdSize adSize, AdRequest adRequest) {
        AdViewWrapper wrapper = createAd(activity, container, adUnitID, adSize, adRequest);
        // createAd returns null when no ad unit id is available
        if (wrapper != null) {
            wrapper.refreshAd();
        }
        return wrapper;
    }



	// ------
	// Utils
	// ------
	/**
	 * These devices will be able to see testing ads for admob
	 */
	public static AdRequest getDefaultRequest()
    {
        // disableTesting is read when the request is built, so changing it later does not affect
        // requests already returned.
        AdRequest.Builder builder = new AdRequest.Builder();
        AdmobUtils.addTestDevices(builder);
        return builder.build();
    }

    public static void addTestDevices(AdRequest.Builder builder)
	{
        // The device ids are added only while disableTesting is false.
        if (!disableTesting) {
            builder.addTestDevice("8A2F88A819B171FCEA7EFBCA763B3BF9");
            builder.addTestDevice("E6B08F05082000EA3A9D766F34250295");
            builder.addTestDevice("C0258989F461F1979C6C99D913235532");
            builder.addTestDevice("B0F2FCAA208400ED5096810E94199A65");
            builder.addTestDevice("F9004AA16B5F674F8D02BE667B6CF713");
            builder.addTestDevice("FBD3831FC0124F4B7ACC6DD67D0B2334");
        }
	}





	// ***
	// Wrapper to AdView
	// ***
	public static class AdViewWrapper implements SignalManager.SignalListener
    {
		public interface Delegate {
			void onAdLoaded(AdViewWrapper ad);
		}

		private AdView mAdView;
		private AdRequest mAdRequest;
		private String mAdName;
		private long mMinRefreshWaitTime, mLastRefreshTime;
		private boolean mEnableFlurry;
		Delegate delegate;

		/**
		 * A null request throws, because refreshAd passes mAdRequest to every load. A null adview
		 * is accepted; in that case no listener is set, refreshAd does nothing and signals are
		 * ignored.
		 */
		public AdViewWrapper(SignalActivity activity, AdView adview, AdRequest adRequest) {
			if (adRequest == null) {
				throw new RuntimeException("Ad request cannot be null");
			}
            mAdView = adview;
			mAdRequest = adRequest;
			mAdName = null;
			mEnableFlurry = false;

			// This default lets at most one load start per 10 000 ms of uptime, unless
			// setMinRefreshWaitTime changes it.
			mMinRefreshWaitTime = 10000;  // 10 seconds.  Minimum wait time to refresh
			// The -1 makes the first refresh pass the throttle whenever uptime is at least 10 000
			// ms.
			mLastRefreshTime = -1;

			setupAdListener();
			activity.getSignals().registerAll(this);
		}



		// ------
		// Helpers
		// ------
		public AdView getAdView() {
			return mAdView;
		}

		public void setAdName(String name) {
			mAdName = name;
		}

		public void setDelegate(Delegate delegate) {
			this.delegate = delegate;
		}

		public void setEnableFlurry(boolean enable) {
			mEnableFlurry = enable;
		}

        public void setMinRefreshWaitTime(long ms) {
            mMinRefreshWaitTime = ms;
        }

        public void refreshAd() {
            if (mAdView != null) {
                long refreshTime = SystemClock.uptimeMillis();
                // Uptime keeps counting while the app runs, so the check is elapsed time since the
                // last started load. For example, with uptime 500000 and last load -1, 500001 >
                // 10000 loads; a second call at 505000 gives 5000, which is not above 10000, so it
                // is skipped.
                if (refreshTime - mLastRefreshTime > mMinRefreshWaitTime) {
                    mAdView.loadAd(mAdRequest);
                    mLastRefreshTime = refreshTime;
                }
            }
        }



		// ------
		// Ad
		// ------
		private void setupAdListener() {
			if (mAdView != null) {
				AdListener listener = new AdListener() {
					public void onAdLoaded() {
						if (mEnableFlurry) {
							// Each event is logged under "admob_listener" as a one-entry map from
							// the ad name to the state; an unnamed ad uses "no_name_ad".
							String tag = mAdName;
							if (TextUtils.isEmpty(tag)) {
								tag = "no_name_ad";
							}
							Map<String, String> info = new HashMap<String, String>();
							info.put(tag, "loaded");
							FlurryAgent.logEvent("admob_listener", info);
						}

						// The delegate is called on every successful load, refreshes included, not
						// only the first.
						if (delegate != null) {
							delegate.onAdLoaded(AdViewWrapper.this);
						}
					}

					public void	onAdFailedToLoad(int error) {
						if (mEnableFlurry) {
							String tag = mAdName;
							if (TextUtils.isEmpty(tag)) {
								tag = "no_name_ad";
							}
							Map<String, String> info = new HashMap<String, String>();
							// The error code is appended to the value, for example
							// "load_failed_3".
							info.put(tag, "load_failed_" + error);
							FlurryAgent.logEvent("admob_listener", info);
						}
		    		}

					public void	onAdOpened() {
						if (mEnableFlurry) {
							String tag = mAdName;
							if (TextUtils.isEmpty(tag)) {
								tag = "no_name_ad";
							}
							Map<String, String> info = new HashMap<String, String>();
							info.put(tag, "opened");
							FlurryAgent.logEvent("admob_listener", info);
						}
		    		}

					public void	onAdClosed() {
						if (mEnableFlurry) {
							String tag = mAdName;
							if (TextUtils.isEmpty(tag)) {
								tag = "no_name_ad";
							}
							Map<String, String> info = new HashMap<String, String>();
							info.put(tag, "closed");
							FlurryAgent.logEvent("admob_listener", info);
						}

                        // The reload is posted to the main handler with a 10 ms delay and still
                        // goes through the throttle, so nothing loads if a load started in the
                        // last 10 s.
                        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Refreshing ad");
                                refreshAd();
                            }
                        }, 10);
		    		}

					public void	onAdLeftApplication() {
						if (mEnableFlurry) {
							String tag = mAdName;
							if (TextUtils.isEmpty(tag)) {
								tag = "no_name_ad";
							}
							Map<String, String> info = new HashMap<String, String>();
							info.put(tag, "left");
							FlurryAgent.logEvent("admob_listener", info);
						}
		    		}
				};

				mAdView.setAdListener(listener);
			}
		}





		// ------
		// Signal
		// ------
		@Override
		public void onSignal(Object sender, Comparable<?> signalName, Object[] args) {
            if (mAdView == null) {
                return;
            }

            // Only these three activity signals are acted on; any other signal name is ignored.
            if (signalName.equals(ActivitySignals.onPausePre))
				mAdView.pause();
			else if (signalName.equals(ActivitySignals.onResume))
				mAdView.resume();
			else if (signalName.equals(ActivitySignals.onDestroyPre))
				mAdView.destroy();
		}
	}


}
