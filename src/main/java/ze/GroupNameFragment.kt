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
 * Asks for the group's name. For a new group Next goes on to the tile layout; otherwise Accept
 * renames the group and Cancel goes back.
 */
class GroupNameFragment : Fragment() {

    companion object {
        private const val IS_NEW_GROUP = "is_new_group"

        fun newInstance(isNewGroup: Boolean): GroupNameFragment {
            val fragment = GroupNameFragment()
            val args = Bundle()
            args.putBoolean(IS_NEW_GROUP, isNewGroup)
            fragment.arguments = args
            return fragment
        }
    }

    private var isNewGroup = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isNewGroup = arguments?.getBoolean(IS_NEW_GROUP, true) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_group_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val nameListener = requireActivity() as GroupNameListener
        val navigationListener = requireActivity() as VideoGroupNavigationListener
        val title: TextView = view.findViewById(R.id.tvTitle)
        val nameInput: EditText = view.findViewById(R.id.etGroupName)
        val btnCancel: AppCompatButton = view.findViewById(R.id.btnCancel)
        val btnNext: AppCompatButton = view.findViewById(R.id.btnNext)

        nameInput.setText(nameListener.getGroupName())
        if (isNewGroup) {
            title.setText(R.string.video_group_new)
            btnNext.setText(R.string.video_group_next)
        } else {
            title.setText(R.string.video_group_name)
            btnNext.setText(R.string.accept)
        }
        btnNext.setOnClickListener {
            val name = nameInput.text.toString().trim()
            if (name.isEmpty()) {
                nameInput.error = getString(R.string.complete_all_fields)
            } else if (isNewGroup) {
                nameListener.onGroupCreated(name)
            } else {
                nameListener.onGroupRenamed(name)
            }
        }
        btnCancel.setOnClickListener {
            if (isNewGroup) navigationListener.onFinish() else navigationListener.onBackClick()
        }
    }
}
