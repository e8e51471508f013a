/*
 * Shows in a grid up to five images from MediaStore, newest by DATE_TAKEN first, and returns the
 * tapped image's file path to the caller as the "PATH" extra with RESULT_OK. onCreate runs
 * initViews, which wires the click handler and then loads the images right away, before calling
 * BaseActivity's initBaseViews. The items list is filled by loadImages and passed to the adapter,
 * and the click handler reads the entry at the tapped grid position from the same list.
 */
package com.renvatro.android.smartpanicsNG.features.common.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.GalleryItem;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import adapter.GalleryAdapter;

public class GalleryActivity extends BaseActivity {
    static final String TAG = GalleryActivity.class.getSimpleName();

    List<GalleryItem> items;
    GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        Log.d(TAG, "onCreate");

        initViews();
        initBaseViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadImages() {
        try {
            ContentResolver cr = getContentResolver();

            // A fresh list on each load, the same instance that is handed to the adapter below.
            items = new ArrayList<>();

            // The cursor is read by position: 1 is TITLE, 2 is DATA (the file path) and 5 is
            // DATE_TAKEN, so reordering this array breaks the reads below.
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_TAKEN
            };

            // Sorting newest first is what makes the first five rows the most recent images.
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            if (cursor != null) {
                int index = 0;

                // Only the five most recent images are listed
                if (cursor.moveToFirst()) {
                    do {
                        GalleryItem item = new GalleryItem(cursor.getString(1), cursor.getString(2), cursor.getLong(5));
                        items.add(item);
                        index++;
                    } while (cursor.moveToNext() && index < 5);
                }
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            GalleryAdapter adapter = new GalleryAdapter(this, items);
            gridView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initViews() {
        TextView tvTitle = findViewById(R.id.textView5);
        tvTitle.setText(getText(R.string.gallery).toString().toUpperCase());

        gridView = findViewById(R.id.list);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // items stays null only if loadImages failed before creating the list.
                if (items != null) {
                    GalleryItem item = items.get(position);

                    Intent i = new Intent();
                    // The path comes from the DATA column read at index 2.
                    i.putExtra("PATH", item.getPath());
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            }
        });

        loadImages();
    }
}
