// Stand-in for the GreenDroid library's GDApplication: the app's Application extends it; GreenDroid's own
// services (image loader, executor, action bars) are not used by the app, so it is a plain Application.
package greendroid.app;

import android.app.Application;

public class GDApplication extends Application {
}
