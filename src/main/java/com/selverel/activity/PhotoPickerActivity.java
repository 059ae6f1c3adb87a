package com.selverel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Grid of the images in a folder (bundled assets when is_model_photos, else a file-system
 * folder); a tap returns the image's path as selected_file with RESULT_OK, Back cancels.
 */
public class PhotoPickerActivity extends Activity {

	final static String TAG = PhotoPickerActivity.class.getSimpleName();

	ArrayList<String> mPaths = new ArrayList<String>();
	/**
	 * One slot per entry of mPaths, sized after the listing. A null slot means the thumbnail is
	 * not decoded yet or its decode failed, so a failed decode is tried again whenever its cell is
	 * shown.
	 */
	Bitmap[] mThumbs;
	/**
	 * Thumbnail side in pixels: 100 dp times the density, e.g. 200 px at density 2.0. It sets the
	 * column width, the cell size and the decode budget.
	 */
	int mThumbSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String dir = getIntent().getStringExtra("input_directory");
		if (getIntent().getBooleanExtra("is_model_photos", false)) {
			try {
				for (String name : getAssets().list(dir)) {
					// The match ignores case and covers the whole name, so "A.JPG" and "b.jpeg"
					// pass but "c.gif" does not.
					if (name.toLowerCase().matches(".*\\.(jpe?g|png)"))
						mPaths.add("asset://" + dir + "/" + name);
				}
			} catch (IOException e) {
				// A listing failure leaves the grid empty, but the activity still opens.
				Log.e(TAG, "Could not list assets in " + dir, e);
			}
		} else {
			File[] files = new File(dir).listFiles(new FilePaths.ImageFilter());
			// listFiles gives null when dir is not a readable directory, which also leaves the
			// grid empty.
			if (files != null) {
				for (File f : files)
					mPaths.add(f.getPath());
			}
		}
		mThumbs = new Bitmap[mPaths.size()];
		mThumbSize = (int) (100 * getResources().getDisplayMetrics().density);

		GridView grid = new GridView(this);
		grid.setColumnWidth(mThumbSize);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.STRETCH_SPACING);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mPaths.size();
			}

			@Override
			public Object getItem(int position) {
				return mPaths.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = (ImageView) convertView;
				if (iv == null) {
					iv = new ImageView(PhotoPickerActivity.this);
					iv.setLayoutParams(new AbsListView.LayoutParams(mThumbSize, mThumbSize));
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				// decoded once, small enough to keep for the activity's life
				if (mThumbs[position] == null) {
					try {
						// The pixel budget is mThumbSize squared, e.g. 200 × 200 = 40000.
						mThumbs[position] = BitmapUtils.decode(mPaths.get(position),
								Bitmap.Config.RGB_565, false, mThumbSize * mThumbSize);
					} catch (IOException e) {
						Log.e(TAG, "Could not decode " + mPaths.get(position), e);
					}
				}
				// A null slot clears any image left in a recycled view.
				iv.setImageBitmap(mThumbs[position]);
				return iv;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("selected_file", mPaths.get(position)));
				finish();
			}
		});
		setContentView(grid);
	}
}
