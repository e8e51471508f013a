/*
 * onCreate reads the URL list and the type label from the intent, builds a display name for each
 * URL, and binds the names to a ListView. List positions match the URL list, so a tap's position
 * picks the URL to open. The target screen is chosen at tap time by comparing the type label with
 * the string resources. The URL goes out under EXTRA_MULTI_URL, the key each viewer reads.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.AlertaDelta2.R;

import java.util.ArrayList;

/**
 * Lists several files of one kind: the addresses in EXTRA_MULTI_URL and the kind's label
 * (R.string.multi_audio, multi_video or multi_img) in EXTRA_MULTI_TYPE, which is the title. A tap
 * opens the file in the screen for its kind.
 */
public class MultimediaListActivity extends AppCompatActivity {

    public static final String EXTRA_MULTI_URL = "EXTRA_MULTI_URL";
    public static final String EXTRA_MULTI_TYPE = "EXTRA_MULTI_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimedia_list);
        String type = getIntent().getStringExtra(EXTRA_MULTI_TYPE);
        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_MULTI_URL);
        setTitle(type);

        ArrayList<String> names = new ArrayList<>();
        for (String url : urls) {
            // The last path segment is the file name, so a URL ending in /files/clip.mp3 gives
            // clip.mp3; it is null for a URL without a path.
            names.add(Uri.parse(url).getLastPathSegment());
        }
        ListView listView = findViewById(R.id.lvMultimedia);
        // Shown in place of the list when names is empty.
        listView.setEmptyView(findViewById(R.id.tvMultimediaEmpty));
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.item_multimedia, R.id.tvMultimediaName, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Any type other than the audio or video label, including a null type, falls back to
            // the image viewer.
            Class<?> screen = ImageViewActivity.class;
            if (getString(R.string.multi_audio).equals(type)) {
                screen = AudioActivity.class;
            } else if (getString(R.string.multi_video).equals(type)) {
                screen = VideoPlayerActivity.class;
            }
            startActivity(new Intent(this, screen).putExtra(EXTRA_MULTI_URL, urls.get(position)));
        });
    }
}
