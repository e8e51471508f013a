/*
 * Picasso loads the URL from the extra off the main thread and puts the decoded image into the
 * ImageView. If loading fails, the ic_multi_img drawable is shown instead.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.AlertaDelta2.R;
import com.squareup.picasso.Picasso;

/**
 * Shows one image, given by its address in EXTRA_MULTI_URL.
 */
public class ImageViewActivity extends AppCompatActivity {

    /**
     * Same key value as the other multimedia screens, so the list can pass one URL under the
     * shared name.
     */
    public static final String EXTRA_MULTI_URL = "EXTRA_MULTI_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_multimedia);
        ImageView imageView = findViewById(R.id.ivMultimedia);
        Picasso.with(this).load(getIntent().getStringExtra(EXTRA_MULTI_URL)).error(R.drawable.ic_multi_img).into(imageView);
    }
}
