/*
 * Shows the detail of one event: an HTML message, a date and a title, a map with a marker and an
 * accuracy circle, and buttons that open the event's audio, video or images. onViewCreated reads
 * the arguments, builds a MediaListPresenter around a use case keyed by the event id, binds the
 * views, then attaches itself as the MediaView and starts loading. The map arrives asynchronously:
 * onMapReady stores it and asks the presenter for the location, which comes back through showMap.
 * The marker first uses a name placeholder while Picasso fetches the user image into imageTarget,
 * which then swaps the marker icon.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.iamheredetail

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.renvatro.android.AlertaDelta2.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.AudioActivity
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.ImageViewActivity
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.MultimediaListActivity
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.VideoPlayerActivity
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import app.media2.MediaListPresenter
import app.media2.MediaView
import com.jakewharton.picasso.OkHttp3Downloader
import http.HttpClientProvider
import map.MarkerFactory
import model.Evento
import utils.CircleTransform
import app.view.hide
import app.view.show
import usecase.IamHereDetailUseCase
import app.media.AppIdentity
import app.media.BitmapUtils
import app.executor.JobExecutor
import app.ui.UiThread

/**
 * Implements MediaView so the presenter can toggle loading, error and content layouts, enable the
 * media buttons and hand over the map point.
 */
class IamHereDetailFragment : Fragment(), MediaView, OnMapReadyCallback {

    private val TAG = IamHereDetailFragment::class.java.simpleName
    private lateinit var presenter: MediaListPresenter
    private lateinit var googleMap: GoogleMap
    /**
     * Last marker added by drawMarker; imageTarget updates its icon once the user image arrives.
     */
    private var marker: Marker? = null
    /**
     * Null until the user image has loaded. drawMarker uses it when set, otherwise it draws a
     * placeholder and starts the image load.
     */
    private var markerBitmap: Bitmap? = null
    /**
     * Overwritten by moveCamera on each showMap, so this initial value only stands until then.
     */
    private var zoomLevel = 14.6f
    private var userName = ""
    private var userImageUrl: String? = null

    // Views
    private lateinit var progressLayout: RelativeLayout
    private lateinit var retryLayout: RelativeLayout
    private lateinit var btnRetry: AppCompatButton
    private lateinit var mainLayout: RelativeLayout
    private lateinit var btnAudio: ImageButton
    private lateinit var btnVideo: ImageButton
    private lateinit var btnImg: ImageButton
    private lateinit var mapFragment: SupportMapFragment
    private lateinit var messageWebView: WebView
    private lateinit var labelDate: TextView
    private lateinit var labelTitle: TextView
    private lateinit var locationLabel: TextView
    private lateinit var btnClose: ImageView
    private lateinit var iconCard: CardView
    private lateinit var iconImage: ImageView
    private lateinit var multiLayout: LinearLayout

    // Extras
    private lateinit var message: String
    private lateinit var date: String
    private lateinit var title: String
    /**
     * Must be set before bindViews runs, because bindViews decides from it whether to show and
     * fill the WebView.
     */
    private var hasMessage = false
    /**
     * Built lazily by loadMarkerImage and shut down in onDestroy; stays null if no image was ever
     * requested.
     */
    private var markerPicasso: Picasso? = null

    /**
     * Kept in a field so the target stays reachable during the download, since Picasso holds its
     * targets only weakly.
     */
    private val imageTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            // Scales CIRCLE_RADIUS by screen density relative to 480 dpi in integer math: 480 dpi
            // gives 105 px, 320 dpi gives 70, 240 dpi gives 52. Returns early if the fragment is
            // detached.
            val size = CIRCLE_RADIUS * (context ?: return).resources.displayMetrics.densityDpi / 480
            val scaledBitmap = BitmapUtils.resize(bitmap, size, size)

