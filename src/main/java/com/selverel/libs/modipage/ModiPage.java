/*
 * Builds all its content in the constructor as a vertical stack of padded text rows made by
 * addEntry: a bold title, the Rate row and, if configured, the upgrade row. The config is kept so
 * the click handlers read the delegate and the premium package when tapped.
 */
package com.selverel.libs.modipage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.photofinish.base.R;
import com.selverel.utils.AppKeys;

/**
 * Side panel with the app name, a "Rate" entry for the app's own store page and, when a premium
 * package is configured, an entry for the premium app's store page.
 */
public class ModiPage extends LinearLayout {

	public interface Delegate {
		void onRateSelected(ModiPage page);
	}

	ModiPageConfig mConfig;

	public ModiPage(Context context, ModiPageConfig config) {
		super(context);
		mConfig = config;
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		// keeps touches from reaching the content under the open drawer
		setClickable(true);

		TextView title = addEntry(config.appName, Color.BLACK, 24);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		addEntry(context.getString(R.string.modipage_rate), config.highlightColor, 18)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppKeys.gotoAppStore(getContext(), getContext().getPackageName());
						// The store page opens first and then the delegate is told, so the
						// config's delegate must be set before Rate is tapped.
						mConfig.delegate.onRateSelected(ModiPage.this);
					}
				});
		if (config.premiumPackageName != null) {
			addEntry(context.getString(R.string.modipage_upgrage), config.highlightColor, 18)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							AppKeys.gotoAppStore(getContext(), mConfig.premiumPackageName);
						}
					});
		}
	}

	TextView addEntry(String text, int color, float textSizeSp) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
		// 16 dp of padding on every side, e.g. 32 px at density 2.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		// Rows fill the panel's width, take their text's height and stack in the order added.
		addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return tv;
	}
}
