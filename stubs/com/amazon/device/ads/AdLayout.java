// Stand-in for the Amazon Mobile Ads (pre-5.x) banner AdLayout: no ad service. It loads no ad, takes no space,
// and answers every loadAd with onAdFailedToLoad(NO_FILL) on the main thread, as the service does when it has
// nothing to show.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View {
	private AdListener listener;

	public AdLayout(Activity activity, AdSize adSize) {
		super(activity);
	}

	/** ms a load may take; without a service every load fails at once */
	public void setTimeout(int ms) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/** @return true: the request was taken (its answer comes through the listener) */
	public boolean loadAd(AdTargetingOptions options) {
		// Always fails with NO_FILL here instead of requesting an ad as the real AdLayout does.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad to show"));
			}
		});
		return true;
	}

	/** a destroyed banner reports nothing more */
	public void destroy() {
		listener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// no ad shown, no space taken
		setMeasuredDimension(0, 0);
	}
}
