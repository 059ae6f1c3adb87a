/*
 * Loads the photos of a user's profile-picture album from the Graph API off the UI thread.
 * doInBackground pages through the user's albums until it finds one of type profile. It then
 * fetches that album's photos and turns each into a PhotoPickerActivity.Photo holding a full-size
 * and a thumbnail URL. A cancelable progress dialog shows while the task runs; cancelling it
 * cancels the task. The listener is told through gotPhotos or canceled on the UI thread, and
 * results stay in the public photos field.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both completion callbacks call the listener without a null check, so a listener must be
 * supplied.
 */
public class GetPhotosTask extends AsyncTask<Void, Void, Void> {

    static final String TAG = GetPhotosTask.class.getSimpleName();
    public Activity activity;
    public String userId = null;
    public PhotoPickerActivity.Photo[] photos = null;
    public StatusListener listener = null;
    Dialog dialog = null;
    
    public static interface StatusListener {
        public void gotPhotos(GetPhotosTask task);
        public void canceled(GetPhotosTask task);
    }
    
    public GetPhotosTask(Activity act, String uid, StatusListener l){
        activity = act;
        userId = uid;
        listener = l;
    }
    
    /**
     * Returns the id of the first entry whose type is profile (case-insensitive) and that has a
     * name; returns null when no entry matches. A missing key stops reading that entry's fields,
     * so a profile entry without an id yields null.
     */
    public String getProfileAlbum(GraphObjectList<GraphObject> objects) {
        String id;
        for (int i = 0; i < objects.size(); i++) {
            GraphObject object = objects.get(i);
            JSONObject json = object.getInnerJSONObject();
            String name=null, type=null;
            id = null;
            try {
                name = json.getString("name");
                type = json.getString("type");
                id = json.getString("id");
            } catch (JSONException exception) {
            }
            if (name != null && type != null && type.equalsIgnoreCase("profile")) {
                return id;
            }
        }
        return null;
    }
    
    /**
     * Same search over a raw page. It reads the data array and returns null for a null page or a
     * missing array; items that cannot be read as objects are skipped.
     */
    public String getProfileAlbum(JSONObject list) {
        if(list == null)
            return null;
        String id;
        JSONArray items = null;
        try{
            items = list.getJSONArray("data");
        } catch (JSONException e){}
        
        if(items == null)
            return null;
        
        for(int i=0; i < items.length(); i++) {
            JSONObject json;
            try {
                json = items.getJSONObject(i);
            } catch (JSONException e){
                continue;
            }
            String name=null, type=null;
            id = null;
            try {
                name = json.getString("name");
                type = json.getString("type");
                id = json.getString("id");
            } catch (JSONException exception) {
            }
            if (name != null && type != null && type.equalsIgnoreCase("profile")) {
                return id;
            }
        }
        return null;
    }
    
    
    /**
     * The array is sized to all objects. Entries without source or picture are skipped, which
     * leaves null slots at the end. An empty list yields an empty array rather than null.
     */
    public PhotoPickerActivity.Photo[] getPhotos(GraphObjectList<GraphObject> objects) {
        PhotoPickerActivity.Photo[] urls = new PhotoPickerActivity.Photo[objects.size()];
        for(int x=0, i=0; x < objects.size(); x++) {
            GraphObject object = objects.get(x);
            JSONObject jsonPhoto = object.getInnerJSONObject();
            PhotoPickerActivity.Photo photo = new PhotoPickerActivity.Photo();
            
            try{
                photo.fullImage = jsonPhoto.getString("source");
                photo.thumb = jsonPhoto.getString("picture");
            } catch (JSONException e){
                continue;
            }
            
            urls[i] = photo;
            i++;
        }
        return urls;
    }
    /**
     * Returns null for a null page, a missing data array, or when no photo parses. Example: with
     * three items where the second lacks picture, the result is [first, third, null].
     */
    public PhotoPickerActivity.Photo[] getPhotos(JSONObject list) {
        if(list == null)
            return null;
        JSONArray items = null;
        try{
            items = list.getJSONArray("data");
        } catch (JSONException e){}
        
        if(items == null)
            return null;
        
        PhotoPickerActivity.Photo[] urls = new PhotoPickerActivity.Photo[items.length()];
        
        int i = 0;
        for(int x=0; x < items.length(); x++) {
            JSONObject jsonPhoto;
            try {
                jsonPhoto = items.getJSONObject(x);
            } catch (JSONException e){
                continue;
            }
            PhotoPickerActivity.Photo photo = new PhotoPickerActivity.Photo();
            
            try{
                photo.fullImage = jsonPhoto.getString("source");
                photo.thumb = jsonPhoto.getString("picture");
            } catch (JSONException e){
                continue;
            }
            
            urls[i] = photo;
            i++;
        }
        if(i == 0)
            return null;
        return urls;
    }
    
    /**
     * Builds the request for the next page of albums from paging.cursors.after. getJSONObject
     * throws rather than returning null, so a missing key is caught and returns null, which ends
     * the paging loop in findProfileAlbum.
     */
    public Request getNextRequest(JSONObject json) {
        try {
            JSONObject paging = json.getJSONObject("paging");
            if(paging == null)
                return null;
            JSONObject cursors = paging.getJSONObject("cursors");
            if(cursors == null)
                return null;
            String path = userId + "/albums";
            Bundle parameters = new Bundle();
            String after = cursors.getString("after");
            parameters.putString("after", after);
            Request request = new Request(Session.getActiveSession(),path);
            request.setParameters(parameters);
            return request;
        } catch (JSONException e){
            return null;
        }
    }
    
    /**
     * Runs the request synchronously, so it must be called off the UI thread. Returns null when
     * cancelled, on an empty response, or once the pages run out without a profile album.
     */
    public String findProfileAlbum() {
        String path = userId + "/albums";
        Request request = new Request( Session.getActiveSession(), path);
        Response response;
        
        String profile;
        while(request != null && !isCancelled()) {
            response = request.executeAndWait();
            
            // Checked again after the blocking call, so a cancel that arrives during the request
            // stops the loop before the page is parsed.
            if(isCancelled()) break;
            
            GraphObject o = response.getGraphObject();
            if(o == null)
                return null;
            JSONObject json = o.getInnerJSONObject();
            if(json == null)
                return null;
            
            profile = getProfileAlbum(json);
            if(profile != null)
                return profile;
            request = getNextRequest(json);
        }
        return null;   
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "user id = " + userId);
        String albumId = findProfileAlbum();
        if(albumId == null || isCancelled())
            return null;
        Request request = new Request( Session.getActiveSession(), albumId + "/photos");
        Response response = request.executeAndWait();
        if(isCancelled()) return null;
        GraphObject o = response.getGraphObject();
        if(o == null) return null;
        JSONObject json = o.getInnerJSONObject();
        photos = getPhotos(json);
        return null;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(activity);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) interrupts the worker thread; AsyncTask then calls onCancelled
                // instead of onPostExecute.
                cancel(true);
            }
        });
        dialog.show();
    }
    
    @Override
    protected void onPostExecute(Void result) {
        dismissDialog();
        listener.gotPhotos(this);
    }
    
    @Override
    protected void onCancelled(Void res) {
        // Photos are cleared so the listener never sees a partial result after a cancel.
        photos = null;
        dismissDialog();
        listener.canceled(this);
    }

    /**
     * Sets the field to null after dismissing, so a second call does nothing.
     */
    public void dismissDialog() {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    
}
