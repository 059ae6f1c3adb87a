/*
 * Coordinates the Facebook SDK session for logging in, getting read or publish permissions,
 * picking a friend's photo and uploading a picture. Each public flow records the goal the caller
 * asked for and the step in progress in static fields. When a permission is missing, the flow
 * requests it through the active session and queues a Runnable that retries the flow once the
 * token is updated. The shared instance receives every session state change in call, which decides
 * between success and failure. It then posts the queued Runnables and listener notifications to
 * the Handler a moment later, under a lock. The host activity must forward onActivityResult here
 * so the session and the friend and photo pickers can advance.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.selverel.libs.RequestCodes;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as the SDK status callback; the static initializer builds a single instance, which
 * getShared and getStatusCallback both return.
 */
public class FacebookHelper implements Session.StatusCallback {
    
    static final String TAG = FacebookHelper.class.getSimpleName();
    
    /**
     * Codes come from RequestCodes keyed on this class plus an index, one per picker;
     * onActivityResult matches results against them.
     */
    public static int REQUEST_FRIEND_PICKER = RequestCodes.nextCode(FacebookHelper.class, 1);
    public static int REQUEST_PHOTO_PICKER = RequestCodes.nextCode(FacebookHelper.class, 2);
    
    public static final String PERMISSION_PUBLISH_ACTIONS = "publish_actions";
    public static final String PERMISSION_USER_PHOTOS = "user_photos";

    /**
     * Bound to the thread that runs the static initializer, which init checks is the UI thread, so
     * postSoon work runs there.
     */
    Handler handler = new Handler();
    /**
     * onStatusOpened runs once on the next opened state and onTokenUpdated runs once on the next
     * success; call empties both when the session closes.
     */
    ArrayList<Runnable> onStatusOpened = new ArrayList<Runnable>();
    ArrayList<Runnable> onTokenUpdated = new ArrayList<Runnable>();
    ArrayList<OnGoalStatusListener> goalListeners = new ArrayList<OnGoalStatusListener>();
    
    /**
     * Guards the swap-and-run of the queues between call and the posted runnables.
     */
    ReentrantLock lock = new ReentrantLock();
    /**
     * State from the previous call; a second OPENED in a row is reported as failure.
     * OPENED_TOKEN_UPDATED is stored as OPENED.
     */
    SessionState prevState = SessionState.CLOSED;
    
    public enum GoalsEnum {
        login, getPicture, getPermissions, uploadPicture
    }
    
    public enum StatusEnum {
        failed, success
    }
    
    public interface OnGoalStatusListener {
        void onGoalStatusChanged(GoalsEnum goal, StatusEnum status);
    }
    
    /**
     * Returns false and adds nothing when the listener is already registered, so each listener is
     * notified once per event.
     */
    public boolean addOnGoalStatusListener(OnGoalStatusListener l) {
        if(!goalListeners.contains(l)) {
            goalListeners.add(l);
            return true;
        }
        return false;
    }
    public boolean removeOnGoalStatusListener(OnGoalStatusListener l) {
        return goalListeners.remove(l);
    }
    
    /**
     * Invoked from runnables that postSuccess and postFail post, so listeners run on the handler's
     * thread while the lock is held.
     */
    public void goalStatusChanged(GoalsEnum goal, StatusEnum status) {
        for(int i=0; i < goalListeners.size(); i++)
            goalListeners.get(i).onGoalStatusChanged(goal, status);
    }
    
    /**
     * mainGoal is the flow the user asked for and curGoal is the step in progress. postSuccess
     * reports success only when the two are equal, that is, after a retry has reached the flow's
     * final step.
     */
    static GoalsEnum curGoal;
    static GoalsEnum mainGoal;

    static FacebookHelper helper = null;
    /**
     * Builds the shared instance when the class is first loaded, so that first use must happen on
     * the UI thread for the ThreadUtils check in init.
     */
    static
    {
        init();
    }
    static void init() {
        if(helper == null) {
            ThreadUtils.assertOnUIThread();
            helper = new FacebookHelper();
        }
    }
    
