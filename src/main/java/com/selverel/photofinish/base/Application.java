package com.selverel.photofinish.base;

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
		
	    ThreadUtils.asyncTaskFix();
    } 

}