            context?.let { ctx ->
                markerBitmap = MarkerFactory.create(ctx, scaledBitmap, null)
                marker?.let { m ->
                    if (m.isVisible) {
                        try {
                            m.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap!!))
                        } catch (e: Exception) {
                            // Ignored: the marker keeps its current icon
                        }
                    }
                }
            }
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {}
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }

    /**
     * Releases the Picasso instance built for the marker image, if any.
     */
    override fun onDestroy() {
        super.onDestroy()
        markerPicasso?.shutdown()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_eventos_estoy_aqui_detalle, container, false)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onCreate")
        // EXTRA_EVENTO is required: a missing event makes evento?.id!! below throw, so callers
        // must always pass it.
        val evento = arguments?.getParcelable<Evento>(Companion.EXTRA_EVENTO)
        if (activity is HomeActivity) HomeActivity.refreshNotificationBadge()
        message = arguments?.getString(EXTRA_MESSAGE) ?: ""
        date = arguments?.getString(EXTRA_DATE) ?: ""
        title = arguments?.getString(EXTRA_TITLE) ?: ""
        // An empty or missing message leaves hasMessage false and the WebView untouched.
        hasMessage = message.isNotEmpty()
        presenter = MediaListPresenter(
            IamHereDetailUseCase(JobExecutor.getInstance(), UiThread.getInstance(), evento?.id!!),
            evento
        )
        // Views are bound before attachView and loadItems, so every lateinit view field is set
        // before any MediaView method can run.
        bindViews(view)
        presenter.attachView(this)
        presenter.loadItems()
        userName = RenvaTroApplication.getLoginResponse().smartPanic.name
        // evento is smart-cast to non-null here because the !! above would already have thrown.
        userImageUrl = AppIdentity.imageUrl(evento.recIidcuenta, evento.recIusuario)
    }

    private fun bindViews(view: View) {
        progressLayout = view.findViewById(R.id.view_loading)
        retryLayout = view.findViewById(R.id.view_retry)
        btnRetry = view.findViewById(R.id.btn_retry)
        mainLayout = view.findViewById(R.id.lay_main)
        btnAudio = view.findViewById(R.id.btn_audio)
        btnVideo = view.findViewById(R.id.btn_video)
        btnImg = view.findViewById(R.id.btn_img)

        // The map is a child fragment; getMapAsync calls onMapReady later, which assigns
        // googleMap.
        mapFragment = childFragmentManager.findFragmentById(R.id.mapImHereDetail) as SupportMapFragment
        mapFragment.getMapAsync(this)

        messageWebView = view.findViewById(R.id.act_event_estaqui_web_msg)
        labelDate = view.findViewById(R.id.labelDate)
        labelTitle = view.findViewById(R.id.labelTitle)
        locationLabel = view.findViewById(R.id.tvUbicacion)
        btnClose = view.findViewById(R.id.btnCerrar)
        iconCard = view.findViewById(R.id.cvIcon)
        iconImage = view.findViewById(R.id.ivIcon)
        multiLayout = view.findViewById(R.id.lay_multi)

        // Transparent background so the layout behind shows through the white text set by
        // HTML_TEMPLATE.
        messageWebView.setBackgroundColor(0x00000000)
        messageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        if (hasMessage) {
            messageWebView.visibility = View.VISIBLE
            loadMessageHtml()
        }

        labelDate.text = date
        labelTitle.text = title
        setupClickListeners()

        // Arguments flagged as a notification of this kind switch the header to an orange card
        // with the matching icon.
        if (arguments?.getBoolean("IS_NOTIF_ESTOY_AQUI", false) == true) {
            iconCard.setCardBackgroundColor(Color.parseColor("#FA934A"))
            iconImage.setImageResource(R.drawable.ic_estoy_aqui_center)
        }
    }

    /**
     * googleMap is only assigned here; drawMarker, drawCircle and moveCamera all use it, and the
     * location request is made only after it is set.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        googleMap.uiSettings.setMapToolbarEnabled(false)
        // The map stays hidden until showMap receives a non-null point.
        mapFragment.view?.let { hide(it) }
        presenter.showMapLocation()
    }

    override fun setLoading(visible: Boolean) {
        progressLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setError(visible: Boolean) {
        retryLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setContentVisible(visible: Boolean) {
        mainLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Enables or disables the button and tints it; a disabled button stays visible but greyed.
     */
    override fun setAudioVisible(enabled: Boolean) {
        btnAudio.isEnabled = enabled
        drawTint(btnAudio, enabled)
    }

    override fun setVideoVisible(enabled: Boolean) {
        btnVideo.isEnabled = enabled
        drawTint(btnVideo, enabled)
    }

    override fun setPhotosVisible(enabled: Boolean) {
        btnImg.isEnabled = enabled
        drawTint(btnImg, enabled)
    }

    override fun refreshMenu() {
        multiLayout.visibility = View.VISIBLE
    }

    /**
     * A null point keeps the map hidden and also hides the location label. Order matters:
     * drawMarker clears the map, so the circle must be added after it.
     */
    override fun showMap(point: LatLng?, accuracy: Long) {
        point?.let {
            drawMarker(it)
            drawCircle(it, accuracy)
            moveCamera(it, accuracy)
            mapFragment.view?.let { mapView -> show(mapView) }
        } ?: run {
            mapFragment.view?.let { mapView -> hide(mapView) }
            locationLabel.visibility = View.GONE
        }
    }

    override fun showAddress(location: String) {
    }

    /**
     * Each call clears every marker and circle from the map before adding a fresh marker anchored
     * at its bottom centre.
     */
    private fun drawMarker(location: LatLng) {
        context?.let { ctx ->
            googleMap.clear()
            if (markerBitmap != null) {
                val markerOptions = MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap!!))
                    .anchor(0.5f, 1f)
                marker = googleMap.addMarker(markerOptions)
            } else {
                val placeholder = MarkerFactory.create(
                    ctx,
                    null,
                    extractFirstName(MediaListPresenter.searchParams.usuarioCnombre)
                )
                val markerOptions = MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromBitmap(placeholder))
                    .anchor(0.5f, 1f)
                marker = googleMap.addMarker(markerOptions)
                // Without an image URL the placeholder stays as the marker icon.
                userImageUrl?.let { loadMarkerImage(it) }
            }
        }
    }

    /**
     * The Paint only carries colour and stroke width: alpha 50 of 255 gives a translucent red, and
     * a new Paint has stroke width 0. The radius is the accuracy in metres.
     */
    private fun drawCircle(point: LatLng, accuracy: Long) {
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(50, 255, 50, 50)
        }
        val circleOptions = CircleOptions()
            .center(point)
            .radius(accuracy.toDouble())
            .strokeColor(fillPaint.color)
            .strokeWidth(fillPaint.strokeWidth)
            .fillColor(fillPaint.color)
        googleMap.addCircle(circleOptions)
    }

    private fun loadMarkerImage(userImageUrl: String) {
        // One Picasso, built at the first call, is shut down with the fragment. Both memory
        // policies skip the memory cache on read and on write, so the image is fetched each time.
        val picasso = markerPicasso ?: Picasso.Builder(requireContext())
            .downloader(OkHttp3Downloader(HttpClientProvider.getClient()))
            .build().also { markerPicasso = it }
        picasso.load(userImageUrl)
            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .transform(CircleTransform())
            .into(imageTarget)
    }

    /**
     * Returns everything after the first space, or the whole string when there is none: "ab cd ef"
     * gives "cd ef", "ab" gives "ab".
     */
    private fun extractFirstName(fullName: String): String {
        val separatorIndex = fullName.indexOf(' ')
        return if (separatorIndex == -1) fullName else fullName.substring(separatorIndex + 1)
    }

    private fun moveCamera(point: LatLng, accuracy: Long) {
        // Accuracy up to 50 zooms to 15, anything from 51 up to 14.6: 50 gives 15, 51 gives 14.6.
        zoomLevel = if (accuracy < 51) 15f else 14.6f
        // Centres 0.0007 degrees of latitude (about 78 m) north of the point, so the marker sits a
        // little below the centre of the map.
        val target = LatLng(point.latitude + LATITUDE_OFFSET, point.longitude)
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(target, zoomLevel)
        googleMap.moveCamera(cameraUpdate)
    }

    private fun drawTint(button: ImageButton, enabled: Boolean) {
        // MULTIPLY with white leaves the icon colours as they are; the grey darkens and dims it.
        val color = ContextCompat.getColor(requireContext(), if (enabled) R.color.white else R.color.grayDisable)
        button.drawable?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    private fun setupClickListeners() {
        // Hides the retry layout and asks the presenter to load again.
        btnRetry.setOnClickListener {
            setError(false)
            presenter.reload()
        }

        btnAudio.setOnClickListener {
            // Exactly one file opens the player directly with a single URL; zero or several open
            // the list activity with the whole collection and a type label.
            val intent = if (presenter.mp3Paths.size == 1) {
                Intent(requireContext(), AudioActivity::class.java).apply {
                    putExtra(Companion.EXTRA_MULTI_URL, presenter.mp3Paths[0])
                }
            } else {
                Intent(requireContext(), MultimediaListActivity::class.java).apply {
                    putExtra(Companion.EXTRA_MULTI_URL, presenter.mp3Paths)
                    putExtra(Companion.EXTRA_MULTI_TYPE, getString(R.string.multi_audio))
                }
            }
            startActivity(intent)
        }

        btnVideo.setOnClickListener {
            val intent = if (presenter.mp4Paths.size == 1) {
                Intent(requireContext(), VideoPlayerActivity::class.java).apply {
                    putExtra(Companion.EXTRA_MULTI_URL, presenter.mp4Paths[0])
                }
            } else {
                Intent(requireContext(), MultimediaListActivity::class.java).apply {
                    putExtra(Companion.EXTRA_MULTI_URL, presenter.mp4Paths)
                    putExtra(Companion.EXTRA_MULTI_TYPE, getString(R.string.multi_video))
                }
            }
            startActivity(intent)
        }

        btnImg.setOnClickListener {
            val intent = if (presenter.jpgPaths.size == 1) {
                Intent(requireContext(), ImageViewActivity::class.java).apply {
                    putExtra(Companion.EXTRA_MULTI_URL, presenter.jpgPaths[0])
                }
            } else {
                Intent(requireContext(), MultimediaListActivity::class.java).apply {
                    putExtra(Companion.EXTRA_MULTI_URL, presenter.jpgPaths)
                    putExtra(Companion.EXTRA_MULTI_TYPE, getString(R.string.multi_img))
                }
            }
            startActivity(intent)
        }

        // Closing pops the back stack, returning to the previous fragment.
        btnClose.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Runs for any host activity, while the call in onViewCreated runs only when the host is
        // HomeActivity.
        HomeActivity.refreshNotificationBadge()
    }

    private fun loadMessageHtml() {
        // The message is inserted unescaped as %s, so any markup it contains is rendered by the
        // WebView.
        val html = String.format(HTML_TEMPLATE, message)
        messageWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    companion object {
        /**
         * Argument keys that callers use to build this fragment's Bundle.
         */
        const val EXTRA_EVENTO = "EXTRA_EVENTO"
        const val EXTRA_MESSAGE = "EXTRA_MESSAGE"
        const val EXTRA_DATE = "EXTRA_DATE"
        const val EXTRA_TITLE = "EXTRA_TITLE"

        private const val HTML_TEMPLATE = "<html><head><style>body {padding: 0; margin: 0; color: white;}</style></head><body>%s</body></html>"
        /**
         * Intent extra keys read by the multimedia activities launched from the buttons.
         */
        private const val EXTRA_MULTI_URL = "EXTRA_MULTI_URL"
        private const val EXTRA_MULTI_TYPE = "EXTRA_MULTI_TYPE"
        /**
         * Marker image size in pixels at 480 dpi, scaled in imageTarget; it does not set the
         * radius of the map circle.
         */
        private const val CIRCLE_RADIUS = 105
        private const val LATITUDE_OFFSET = 0.0007
    }
}