    public static FacebookHelper getShared() {
        return helper;
    }
    
    public static Session.StatusCallback getStatusCallback() {
        return helper;
    }
    
    /**
     * Skips an entry that is already equal to one in the list; each anonymous Runnable is a new
     * object, so every call to a flow queues another one.
     */
    public static void addToList(List<Runnable> list, Runnable obj) {
        if(!list.contains(obj))
            list.add(obj);
    }

    public void addStatusOpened(Runnable run) {
        addToList(onStatusOpened, run);
    }

    public void addTokenUpdated(Runnable run) {
        addToList(onTokenUpdated, run);
    }
    
    /**
     * Opens a session only when there is none or it is closed; otherwise it does nothing and
     * curGoal keeps its value. With a request, the callback is attached to the request; without
     * one, it is passed directly.
     */
    public static void login(Activity act, Session.StatusCallback callback, Session.OpenRequest request) {
        if (Session.getActiveSession() == null || Session.getActiveSession().isClosed())
        {
            curGoal = GoalsEnum.login;
            if(request != null){
                request.setCallback(callback);
                Session.openActiveSession(act, true, request);
            } else {
                Session.openActiveSession(act, true, callback);
            }
        }
    }
    
    public static boolean isSessionOpen() {
        return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
    }
    
    /**
     * Same request-then-retry flow as getPicture, but it requires both user_photos and
     * friends_photos before starting the friend picker.
     */
    public static void getPictureOld(final Activity activity) {
        Log.d(TAG, "getPictureOld called");
        mainGoal = GoalsEnum.getPicture;
        
        boolean user_photos = isPermissionAcquired(PERMISSION_USER_PHOTOS);
        boolean friend_photos = isPermissionAcquired("friends_photos");
        if(user_photos && friend_photos){
            Log.d(TAG, "starting friends activity");
            curGoal = GoalsEnum.getPicture;
            Intent intent = new Intent(activity, FriendPickerActivity.class);
            // These extras set up the SDK picker fragment with a null user id, single selection
            // and no title bar.
            intent.putExtra("com.facebook.widget.FriendPickerFragment.UserId", (String)null);
            intent.putExtra("com.facebook.widget.FriendPickerFragment.MultiSelect", false);
            intent.putExtra("com.facebook.widget.PickerFragment.ShowTitleBar", false);
            activity.startActivityForResult(intent, REQUEST_FRIEND_PICKER);
        } else {
            Log.d(TAG, "asking permissions for user_photos and friends_photos");
            curGoal = GoalsEnum.getPermissions;
            // After the token update the permissions are checked again; if they are still missing,
            // an error dialog is shown instead of asking again.
            helper.addTokenUpdated(new Runnable() {
                @Override
                public void run() {
                    boolean user_photos = isPermissionAcquired(PERMISSION_USER_PHOTOS);
                    boolean friend_photos = isPermissionAcquired("friends_photos");
                    if(user_photos && friend_photos){
                        getPictureOld(activity);
                    } else {
                        DialogUtils.showOk(activity, R.string.dialogok_facebook_error_title, R.string.dialogok_facebook_photo_permission_fail);
                    }
                }
            });
            List<String> permisions = new ArrayList<String>();
            permisions.add(PERMISSION_USER_PHOTOS);
            permisions.add("friends_photos");
            // With a session, the extra read permissions are requested on it; without one, login
            // opens a new session asking for them. Both paths report back to helper.
            if(Session.getActiveSession() != null) {
                Log.d(TAG, "found active session");
                Session.NewPermissionsRequest newPermRequest =
                        new Session.NewPermissionsRequest(activity, permisions);
                newPermRequest.setCallback(helper);

                Session.getActiveSession().requestNewReadPermissions(newPermRequest);
            } else {
                Log.d(TAG, "no active session - going to open with user_photos and friends_photos permission");
                Session.OpenRequest openRequest = new Session.OpenRequest(activity);
                openRequest.setPermissions(permisions);
                openRequest.setCallback(helper);
                login(activity, helper, openRequest);
            }
        }
    }
    /**
     * When user_photos is missing, it is requested and a retry is queued. Once it is granted,
     * FriendPickerActivity starts, and onActivityResult turns its result into a
     * PhotoPickerActivity launch.
     */
    public static void getPicture(final Activity activity) {
        Log.d(TAG, "getPicture called");
        mainGoal = GoalsEnum.getPicture;
        
        boolean user_photos = isPermissionAcquired(PERMISSION_USER_PHOTOS);
        if(!user_photos) {
            Log.d(TAG, "asking permissions for user_photos");
            curGoal = GoalsEnum.getPermissions;
            helper.addTokenUpdated(new Runnable() {
                @Override
                public void run() {
                    boolean user_photos = isPermissionAcquired(PERMISSION_USER_PHOTOS);
                    if(user_photos){
                        getPicture(activity);
                    } else {
                        DialogUtils.showOk(activity, R.string.dialogok_facebook_error_title, R.string.dialogok_facebook_photo_permission_fail);
                    }
                }
            });
            List<String> permisions = new ArrayList<String>();
            permisions.add(PERMISSION_USER_PHOTOS);
            if(Session.getActiveSession() != null) {
                Log.d(TAG, "found active session");
                Session.NewPermissionsRequest newPermRequest =
                        new Session.NewPermissionsRequest(activity, permisions);
                newPermRequest.setCallback(helper);

                Session.getActiveSession().requestNewReadPermissions(newPermRequest);
            } else {
                Log.d(TAG, "no active session - going to login with user_photos permission");
                Session.OpenRequest openRequest = new Session.OpenRequest(activity);
                openRequest.setPermissions(permisions);
                openRequest.setCallback(helper);
                login(activity, helper, openRequest);
            }
        } else {
            Log.d(TAG, "starting friends activity");
            curGoal = GoalsEnum.getPicture;
            Intent intent = new Intent(activity, FriendPickerActivity.class);
            intent.putExtra("com.facebook.widget.FriendPickerFragment.UserId", (String)null);
            intent.putExtra("com.facebook.widget.FriendPickerFragment.MultiSelect", false);
            intent.putExtra("com.facebook.widget.PickerFragment.ShowTitleBar", false);
            activity.startActivityForResult(intent, REQUEST_FRIEND_PICKER);
        }
    }

