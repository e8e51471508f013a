/*
 * Holds the views of the column_layout screen. inflate builds the view tree and passes it to bind,
 * which looks up each control by its id once and keeps it in a final field. Callers then reach the
 * back, next, accept and edit controls and the three column-count radio buttons without repeated
 * findViewById calls. getRoot returns the top LinearLayout, which is the view to place on screen.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.renvatro.android.AlertaDelta2.R;

/**
 * The views of layout column_layout.
 */
public final class ColumnLayoutBinding {

    private final LinearLayout rootView;
    public final AppCompatButton btnBack;
    public final AppCompatButton btnNext;
    public final AppCompatButton btnAccept;
    public final TextView btnEdit;
    public final RadioButton btnSingleColumn;
    public final RadioButton btnFourColumns;
    public final RadioButton btnSixColumns;

    private ColumnLayoutBinding(LinearLayout rootView, AppCompatButton btnBack, AppCompatButton btnNext,
                                AppCompatButton btnAccept, TextView btnEdit, RadioButton btnSingleColumn,
                                RadioButton btnFourColumns, RadioButton btnSixColumns) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnNext = btnNext;
        this.btnAccept = btnAccept;
        this.btnEdit = btnEdit;
        this.btnSingleColumn = btnSingleColumn;
        this.btnFourColumns = btnFourColumns;
        this.btnSixColumns = btnSixColumns;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ColumnLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false lets the parent supply the root's layout parameters
        // without adding it yet. The add below runs only when asked, so the root is added at most
        // once.
        View root = inflater.inflate(R.layout.column_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ColumnLayoutBinding bind(View rootView) {
        // The root must be the layout's LinearLayout or the cast throws ClassCastException. An id
        // absent from the tree leaves its field null rather than failing here.
        return new ColumnLayoutBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.btnBack),
                rootView.findViewById(R.id.btnNext),
                rootView.findViewById(R.id.btnAccept),
                rootView.findViewById(R.id.btnEdit),
                rootView.findViewById(R.id.btnSingleColumn),
                rootView.findViewById(R.id.btnFourColumns),
                rootView.findViewById(R.id.btnSixColumns));
    }
}
