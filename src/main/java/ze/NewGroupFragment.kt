/*
 * Shows a saved group's name and passes each button tap to the host activity. The host must
 * implement GroupNameListener, GroupSelectionListener and VideoGroupNavigationListener, or the
 * casts in onViewCreated throw ClassCastException when the view is built. newInstance stores the
 * name in the fragment's arguments. onViewCreated prefers the host's current name and falls back
 * to that argument.
 */
package ze

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.renvatro.android.AlertaDelta2.R

/**
 * The screen of a saved group: its name, and the way to its name, tile layout and cameras, to
 * deleting it, and out.
 */
class NewGroupFragment : Fragment() {

    companion object {
        private const val GROUP_NAME = "group_name"

        /**
         * The name goes into the arguments Bundle rather than a constructor parameter, so the
         * system keeps it when it recreates the fragment.
         */
        fun newInstance(groupName: String): NewGroupFragment {
            val fragment = NewGroupFragment()
            val args = Bundle()
            args.putString(GROUP_NAME, groupName)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_group_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val nameListener = requireActivity() as GroupNameListener
        val selectionListener = requireActivity() as GroupSelectionListener
        val navigationListener = requireActivity() as VideoGroupNavigationListener

        // The name is read from the host each time, so a rename shows on return.
        val groupName: TextView = view.findViewById(R.id.tvGroupName)
        // An empty name from the host falls back to the argument given to newInstance; with no
        // arguments at all the label is blank.
        groupName.text = nameListener.getGroupName().ifEmpty { arguments?.getString(GROUP_NAME) ?: "" }

        // Close, done and delete go to the navigation host, and the three edit buttons go to the
        // selection host.
        view.findViewById<View>(R.id.btnClose).setOnClickListener { navigationListener.onClose() }
        view.findViewById<AppCompatButton>(R.id.btnName).setOnClickListener { selectionListener.onGroupNameRequested() }
        view.findViewById<AppCompatButton>(R.id.btnLayout).setOnClickListener { selectionListener.onViewTypeRequested() }
        view.findViewById<AppCompatButton>(R.id.btnCameras).setOnClickListener { selectionListener.showCameraSelection() }
        view.findViewById<AppCompatButton>(R.id.btnDone).setOnClickListener { navigationListener.onDone() }
        view.findViewById<AppCompatButton>(R.id.btnDelete).setOnClickListener { navigationListener.onDeleteGroup() }
    }
}
