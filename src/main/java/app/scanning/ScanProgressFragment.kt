package app.scanning

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renvatro.android.AlertaDelta2.R

/**
 * Scan page of the button pairing wizard. The wizard writes the scan's progress into its views.
 */
class ScanProgressFragment : Fragment() {

    companion object FACTORY {
        fun create(): ScanProgressFragment = ScanProgressFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_scan_progress, container, false)
}