    /**
     * Returns false when no session is open. Otherwise it compares the name case-insensitively
     * against each permission the session holds.
     */
    public static boolean isPermissionAcquired(String permission) {
        boolean permission_access = false;
        if(isSessionOpen()) {
            List<String> aquiredPermissions = Session.getActiveSession().getPermissions();
            int N = aquiredPermissions.size();
            for(int i=0; i < N; i++) {
                String check = aquiredPermissions.get(i);
                if(check.equalsIgnoreCase(permission)) {
                    permission_access = true;
                    break;
                }
            }
        }
        return permission_access;
    }

    public static void uploadPhotoOld(final Activity activity, final Bitmap photo) {
        uploadPhotoOld(activity, photo, null);
    }
    /**
     * Older upload path that asks for publish_stream. When no session exists, it opens one that
     * also asks for basic_info, and its queued retry re-enters this method directly.
     */
    public static void uploadPhotoOld(final Activity activity, final Bitmap photo, final String caption) {
        Log.d(TAG, "uploadPhoto(..)");
        mainGoal = GoalsEnum.uploadPicture;
        
        boolean publish = isPermissionAcquired("publish_stream");
        if(!publish) {
            
            Log.d(TAG, "asking permissions for publish_stream");
            curGoal = GoalsEnum.getPermissions;
            helper.addTokenUpdated(new Runnable() {
                @Override
                public void run() {
                    uploadPhotoOld(activity, photo, caption);
                }
            });
            List<String> permisions = new ArrayList<String>();
            if(Session.getActiveSession() != null) {
                Log.d(TAG, "found active session");
                permisions.add("publish_stream");
                Session.NewPermissionsRequest newPermRequest =
                        new Session.NewPermissionsRequest(activity, permisions);
                newPermRequest.setCallback(helper);

                Session.getActiveSession().requestNewPublishPermissions(newPermRequest);
            } else {
                Log.d(TAG, "no active session - going to open with public_stream permission");
                permisions.add("basic_info");
                Session.OpenRequest openRequest = new Session.OpenRequest(activity);
                openRequest.setPermissions(permisions);
                openRequest.setCallback(helper);
                login(activity, helper, openRequest);
            }
        } else {
            curGoal = GoalsEnum.uploadPicture;
            // PostImageTask performs the upload off the UI thread; the upload's own outcome is
            // handled in that task.
            new PostImageTask(photo, activity, caption).execute((Void[])null);
        }
    }

