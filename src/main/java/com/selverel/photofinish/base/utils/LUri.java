package com.selverel.photofinish.base.utils;

import android.content.res.AssetManager;

import com.selverel.utils.AppKeys;

import java.io.File;
import java.io.IOException;

public class LUri {
	
	AssetManager assetManager;
	String folderPath;
	
		
	public LUri(String folderPath)
	{
		this(folderPath, AppKeys.getContext().getAssets());
	}
	
	public LUri(String folderPath, AssetManager assets)
	{
		this.folderPath = folderPath;
		assetManager = assets;
	}
	
	
	public String[] list() throws IOException{
		String[] ret;
		
		if(isAsset()){
			ret =  assetManager.list(getPath());
		}
		else{
			File file = new File(getPath());
			ret = file.list();
		}
		
		// An empty listing becomes null, so callers have one case to check for nothing found.
		if (ret == null || ret.length == 0) ret = null;
		
	    return ret;
	}
	
	
	public String getPath(){
		return isAsset()? folderPath.substring("asset://".length()) :
			folderPath.startsWith("file://")? folderPath.substring("file://".length()) : 
												folderPath;
	}
	
	public boolean isAsset(){
		return folderPath.startsWith("asset://");
	}
	
	
}
