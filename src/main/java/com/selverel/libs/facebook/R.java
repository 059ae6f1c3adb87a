package com.selverel.libs.facebook;

/** Resource ids this package uses; the strings live in the app's resources. */
public final class R {
    public static final class string {
        public static final int dialogok_facebook_error_title = com.selverel.photofinish.base.R.string.dialogok_facebook_error_title;
        public static final int dialogok_facebook_photo_permission_fail = com.selverel.photofinish.base.R.string.dialogok_facebook_photo_permission_fail;
        public static final int dialogok_facebook_publish_permission_fail = com.selverel.photofinish.base.R.string.dialogok_facebook_publish_permission_fail;
        public static final int dialogok_noemail_message = com.selverel.photofinish.base.R.string.dialogok_noemail_message;
        public static final int dialogok_noemail_title = com.selverel.photofinish.base.R.string.dialogok_noemail_title;
        public static final int dialogok_nointernet_message = com.selverel.photofinish.base.R.string.dialogok_nointernet_message;
        public static final int dialogok_nointernet_title = com.selverel.photofinish.base.R.string.dialogok_nointernet_title;
        public static final int toast_already_saved = com.selverel.photofinish.base.R.string.toast_already_saved;
    }
}
