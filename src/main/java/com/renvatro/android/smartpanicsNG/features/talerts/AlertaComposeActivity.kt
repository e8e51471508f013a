package com.renvatro.android.smartpanicsNG.features.talerts

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Vibrator
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import base.BaseActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.renvatro.android.AlertaDelta2.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.domain.SmartPanicAccount
import com.renvatro.android.smartpanicsNG.domain.model.ParameterResult
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity
import com.renvatro.android.smartpanicsNG.features.common.gallery.GalleryActivity
import com.renvatro.android.smartpanicsNG.features.videorecord.RecordVideoActivity
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import http.HttpClientProvider
import network.RequestMode
import contacts.ContactUtils
import app.alerts.CustomDialog
import com.jakewharton.picasso.OkHttp3Downloader
import app.media.AppIdentity
import app.media.BitmapUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import location.GeofenceChecker
import location.LocationProvider
import location.MapCallback
import logging.DebugLogger
import map.MarkerFactory
import network.HttpRequest
import net.PostRequest
import http.RequestCallback
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import request.PushCallback
import text.ResourceText
import app.packet.EventPacket
import app.packet.FilePacket
import app.packet.HybridSendTask
import app.packet.PacketQueueManager
import app.packet.ServerSendTask
import app.view.hide
import ui.makeInvisible
import app.view.show
import utils.AddressLookup
import common.AppConstants
import utils.AppUtils
import utils.FileUtils
import utils.ImageResizer
import utils.CircleTransform
import util.QueryBuilder
import util.SmsSender
import app.videorecord.VideoRecordFragment

/**
 * Receives location results through MapCallback, results from the embedded video recorder through
 * VideoFragmentListener, and the Google Map instance through OnMapReadyCallback.
 */
