/*
 * Inflates dialog_permission and finds each of its views by id once, in the constructor. These are
 * the title, explanation, steps heading, three numbered step rows and two card buttons, each kept
 * in a final field. Callers use getRoot as the dialog's content and fill the texts or attach click
 * listeners through the fields.
 */
package eb;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.renvatro.android.AlertaDelta2.R;

/**
 * The views of layout dialog_permission, looked up once after inflating it (a view binding).
 */
public final class DialogPermissionBinding {

    private final View rootView;
    public final TextView tvTitle;
    public final TextView tvExplanation;
    public final TextView tvStepstitle;
    public final TextView tvNumber1;
    public final TextView tvNumber2;
    public final TextView tvNumber3;
    public final TextView tvIndication1;
    public final TextView tvIndication2;
    public final TextView tvIndication3;
    public final CardView btnDone;
    public final CardView btnConfig;

    /**
     * Any id absent from the inflated layout leaves its field null.
     */
    private DialogPermissionBinding(View rootView) {
        this.rootView = rootView;
        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvExplanation = rootView.findViewById(R.id.tvExplanation);
        tvStepstitle = rootView.findViewById(R.id.tvStepstitle);
        tvNumber1 = rootView.findViewById(R.id.tvNumber1);
        tvNumber2 = rootView.findViewById(R.id.tvNumber2);
        tvNumber3 = rootView.findViewById(R.id.tvNumber3);
        tvIndication1 = rootView.findViewById(R.id.tvIndication1);
        tvIndication2 = rootView.findViewById(R.id.tvIndication2);
        tvIndication3 = rootView.findViewById(R.id.tvIndication3);
        btnDone = rootView.findViewById(R.id.btnDone);
        btnConfig = rootView.findViewById(R.id.btnConfig);
    }

    public View getRoot() {
        return rootView;
    }

    public static DialogPermissionBinding inflate(LayoutInflater inflater) {
        // With a null parent the view is not attached and takes no layout parameters from a
        // container. It can then be handed to a dialog, which decides its size.
        return new DialogPermissionBinding(inflater.inflate(R.layout.dialog_permission, null, false));
    }
}
