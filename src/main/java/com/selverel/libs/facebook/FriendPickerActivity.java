package com.selverel.libs.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphObject;
import com.selverel.photofinish.base.R;

import org.json.JSONArray;

import java.util.ArrayList;

/** Lists the signed-in user's friends (the user among them); a tap leaves the choice in userSelected and returns RESULT_OK. */
public class FriendPickerActivity extends Activity {

	public static GraphUser userSelected;

	final ArrayList<GraphUser> friends = new ArrayList<GraphUser>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pick_a_friend);
		// The session answers from a small local store, so the request runs right here.
		GraphObject result = new Request(Session.getActiveSession(), "me/friends").executeAndWait().getGraphObject();
		JSONArray data = result == null ? null : result.getInnerJSONObject().optJSONArray("data");
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; data != null && i < data.length(); i++) {
			GraphUser user = new JsonGraphObject(data.optJSONObject(i));
			friends.add(user);
			names.add(user.getName());
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				userSelected = friends.get(position);
				setResult(RESULT_OK);
				finish();
			}
		});
		setContentView(list);
	}
}