class AlertaComposeActivity : BaseActivity(), MapCallback, VideoRecordFragment.VideoFragmentListener,
    OnMapReadyCallback {
    private lateinit var cancelButton: CardView
    private var mapFragment: SupportMapFragment? = null
    private var googleMap: GoogleMap? = null
    private var locationStartHandler: Handler? = null
    private var alertName: String? = null
    /**
     * Seconds shown while a voice clip records. The ACTION_DOWN handler resets it to zero, and
     * ElapsedHandler adds one on every timer tick.
     */
    var recordSeconds: Long = 0
    private var selectedLatLng: LatLng? = null
    private var latitude: String = "0"
    private var longitude: String = "0"
    /**
     * Holds the accuracy in whole metres, truncated in onLocationChanged, so 12.8 is stored as
     * "12".
     */
    private var accuracy: String = "0"
    private var iconName: String? = null
    private var locationStatus: String = "OFF"
    private var speed = 0f
    private var bearing = 0f
    /**
     * The largest distance in metres allowed between the last fix and a point tapped on the map.
     * onCreate sets it to 200, and loadDistanceSetting may replace it with the server's value.
     */
    private var nearDistance = 0
    /**
     * Starts as "I". The geofence check runs only while the value is still "I", so once a check
     * returns anything else, every later call to updateLocationMode sets "V".
     */
    private var locationMode: String = "I"
    /**
     * Makes sure the out-of-coverage dialog is shown at most once per screen.
     */
    private var needsCoverageCheck = true
    /**
     * Voice clips shorter than this many milliseconds are not uploaded. The measured time includes
     * the 500 ms delay added in releaseVoiceButton.
     */
    private val minRecordMillis = 3000
    private var isSpecialAlert = false
    private var selectedAlertCode: String? = null
    /**
     * Read from EXTRA_IS_ESTOY_AQUI. It picks the screen title and decides whether a successful
     * alert finishes the screen or goes on to loadContacts.
     */
    private var isImHere = false
    private var typeIcon = 0
    private var colorValue = 0
    private var customTitle: String? = null
    private var iconResource = 0
    /**
     * Plays a zoom-in animation on press and a zoom-out animation on release or cancel, and shows
     * the "keep pressed" hint on release. It always returns false, so the view's own touch
     * handling still runs.
     */
    private val zoomTouchListener = View.OnTouchListener { view, motionEvent ->
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                view.animation = AnimationUtils.loadAnimation(this@AlertaComposeActivity, R.anim.zoom_in_home)
                return@OnTouchListener false
            }
            MotionEvent.ACTION_UP -> {
                view.animation = AnimationUtils.loadAnimation(this@AlertaComposeActivity, R.anim.zoom_out_home)
                showSnackbar(contentView, getString(R.string.alert_keep_btn_press), 1500)
                return@OnTouchListener false
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                view.animation = AnimationUtils.loadAnimation(this@AlertaComposeActivity, R.anim.zoom_out_home)
                return@OnTouchListener false
            }
            else -> return@OnTouchListener false
        }
    }
    /**
     * The root view used as the anchor for snackbars. showSnackbar throws if it is null.
     */
    private var contentView: View? = null
    /**
     * Built in onCreate from the account id and the current user id. updateMarker loads it
     * whenever no marker bitmap exists yet.
     */
    private var markerImageUrl: String? = null
    private var audioFilePath: String? = null
    var audioFileName: String? = null
    private var videoFilePath: String? = null
    private var videoFileName: String? = null
    private var imagePath: String? = null
    private lateinit var transparentImage: ImageView
    private var sendSmsReceiver: BroadcastReceiver? = null
    private var alarmName: String? = null
    private var smsMessage: String? = null
    /**
     * The number of contacts still to receive the backup SMS. sendSmsToContacts fills it and then
     * counts it down to zero.
     */
    private var smsIndex = 0
    private var contacts: MutableList<SmartPanicAccount> = ArrayList()
    /**
     * Holds the push payloads built by loadContacts. An entry is removed when the push queue
     * server echoes it back in ppq_msg, so the entries left over are the failed ones.
     */
    private var pendingNotifications: MutableList<String> = ArrayList()
    /**
     * Set once the backup SMS round has started, so later broadcasts do not send it again.
     */
    private var smsSent = false
    /**
     * True while RecordVideoActivity records after a camera error. It stops onRecordingFailed from
     * restarting the audio service too early.
     */
    private var fullScreenRecording = false
    /**
     * Points at the last image file, or at the video file after startVideoRecording. sendImage
     * checks this file before uploading.
     */
    private var photoFile: File? = null
    /**
     * The timestamp used in the current image's file name. A successful image upload adds it to
     * sentImagePaths, and a failed one clears it.
     */
    private var imageTimestamp: String? = null
    /**
     * The id of the queue that carries FilePacket uploads of images, video and audio.
     */
    private var uploadRequestId: Long = 0
    private var distanceSettingRequest: HttpRequest? = null
    private var recordStartTime: Long = 0
    /**
     * The id of the queue that carries the alert EventPacket.
     */
    private var alertPacketId: Long = 0
    private var pendingMedia: String? = null
    /**
     * These three lists hold the names of media that uploaded successfully. sendAlert joins each
     * of them with "/".
     */
    private var sentImagePaths: ArrayList<String>? = null
    private var sentVideoPaths: ArrayList<String?>? = null
    private var sentAudioPaths: ArrayList<String?>? = null
    /**
     * Counts the push queue callbacks received, whether they succeeded or failed.
     * sendPendingNotifications compares it with the number of messages to know when every request
     * has answered.
     */
    var notificationsSent = 0
    private var audioRecorder: MediaRecorder? = null
    private var audioTimer: Timer? = null
    /**
     * Delays the stop of a voice recording by 500 ms after the button is released.
     */
    private var delayTimer: Timer? = null
    /**
     * Both handlers are created in bindViews on the main thread, so the messages the Timer threads
     * send to them run on the UI thread.
     */
    private var elapsedHandler: Handler? = null
    private var stopRecordingHandler: Handler? = null
    private var videoFragment: VideoRecordFragment? = null
    private lateinit var nestedScroll: NestedScrollView
    private lateinit var firstRowLayout: CardView
    private lateinit var videoPreviewLayout: FrameLayout
    private lateinit var videoButton: LinearLayout
    private lateinit var voiceButton: LinearLayout
    private var cameraButton: LinearLayout? = null
    private lateinit var recordingLayout: LinearLayout
    private lateinit var recordingVideoLayout: LinearLayout
    private lateinit var loadingLayout: RelativeLayout
    private lateinit var loadingText: TextView
    private lateinit var titleText: TextView
    private lateinit var addressText: TextView
    private lateinit var audioButtonText: TextView
    private lateinit var videoButtonText: TextView
    private lateinit var recordingText: TextView
    private lateinit var recordingVideoText: TextView
    private lateinit var sendImageText: TextView
    private lateinit var lengthLabel: TextView
    private var audiosSent = 0
    private var videosSent = 0
    private var imagesSent = 0
    private var messageEditText: EditText? = null
    private var mapMarker: Marker? = null
    /**
     * Stays null until the account image has loaded. From then on, updateMarker uses it instead of
     * the default marker with the name.
     */
    private var markerBitmap: Bitmap? = null
    private var markerPicasso: Picasso? = null
    private var smartPanicName = ""
    /**
     * The zoom used by moveMapCamera. It starts at 14.6 and follows the user's own zooming through
     * the camera-idle listener.
     */
    private var previousZoomLevel = 14.6f
    private var cameraListenerSet = false
    private var sendButton: CardView? = null
    /**
     * Kept in a field because Picasso holds only a weak reference to its targets, so a local
     * object could be collected before the image arrives.
     */
    private val picassoTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, loadedFrom: Picasso.LoadedFrom) {
            // The marker size scales with screen density using integer division: 480 dpi gives 105
            // px, and 320 dpi gives 70 px.
            val scaledSize = resources.displayMetrics.densityDpi * 105 / 480
            val scaledBitmap = BitmapUtils.resize(bitmap, scaledSize, scaledSize)
            markerBitmap = MarkerFactory.create(this@AlertaComposeActivity, scaledBitmap, null)
            val marker = mapMarker
            // Updates the marker only if it is visible now. Otherwise the next updateMarker call
            // picks up markerBitmap.
            if (marker != null && marker.isVisible) {
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap!!))
                } catch (_: Exception) {}
            }
        }
        override fun onBitmapFailed(drawable: Drawable?) {}
        override fun onPrepareLoad(drawable: Drawable?) {}
    }

    companion object {
        /**
         * Holds the activity weakly, so queued messages do not keep a finished screen alive. Each
         * message advances the voice timer by one second and redraws it.
         */
        class ElapsedHandler(activity: AlertaComposeActivity) : Handler() {
            private val activityRef = WeakReference(activity)
            override fun handleMessage(msg: Message) {
                val activity = activityRef.get() ?: return
                activity.recordSeconds++
                activity.updateRecordingTime()
            }
        }
        /**
         * Lets the Timer thread in releaseVoiceButton end the voice recording on the main thread.
         */
        class StopRecordingHandler(activity: AlertaComposeActivity) : Handler() {
            private val activityRef = WeakReference(activity)
            override fun handleMessage(msg: Message) {
                val activity = activityRef.get() ?: return
                activity.finishVoiceRecording()
            }
        }
        /**
         * Sent one message in onCreate, which starts LocationProvider with this activity as the
         * callback target.
         */
        class DismissHandler(activity: AlertaComposeActivity) : Handler() {
            private val activityRef = WeakReference(activity)
            override fun handleMessage(msg: Message) {
                val activity = activityRef.get() ?: return
                LocationProvider.start(activity, null)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupVideoButtonTouch() {
        // The button consumes every event. Recording runs while it is held and stops on release,
        // or when the gesture is cancelled, through resetRecordingUi.
        videoButton.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                // A press starts a new recording, and every release or cancel goes through
                // resetRecordingUi.
                MotionEvent.ACTION_DOWN -> startVideoRecording()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    resetRecordingUi()
                    // Ignore touches for a moment so a new recording does not start right away
                    videoButton.setOnTouchListener(null)
                    // The button's listener is re-attached after 2000 ms.
                    Handler().postDelayed({ setupVideoButtonTouch() }, 2000L)
                }
            }
            // Returning true consumes every event, including moves, so no click or long-press
            // handling runs on this button.
            true
        }
    }

    /**
     * The dialog item's position picks the action: 0 opens the gallery and 1 opens the camera,
     * matching the order of the options array.
     */
    private fun showPhotoOptions() {
        val options = arrayOf<CharSequence>(
            getString(R.string.gallery),
            ResourceText.toCharSequence(getString(R.string.camera))
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.photo).setItems(options) { _, which ->
            when (which) {
                0 -> openGallery()
                1 -> openCamera()
            }
        }
        builder.create().show()
    }

    /**
     * Pads seconds to two digits but not minutes. For example, 65 seconds shows "1:05" and 600
     * seconds shows "10:00".
     */
    private fun updateRecordingTime() {
        val minutes = recordSeconds / 60
        val seconds = recordSeconds % 60
        recordingText.text = "$minutes:" + if (seconds > 9) seconds.toString() else "0$seconds"
    }

    /**
     * Called for every fix and every map tap. It redraws the single marker, recenters the camera,
     * and swaps the loading overlay for the map, which onMapReady hid until the first position.
     */
    private fun onLocationReady(latLng: LatLng) {
        updateMarker(latLng)
        moveMapCamera(latLng)
        hide(loadingLayout)
        mapFragment?.view?.let { show(it) }
        requestAddress()
    }

    /**
     * Uses Location.distanceTo to measure, in metres, from the last fix to selectedLatLng. With
     * nearDistance at 200, a point 150 m away passes and one 250 m away fails. It needs
     * selectedLatLng to be set, which onCreate does.
     */
    private fun isWithinDistance(): Boolean {
        val location = Location("")
        location.latitude = latitude.toDouble()
        location.longitude = longitude.toDouble()
        val targetLocation = Location("")
        targetLocation.latitude = selectedLatLng!!.latitude
        targetLocation.longitude = selectedLatLng!!.longitude
        return location.distanceTo(targetLocation) <= nearDistance.toFloat()
    }

    /**
     * The snackbar is made indefinite and closed by a delayed post, so any length in milliseconds
     * can be used. Both arguments must be non-null.
     */
    fun showSnackbar(content: View?, message: String?, duration: Int) {
        val snackbar = Snackbar.make(content!!, message!!, Snackbar.LENGTH_INDEFINITE)
        snackbar.show()
        Handler().postDelayed({ snackbar.dismiss() }, duration.toLong())
    }

    /**
     * Hides the photo and video buttons without camera permission. Below Android 13 they also need
     * WRITE_EXTERNAL_STORAGE, and from Android 13 on only the camera permission is checked.
     */
    private fun updateButtonVisibility() {
        val hasCameraPermission = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
        if (!hasCameraPermission) {
            cameraButton!!.visibility = View.GONE
            videoButton.visibility = View.GONE
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
        ) {
            cameraButton!!.visibility = View.VISIBLE
            videoButton.visibility = View.VISIBLE
        } else {
            cameraButton!!.visibility = View.GONE
            videoButton.visibility = View.GONE
        }
    }

    /**
     * Re-runs the geofence decision with the stored coordinates. Because accuracy is stored as a
     * whole number, it parses to a float.
     */
    private fun refreshLocation() {
        updateLocationMode(latitude.toDouble(), longitude.toDouble(), accuracy.toFloat())
    }

    /**
     * The audio service is paused for the length of the video; onRecordingSaved or
     * onRecordingFailed restarts it, or, after a camera error, the full-screen recorder's result.
     */
    private fun startVideoRecording() {
        pauseAudioService()
        // mkdir creates only the last folder, which is enough here because getExternalFilesDir
        // already exists.
        val storagePath = applicationContext.getExternalFilesDir(null).toString() + "/SmartPanics/"
        val dir = File(storagePath)
        if (!dir.exists()) dir.mkdir()

        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale("en_US")).format(Date())
        // The file on disk carries the device id, but videoFileName, which is what sentVideoPaths
        // receives, is only the timestamp plus ".mp4".
        videoFilePath = storagePath + AppUtils.getDeviceId(this) + "_" + timestamp + ".mp4"
        videoFileName = "$timestamp.mp4"
        // photoFile now points at the video file, so a later sendImage without a new image would
        // check this file.
        photoFile = File(videoFilePath!!)

        // The fragment writes to videoFilePath and reports back through onRecordingSaved,
        // onRecordingFailed, onCameraError and onMaxDurationReached.
        videoFragment = VideoRecordFragment.newInstance(videoFilePath, false)
        videoPreviewLayout.visibility = View.VISIBLE
        voiceButton.visibility = View.GONE
        cameraButton!!.visibility = View.GONE
        firstRowLayout.setCardBackgroundColor(Color.WHITE)
        recordingVideoLayout.visibility = View.VISIBLE
        videoButtonText.setTextColor(Color.BLACK)
        // Inserts the recorder into the video_preview container made visible above.
        // resetRecordingUi removes it again.
        supportFragmentManager.beginTransaction()
            .replace(R.id.video_preview, videoFragment!!)
            .commit()
    }

    /**
     * Sends an implicit broadcast with the pause action. It is paired with restartAudioService
     * once the video flow ends.
     */
    private fun pauseAudioService() {
        val serviceIntent = Intent()
        serviceIntent.action = "com.renvatro.android.AlertaDelta2.service.impl.PauseAudioService"
        sendBroadcast(serviceIntent)
    }

    /**
     * Sends the restart action that matches pauseAudioService.
     */
    private fun restartAudioService() {
        val serviceIntent = Intent()
        serviceIntent.action = "com.renvatro.android.AlertaDelta2.service.impl.RestartAudioService"
        sendBroadcast(serviceIntent)
    }

    /**
     * The geofence is checked only when it has more than two points, since a polygon needs three
     * or more. With four points, the mode comes from GeofenceChecker, and with two or fewer it
     * becomes "V".
     */
    private fun updateLocationMode(latitude: Double, longitude: Double, accuracy: Float) {
        locationMode = if (locationMode == "I" &&
            RenvaTroApplication.getDealerGeofence().getGeocercaCoords().size > 2
        ) {
            GeofenceChecker.check(latitude, longitude, accuracy)
        } else {
            "V"
        }

        // An "I" result shows the out-of-coverage notice, and the flag keeps it from appearing
        // again.
        if (locationMode == "I" && needsCoverageCheck) {
            showOutOfCoverageDialog()
            needsCoverageCheck = false
        }
    }

    private fun showSentAndFinish() {
        Toast.makeText(this, resources.getString(R.string.alert_ok_sent), Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Does nothing when no recorder fragment is attached. If stopping or removing it throws
     * IllegalStateException, the rest of the UI reset on this path is skipped.
     */
    private fun resetRecordingUi() {
        val fragment = videoFragment
        if (fragment != null) {
            try {
                fragment.stopRecording()
                supportFragmentManager.beginTransaction()
                    .remove(videoFragment!!)
                    .commit()
                videoFragment = null
                recordingVideoLayout.visibility = View.GONE
                firstRowLayout.setCardBackgroundColor(Color.TRANSPARENT)
                videoButtonText.setTextColor(Color.WHITE)
                recordingVideoText.text = "00:00"
                voiceButton.visibility = View.VISIBLE
                cameraButton!!.visibility = View.VISIBLE
            } catch (_: IllegalStateException) {}
        }
    }

    @Throws(IOException::class)
    private fun copyGalleryImage(sourcePath: String) {
        createImageFile()
        val input = FileInputStream(File(sourcePath))
        val output = FileOutputStream(photoFile)
        val sourceChannel = input.channel
        val destChannel = output.channel
        sourceChannel.transferTo(0L, sourceChannel.size(), destChannel)
        input.close()
        output.close()
        val timestamp = AppUtils.getTimestamp()
        // The log takes the first eight characters and the next six of the timestamp, so
        // getTimestamp must return at least 14 characters.
        DebugLogger().log(alertName, timestamp.substring(0, 8), timestamp.substring(8, 14), "GALLERY PICTURE SELECTED: " + sourcePath, "", "")
        sendImage()
    }

    /**
     * Shows the current length against 250, for example "12/250". This method only displays the
     * count and does not cut the text.
     */
    private fun updateCharCount() {
        val length = messageEditText!!.text.length
        lengthLabel.text = "$length/250"
    }

    /**
     * One timestamp names the file and is also stored as imageTimestamp. photoFile and imagePath
     * always describe the same new file after this call.
     */
    private fun createImageFile() {
        val storageDir = File(applicationContext.getExternalFilesDir(null).toString() + "/SmartPanics/")
        if (!storageDir.exists()) storageDir.mkdir()
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale("en_US")).format(Date())
        val imageFile = File(storageDir, AppUtils.getDeviceId(this) + "_" + timestamp + ".jpg")
        photoFile = imageFile
        imagePath = imageFile.absolutePath
        imageTimestamp = timestamp
    }

    /**
     * Disables every media button until the upload ends or the clip is discarded. After 500 ms it
     * asks StopRecordingHandler to run finishVoiceRecording on the main thread.
     */
    private fun releaseVoiceButton() {
        voiceButton.isPressed = false
        audioTimer?.cancel()
        recordingLayout.visibility = View.GONE
        firstRowLayout.setCardBackgroundColor(Color.TRANSPARENT)
        audioButtonText.setTextColor(Color.WHITE)
        videoButton.visibility = View.VISIBLE
        cameraButton!!.visibility = View.VISIBLE
        voiceButton.isEnabled = false
        voiceButton.isClickable = false
        cameraButton!!.isEnabled = false
        videoButton.isEnabled = false
        val timer = Timer()
        delayTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                stopRecordingHandler!!.sendEmptyMessage(0)
            }
        }, 500L)
    }

    private fun openCamera() {
        // The file is created only if some app can handle the capture intent. With no camera app,
        // nothing happens.
        val captureIntent = Intent("android.media.action.IMAGE_CAPTURE")
        val activities = packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY)
        if (activities.size > 0) {
            createImageFile()
            val file = photoFile!!
            // The "output" extra tells the camera app to write the full image into this file. The
            // FileProvider authority must match the provider that the app declares.
            captureIntent.putExtra(
                "output",
                FileProvider.getUriForFile(this, "com.renvatro.android.AlertaDelta2.provider", file)
            )
            startActivityForResult(captureIntent, 1888)
        }
    }

    private fun openGallery() {
        // The result is handled under 1889, where the chosen file path is expected in the "PATH"
        // extra.
        startActivityForResult(Intent(this, GalleryActivity::class.java), 1889)
    }

    /**
     * Keeps the user's current zoom when recentering. The idle listener is attached only once,
     * guarded by cameraListenerSet.
     */
    private fun moveMapCamera(latLng: LatLng) {
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, previousZoomLevel)
        googleMap?.moveCamera(cameraUpdate)
        if (!cameraListenerSet) {
            cameraListenerSet = true
            // Remembers the zoom chosen by the user for the next camera move
            googleMap?.setOnCameraIdleListener {
                googleMap?.cameraPosition?.let { previousZoomLevel = it.zoom }
            }
        }
    }

    /**
     * Clearing the map first keeps exactly one marker. The anchor of (0.5, 1.0) puts the bottom
     * center of the icon on the coordinate.
     */
    private fun updateMarker(latLng: LatLng) {
        googleMap?.clear()
        val bitmap = markerBitmap
        if (bitmap != null) {
            val options = MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 1.0f)
            mapMarker = googleMap?.addMarker(options)
        } else {
            // Until the account image arrives, the marker is drawn from smartPanicName. Each call
            // on this path starts another load of the image.
            val defaultBitmap = MarkerFactory.create(this, null, smartPanicName)
            val options = MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(defaultBitmap)).anchor(0.5f, 1.0f)
            mapMarker = googleMap?.addMarker(options)
            markerImageUrl?.let { loadMarkerImage(it) }
        }
    }

    /**
     * One Picasso, built at the first call, loads the image each time; it is shut down with the
     * screen.
     */
    private fun loadMarkerImage(url: String) {
        if (markerPicasso == null) {
            val builder = Picasso.Builder(this)
            builder.downloader(OkHttp3Downloader(HttpClientProvider.getClient()))
            markerPicasso = builder.build()
        }
        // Both memory policies skip Picasso's memory cache, so the image is fetched again on every
        // call. It is cropped to a circle before it reaches picassoTarget.
        markerPicasso!!.load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).transform(CircleTransform())
            .into(picassoTarget)
    }

    override fun onNoLocationsFound() {
        Toast.makeText(this, R.string.no_locations_found, Toast.LENGTH_LONG).show()
    }

    /**
     * The interface passes longitude before latitude, and onLocationChanged keeps that same order.
     */
    override fun onLocationUpdated(
        locationProvider: LocationProvider?,
        longitude: Double,
        latitude: Double,
        accuracy: Float,
        locationStatus: String?,
        speed: Float,
        bearing: Float
    ) {
        onLocationChanged(locationProvider, longitude, latitude, accuracy, locationStatus, speed, bearing)
    }

    /**
     * Posts each pending payload once to the push queue endpoint built from the server's IP
     * address and port. messageCount is fixed before the loop, so completion is reached when that
     * many callbacks have arrived. On retry, only the entries still in the list are sent again.
     */
    fun sendPendingNotifications() {
        val portText = RenvaTroApplication.getServerConfig().getPort()
            .toString()
        val baseUrl = RenvaTroApplication.getServerConfig().getIp()
        val query = "/rest/p_push_queue/" + QueryBuilder.build(true)
        val endpoint = "$baseUrl:$portText$query"
        notificationsSent = 0
        val messageCount = pendingNotifications.size
        for (message in pendingNotifications) {
            // Escapes each double quote in the payload before placing it in ppq_msg. For example,
            // {"to":"x"} becomes {\"to\":\"x\"} inside the body.
            val json = "{\"Name\":\"\", \"ppq_estado\":0, \"ppq_msg\":\"${Regex("\"").replace(message, "\\\\\"")}\"}"
            val token = RenvaTroApplication.getInstance().getAwccToken()
            PostRequest(endpoint, "application/json;charset=UTF-8", json, token, object : RequestCallback {
                override fun onResult(success: Boolean, response: String) {
                    notificationsSent++
                    if (success) {
                        try {
                            val msg = JSONObject(response).getString("ppq_msg")
                            // The entry is removed only if the echoed ppq_msg equals the stored
                            // string exactly. Otherwise the message still counts as failed at
                            // completion.
                            pendingNotifications.remove(msg)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    // After the last answer, leftovers show the error dialog with type 0, whose
                    // retry calls this method again. An empty list shows the success toasts and
                    // closes the screen.
                    if (notificationsSent == messageCount) {
                        hideLoading()
                        if (pendingNotifications.size != 0) {
                            showSendError(0)
                        } else {
                            Toast.makeText(applicationContext, resources.getString(R.string.sending_notification_ok_android), Toast.LENGTH_LONG).show()
                            showSentAndFinish()
                        }
                    }
                }
            }).execute()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    protected open fun bindViews() {
        nestedScroll = findViewById(R.id.nestedScroll)
        transparentImage = findViewById(R.id.imagetrans)
        // getMapAsync leads to onMapReady, which hides the map until a location is known.
        mapFragment = supportFragmentManager.findFragmentById(R.id.alertMap) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        loadingLayout = findViewById(R.id.view_loading_text)
        loadingText = findViewById(R.id.view_loading_text_txt)
        titleText = findViewById(R.id.text_title)
        contentView = findViewById(R.id.vieContentPage)
        cancelButton = findViewById(R.id.btnCancelar)
        videoPreviewLayout = findViewById(R.id.video_preview)
        recordingLayout = findViewById(R.id.layoutRecording)
        recordingVideoLayout = findViewById(R.id.layoutRecordingVideo)
        firstRowLayout = findViewById(R.id.layoutFirstRow)
        audioButtonText = findViewById(R.id.tvGrabar)
        videoButtonText = findViewById(R.id.tvGrabarVideo)
        sendImageText = findViewById(R.id.tvEnviarImagen)
        recordingText = findViewById(R.id.textRecording)
        recordingVideoText = findViewById(R.id.textRecordingVideo)
        addressText = findViewById(R.id.tvDireccion)
        lengthLabel = findViewById(R.id.labelLength)
        messageEditText = findViewById(R.id.messageEditText)
        findViewById<LinearLayout>(R.id.llBackTitle).setBackgroundColor(RenvaTroApplication.getReaderConfig().getGroupAlertsColor())
        updateCharCount()
        // The cancel card skips any onBackPressed override in this class and goes straight to the
        // parent implementation.
        cancelButton.setOnClickListener { super.onBackPressed() }

        val title = if (isImHere) {
            val name = RenvaTroApplication.getReaderConfig().getIAmHereButtonText()
            if (name == "") alertName else name
        } else {
            RenvaTroApplication.getLoginResponse().getConfig().getAlertTitle()
        }
        titleText.text = title
        if (customTitle != null) {
            titleText.text = customTitle
        }

        val button = findViewById<CardView>(R.id.sendButton)
        sendButton = button
        // The send card stays disabled until a fix away from 0,0 arrives or a map tap lands within
        // nearDistance.
        button?.isEnabled = false
        sendButton?.setOnClickListener { sendAlert() }

        messageEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateCharCount()
            }
            override fun afterTextChanged(s: Editable) {
                updateCharCount()
            }
        })

        cameraButton = findViewById(R.id.buttonCamara)
        cameraButton?.setOnClickListener { showPhotoOptions() }

        videoButton = findViewById(R.id.buttonVideo)
        setupVideoButtonTouch()

        voiceButton = findViewById(R.id.buttonVoiceMessage)
        // While disabled during an upload, the button swallows touches without acting. A press
        // vibrates for 200 ms, resets the timer to zero, hides the other buttons and starts
        // recording. Release, cancel or an outside touch ends it through releaseVoiceButton.
        voiceButton.setOnTouchListener { view, event ->
            if (!voiceButton.isEnabled) return@setOnTouchListener true
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    vibrator.vibrate(200L)
                    view.isPressed = true
                    recordSeconds = 0L
                    updateRecordingTime()
                    videoButton.visibility = View.GONE
                    cameraButton?.visibility = View.GONE
                    audioButtonText.setTextColor(Color.BLACK)
                    firstRowLayout.setCardBackgroundColor(Color.WHITE)
                    recordingLayout.visibility = View.VISIBLE
                    startVoiceRecording()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE, MotionEvent.ACTION_CANCEL -> {
                    releaseVoiceButton()
                    return@setOnTouchListener false
                }
            }
            true
        }

        // Keeps the scroll view from stealing gestures meant for the map
        transparentImage.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    nestedScroll.requestDisallowInterceptTouchEvent(true)
                    false
                }
                MotionEvent.ACTION_UP -> {
                    nestedScroll.requestDisallowInterceptTouchEvent(false)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    nestedScroll.requestDisallowInterceptTouchEvent(true)
                    false
                }
                else -> false
            }
        }

        // Needs the camera and video views bound, so it runs after every findViewById above.
        updateButtonVisibility()
        elapsedHandler = ElapsedHandler(this)
        stopRecordingHandler = StopRecordingHandler(this)
    }

    /**
     * Stores the fix as strings, enables sending for any fix other than exactly 0,0, then replaces
     * selectedLatLng with the device position. This replaces any point the user tapped earlier.
     * locationStatus must be non-null.
     */
    open fun onLocationChanged(
        locationProvider: LocationProvider?,
        longitude: Double,
        latitude: Double,
        accuracy: Float,
        locationStatus: String?,
        speed: Float,
        bearing: Float
    ) {
        this.latitude = latitude.toString()
        this.longitude = longitude.toString()
        this.accuracy = accuracy.toInt().toString()
        this.locationStatus = locationStatus!!
        this.speed = speed
        this.bearing = bearing
        Log.i("TAG", Date(System.currentTimeMillis()).toString() + "Location updated with coords " + this.latitude + ", " + this.longitude)
        if (latitude != 0.0 || longitude != 0.0) {
            sendButton!!.isEnabled = true
        }
        selectedLatLng = LatLng(latitude, longitude)
        // The geofence mode is refreshed before the marker and address are updated, using the
        // values just stored.
        refreshLocation()
        onLocationReady(selectedLatLng!!)
        requestAddress()
    }

    /**
     * The fallback applies only if the embedded recorder is still attached. The result comes back
     * under 1891 and writes to the same videoFilePath.
     */
    override fun onCameraError() {
        Toast.makeText(this, R.string.video_recording_error_android, Toast.LENGTH_LONG).show()
        // The screen's own recorder can't take the camera: the full-screen recorder (back camera) records instead.
        if (videoFragment != null) {
            startActivityForResult(Intent(this, RecordVideoActivity::class.java).putExtra("PATH", videoFilePath), 1891)
            fullScreenRecording = true
        }
        resetRecordingUi()
    }

    /**
     * Uploads the clip, then undoes the pause done in startVideoRecording.
     */
    override fun onRecordingSaved() {
        val timestamp = AppUtils.getTimestamp()
        DebugLogger().log(alertName, timestamp.substring(0, 8), timestamp.substring(8, 14), "VIDEO RECORDED: " + videoFilePath, "", "")
        sendVideo()
        restartAudioService()
    }

    override fun onRecordingFailed() {
        Toast.makeText(this, "Mantenga presionado el botón para grabar", Toast.LENGTH_SHORT).show()
        // After a camera error the audio service stays paused while the full-screen recorder runs.
        if (!fullScreenRecording) restartAudioService()
    }

    /**
     * Reaching the maximum length stops and removes the recorder the same way as releasing the
     * button.
     */
    override fun onMaxDurationReached() {
        resetRecordingUi()
    }

    /**
     * Shows the loading overlay and makes the map invisible until onLocationReady. A tap moves the
     * marker there and enables sending only if the point is within nearDistance of the last fix,
     * warning otherwise.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        show(loadingLayout)
        mapFragment?.view?.let { makeInvisible(it) }
        this.googleMap = googleMap
        googleMap.uiSettings?.setMapToolbarEnabled(false)
        this.googleMap?.setOnMapClickListener { latLng ->
            selectedLatLng = latLng
            onLocationReady(latLng)
            val withinDistance = isWithinDistance()
            if (!withinDistance) showDistanceWarning()
            sendButton!!.isEnabled = withinDistance
        }
    }

    /**
     * The order matters: the extras are read before bindViews, because the title depends on them.
     * The queues are created before any media can be sent, and location starts only after the
     * views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alerta_compose)
        Log.d(MapAlarmsActivity.getTag(), "onCreate")

        alertName = intent.getStringExtra("EXTRA_NAME")
        iconName = intent.getStringExtra("EXTRA_ICON")
        selectedAlertCode = intent.getStringExtra("EXTRA_ALERT_CODE")
        isImHere = intent.getBooleanExtra("EXTRA_IS_ESTOY_AQUI", false)
        typeIcon = intent.getIntExtra("EXTRA_TYPE_ICON", 100)
        colorValue = intent.getIntExtra("EXTRA_COLOR", 0)
        customTitle = intent.getStringExtra("EXTRA_TITLE")
        iconResource = intent.getIntExtra("EXTRA_ICON_RESOURCE", 0)

        // EXTRA_ALERT_CODE is required; the screen throws without it. Codes starting with SPEA or
        // E111 set isSpecialAlert.
        if (selectedAlertCode!!.startsWith("SPEA") ||
            selectedAlertCode!!.startsWith("E111")) {
            isSpecialAlert = true
        }
        // Starts at 0,0 so that isWithinDistance and sendAlert have a value before the first fix.
        selectedLatLng = LatLng(0.0, 0.0)
        sentImagePaths = ArrayList()
        sentVideoPaths = ArrayList()
        sentAudioPaths = ArrayList()
        bindViews()
        initialize()

        // Alert events go through a HybridSendTask posting to the alarm handler path.
        // alertPacketId is later passed to sendPacket.
        alertPacketId = PacketQueueManager.getInstance().createQueue(
            HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))
        )
        RenvaTroApplication.getConfig().setAlertStatus(0)
        // Percent-encodes the backslash in the upload folder path. The fallback literal is the
        // same encoding written out by hand.
        val encodedPath = try {
            URLEncoder.encode("sharedimages\\postimages", "UTF-8")
        } catch (_: UnsupportedEncodingException) {
            "sharedimages%5Cpostimages"
        }
        val endpoint = "/rest/upload/new?search=renvatroMiscFile&path=$encodedPath" +
            QueryBuilder.build(false)
        // The upload queue carries the account token. Images, video and audio all share it.
        uploadRequestId = PacketQueueManager.getInstance().createQueue(
            ServerSendTask(endpoint, RenvaTroApplication.getInstance().getAwccToken())
        )
        locationStartHandler = DismissHandler(this)
        locationStartHandler!!.sendEmptyMessage(0)
        // The receiver registered here is removed in onDestroy.
        registerSendSmsReceiver()
        loadDistanceSetting()
        // A default of 200 metres is used until, or unless, the server's setting arrives.
        nearDistance = 200
        smartPanicName = RenvaTroApplication.getLoginResponse().smartPanic.name
        val accountId = RenvaTroApplication.getReaderConfig().accountId
        markerImageUrl = AppIdentity.getImageUrl(accountId, RenvaTroApplication.currentUserId)
    }

    /**
     * Unregisters the SMS receiver and stops the Picasso instance built by loadMarkerImage, if one
     * was built.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(sendSmsReceiver)
        markerPicasso?.shutdown()
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1888 -> {
                if (resultCode == RESULT_OK) {
                    // The camera wrote to imagePath through the "output" extra, and ImageResizer
                    // is given 500 by 500 for that file before upload. The next line sets the app
                    // language to its current value again.
                    ImageResizer(imagePath).resize(500, 500)
                    RenvaTroApplication.getInstance().setLanguage(RenvaTroApplication.getInstance().language)
                    val timestamp = AppUtils.getTimestamp()
                    DebugLogger().log(alertName, timestamp.substring(0, 8), timestamp.substring(8, 14), "PICTURE TAKEN: $imagePath", "", "")
                    sendImage()
                }
            }
            1889 -> {
                if (resultCode != RESULT_OK) return
                try {
                    val imagePath = data?.getStringExtra("PATH")
                    // A null path becomes "", which makes copyGalleryImage throw; the catch below
                    // shows the open-image error.
                    copyGalleryImage(imagePath ?: "")
                } catch (e: Exception) {
                    e.printStackTrace()
                    val timestamp = AppUtils.getTimestamp()
                    DebugLogger().log(alertName, timestamp.substring(0, 8), timestamp.substring(8, 14), "GALLERY PICTURE: READ FAILED", "", "")
                    Toast.makeText(applicationContext, getText(R.string.open_image_error), Toast.LENGTH_LONG).show()
                }
            }
            1891 -> {
                if (resultCode == RESULT_OK) {
                    val timestamp = AppUtils.getTimestamp()
                    DebugLogger().log(alertName, timestamp.substring(0, 8), timestamp.substring(8, 14), "VIDEO RECORDED: " + videoFilePath, "", "")
                    sendVideo()
                }
                fullScreenRecording = false
                restartAudioService()
            }
        }
    }

    /**
     * Re-enables every media button after an upload finishes or fails, ending the lock set by the
     * send methods and releaseVoiceButton.
     */
    protected fun resetSendButtons() {
        pendingMedia = null
        voiceButton.isEnabled = true
        voiceButton.isClickable = true
        cameraButton!!.isEnabled = true
        videoButton.isEnabled = true
    }

    /**
     * Builds one EventPacket from the current state and sends it on the alert queue. The media
     * fields are the successful uploads joined with "/": two images give "t1/t2", and none gives
     * an empty string. The coordinates come from selectedLatLng, meaning the tapped point or the
     * last fix.
     */
    private fun sendAlert() {
        val packetId = RenvaTroApplication.getInstance().nextPacketId()
        DebugLogger().logEvent("ALERT", alertName, packetId.toString())
        loadingDialog.show()

        val message = messageEditText!!.text.toString()
        val imageList = TextUtils.join("/", sentImagePaths!!)
        val videoList = TextUtils.join("/", sentVideoPaths!!)
        val audioList = TextUtils.join("/", sentAudioPaths!!)

        try {
            latitude = selectedLatLng!!.latitude.toString()
            longitude = selectedLatLng!!.longitude.toString()
        } catch (_: Exception) {
            latitude = "0"
            longitude = "0"
        }

        // Re-runs the geofence decision for the coordinates being sent, so locationMode matches
        // them.
        refreshLocation()
        val packet = EventPacket(
            object : PushCallback {
                override fun onSuccess(packetId: String, responseCode: Long, response: String) {
                    if (isImHere) {
                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.alert_ok_sent),
                            Toast.LENGTH_LONG
                        ).show()
                        loadContacts()
                    } else {
                        loadingDialog?.hide()
                        HomeActivity.forceEnvironmentTab = true
                        showSentAndFinish()
                    }
                }

                override fun onFailure(packetId: String, responseCode: Long) {
                    loadingDialog?.hide()
                    Toast.makeText(
                        this@AlertaComposeActivity,
                        resources.getString(R.string.login_error),
                        Toast.LENGTH_LONG
                    ).show()
                }

                // SMS messages reported by the packet layer are handed to the app's SMS queue for
                // this number.
                override fun onSmsSent(smsMessages: List<String>, smsNumber: String) {
                    RenvaTroApplication.getInstance().getSmsQueue().addSmsList(smsMessages, smsNumber, true)
                }
            },
            Date().time,
            "ALERT",
            packetId,
            RenvaTroApplication.getReaderConfig().getSmartPanicId(),
            selectedAlertCode,
            AppUtils.getDeviceId(this),
            latitude,
            longitude,
            accuracy,
            locationStatus,
            Math.round(AppUtils.getBatteryLevel(this)),
            Math.round(speed),
            "",
            audioList,
            imageList,
            message,
            videoList,
            locationMode
        )
        // setSent(true) is called on the packet before it is queued on alertPacketId.
        packet.setSent(true)
        PacketQueueManager.getInstance().sendPacket(packet, alertPacketId)
    }

    /**
     * Checks photoFile, locks the media buttons and queues the image on the upload queue. Success
     * requires a response that parses as a JSON array, and only then is imageTimestamp recorded
     * and the count label updated. Any exception before queuing unlocks the buttons.
     */
    private fun sendImage() {
        try {
            pendingMedia = null
            if (!FileUtils.isValid(photoFile)) {
                val timestamp = AppUtils.getTimestamp()
                DebugLogger().log(alertName, timestamp.substring(0, 8), timestamp.substring(8, 14), "ERROR PROCESSING PICTURE: $imagePath", "", "")
                Toast.makeText(this, resources.getString(R.string.sending_image_error), Toast.LENGTH_LONG).show()
                resetSendButtons()
                return
            }

            voiceButton.isEnabled = false
            voiceButton.isClickable = false
            cameraButton!!.isEnabled = false
            videoButton.isEnabled = false

            val packet = FilePacket(object : PushCallback {
                override fun onSuccess(packetId: String, responseCode: Long, response: String) {
                    try {
                        JSONArray(response)
                        resetSendButtons()
                        sentImagePaths!!.add(imageTimestamp!!)
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_image_ok),
                            Toast.LENGTH_SHORT
                        ).show()
                        imagesSent++
                        sendImageText.text = getString(R.string.photos_sent, imagesSent.toString())
                    } catch (e: JSONException) {
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_image_error),
                            Toast.LENGTH_LONG
                        ).show()
                        resetSendButtons()
                        imageTimestamp = null
                    }
                }

                override fun onFailure(packetId: String, responseCode: Long) {
                    Toast.makeText(
                        this@AlertaComposeActivity,
                        resources.getString(R.string.sending_image_error),
                        Toast.LENGTH_LONG
                    ).show()
                    resetSendButtons()
                    imageTimestamp = null
                }

                override fun onSmsSent(smsMessages: List<String>, smsNumber: String) {
                    RenvaTroApplication.getInstance().getSmsQueue().addSmsList(smsMessages, smsNumber, true)
                }
            }, imagePath, "image/jpeg")

            Log.d("Photo", imagePath!!)
            PacketQueueManager.getInstance().sendPacket(packet, uploadRequestId)
        } catch (_: Exception) {
            Toast.makeText(this, resources.getString(R.string.sending_image_error), Toast.LENGTH_LONG).show()
            resetSendButtons()
        }
    }

    /**
     * Sends the prepared message to one contact per call, starting from the last. With three
     * contacts, the calls use indices 2, 1 and then 0. The count drops in finally, so a failed
     * send still moves on, and an empty contact list sends nothing.
     */
    private fun sendSmsToContacts(message: String) {
        if (smsIndex < 1) {
            smsIndex = ContactUtils.getContacts(message).size
        }

        if (smsIndex > 0) {
            val contact = ContactUtils.getContacts(message)[smsIndex - 1]
            // Any "+" in the number is removed before sending.
            val number = contact.number.replace("+", "")
            try {
                SmsSender.send(this, number, smsMessage, 1)
                val timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
                DebugLogger().log("SEND SMS TO CONTACT " + contact.name + " (" + number + ")", timestamp.substring(0, 8), timestamp.substring(8, 14), "", "", "")
            } catch (_: Exception) {
                val timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
                DebugLogger().log("ERROR SENDING SMS TO CONTACT " + contact.name + " (" + number + ")", timestamp.substring(0, 8), timestamp.substring(8, 14), "", "", "")
            } finally {
                smsIndex--
            }
        }
    }

    /**
     * Works like sendImage for videoFilePath, but checks no file first. On success it records
     * videoFileName and shows the video count on the video button.
     */
    private fun sendVideo() {
        try {
            pendingMedia = null
            voiceButton.isEnabled = false
            voiceButton.isClickable = false
            cameraButton!!.isEnabled = false
            videoButton.isEnabled = false

            val packet = FilePacket(object : PushCallback {
                override fun onSuccess(packetId: String, responseCode: Long, response: String) {
                    try {
                        JSONArray(response)
                        resetSendButtons()
                        sentVideoPaths!!.add(videoFileName)
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_video_ok_android),
                            Toast.LENGTH_SHORT
                        ).show()
                        videosSent++
                        videoButtonText.text = getString(R.string.videos_sent, videosSent.toString())
                    } catch (e: JSONException) {
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_video_error),
                            Toast.LENGTH_LONG
                        ).show()
                        resetSendButtons()
                        videoFileName = null
                    }
                }

                override fun onFailure(packetId: String, responseCode: Long) {
                    Toast.makeText(
                        this@AlertaComposeActivity,
                        resources.getString(R.string.sending_video_error),
                        Toast.LENGTH_LONG
                    ).show()
                    resetSendButtons()
                    videoFileName = null
                }

                override fun onSmsSent(smsMessages: List<String>, smsNumber: String) {
                    RenvaTroApplication.getInstance().getSmsQueue().addSmsList(smsMessages, smsNumber, true)
                }
            }, videoFilePath, "video/mp4")

            Log.d("Video", videoFilePath!!)
            PacketQueueManager.getInstance().sendPacket(packet, uploadRequestId)
        } catch (_: Exception) {
            Toast.makeText(this, resources.getString(R.string.sending_video_error), Toast.LENGTH_LONG).show()
            resetSendButtons()
        }
    }

    /**
     * Reads the first row's "_data" column for the URI and always closes the cursor. A null URI, a
     * missing column or an empty result throws to the caller.
     */
    fun getPathFromUri(contentUri: Uri?): String? {
        var cursor: Cursor? = null
        return try {
            val projection = arrayOf("_data")
            cursor = contentResolver.query(contentUri!!, projection, null, null, null)
            val columnIndex = cursor!!.getColumnIndexOrThrow("_data")
            cursor.moveToFirst()
            cursor.getString(columnIndex)
        } finally {
            cursor?.close()
        }
    }

    /**
     * Handles the SendSmsContacts broadcast. It updates the geofence mode from the broadcast
     * coordinates and, if SMS backup is set to 1, sends the message to every contact in one loop.
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    private fun registerSendSmsReceiver() {
        sendSmsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                alarmName = intent.getStringExtra("alarm") ?: ""
                val lat = intent.getStringExtra("latitude") ?: ""
                val lon = intent.getStringExtra("longitude") ?: ""
                val acc = intent.getFloatExtra("accuracy", 0f)
                // The coordinates arrive as strings, and accuracy is a float extra that defaults
                // to 0.
                updateLocationMode(lat.toDouble(), lon.toDouble(), acc)
                // Contacts get the SMS only once per screen, each of them in turn
                if (smsIndex < 1 && RenvaTroApplication.getInstance().getSmsBackupEnabled() == 1 && !smsSent) {
                    smsMessage = ContactUtils.buildSmsMessage(lat, lon, alarmName, context)
                    smsSent = true
                    do sendSmsToContacts(alarmName!!) while (smsIndex > 0)
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction("com.renvatro.android.AlertaDelta2.service.impl.SendSmsContacts")
        ContextCompat.registerReceiver(this, sendSmsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Puts the current nearDistance into the warning text, so it shows the server value once that
     * has loaded.
     */
    private fun showDistanceWarning() {
        val message = String.format(getString(R.string.i_am_here_distance_alert_text), nearDistance.toString())
        CustomDialog(this, null, message, false, null) {}.show()
    }

    private fun showOutOfCoverageDialog() {
        CustomDialog(this, null, getString(R.string.my_alerts_out_of_coverage_area), false, null) {}.show()
    }

    /**
     * Does nothing once the screen is finishing. Retry type 0 resends the remaining notifications,
     * and type 1 reloads the contacts. Cancel closes the screen with the "sent" toast, because the
     * alert itself already went out.
     */
    fun showSendError(errorType: Int) {
        if (!isFinishing) {
            val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            dialog.setTitle(getString(R.string.error))
            dialog.setMessage(getString(R.string.alert_notification_send_error_android))
            dialog.setCancelable(true)
            dialog.setIcon(R.drawable.ic_error_outline_black_36dp)
            dialog.setPositiveButton(getString(R.string.retry)) { d, _ ->
                when (errorType) {
                    0 -> sendPendingNotifications()
                    1 -> loadContacts()
                }
                d.cancel()
            }
            dialog.setNegativeButton(getString(R.string.cancel)) { d, _ ->
                d.cancel()
                showSentAndFinish()
            }
            val alertDialog = dialog.create()
            alertDialog.show()
            // The buttons are colored after show(), since an AlertDialog builds its buttons only
            // when it is shown.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.darkGrayRenvaTro))
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.darkGrayRenvaTro))
        }
    }

    /**
     * Fetches up to 1000 accounts matching this group and account, with the JSON filter
     * URI-encoded into the query. It builds one push payload for each eligible account, then
     * either finishes with a dialog or sends the notifications. Any failure ends in the type 1
     * error dialog.
     */
    fun loadContacts() {
        val portText = RenvaTroApplication.getServerConfig().getPort()
            .toString()
        val endpoint = RenvaTroApplication.getServerConfig().getIp() + ":" + portText +
                "/rest/search/smartpaniccuenta?limit=1000&filter=" +
                Uri.encode(
                    "[{\"property\":\"GrupoId\",\"value\":${RenvaTroApplication.getReaderConfig().getGrupoId()}}," +
                            "{\"property\":\"CuentaId\",\"value\":${RenvaTroApplication.getReaderConfig().accountId}}]"
                ) +
                QueryBuilder.build(false)
        Log.i("GRUPO", endpoint)
        HttpRequest(endpoint, object : RequestCallback {
            override fun onResult(success: Boolean, response: String) {
                if (success) {
                    try {
                        contacts = ArrayList()
                        pendingNotifications = ArrayList()
                        val rows = JSONObject(response).getJSONArray("rows")

                        for (i in 0 until rows.length()) {
                            val contact = SmartPanicAccount()
                            // A row that fails to parse stops the whole load and offers a retry.
                            if (!contact.parseJson(rows.getJSONObject(i))) {
                                showSendError(1)
                                return
                            }
                            // Only accounts with the group flag set to 1 are kept, and only if
                            // they have a non-empty push token that differs from this device's
                            // token.
                            if (contact.getGroupEnabled() == 1 &&
                                RenvaTroApplication.getConfig().getPushToken() != contact.getPushToken() &&
                                contact.getPushToken() != null && contact.getPushToken() != ""
                            ) {
                                contacts.add(contact)
                                // ANDROID accounts get a data-only payload. Other account types
                                // also get a notification block with content_available, a default
                                // sound and a badge of 0.
                                val notification = if (contact.getTipo() == "ANDROID") {
                                    "{\"data\":{\"action\":\"EVENT_IM_HERE\", \"title\": \"" +
                                            getString(R.string.app_name) +
                                            "\",\"body\": \"" +
                                            getString(R.string.here_i_am) + " - " +
                                            RenvaTroApplication.getServerConfig().getUsername() +
                                            "\"},\"to\":\"" + contact.getPushToken() + "\"}"
                                } else {
                                    "{\"data\":{\"action\":\"EVENT_IM_HERE\"},\"notification\":" +
                                            "{\"content_available\":true,\"title\": \"" +
                                            getString(R.string.app_name) +
                                            "\",\"body\": \"" +
                                            getString(R.string.here_i_am) + " - " +
                                            RenvaTroApplication.getServerConfig().getUsername() +
                                            "\",\"sound\":\"default\",\"badge\":0}," +
                                            "\"to\":\"" + contact.getPushToken() + "\"}"
                                }
                                pendingNotifications.add(notification)
                            }
                        }

                        loadingDialog?.hide()
                        // With no eligible account, or a single row returned, the screen shows the
                        // I-am-here dialog instead of sending, and closes when it is dismissed.
                        if (contacts.size == 0 || rows.length() == 1) {
                            showImHereNotification()
                            return
                        }

                        sendPendingNotifications()
                        showLoadingNotification()
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Reached on a failed request or any exception while parsing.
                hideLoading()
                showSendError(1)
            }
        }, RequestMode.HYBRID).execute()
    }

    /**
     * Reads the parameter list and looks only at its first row. If that code is DISTANCIAESTOYAQUI
     * (case-insensitive), its IValor becomes nearDistance. A value of "350" gives 350, "0" falls
     * back to 200, and text that does not parse leaves the distance unchanged.
     */
    fun loadDistanceSetting() {
        val portText = RenvaTroApplication.getServerConfig().getPort()
            .toString()
        val endpoint = RenvaTroApplication.getServerConfig().getIp() + ":" + portText +
                AppConstants.PARAMETERS_PATH + QueryBuilder.build(false)
        val awccToken = RenvaTroApplication.getInstance().awccToken
        HttpRequest(endpoint, awccToken, object : RequestCallback {
            override fun onResult(success: Boolean, response: String) {
                if (success) {
                    try {
                        val parameterResult = Gson().fromJson(response, ParameterResult::class.java)
                        if (parameterResult.getRows()[0].getCodigo()
                                .equals("DISTANCIAESTOYAQUI", true)
                        ) {
                            val value = parameterResult.getRows()[0].getIValor()
                            val distance = Integer.parseInt(value)
                            nearDistance = if (distance == 0) 200 else distance
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }).also { distanceSettingRequest = it }.execute()
    }

    /**
     * Reuses the map's loading overlay to show that notifications are being sent.
     */
    fun showLoadingNotification() {
        loadingText.setText(R.string.sending_notification_android)
        loadingLayout.visibility = View.VISIBLE
    }

    /**
     * Closes the screen when the dialog's action runs.
     */
    fun showImHereNotification() {
        CustomDialog(this, titleText.text.toString(), getString(R.string.im_here_notification), false, null) {
            finish()
        }.show()
    }

    fun hideLoading() {
        loadingLayout.visibility = View.GONE
    }

    /**
     * Tries AddressLookup first. The reply "N/A" falls back to the platform Geocoder with one
     * result. An empty result or an exception hides the label, and a null list leaves it as it
     * was.
     */
    private fun requestAddress() {
        AddressLookup.lookup(latitude, longitude) { address ->
            if (address != "N/A") {
                addressText.text = address
            } else {
                val geocoder = Geocoder(this, Locale.getDefault())
                try {
                    val addresses = geocoder.getFromLocation(latitude.toDouble(), longitude.toDouble(), 1)
                    if (addresses != null) {
                        if (addresses.size > 0) {
                            val location = addresses[0]
                            addressText.visibility = View.VISIBLE
                            addressText.text = location.getAddressLine(0)
                        } else {
                            addressText.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    addressText.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Records the start time for the minimum-length check and names the file with the device id
     * and a timestamp. It configures MediaRecorder in the order its state machine requires:
     * source, format and encoder, then output file, prepare and start.
     */
    protected fun startVoiceRecording() {
        recordStartTime = Date().time
        val dir = File(applicationContext.getExternalFilesDir(null).toString() + "/SmartPanics/")
        if (!dir.exists()) dir.mkdir()

        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale("en_US")).format(Date())
        audioFilePath = dir.toString() + "/" + AppUtils.getDeviceId(this) + "_" + timestamp + ".mp3"
        audioFileName = "$timestamp.mp3"
        Log.d("VoiceRecorder", audioFilePath!!)

        val recorder = MediaRecorder()
        audioRecorder = recorder
        recorder.reset()
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioEncodingBitRate(256)
        recorder.setAudioChannels(1)
        recorder.setAudioSamplingRate(44100)
        recorder.setOutputFile(audioFilePath)

        try {
            recorder.prepare()
            recorder.start()
            Log.d("VoiceRecorder", "Inicio grabacion")
            val logTimestamp = AppUtils.getTimestamp()
            DebugLogger().log(
                "STARTED RECORDING AUDIO",
                logTimestamp.substring(0, 8),
                logTimestamp.substring(8, 14),
                "",
                "",
                ""
            )
        } catch (_: Exception) {
            Toast.makeText(this, resources.getString(R.string.sending_audio_error), Toast.LENGTH_LONG).show()
            // If prepare or start fails, no timer starts. Because audioRecorder is already set,
            // the later stop throws and finishVoiceRecording takes its error path, which unlocks
            // the buttons.
            return
        }

        val timer = Timer()
        audioTimer = timer
        // The first tick runs at once, so the display jumps from 0:00 to 0:01 as recording begins,
        // then every 1000 ms.
        timer.schedule(object : TimerTask() {
            override fun run() {
                elapsedHandler!!.sendEmptyMessage(0)
            }
        }, 0L, 1000L)
    }

    /**
     * Stops and releases the recorder, then measures from recordStartTime. A 2.6 s press plus the
     * 500 ms delay gives 3.1 s and is uploaded, while a 2.4 s press gives 2.9 s and is dropped
     * with the hint. A stop that throws logs an error and unlocks the buttons.
     */
    protected fun finishVoiceRecording() {
        try {
            audioRecorder!!.stop()
            audioRecorder!!.reset()
            audioRecorder!!.release()
            val timestamp = AppUtils.getTimestamp()
            DebugLogger().log(
                "STOPPED RECORDING AUDIO",
                timestamp.substring(0, 8),
                timestamp.substring(8, 14),
                "",
                "",
                ""
            )
        } catch (_: Exception) {
            val timestamp = AppUtils.getTimestamp()
            DebugLogger().log(
                "ERROR RECORDING AUDIO",
                timestamp.substring(0, 8),
                timestamp.substring(8, 14),
                "",
                "",
                ""
            )
            resetSendButtons()
            Toast.makeText(this, resources.getString(R.string.sending_audio_error), Toast.LENGTH_LONG).show()
            return
        }

        Log.d("VoiceRecorder", "Fin grabacion")
        val recordDuration = Date().time - recordStartTime
        // Recordings shorter than the minimum are discarded
        if (recordDuration < minRecordMillis) {
            showSnackbar(contentView, getString(R.string.alert_keep_btn_press), 1500)
            voiceButton.isEnabled = true
            voiceButton.isClickable = true
            cameraButton!!.isEnabled = true
            videoButton.isEnabled = true
        } else {
            pendingMedia = null
            // Queued on the same upload queue as images and video. Success requires a JSON array
            // response before audioFileName is recorded and the count label is updated.
            val packet = FilePacket(object : PushCallback {
                override fun onSuccess(packetId: String, responseCode: Long, response: String) {
                    try {
                        JSONArray(response)
                        resetSendButtons()
                        sentAudioPaths!!.add(audioFileName)
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_audio_ok),
                            Toast.LENGTH_SHORT
                        ).show()
                        audiosSent++
                        audioButtonText.text = getString(R.string.audios_sent, audiosSent.toString())
                    } catch (e: JSONException) {
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_audio_error),
                            Toast.LENGTH_LONG
                        ).show()
                        resetSendButtons()
                        audioFileName = null
                    }
                }

                override fun onFailure(packetId: String, responseCode: Long) {
                    Toast.makeText(
                        this@AlertaComposeActivity,
                        resources.getString(R.string.sending_audio_error),
                        Toast.LENGTH_LONG
                    ).show()
                    resetSendButtons()
                    audioFileName = null
                }

                override fun onSmsSent(smsMessages: List<String>, smsNumber: String) {
                    RenvaTroApplication.getInstance().getSmsQueue().addSmsList(smsMessages, smsNumber, true)
                }
            }, audioFilePath, "audio/3gpp")

            PacketQueueManager.getInstance().sendPacket(packet, uploadRequestId)
            Log.d("Audio", audioFilePath!!)
            // The path is cleared once the packet is queued, while audioFileName stays set for the
            // success callback.
            audioFilePath = null
        }
    }
}
