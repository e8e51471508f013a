/*
 * Walks the user through adding one group member in three steps inside a single layout: an
 * indications panel, a name and phone form, and a QR code panel, switched by changing the
 * visibility of tvIndications, nsvData and nsvQRMember. The form can be filled by hand or from a
 * picked contact; picking first needs the contacts permissions, asked for with request code 1, and
 * the pick result comes back with request code 1000. When the form is accepted, the server ip and
 * port, the name, the phone and, if both are set, the account and group ids are joined into a path
 * string and drawn as a QR bitmap. onViewCreated must set ip and port before bindViews attaches
 * the handler that reads them.
 */
package com.renvatro.android.smartpanicsNG.features.tgroup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.renvatro.android.AlertaDelta2.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication

import group.GroupMember
import logging.DebugLogger
import utils.AppUtils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Hashtable
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 */
class ConfigureGroupFragment : Fragment() {
    /**
     * Filled from the application's server config in onViewCreated and used only to build the QR
     * path.
     */
    private lateinit var ip: String
    private lateinit var port: String
    private lateinit var svParent: ScrollView
    private lateinit var inputName: AppCompatEditText
    private lateinit var inputTelefono: AppCompatEditText
    private lateinit var tvIndications: TextView
    private lateinit var dataLayout: LinearLayout
    private lateinit var nsvData: NestedScrollView
    private lateinit var pending: TextView
    private lateinit var btnVolver: CardView
    private lateinit var btnComenzar: CardView
    private lateinit var btnSiguiente: CardView
    private lateinit var nsvQRMember: NestedScrollView
    private lateinit var ivQR: ImageView
    private lateinit var buttonContact: CardView
    private lateinit var tvTitleButton: TextView
    /**
     * Recolors the next button whenever either input changes; it only changes color, because the
     * click handler checks the fields again itself.
     */
    private val inputWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            if (inputName.text.toString().isNotEmpty() && inputTelefono.text.toString().isNotEmpty()) {
                // Both fields are non-empty, so the button gets the active color.
                btnSiguiente.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor))
            } else {
                btnSiguiente.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled))
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Returns only the contact permissions not yet granted, so an empty list means the picker can
     * be opened right away.
     */
    private fun getPermissions(): ArrayList<String> {
        val required: ArrayList<String> = ArrayList()
        required.add(Manifest.permission.READ_CONTACTS)
        required.add(Manifest.permission.WRITE_CONTACTS)
        val pending: ArrayList<String> = ArrayList()
        for (permission in required) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    permission
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                pending.add(permission)
            }
        }
        return pending
    }

    /**
     * Request code 1 is the value onRequestPermissionsResult checks for before it handles the
     * result.
     */
    private fun requestPermission(arrayList: ArrayList<String>) {
        val pending = arrayList.toTypedArray()
        ActivityCompat.requestPermissions(
            requireActivity(),
            pending,
            1
        )
    }

    /**
     * Draws the QR image as a square whose side is 7/8 of the smaller display dimension; e.g. a
     * 1080 by 2340 display gives 1080 * 7 / 8 = 945. Error correction level H lets the code still
     * scan if part of it is damaged.
     */
    @Throws(WriterException::class)
    private fun showQrCode(myCodeText: String) {
        val hintMap = Hashtable<EncodeHintType, ErrorCorrectionLevel>()
        hintMap[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
        val writer = QRCodeWriter()
        val windowManager = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val smallerDimension: Int
        val width: Int = display.width
        val height: Int = display.height

        smallerDimension = if (width < height) {
            width * 7 / 8
        } else {
            height * 7 / 8
        }

        val bitMatrix = writer.encode(
            myCodeText,
            BarcodeFormat.QR_CODE,
            smallerDimension,
            smallerDimension
        )

        // The matrix size is read back instead of reusing smallerDimension, so the pixel array
        // always matches what the writer returned.
        val w: Int = bitMatrix.width
        val h: Int = bitMatrix.height
        val pixels = IntArray(w * h)

        for (y in 0 until h) {
            // Row-major layout: pixel (x, y) is at index y * w + x, which is the stride setPixels
            // is given below.
            val offset = y * w

            for (x in 0 until w) {
                pixels[offset + x] = if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }

        val qrBitmap: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        qrBitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        ivQR.setImageBitmap(qrBitmap)
        // Moves to the QR step: the title now reads finish, and btnComenzar comes back to close
        // the fragment.
        tvTitleButton.setText(R.string.finish)
        nsvData.visibility = View.GONE
        nsvQRMember.visibility = View.VISIBLE
        btnSiguiente.visibility = View.GONE
        btnComenzar.visibility = View.VISIBLE
    }

    /**
     * Looks up every view and attaches all click and text listeners. The lateinit view fields are
     * unusable until this runs.
     */
    private fun bindViews(view: View) {
        svParent = view.findViewById(R.id.svParent)
        tvIndications = view.findViewById(R.id.tvIndications)
        nsvData = view.findViewById(R.id.nsvData)
        dataLayout = view.findViewById(R.id.llData)
        btnVolver = view.findViewById(R.id.btnVolver)
        btnComenzar = view.findViewById(R.id.btnComenzar)
        btnSiguiente = view.findViewById(R.id.btnSiguiente)
        inputName = view.findViewById(R.id.inputName)
        inputTelefono = view.findViewById(R.id.inputTelefono)
        pending = view.findViewById(R.id.txtPending)
        view.findViewById<ImageView>(R.id.btnCerrar).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        nsvQRMember = view.findViewById(R.id.nsvQRMember)
        ivQR = view.findViewById(R.id.ivQR)
        tvTitleButton = view.findViewById(R.id.tvTitleButton)
        buttonContact = view.findViewById(R.id.buttonContact)
        // If any contact permission is missing, only the permission request runs, and the user has
        // to tap again after granting to open the picker.
        buttonContact.setOnClickListener {
            if (getPermissions().size > 0) {
                requestPermission(getPermissions())
            } else {
                val pickContactIntent = Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI
                )
                startActivityForResult(
                    pickContactIntent,
                    1000
                )
            }
        }
        // On the indications panel this opens the form. In the QR step tvIndications is hidden, so
        // the same button pops the fragment and acts as finish.
        btnComenzar.setOnClickListener {
            svParent.scrollTo(0, 0)
            if (tvIndications.isShown) {
                tvIndications.visibility = View.GONE
                nsvData.visibility = View.VISIBLE
                btnComenzar.visibility = View.GONE
                btnVolver.visibility = View.VISIBLE
                btnSiguiente.visibility = View.VISIBLE
            } else {
                parentFragmentManager.popBackStack()
            }
        }
        // From the QR step this goes back to the form and drops the bitmap; from the form it goes
        // back to the indications panel.
        btnVolver.setOnClickListener {
            svParent.scrollTo(0, 0)
            if (nsvQRMember.isShown) {
                nsvQRMember.visibility = View.GONE
                nsvData.visibility = View.VISIBLE
                btnComenzar.visibility = View.GONE
                btnSiguiente.visibility = View.VISIBLE
                tvTitleButton.setText(R.string.start_button)
                ivQR.setImageDrawable(null)
            } else {
                nsvData.visibility = View.GONE
                tvIndications.visibility = View.VISIBLE
                btnVolver.visibility = View.GONE
                btnSiguiente.visibility = View.GONE
                btnComenzar.visibility = View.VISIBLE
            }
        }
        inputName.addTextChangedListener(inputWatcher)
        inputTelefono.addTextChangedListener(inputWatcher)
        // The pending count is the allowed maximum plus one (the user) minus the members, clamped
        // at zero. A zero count disables both inputs and the next button, and the next click
        // handler is never attached.
        var nPending: Int = GroupMember.getMaxGroupMembersAllowed() + 1 - GroupMember.nMembers
        if (nPending < 0) {
            nPending = 0
        }
        pending.setText(getString(R.string.pending_associations_android) + " " + nPending)
        if (nPending <= 0) {
            inputName.setEnabled(false)
            inputTelefono.setEnabled(false)
            btnSiguiente.setEnabled(false)
        } else {
            btnSiguiente.setOnClickListener {
                svParent.scrollTo(0, 0)
                if (inputName.text.toString().isNotEmpty() && inputTelefono.text.toString().isNotEmpty()
                ) {
                    // The 14-character stamp is split into its yyyyMMdd and HHmmss parts for the
                    // logger's date and time arguments.
                    val date = SimpleDateFormat(
                        "yyyyMMddHHmmss", Locale.US
                    ).format(Date())
                    // Single quotes in the name and phone are doubled before they are logged.
                    DebugLogger().log(
                        "GROUP MEMBER CONFIGURED. NAME: " + inputName.text.toString()
                            .replace("'", "''") + ", PHONE: " + inputTelefono.text.toString()
                            .replace("'", "''"), date.substring(0, 8),
                        date.substring(8, 14), "", "", ""
                    )
                    // The path has the form /ip:port/name/phone. The name and phone are inserted
                    // as typed, without escaping.
                    var url = "/" + ip + ":" + port + "/" + inputName.text + "/" + inputTelefono.text
                    val accountId = RenvaTroApplication.getReaderConfig().accountId
                    val grupoId = RenvaTroApplication.getReaderConfig().grupoId
                    // The ids are added only when both are non-empty; a single one is never
                    // appended alone.
                    if (accountId.isNotEmpty() && grupoId.isNotEmpty()) {
                        url = "$url/$accountId/$grupoId"
                    }
                    // If encoding fails, the trace is printed and the views are left on the form
                    // step.
                    try {
                        showQrCode(url)
                    } catch (e: WriterException) {
                        e.printStackTrace()
                    }
                } else {

                    Toast.makeText(
                        requireContext(),
                        getString(R.string.complete_all_fields),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
    /**
     * ip and port are set before bindViews so the next click handler never reads an uninitialized
     * lateinit field.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ip = RenvaTroApplication.getServerConfig().ip
        port = RenvaTroApplication.getServerConfig().port.toString()
        Log.d("ConfigureGroupActivity", "@_ onCreate Configure Group Activity")
        bindViews(view)
    }

    /**
     * Handles only a successful contact pick, request code 1000. It copies the contact's name and
     * its first phone number into the form.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1000 && resultCode == AppCompatActivity.RESULT_OK) {

            val uri = data?.data

            // Obtener el cursor deseado.

            val cursor = requireContext().contentResolver.query(uri!!, null, null, null, null)

            if (cursor != null && cursor.moveToFirst()) {

                // The contact's _ID is the key for looking up its rows in the phone table.
                val idx = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                val id = cursor.getString(idx)
                val nameidx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                val name = cursor.getString(nameidx)
                val cursorPhone = requireContext().contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    arrayOf(id),
                    null
                )

                // Only the first phone row is used. If the contact has none, the name is not
                // filled in either, because both setText calls are inside this block.
                if (cursorPhone != null && cursorPhone.moveToFirst()) {
                    val phoneIdx = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                    // Manejo del error si la columna es -1
                    val phone = if (phoneIdx == -1) {
                        "Número no disponible"
                    } else {
                        // Whitespace, plus signs and hyphens are removed, so "+1 555-0100" becomes
                        // "15550100".
                        cursorPhone.getString(phoneIdx)!!.replace(Regex("\\s+"), "")
                            .replace("+", "").replace("-", "")
                    }

                    //Seteando a vistas

                    inputName.setText(name)
                    // Setting the text fires inputWatcher, so the next button is recolored without
                    // any user typing.
                    inputTelefono.setText(phone)

                    //Cerrando cursor
                    cursorPhone.close()
                }

                //Cerrando cursor
                cursor.close()
            }
        }
    }
    /**
     * Inflates the layout that bindViews later searches.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_group_configure, container, false)
    }

    /**
     * Logs the result for every permission, remembers the last denied one, and shows a snackbar
     * offering the next step. If a rationale may be shown, OK asks again; otherwise OK opens the
     * app settings screen.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // The substrings split the date at 8 and 14, so the returned string must be at least
            // 14 characters long.
            val date: String = AppUtils.getCurrentDate()
            if (grantResults.isNotEmpty()) {
                var permDeniedBefore = ""
                for (i in permissions.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        DebugLogger().log(
                            "Permission granted by user: " + permissions[i],
                            date.substring(0, 8),
                            date.substring(8, 14),
                            "",
                            "",
                            ""
                        )
                    } else {
                        DebugLogger().log(
                            "Permission denied by user: " + permissions[i],
                            date.substring(0, 8),
                            date.substring(8, 14),
                            "",
                            "",
                            ""
                        )
                        // Each later denial overwrites this, so the rationale check is made only
                        // for the last denied permission.
                        permDeniedBefore = permissions[i]
                    }
                }
                if (permDeniedBefore.isNotEmpty()) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(),
                            permDeniedBefore
                        )
                    ) {
                        // -1 is Snackbar.LENGTH_SHORT.
                        Snackbar.make(
                            requireActivity().findViewById<View>(android.R.id.content),
                            R.string.permission_denied_explanation,
                            -1
                        )
                            .setAction(
                                "OK"
                            ) { v ->
                                requestPermission(getPermissions())
                            }
                            .show()
                    } else {
                        Snackbar.make(
                            requireActivity().findViewById<View>(android.R.id.content),
                            R.string.permission_denied_explanation,
                            -1
                        )
                            .setAction(
                                "OK"
                            ) { v ->
                                openAppSettings()
                            }
                            .show()
                    }
                }
            } else {
                // An empty grant array means the request ended without an answer, so every
                // requested permission is logged as denied and no snackbar is shown.
                for (i in permissions.indices) {
                    DebugLogger().log(
                        "Permission denied by user: " + permissions[i],
                        date.substring(0, 8),
                        date.substring(8, 14),
                        "",
                        "",
                        ""
                    )
                }
            }
        }
    }

    /**
     * Opens the system details screen for this package, where permissions that can no longer be
     * requested in the app can be granted.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", requireActivity().packageName, null)
        intent.data = (uri)
        startActivity(intent)
    }

    companion object
}
