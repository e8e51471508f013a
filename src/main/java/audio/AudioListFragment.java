/*
 * Shows one numbered row per recording URL handed in through newInstance; each row opens
 * AudioActivity with its own URL in EXTRA_MULTI_URL.
 */
package audio;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.AudioActivity;

import java.util.ArrayList;

/**
 * An event's recordings, one row each; a tap plays the recording in the audio player.
 */
public class AudioListFragment extends Fragment {

    private static final String ARG_URLS = "urls";

    /**
     * The URLs travel in the fragment's arguments, so they are still there when the system
     * recreates the fragment.
     */
    public static AudioListFragment newInstance(ArrayList<String> urls) {
        AudioListFragment fragment = new AudioListFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArrayList(ARG_URLS, urls);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout list = (LinearLayout) inflater.inflate(R.layout.fragment_audio_list, container, false);
        // The fragment must come from newInstance: the loop calls size on this list, so absent
        // arguments or a null list fail here.
        ArrayList<String> urls = requireArguments().getStringArrayList(ARG_URLS);
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            TextView row = (TextView) inflater.inflate(R.layout.item_audio_environment, list, false);
            // Rows count from 1: the third URL, at index 2, is labelled with 3.
            row.setText(getString(R.string.audio_number, i + 1));
            row.setOnClickListener(view -> startActivity(
                    new Intent(requireContext(), AudioActivity.class).putExtra(AudioActivity.EXTRA_MULTI_URL, url)));
            list.addView(row);
        }
        return list;
    }
}
