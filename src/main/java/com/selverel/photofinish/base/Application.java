package com.selverel.photofinish.base;

import com.flurry.android.FlurryAgent;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.utils.AppKeys;

import greendroid.app.GDApplication;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(   
formKey = ""
)  
public class Application extends GDApplication {
	
    @Override  
    public void onCreate() {  
    	super.onCreate();
		// Crash reporting is set up right after the base class initialises, so the start-up work
		// after it is already covered.
		AppKeys.initACRA(this);
		// Flurry takes sessions and events only once it is initialised with the app's key.
		new FlurryAgent.Builder().build(this, AppKeys.getShared().flurryApiKey);
		
	    ThreadUtils.asyncTaskFix();
    } 

}
