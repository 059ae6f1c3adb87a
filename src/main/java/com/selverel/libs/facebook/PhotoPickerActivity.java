/*
 * Runs a GetPhotosTask subclass that records whether the profile album was found and then, still
 * in the background, downloads every thumbnail. It keeps shown and thumbs the same length and
 * order. The task reports through the StatusListener methods: gotPhotos builds the grid from the
 * two lists or explains an empty result, and canceled just closes. The chosen photo's fullImage
 * address goes back as the result Uri.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.selverel.libs.PhoneCameraHelper;
import com.selverel.photofinish.base.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the profile-album photos of the user whose id is the intent data and returns the chosen photo's full image as
 * the result data (RESULT_OK). When nothing can be shown it says why and cancels.
 */
public class PhotoPickerActivity extends Activity implements GetPhotosTask.StatusListener {

    /**
     * One photo's two addresses: fullImage becomes the result, and thumb is downloaded for the
     * grid.
     */
    public static class Photo {
        public String fullImage;
        public String thumb;
    }

    /**
     * Set by the task's thread, read in gotPhotos once the task is done: whether the profile album was found, and the
     * photos that can be shown with their thumbnails.
     */
    boolean albumFound;
    /**
     * Filled in pairs with thumbs, and only after a thumbnail decoded, so index i in both lists is
     * the same photo.
     */
    final ArrayList<Photo> shown = new ArrayList<Photo>();
    final ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getData must not be null. Its string form is passed to the task.
        new GetPhotosTask(this, getIntent().getData().toString(), this) {
            @Override
            public String findProfileAlbum() {
                String id = super.findProfileAlbum();
                // Records the result of the base lookup so gotPhotos can tell a missing album from
                // an album with nothing to show.
                albumFound = id != null;
                return id;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The base work fills photos first, and the loop below reads it.
                super.doInBackground(params);
                // The thumbnails are web addresses, read here off the UI thread. The array is null-padded at the end;
                // photos whose thumbnail does not load are left out.
                for (int i = 0; photos != null && i < photos.length && photos[i] != null && !isCancelled(); i++) {
                    try {
                        // Each web address is downloaded under the cache name download.jpg and
                        // then decoded.
                        thumbs.add(PhoneCameraHelper.decodeFileForIP(photos[i].thumb, 0));
                        shown.add(photos[i]);
                    } catch (IOException e) {
                    }
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void gotPhotos(GetPhotosTask task) {
        if (shown.isEmpty()) {
            // Message choice: no album; otherwise no photos array at all; otherwise there were
            // photos but none could be shown.
            int message = !albumFound ? R.string.no_albums : task.photos == null ? R.string.no_profile_pics : R.string.facebook_pic_fail;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Cell side of 100 dp, e.g. 300 px at density 3.
        final int size = (int) (100 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(this);
        grid.setColumnWidth(size);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return thumbs.size();
            }

            @Override
            public Object getItem(int position) {
                return shown.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(PhotoPickerActivity.this);
                // Set on every call, recycled views included, so each cell keeps the same square
                // size.
                view.setLayoutParams(new GridView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageBitmap(thumbs.get(position));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // shown lines up with thumbs, so the photo returned is the one whose thumbnail was
                // tapped.
                setResult(RESULT_OK, new Intent().setData(Uri.parse(shown.get(position).fullImage)));
                finish();
            }
        });
        setContentView(grid);
    }

    @Override
    public void canceled(GetPhotosTask task) {
        // No result is set, so the caller sees RESULT_CANCELED.
        finish();
    }
}
