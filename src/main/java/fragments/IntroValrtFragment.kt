package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renvatro.android.AlertaDelta2.R

/**
 * First page of the V.ALRT pairing: what to do before the scan.
 */
class IntroValrtFragment : Fragment() {

    companion object {
        fun newInstance(): IntroValrtFragment = IntroValrtFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_intro_valrt, container, false)
}
