/*
 * Static helpers that log analytics events through FlurryAgent. Each method builds a fresh map
 * with at most one entry and sends it under a fixed event name. Some methods use a fixed parameter
 * key and pass the caller's value. Others use the caller's category as the key, so the key changes
 * from call to call. premiumSelected sends no parameters at all.
 */
package com.selverel.photofinish.base.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryTracking {

    /**
     * The choice is sent under the fixed key "option".
     */
    public static void newPhotoOptionSelected(String whichStr) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("option", whichStr);
        FlurryAgent.logEvent("new_photo_option_selected", params);
    }

    /**
     * The category becomes the parameter key, so each category shows up as its own key under
     * menu_selected.
     */
    public static void menuSelected(String category, String name) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(category, name);
        FlurryAgent.logEvent("menu_selected", params);
    }

    public static void compareModeSelected(String whichStr) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mode", whichStr);
        FlurryAgent.logEvent("compare_mode_selected", params);
    }
    
    /**
     * As with menuSelected, the caller's category is the key and the name is its value.
     */
    public static void filterCoverSelected(String category, String name) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(category, name);
        FlurryAgent.logEvent("filter_cover_selected", params);
    }

    /**
     * The category is the key and the file name is the value.
     */
    public static void accessorySelected(String category, String filename) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(category, filename);
        FlurryAgent.logEvent("accessory_selected", params);
    }

    /**
     * The choice is sent under the fixed key "which".
     */
    public static void adjustStepSelected(String whichStr) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("which", whichStr);
        FlurryAgent.logEvent("adjust_step_selected", params);
    }

    public static void eyeModeSelected(String whichStr) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mode", whichStr);
        FlurryAgent.logEvent("eye_mode_selected", params);
    }
    
    public static void shareOptionSelected(String whichStr) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("option", whichStr);
        FlurryAgent.logEvent("share_option_selected", params);
    }

    /**
     * The event name alone is logged, without a parameter map.
     */
    public static void premiumSelected() {
        FlurryAgent.logEvent("premium_purchase_selected");
    }
    
    public static void crayonSizeSelected(String size) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("size", size);
        FlurryAgent.logEvent("crayon_size_selected", params);
    }

    /**
     * The model string is sent under the fixed key "model".
     */
    public static void modelSelected(String modelStr) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("model", modelStr);
        FlurryAgent.logEvent("model_selected", params);
    }
}
