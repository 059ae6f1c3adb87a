package com.selverel.utils;

/** Resource ids this package uses; the strings live in the app's resources. */
public final class R {
	public static final class string {
		public static final int dialog_rate_later = com.selverel.photofinish.base.R.string.dialog_rate_later;
		public static final int dialog_rate_message = com.selverel.photofinish.base.R.string.dialog_rate_message;
		public static final int dialog_rate_never = com.selverel.photofinish.base.R.string.dialog_rate_never;
		public static final int dialog_rate_now = com.selverel.photofinish.base.R.string.dialog_rate_now;
		public static final int dialog_rate_title = com.selverel.photofinish.base.R.string.dialog_rate_title;
		public static final int loading = com.selverel.photofinish.base.R.string.loading;
		public static final int select_picture = com.selverel.photofinish.base.R.string.select_picture;
	}
}
