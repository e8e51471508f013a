/*
 * Shows a scanning status screen by inflating a fixed layout and giving its three text views one
 * color read from a string resource. newInstance attaches an empty arguments bundle, and
 * onCreateView binds the views into lateinit fields.
 */
package app.scanning

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renvatro.android.AlertaDelta2.R

class ScanningValrtFragment : Fragment() {

    companion object {

        fun newInstance(): ScanningValrtFragment {
            val args = Bundle()
            val fragment = ScanningValrtFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Tag used for the lifecycle log message in onCreateView.
         */
        private val TAG: String = ScanningValrtFragment::class.java.simpleName
    }

    private lateinit var textView5: TextView
    private lateinit var textViewExplicacionPair: TextView
    private lateinit var stateValrt: TextView

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        Log.d(TAG,"onCreate")

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val view: ViewGroup = inflater.inflate(R.layout.fragment_scanning_valrt, container, false) as ViewGroup
        with(view) {
            // The !! throws if the layout has no view with this id, so the layout and these ids
            // must stay in step.
            textView5 = findViewById<TextView>(R.id.textView5)!!
            textViewExplicacionPair = findViewById<TextView>(R.id.textViewExplicacionPair)!!
            stateValrt = findViewById<TextView>(R.id.stateValrt)!!

            // Color.parseColor throws IllegalArgumentException unless the resource holds a color
            // string such as "#RRGGBB".
            textView5.setTextColor(Color.parseColor(getString(R.string.text_color)))
            textViewExplicacionPair.setTextColor(Color.parseColor(getString(R.string.text_color)))
            stateValrt.setTextColor(Color.parseColor(getString(R.string.text_color)))

        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }
}
