/*
 * Holds the views of one camera_item row, found by id once, so an adapter can set the title,
 * subtitle and check state without further lookups. inflate builds the row and bind does the
 * lookups on an existing root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;

/**
 * The views of layout camera_item.
 */
public final class CameraItemBinding {

    private final LinearLayout rootView;
    public final TextView tvTitle;
    public final TextView tvSubtitle;
    public final CheckBox checkBox;

    private CameraItemBinding(LinearLayout rootView, TextView tvTitle, TextView tvSubtitle, CheckBox checkBox) {
        this.rootView = rootView;
        this.tvTitle = tvTitle;
        this.tvSubtitle = tvSubtitle;
        this.checkBox = checkBox;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static CameraItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach the view; the attach, when asked for, is done by addView,
        // so parent must be non-null in that case.
        View root = inflater.inflate(R.layout.camera_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CameraItemBinding bind(View rootView) {
        // The root must be a LinearLayout or the cast fails; an id missing from the layout leaves
        // its field null.
        return new CameraItemBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.tvTitle),
                rootView.findViewById(R.id.tvSubtitle),
                rootView.findViewById(R.id.checkBox));
    }
}
