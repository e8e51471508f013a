/*
 * Shows a full-width dialog that explains how to grant location permission and reports which of
 * its two buttons was pressed. The companion's show builds a new dialog and dismisses the previous
 * one it tracked. onCreate inflates the layout, widens the window, copies the binding's views into
 * fields, fills them from string resources and then attaches the click handlers. Each instruction
 * line is built by appending a bold phrase to its sentence.
 */
package app.alerts

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.renvatro.android.AlertaDelta2.R
import eb.DialogPermissionBinding

/**
 * The listener receives true when the settings button is pressed and false when the done button is
 * pressed, and both buttons also dismiss the dialog.
 */
class LocationPermissionDialog(context: Context, private val listener: (configPermissionsPressed: Boolean) -> Unit)
    : Dialog(context, R.style.CustomDialogTheme) {

    companion object {
        /**
         * Holds the most recently created dialog so that show can dismiss it before building the
         * next one, so at most one dialog is tracked at a time.
         */
        private var instance: LocationPermissionDialog? = null

        fun show(context: Context, listener: (configPermissionsPressed: Boolean) -> Unit): LocationPermissionDialog {
            // On the first call instance is null and nothing is dismissed; on later calls the
            // earlier dialog is closed rather than left stacked under the new one.
            instance?.dismiss()

            instance = LocationPermissionDialog(context, listener)

            // The dialog is constructed and returned here but Dialog.show is not called, so it
            // becomes visible only when the returned object is shown.
            return instance!!
        }
    }

    /**
     * Assigned in onCreate, and bindViews copies every view field from it, so none of these fields
     * can be read before onCreate has run.
     */
    private lateinit var binding: DialogPermissionBinding
    private lateinit var tvTitle: TextView
    private lateinit var tvParagraph: TextView
    private lateinit var tvTitle2: TextView
    private lateinit var tvNumber1: TextView
    private lateinit var tvNumber2: TextView
    private lateinit var tvNumber3: TextView
    private lateinit var tvInstruction1: TextView
    private lateinit var tvInstruction2: TextView
    private lateinit var tvInstruction3: TextView
    private lateinit var btnDone: CardView
    private lateinit var btnConfig: CardView

    private fun bindViews() {
        tvTitle = binding.tvTitle
        tvParagraph = binding.tvExplanation
        tvTitle2 = binding.tvStepstitle
        tvNumber1 = binding.tvNumber1
        tvNumber2 = binding.tvNumber2
        tvNumber3 = binding.tvNumber3
        tvInstruction1 = binding.tvIndication1
        tvInstruction2 = binding.tvIndication2
        tvInstruction3 = binding.tvIndication3
        btnDone = binding.btnDone
        btnConfig = binding.btnConfig
    }

    /**
     * Joins text and highlight with a single space, then bolds the first place the highlight
     * occurs in the joined string.
     */
    private fun buildHighlightedText(text: String, highlight: String): SpannableString {
        val fullText = SpannableString(text).toString() + " " + SpannableString(highlight).toString()
        val result = SpannableString(fullText)
        val highlightText = SpannableString(highlight).toString()

        // indexOf returns the first match, so with text "Open Settings" and highlight "Settings"
        // the joined string is "Open Settings Settings", start is 5, and the bold lands inside
        // text rather than on the appended phrase.
        val start = result.indexOf(highlightText)
        val end = start + highlightText.length

        // With the exclusive-inclusive flag, characters inserted right after the phrase also
        // become bold, but characters inserted right before it do not.
        result.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        return result
    }

    private fun populateText() {
        // The app name fills the placeholder in the paragraph and in the first instruction's
        // format strings.
        val appName = context.resources.getString(R.string.app_name)

        tvTitle.text = context.resources.getString(R.string.permissions_ubication_title)
        tvParagraph.text = context.resources.getString(R.string.permissions_ubication_paragraph, appName)
        tvTitle2.text = context.resources.getString(R.string.permissions_ubication_title2)
        tvNumber1.text = context.resources.getString(R.string.permissions_ubication_step1)
        tvNumber2.text = context.resources.getString(R.string.permissions_ubication_step2)
        tvNumber3.text = context.resources.getString(R.string.permissions_ubication_step3)

        val text1 = context.resources.getString(R.string.permissions_ubication_text1, appName)
        val text1_bold = context.resources.getString(R.string.permissions_ubication_text1_1)
        tvInstruction1.text = buildHighlightedText(text1, text1_bold)

        val text2 = context.resources.getString(R.string.permissions_ubication_text2)
        val text2_bold = context.resources.getString(R.string.permissions_ubication_text2_2)
        tvInstruction2.text = buildHighlightedText(text2, text2_bold)

        val text3 = context.resources.getString(R.string.permissions_ubication_text3)
        val text3_bold = context.resources.getString(R.string.permissions_ubication_text3_3)
        tvInstruction3.text = buildHighlightedText(text3, text3_bold)
    }

    private fun bindClickListeners() {
        btnDone.setOnClickListener{ onDoneClicked(it) }
        btnConfig.setOnClickListener{ onConfigClicked(it) }
    }

    private fun onDoneClicked(view: View) {
        dismiss()
        // The dialog is dismissed before the listener is called with false.
        listener(false)
    }

    private fun onConfigClicked(view: View) {
        // Unlike the done button, the listener is called with true while the dialog is still
        // showing, and the dialog is dismissed only afterwards.
        listener(true)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = DialogPermissionBinding.inflate(inflater)

        setContentView(binding.root)

        // Setting the width to MATCH_PARENT makes the dialog span the screen width instead of the
        // width its theme would give it.
        val params = window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        window!!.attributes = params

        // This order is required because populateText and bindClickListeners read the lateinit
        // fields that bindViews assigns.
        bindViews()
        populateText()
        bindClickListeners()
    }
}
