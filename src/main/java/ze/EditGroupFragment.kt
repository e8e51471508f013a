/*
 * Lets the user rename a video group with one text field. The current name arrives through
 * newInstance's arguments. Accept passes the trimmed new name to the host activity as a
 * GroupNameListener, and Cancel calls its VideoGroupNavigationListener back handler. The host
 * activity must implement both interfaces, or the casts in onViewCreated throw.
 */
package ze

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.renvatro.android.AlertaDelta2.R

/**
 * Renames the group: the current name to edit, Accept to keep the new one, Cancel to go back.
 */
class EditGroupFragment : Fragment() {

    companion object {
        private const val GROUP_NAME = "group_name"

        /**
         * Keeping the name in the arguments preserves it when the fragment is recreated, which a
         * constructor parameter would not.
         */
        fun newInstance(groupName: String): EditGroupFragment {
            val fragment = EditGroupFragment()
            val args = Bundle()
            args.putString(GROUP_NAME, groupName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_group_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException here if the activity lacks either interface.
        val nameListener = requireActivity() as GroupNameListener
        val navigationListener = requireActivity() as VideoGroupNavigationListener
        val title: TextView = view.findViewById(R.id.tvTitle)
        val nameInput: EditText = view.findViewById(R.id.etGroupName)
        val btnCancel: AppCompatButton = view.findViewById(R.id.btnCancel)
        val btnAccept: AppCompatButton = view.findViewById(R.id.btnNext)

        // The layout is shared with GroupListFragment, so the title and button label are set here
        // for renaming.
        title.setText(R.string.video_group_name)
        btnAccept.setText(R.string.accept)
        // Without arguments the field starts empty.
        nameInput.setText(arguments?.getString(GROUP_NAME) ?: "")
        btnAccept.setOnClickListener {
            val name = nameInput.text.toString().trim()
            // A blank name, such as "   " trimmed to "", shows an error on the field and reports
            // nothing.
            if (name.isEmpty()) {
                nameInput.error = getString(R.string.complete_all_fields)
            } else {
                nameListener.onGroupRenamed(name)
            }
        }
        btnCancel.setOnClickListener { navigationListener.onBackClick() }
    }
}
