/*
 * Sends the friends request in onCreate and builds the whole screen in its callback. The names
 * fill a plain text list, and the tap handler reads the same users list by position. The choice
 * goes back through the static userSelected field instead of the result intent, so the caller
 * reads that field after RESULT_OK.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.selverel.photofinish.base.R;

import java.util.ArrayList;
import java.util.List;

/** Lists the signed-in user's friends (the user among them); a tap leaves the choice in userSelected and returns RESULT_OK. */
public class FriendPickerActivity extends Activity {

    /**
     * Static, so it outlives this activity and keeps the last choice until the next tap replaces
     * it.
     */
    public static GraphUser userSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pick_a_friend);
        // The request runs off the UI thread; the list shows once it answers (empty when it failed).
        Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(final List<GraphUser> users, Response response) {
                ArrayList<String> names = new ArrayList<String>();
                // A null users list leaves the list empty, so no tap can reach users below.
                for (int i = 0; users != null && i < users.size(); i++)
                    names.add(users.get(i).getName());
                ListView list = new ListView(FriendPickerActivity.this);
                list.setAdapter(new ArrayAdapter<String>(FriendPickerActivity.this, android.R.layout.simple_list_item_1, names));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions match because the names were added in the order of users, one
                        // per user.
                        userSelected = users.get(position);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                setContentView(list);
            }
        }).executeAsync();
    }
}
