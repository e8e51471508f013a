/*
 * Holds the views of the fragment_security screen. inflate creates the tree from the layout and
 * passes it to bind, which finds each view by id once and stores it in a public final field. Those
 * views are the accept card, the close image, four option switches and the biometric switch.
 * getRoot gives the LinearLayout root, for a fragment's onCreateView to return or for a caller to
 * add to a container.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.renvatro.android.AlertaDelta2.R;

/**
 * The views of layout fragment_security.
 */
public final class FragmentSecurityBinding {

    private final LinearLayout rootView;
    public final CardView btnAccept;
    public final ImageView btnCerrar;
    public final SwitchCompat checkApplicationStarts;
    public final SwitchCompat checkAlarmStarts;
    public final SwitchCompat checkAlarmRestoration;
    public final SwitchCompat checkConfiguration;
    public final SwitchCompat scBiometria;

    private FragmentSecurityBinding(LinearLayout rootView, CardView btnAccept, ImageView btnCerrar,
                                    SwitchCompat checkApplicationStarts, SwitchCompat checkAlarmStarts,
                                    SwitchCompat checkAlarmRestoration, SwitchCompat checkConfiguration,
                                    SwitchCompat scBiometria) {
        this.rootView = rootView;
        this.btnAccept = btnAccept;
        this.btnCerrar = btnCerrar;
        this.checkApplicationStarts = checkApplicationStarts;
        this.checkAlarmStarts = checkAlarmStarts;
        this.checkAlarmRestoration = checkAlarmRestoration;
        this.checkConfiguration = checkConfiguration;
        this.scBiometria = scBiometria;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentSecurityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters here. The view joins the parent below, and
        // only when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_security, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentSecurityBinding bind(View rootView) {
        // The cast needs the layout's root to be a LinearLayout. Any id missing from the tree
        // yields a null field instead of an error.
        return new FragmentSecurityBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.btnAccept),
                rootView.findViewById(R.id.btnCerrar),
                rootView.findViewById(R.id.checkApplicationStarts),
                rootView.findViewById(R.id.checkAlarmStarts),
                rootView.findViewById(R.id.checkAlarmRestoration),
                rootView.findViewById(R.id.checkConfiguration),
                rootView.findViewById(R.id.scBiometria));
    }
}
