/*
 * Holds the camera_selection screen's three buttons and its list, found by id once from the root,
 * so the screen wires clicks and the adapter through these fields. inflate builds the layout and
 * bind does the lookups, so a view already inflated elsewhere can use bind alone.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;

/**
 * The views of layout camera_selection.
 */
public final class CameraSelectionBinding {

    private final RelativeLayout rootView;
    public final AppCompatButton btnBack;
    public final AppCompatButton btnDone;
    public final AppCompatButton btnCancel;
    public final RecyclerView recyclerView;

    private CameraSelectionBinding(RelativeLayout rootView, AppCompatButton btnBack, AppCompatButton btnDone,
                                   AppCompatButton btnCancel, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnDone = btnDone;
        this.btnCancel = btnCancel;
        this.recyclerView = recyclerView;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static CameraSelectionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.camera_selection, parent, false);
        // Attaching is done here by addView rather than by the inflater, so parent must be
        // non-null when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CameraSelectionBinding bind(View rootView) {
        // The root must be a RelativeLayout or the cast fails; an id missing from the layout
        // leaves its field null.
        return new CameraSelectionBinding((RelativeLayout) rootView,
                rootView.findViewById(R.id.btnBack),
                rootView.findViewById(R.id.btnDone),
                rootView.findViewById(R.id.btnCancel),
                rootView.findViewById(R.id.recyclerView));
    }
}