    public static void uploadPhoto(final Activity activity, final Bitmap photo) {
        uploadPhoto(activity, photo, null);
    }
    /**
     * Same request-then-retry pattern as getPicture, but it asks for publish_actions through
     * requestNewPublishPermissions, and the retry shows a publish-permission error dialog if the
     * permission is still absent.
     */
    public static void uploadPhoto(final Activity activity, final Bitmap photo, final String caption) {
        Log.d(TAG, "uploadPhoto called");
        mainGoal = GoalsEnum.uploadPicture;
        
        boolean publish_actions = isPermissionAcquired(PERMISSION_PUBLISH_ACTIONS);
        if(!publish_actions) {
            Log.d(TAG, "asking permissions for publish_actions");
            curGoal = GoalsEnum.getPermissions;
            helper.addTokenUpdated(new Runnable() {
                @Override
                public void run() {
                    boolean publish_actions = isPermissionAcquired(PERMISSION_PUBLISH_ACTIONS);
                    if(publish_actions) {
                        uploadPhoto(activity, photo, caption);
                    } else {
                        DialogUtils.showOk(activity, R.string.dialogok_facebook_error_title, R.string.dialogok_facebook_publish_permission_fail);
                    }
                }
            });
            List<String> permisions = new ArrayList<String>();
            permisions.add(PERMISSION_PUBLISH_ACTIONS);
            if(Session.getActiveSession() != null) {
                Log.d(TAG, "found active session");
                Session.NewPermissionsRequest newPermRequest =
                        new Session.NewPermissionsRequest(activity, permisions);
                newPermRequest.setCallback(helper);

                Session.getActiveSession().requestNewPublishPermissions(newPermRequest);
            } else {
                Log.d(TAG, "no active session - going to login with publish_actions permission");
                Session.OpenRequest openRequest = new Session.OpenRequest(activity);
                openRequest.setPermissions(permisions);
                openRequest.setCallback(helper);
                login(activity, helper, openRequest);
            }
        } else {
            curGoal = GoalsEnum.uploadPicture;
            new PostImageTask(photo, activity, caption).execute((Void[])null);
        }
    }
    
