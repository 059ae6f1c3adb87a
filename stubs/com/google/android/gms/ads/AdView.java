// Stand-in for the Google Play Services Ads banner AdView: no ad service. It loads no ad, takes no space, and
// answers every loadAd with onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread, as the service does when it
// has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	// no service to ask for an ad of this unit and size
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * No check here that size and unit id are set; the real AdView throws IllegalStateException.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	/** no refresh runs without an ad, so there is nothing to pause */
	public void pause() {
	}

	public void resume() {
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
