/*
 * Inflates the last wizard page. create stores the given type in the fragment's arguments, which
 * Android hands back when it recreates the fragment.
 */
package app.scanning

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renvatro.android.AlertaDelta2.R

/**
 * Last page of the button pairing wizard, where the wizard forgets the paired buttons.
 */
class ScanResultFragment : Fragment() {

    companion object FACTORY {
        fun create(type: Int): ScanResultFragment {
            val fragment = ScanResultFragment()
            // A reader of the arguments must use the key "type"; nothing in this class reads it.
            fragment.arguments = Bundle().apply { putInt("type", type) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_scan_result, container, false)
}