    /**
     * Returns true when the session or the picker chain consumed the result. The session sees the
     * result first. If the current step is login or getPermissions and the session has closed, for
     * example because the user declined, the method returns false. Results the session ignores are
     * then routed by request code.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        boolean r;
        if(Session.getActiveSession() == null)
            r = false;
        else {
            r = Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
            // A closed session during login or a permission request overrides whatever the session
            // returned, so the caller treats the result as unhandled.
            if((curGoal == GoalsEnum.login || curGoal == GoalsEnum.getPermissions) && Session.getActiveSession().isClosed()) {
                r = false;
            } else if(!r) {
                if (requestCode == REQUEST_FRIEND_PICKER) {
                    if (resultCode != Activity.RESULT_CANCELED) {
                        // FriendPickerActivity leaves the chosen user in a static field, which is
                        // read here; the friend's id is passed to the photo picker as the intent
                        // data.
                        GraphUser user = FriendPickerActivity.userSelected;
                        String id = user.getId();
                        //get the picture
                        Intent intent = new Intent(activity, PhotoPickerActivity.class);
                        intent.setData(Uri.parse(id));
                        activity.startActivityForResult(intent, REQUEST_PHOTO_PICKER);
                        r = true;
                    } else {
                        r = false;
                    }
                } else if (requestCode == REQUEST_PHOTO_PICKER && resultCode == Activity.RESULT_CANCELED) {
                    //photo picker was cancelled, start picking again
                    getPicture(activity);
                    r = true;
                }
            }
        }
        return r;
    }
    
    /**
     * Runs the list and then clears it. Callers hand in a list they have already swapped out, so
     * Runnables queued during the run go to the fresh list.
     */
    static void runList(ArrayList<Runnable> list) {
        for(int i=0; i < list.size(); i++)
            list.get(i).run();
        list.clear();
    }
    
    /**
     * A 1 ms delay runs the work after the current callback returns rather than inside it.
     */
    public void postSoon(Runnable run) {
        handler.postDelayed(run, 1);
    }

    /**
     * The token queue is swapped out before it runs, so a retry that queues again lands in the new
     * list. Example: uploadPhoto without permission sets curGoal to getPermissions. On the token
     * update, the retry calls uploadPhoto, which sets curGoal to uploadPicture, so the check that
     * follows sees it equal to mainGoal and reports success.
     */
    public void postSuccess(){
        postSoon(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                ArrayList<Runnable> list = onTokenUpdated;
                onTokenUpdated = new ArrayList<Runnable>();
                runList(list);
                if(mainGoal != null && mainGoal.equals(curGoal)) {
                    goalStatusChanged(mainGoal, StatusEnum.success);
                }
                lock.unlock();
            }
        });
    }

    /**
     * Drops pending retries at once. Listeners then get failed for the main goal unless the step
     * in progress is a plain login.
     */
    public void postFail() {
        onTokenUpdated.clear();
        postSoon(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                if(curGoal != null && !curGoal.equals(GoalsEnum.login) && mainGoal != null ) {
                    goalStatusChanged(mainGoal, StatusEnum.failed);
                }
                lock.unlock();
            }
        });
    }
    
    /**
     * OPENED_TOKEN_UPDATED counts as success. OPENED counts as success the first time and as
     * failure when the previous state was also OPENED, such as a permission request that ended
     * without a new token. Any opened state flushes onStatusOpened; a closed state empties both
     * queues.
     */
    public void call(Session session, SessionState state, Exception exception) {
        if(exception != null) {
            Log.d(TAG, "call - Exception: ");
            exception.printStackTrace();
        }
        lock.lock();
        Log.d(TAG, "SessionState = " + state.toString());
        if(state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            postSuccess();
        } else if(state.equals(SessionState.OPENED)) {
            if(prevState.equals(SessionState.OPENED)) {
                postFail();
            } else {
                postSuccess();
            }
        }
        
        if(state.isOpened()) {
            postSoon(new Runnable() {
                @Override
                public void run() {
                    lock.lock();
                    ArrayList<Runnable> list = onStatusOpened;
                    onStatusOpened = new ArrayList<Runnable>();
                    runList(list);
                    lock.unlock();
                }
            });
        }
        if(state.isClosed()) {
            onStatusOpened.clear();
            onTokenUpdated.clear();
            // With the active session cleared, later checks find no session and the flows open a
            // new one through login.
            Session.setActiveSession(null);
        }

        lock.unlock();
        // Updated after the lock is released. Storing OPENED_TOKEN_UPDATED as OPENED means a plain
        // OPENED that follows a token update counts as a repeat.
        prevState = state;
        if(prevState.equals(SessionState.OPENED_TOKEN_UPDATED))
            prevState = SessionState.OPENED;
    }
    
}
