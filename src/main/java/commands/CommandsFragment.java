package commands;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;

/**
 * The user's commands ("Mis comandos"), opened from Home's side menu or its shortcut in the
 * function container. Nothing in the app defines a command, so the screen says there are none.
 */
public class CommandsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_commands, container, false);
    }
}
