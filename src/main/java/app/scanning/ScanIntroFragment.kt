package app.scanning

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renvatro.android.AlertaDelta2.R

/**
 * First page of the button pairing wizard: what to do before the scan.
 */
class ScanIntroFragment : Fragment() {

    companion object FACTORY {
        fun create(): ScanIntroFragment = ScanIntroFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_scan_intro, container, false)
}
