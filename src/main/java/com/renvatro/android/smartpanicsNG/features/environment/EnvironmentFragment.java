/*
 * Shows a map and a list of reported events near the device, together with the positions of the
 * account's tracked users, and lets the user open an event, like it, report it, sort or group the
 * list, and share a screenshot. Loading is one chain of callbacks: binding the views fetches the
 * like records; their success fetches the alarms, which then request the map; when the map is
 * ready the users are fetched, distances are computed, and marker images are loaded one at a time
 * by two Picasso targets that each start the next load. That chain shares currentIndex,
 * boundsBuilder and the event and user lists, so every new pass resets the index and the bounds
 * first. Each marker carries a TrackedUser or an EventRecord as its tag, and the click handler
 * uses the tag to open the user card or the event detail. Likes and reports are sent as JSON
 * bodies by POST or PUT, and on success they update the in-memory event records and the detail
 * card.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.media.BitmapUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.TrackedUser;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventLike;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventLikeList;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventRecord;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventRecordList;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import net.PostRequest;
import requests.PutRequest;
import network.HttpRequest;
import http.RequestCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.relex.circleindicator.CircleIndicator3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AppUtils;
import util.QueryBuilder;
import utils.ApiConfig;
import utils.CircleTransform;

import http.HttpClientProvider;
import network.RequestMode;

import com.jakewharton.picasso.OkHttp3Downloader;

import media.EventMediaRequest;

import photos.PhotoAdapter;

import audio.AudioListFragment;

import session.SessionManager;
import group.GroupPreferences;

import callback.ResponseCallback;

import map.MarkerFactory;

import attachments.MediaItem;

import services.AppServices;

import security.SecurityProvider;

/**
 * The LocationListener callbacks are all empty; the position this fragment uses comes only from
 * the fused client's last known location, read once in onCreateView.
 */
public class EnvironmentFragment extends Fragment implements OnMapReadyCallback, LocationListener,
        GoogleMap.OnMarkerClickListener {

    private ImageView filterIcon, closeFilterIcon, adminIcon;
    private ImageView closeButton;
    private ImageView closeListIcon, closeDetailButton, closeInfoIcon;
    private ViewPager2 photoCarousel;
    private FrameLayout audioContainer;
    private CircleIndicator3 carouselIndicator;
    private ImageView likeIcon;
    private ImageView showGroupIcon;
    private TextView showGroupLabel;
    private ImageView eventImage;
    private CardView iconAlarmBackgroundCard;
    private ImageView alarmIcon;
    private TextView userNameText, phoneText, lastEventText, distanceText, likeCountText, eventDateText, eventDistanceText, observationsText, alarmText, eventCreatedText;
    private CardView showGroupCard, groupListCard, infoCard;
    private CardView carouselCard;
    private CardView btnListEventsCard, listEventsCard, detailEventCard, eventsCard;
    private CardView myPosCard;
    private CardView acceptCard;
    private CardView reportCard;
    private CardView shareCard;
    private CardView reportEventCard;

    private CardView reportButtonCard;
    private CardView mapCard;

    private CardView likeCard;
    private AppCompatRadioButton inappropriateRadio, offensiveRadio, engagingRadio;
    private AppCompatRadioButton newestRadio, oldestRadio, distanceRadio;
    private AppCompatCheckBox myGroupCheck;
    private RecyclerView eventListView, usersListView;
    private CardView filterListCard;
    private LinearLayout reportEventLayout, reportInfoLayout, reportOptionsLayout, inappropriateInfoLayout;
    /**
     * Each showProgressDialog call creates a new dialog and stores it here, so
     * dismissProgressDialog closes only the most recent one.
     */
    private ProgressDialog progressDialog;
    private PhotoAdapter photoAdapter;
    private Picasso markerPicasso;

    /**
     * allGroupsMode makes the avatar chain place every user instead of only this device's user;
     * menuVisible gates the empty-result toast; returnToMap records that the detail was opened
     * from a marker; myGroupFirst records whether the own-account events are currently moved to
     * the front of the list.
     */
    private Boolean allGroupsMode = false, menuVisible = false, returnToMap = false, myGroupFirst = false;

    /**
     * Both lists are replaced by showEventMedia for each opened event, and closeEventDetail reads
     * them to decide whether the carousel and the audio fragment must be torn down.
     */
    private ArrayList<String> photoUrls = new ArrayList<>();
    private ArrayList<String> audioUrls = new ArrayList<>();
    /**
     * Set either by selectEvent from the list or by a marker click; putLike, postLike and
     * onLikeClicked all read it, so it must be set before any like or report is sent.
     */
    private EventRecord selectedEvent;
    /**
     * Id of this user's like record for the selected event, parsed from its idLike text; putLike
     * appends it to the URL, and postLike overwrites it with the Id the server returns.
     */
    private int selectedLikeId = 0;
    /**
     * Filled by loadEventLikes before loadAlarms runs, because updateLikeState reads it while each
     * alarm is parsed.
     */
    private EventLikeList eventLikes;
    private EventMediaRequest mediaRequest;
    /**
     * The list that is shown, sorted and indexed by the event marker chain through currentIndex;
     * it holds the same EventRecord objects as allEvents, so setDistance and the like fields
     * change both lists at once.
     */
    private ArrayList<EventRecord> displayedEvents = new ArrayList<>();

    /**
     * Unfiltered copy in the order of the last sort, used to restore displayedEvents when
     * own-account grouping is switched off.
     */
    private ArrayList<EventRecord> allEvents = new ArrayList<>();
    private ArrayList<TrackedUser> users = new ArrayList<>();
    /**
     * Null until onMapReady runs; every marker and camera call depends on that having happened
     * first.
     */
    private GoogleMap map = null;
    private LatLng eventLatLng;
    private MarkerOptions userMarkerOptions;
    private FusedLocationProviderClient locationClient;
    /**
     * Collects every user and event marker position of the current pass; onMapReady and
     * toggleAllGroups replace it with a new builder so markers from a previous pass don't widen
     * the camera bounds.
     */
    private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    /**
     * currentIndex is the position in users during the all-groups avatar chain and then the
     * position in displayedEvents during the event chain; the avatar chain sets it back to 0 after
     * the last user so the event chain starts at the first event. selectedUserIndex is the index
     * of this device's user, found by IMEI in refreshDistances, and stays 0 when no user matches.
     */
    private int currentIndex = 0, selectedUserIndex = 0;
    /**
     * Last known location of this device, 0.0 until the fused client delivers a non-null fix;
     * loadUsers gives these coordinates to the device's own user and to users without a GPS
     * latitude.
     */
    private double userLatitude, userLongitude;

    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the avatar target alive
     * until its callback runs. The callback places one user marker and then either loads the next
     * avatar or hands over to the event chain.
     */
    Target userMarkerTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The avatar is scaled to 120 × 120 before MarkerFactory builds the marker bitmap from
            // it.
            Bitmap scaledAvatar = BitmapUtils.resize(bitmap, 120, 120);

            // In all-groups mode the avatars load in sequence: with three users the loads run for
            // indexes 0, 1 and 2; after the third, currentIndex reaches 3, is set back to 0, and
            // only then does control fall through to fitCameraToEvents. The return keeps the
            // camera fitting from running between users.
            if (allGroupsMode) {
                addUserMarker(currentIndex, scaledAvatar);
                currentIndex++;
                if (users.size() > currentIndex) {
                    loadUserImage(buildGalleryUrl(users.get(currentIndex)));
                    return;
                } else {
                    currentIndex = 0;
                }
            } else {
                // Outside all-groups mode only this device's own marker is placed, and the event
                // chain starts right after it.
                addUserMarker(selectedUserIndex, scaledAvatar);
            }
            // Starts the event marker chain, or fits the camera at once when there are no events.
            fitCameraToEvents();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // The failure path mirrors the success path with a null avatar, so one missing image
            // doesn't stop the chain; MarkerFactory receives null in that case.
            if (allGroupsMode) {
                addUserMarker(currentIndex, null);
                currentIndex++;
                if (users.size() > currentIndex) {
                    loadUserImage(buildGalleryUrl(users.get(currentIndex)));
                    return;
                } else {
                    currentIndex = 0;
                }
            } else {
                addUserMarker(selectedUserIndex, null);
            }
            fitCameraToEvents();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }


    };

    /**
     * Loads the category image for the event at currentIndex, places its marker with the event as
     * tag, and then starts the load of the next event's image. After the last event it closes the
     * progress dialog and fits the camera over every marker of the pass.
     */
    Target eventImageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Event images are scaled to 115 × 115 before createMarkerIcon may use them as the
            // fallback icon.
            Bitmap resizedBitmap = BitmapUtils.resize(bitmap, 115, 115);

            // Double.parseDouble throws NumberFormatException on empty or non-numeric coordinate
            // text, and nothing in this callback catches it.
            double latitude = Double.parseDouble(displayedEvents.get(currentIndex).getGpsLatitud());
            double longitude = Double.parseDouble(displayedEvents.get(currentIndex).getGpsLongitud());
            eventLatLng = new LatLng(latitude, longitude);
            boundsBuilder.include(eventLatLng);

            // The tag set here is what onUserOrEventClick reads to tell an event marker from a
            // user marker.
            map.addMarker(new MarkerOptions()
                    .position(eventLatLng)
                    .icon(createMarkerIcon(requireContext(), displayedEvents.get(currentIndex).getCodDescripcion(), resizedBitmap)))
                    .setTag(displayedEvents.get(currentIndex));

            currentIndex++;

            // Reaching the size of displayedEvents means the marker just added was the last one.
            if (displayedEvents.size() <= currentIndex) {
                dismissProgressDialog();

                // The same builder already holds the user marker positions, so the camera frames
                // users and events together.
                LatLngBounds bounds = boundsBuilder.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;

                // The size arguments are 80% of the screen measures, with 1 px padding. For a 1080
                // × 2400 display they come to 864 and 1920.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (width - 0.2 * width), (int) (height - height * 0.2), 1));
                // The group list card is shown only after all the markers are placed, and only in
                // all-groups mode.
                if (allGroupsMode) {
                    groupListCard.setVisibility(View.VISIBLE);
                }
            } else {
                // The next load is started only from this callback, so the images arrive strictly
                // in list order.
                loadEventImage(buildEventImageUrl(displayedEvents.get(currentIndex)));
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed image still yields a marker, built from the default drawable instead of a
            // category icon, so the chain keeps going.
            double latitude = Double.parseDouble(displayedEvents.get(currentIndex).getGpsLatitud());
            double longitude = Double.parseDouble(displayedEvents.get(currentIndex).getGpsLongitud());
            eventLatLng = new LatLng(latitude, longitude);
            boundsBuilder.include(eventLatLng);

            map.addMarker(new MarkerOptions()
                    .position(eventLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.defaulticonentorno)))
                    .setTag(displayedEvents.get(currentIndex));

            currentIndex++;

            // Same finishing step as the success path: close the dialog, fit the camera, and show
            // the group list in all-groups mode.
            if (displayedEvents.size() <= currentIndex) {
                dismissProgressDialog();

                LatLngBounds bounds = boundsBuilder.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;

                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (width - 0.2 * width), (int) (height - height * 0.2), 1));
                if (allGroupsMode) {
                    groupListCard.setVisibility(View.VISIBLE);
                }
            } else {
                loadEventImage(buildEventImageUrl(displayedEvents.get(currentIndex)));
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };


    /**
     * Inflates the layout and returns null when neither fine nor coarse location permission is
     * granted; since bindViews is what starts the whole loading chain, nothing is loaded in that
     * case.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.environment_fragment, container, false);
        Log.d("iteractionEvent", "onCreate");
        // Inicializace klienta pro získání polohy
        locationClient = LocationServices.getFusedLocationProviderClient(requireActivity());

        // Either permission on its own is enough to go on.
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Sin permisos de ubicación no se muestra la vista
            return null;
        }
        // The location arrives asynchronously, and the listener is tied to the activity's
        // lifecycle; until it arrives, userLatitude and userLongitude keep 0.0.
        locationClient.getLastLocation().addOnSuccessListener(requireActivity(), location -> onLocationUpdated(location));

        bindViews(rootView);

        return rootView;
    }

    /**
     * Looks up every view, shows the group button when allowed, wires the listeners, and finally
     * starts the network chain with loadEventLikes.
     */
    private void bindViews(View rootView) {
        showGroupCard = rootView.findViewById(R.id.cvShowGroup);
        groupListCard = rootView.findViewById(R.id.cvGroupList);
        infoCard = rootView.findViewById(R.id.cvInfo);
        eventsCard = rootView.findViewById(R.id.cvEvents);
        btnListEventsCard = rootView.findViewById(R.id.cvBtnListEvents);
        mapCard = rootView.findViewById(R.id.cvMap);
        listEventsCard = rootView.findViewById(R.id.cvListEvents);
        detailEventCard = rootView.findViewById(R.id.cvDetailEvent);
        iconAlarmBackgroundCard = rootView.findViewById(R.id.cvBackgroundIconAlarm);
        myPosCard = rootView.findViewById(R.id.cvMyPos);
        reportCard = rootView.findViewById(R.id.cvReport);
        carouselCard = rootView.findViewById(R.id.cvCarrusel);
        filterListCard = rootView.findViewById(R.id.cvFilterListEvents);
        likeCard = rootView.findViewById(R.id.cvLike);
        reportEventCard = rootView.findViewById(R.id.cvReportEvent);
        reportButtonCard = rootView.findViewById(R.id.btnReport);
        shareCard = rootView.findViewById(R.id.cvShare);
        acceptCard = rootView.findViewById(R.id.cvBtnAccept);
        closeButton = rootView.findViewById(R.id.ivCerrar);
        closeDetailButton = rootView.findViewById(R.id.ivCerrarDetailItem);
        alarmIcon = rootView.findViewById(R.id.ivIconAlarm);
        eventImage = rootView.findViewById(R.id.ivImage);
        adminIcon = rootView.findViewById(R.id.ivAdmin);
        showGroupIcon = rootView.findViewById(R.id.ivShowGroup);
        filterIcon = rootView.findViewById(R.id.ivFilter);
        likeIcon = rootView.findViewById(R.id.ivLike);
        closeInfoIcon = rootView.findViewById(R.id.ivCerrarInfo);
        showGroupLabel = rootView.findViewById(R.id.tvShowGroup);
        userNameText = rootView.findViewById(R.id.tvNombre);
        phoneText = rootView.findViewById(R.id.tvPhone);
        lastEventText = rootView.findViewById(R.id.tvFecha);
        distanceText = rootView.findViewById(R.id.tvDistance);
        alarmText = rootView.findViewById(R.id.tvAlarm);
        eventDateText = rootView.findViewById(R.id.tvDate);
        eventDistanceText = rootView.findViewById(R.id.tvDistanceEvent);
        observationsText = rootView.findViewById(R.id.tvObservaciones);
        likeCountText = rootView.findViewById(R.id.tvCountLike);
        eventCreatedText = rootView.findViewById(R.id.tvEventCreated);
        closeFilterIcon = rootView.findViewById(R.id.btnCerrarFilterListEvent);
        closeListIcon = rootView.findViewById(R.id.btnCerrarListEvent);
        // Container para el audio mp3
        audioContainer = rootView.findViewById(R.id.flContainerAudio);
        eventListView = rootView.findViewById(R.id.rvEventList);
        usersListView = rootView.findViewById(R.id.rvUsersEnvironment);
        // Carrusel en la carta de info entorno/evento
        photoCarousel = rootView.findViewById(R.id.vpCarrusel);
        // Indicadores debajo del carrusel
        carouselIndicator = rootView.findViewById(R.id.indicator);

        // Reporte de evento
        reportEventLayout = rootView.findViewById(R.id.llReportEvent);
        reportInfoLayout = rootView.findViewById(R.id.llReportInfo);
        reportOptionsLayout = rootView.findViewById(R.id.llReportOptions);
        inappropriateInfoLayout = rootView.findViewById(R.id.llInfoContentInappropriate);
        inappropriateRadio = rootView.findViewById(R.id.rbContenidoInapropiado);
        offensiveRadio = rootView.findViewById(R.id.rbInfoOfensiva);
        engagingRadio = rootView.findViewById(R.id.rbContenidoEnga);

        // Filtros de orden
        distanceRadio = rootView.findViewById(R.id.rbDistancia);
        newestRadio = rootView.findViewById(R.id.rbNuevo);
        oldestRadio = rootView.findViewById(R.id.rbAntiguo);
        myGroupCheck = rootView.findViewById(R.id.cbMyGroup);

        // Botón de grupo solo si la sesión y la configuración lo permiten
        if (SessionManager.getUserType() != 1 && GroupPreferences.getGroupEnabled() == 1
                && SessionManager.getModoVecinal() == 1) {
            showGroupCard.setVisibility(View.VISIBLE);
        }
        bindClickListeners();
        // First link of the chain: the like records must be present before the alarms are parsed.
        loadEventLikes();
    }

    /**
     * The checked-change listeners also fire on programmatic setChecked calls, so resetting the
     * report radios elsewhere re-enables the report button through these handlers.
     */
    private void bindClickListeners() {
        showGroupCard.setOnClickListener(this::toggleAllGroups);
        closeButton.setOnClickListener(this::closeInfoCard);
        btnListEventsCard.setOnClickListener(this::showListEvents);
        closeListIcon.setOnClickListener(this::showMapEvents);
        closeDetailButton.setOnClickListener(this::closeEventDetail);
        myPosCard.setOnClickListener(this::centerOnMyPosition);
        reportCard.setOnClickListener(this::showReportPanel);
        reportEventLayout.setOnClickListener(this::showReportOptions);
        reportButtonCard.setOnClickListener(this::submitReport);
        shareCard.setOnClickListener(this::captureAndShare);
        acceptCard.setOnClickListener(this::hideFilterPanel);
        inappropriateInfoLayout.setOnClickListener(this::showReportInfo);
        closeInfoIcon.setOnClickListener(this::hideReportInfo);
        eventsCard.setOnClickListener(e -> {
            goHome(eventsCard);
        });
        filterIcon.setOnClickListener(this::showFilterPanel);
        closeFilterIcon.setOnClickListener(this::closeFilterPanel);
        likeCard.setOnClickListener(this::onLikeClicked);
        inappropriateRadio.setOnCheckedChangeListener(this::onInappropriateChecked);
        offensiveRadio.setOnCheckedChangeListener(this::onOffensiveChecked);
        engagingRadio.setOnCheckedChangeListener(this::onEngagingChecked);
        distanceRadio.setOnCheckedChangeListener(this::onDistanceSortChanged);
        newestRadio.setOnCheckedChangeListener(this::onNewestSortChanged);
        oldestRadio.setOnCheckedChangeListener(this::onOldestSortChanged);
        myGroupCheck.setOnCheckedChangeListener(this::onMyGroupFilterChanged);
    }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable; any other drawable, such as a
     * vector, is drawn onto a new ARGB_8888 bitmap of its intrinsic size. A drawable that reports
     * no positive intrinsic size (for example -1) gets a 1 × 1 bitmap. The resource must exist,
     * since a null drawable is dereferenced in the else branch.
     */
    public static Bitmap loadMarkerBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1,
                    drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1,
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Picks a category icon from the event's description; the first key found wins. The security
     * key is searched in the text as given, while the other keys are searched in the lower-cased
     * text, so only lower-case characters of those keys can match. When no key matches, the bitmap
     * passed in, which eventImageTarget takes from the downloaded event image, becomes the icon.
     */
    private BitmapDescriptor createMarkerIcon(Context context, String codDescripcion, Bitmap avatarBitmap) {
        Bitmap iconBitmap;
        if (codDescripcion.contains(EventListAdapter.SECURITY_KEY)) {
            iconBitmap = loadMarkerBitmap(context, R.drawable.icon_event_map_inseguridad);
        } else if (codDescripcion.toLowerCase().contains(EventListAdapter.ACCIDENT_KEY)) {
            iconBitmap = loadMarkerBitmap(context, R.drawable.icon_event_map_accidente);
        } else if (codDescripcion.toLowerCase().contains(EventListAdapter.FIRE_KEY)) {
            iconBitmap = loadMarkerBitmap(context, R.drawable.icon_event_map_incendio);
        } else if (codDescripcion.toLowerCase().contains(EventListAdapter.LOST_PET_KEY)) {
            iconBitmap = loadMarkerBitmap(context, R.drawable.icon_event_map_mascota_perdida);
        } else if (codDescripcion.toLowerCase().contains(EventListAdapter.LOST_OBJECT_KEY)) {
            iconBitmap = loadMarkerBitmap(context, R.drawable.icon_event_map_objeto_perdido);
        } else if (codDescripcion.toLowerCase().contains(EventListAdapter.COMMUNITY_HELP_KEY)) {
            iconBitmap = loadMarkerBitmap(context, R.drawable.icon_event_map_ayuda_comunitaria);
        } else {
            // Si no coincide con ninguna condición, usar el avatar como fallback
            return BitmapDescriptorFactory.fromBitmap(avatarBitmap);
        }
        return BitmapDescriptorFactory.fromBitmap(iconBitmap);
    }

    /**
     * Skips the marker when the fragment has no context, since the Picasso callback can arrive
     * after it has been detached. The marker's position comes from buildUserMarkerOptions, which
     * picks currentIndex or selectedUserIndex by mode; both callers pass the same index, so the
     * marker position and the bounds point agree.
     */
    private void addUserMarker(int userIndex, Bitmap avatar) {
        if (getContext() != null) {
            Bitmap markerBitmap = MarkerFactory.create(
                    requireContext(),
                    avatar,
                    users.get(userIndex).getUser()
            );
            boundsBuilder.include(new LatLng(users.get(userIndex).getLatitud(), users.get(userIndex).getLongitud()));
            userMarkerOptions = buildUserMarkerOptions(markerBitmap);
            map.addMarker(userMarkerOptions).setTag(users.get(userIndex));
        }
    }

    /**
     * Fills the user info card with the distance from this device's user to the given point.
     */
    private void showDistance(double userLatitude, double userLongitude) {
        String distanceText = formatDistance(userLatitude, userLongitude);
        this.distanceText.setText(distanceText);
        this.distanceText.setVisibility(View.VISIBLE);
    }

    /**
     * A null location is ignored, so the previous coordinates (0.0 at first) stay in place.
     */
    private void onLocationUpdated(Location location) {
        if (location != null) {
            userLongitude = location.getLongitude();
            userLatitude = location.getLatitude();
        }
    }

    /**
     * Updates this user's existing like record for selectedEvent with a PUT, using the check
     * values chosen by onLikeClicked. On success it finds the event by its rec id and flips its
     * like state locally: a liked event with count "3" becomes unliked with "2" and the plain
     * icon, while an unliked one goes up by one and gets the pressed icon. The count label is
     * hidden once the count reaches 0. A failed request changes nothing.
     */
    private void putLike(String evi_iCheck, String evi_iCheckType) {
        JSONObject body = new JSONObject();
        // A JSONException leaves the fields put so far in the body, and the request is still sent.
        try {
            body.put("evi_iCuentaId", RenvaTroApplication.getLoginResponse().getSmartPanic().getAccountId());
            body.put("Name", "EventosInformados");
            body.put("evi_cUsuarioNombre", RenvaTroApplication.getLoginResponse().getSmartPanic().getName());
            body.put("evi_cAlarma", selectedEvent.getRecAlarma());
            body.put("evi_cAlarmaDesc", selectedEvent.getCodDescripcion());
            body.put("evi_iCheck", evi_iCheck);
            body.put("evi_iCheckType", evi_iCheckType);
            body.put("evi_iDevice", RenvaTroApplication.getConfig().getImei());
            body.put("evi_iRecId", selectedEvent.getRecIid());
            body.put("evi_iStatus", "0");
            body.put("evi_iUsuario", RenvaTroApplication.currentUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // selectedLikeId must already hold the record id, set by selectEvent, by a marker click or
        // by a previous postLike.
        String url = ApiConfig.getBaseUrl() + "/Rest/eventosinformados/" + selectedLikeId;
        String token = RenvaTroApplication.getInstance().getAwccToken();
        Log.i("iteractionEvent", "PUT LIKE BODY -> " + body);
        PutRequest request = new PutRequest(url, "application/json", body.toString(), token, new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                Log.i("iteractionEvent", "PUT LIKE RESULT -> " + result + "\n" + "PUT LIKE RESPONSE -> " + response);
                if (result) {
                    // The record is found by getRecIid rather than by position, so it works
                    // whatever order the list is currently in.
                    for (int i = 0; i < displayedEvents.size(); i++) {
                        if (displayedEvents.get(i).getRecIid().equals(selectedEvent.getRecIid())) {
                            if (displayedEvents.get(i).isStatusLike()) {
                                displayedEvents.get(i).setCountLike(String.valueOf(Integer.parseInt(displayedEvents.get(i).getCountLike()) - 1));
                                likeIcon.setImageResource(R.drawable.icon_event_me_sirve);
                            } else {
                                displayedEvents.get(i).setCountLike(String.valueOf(Integer.parseInt(displayedEvents.get(i).getCountLike()) + 1));
                                likeIcon.setImageResource(R.drawable.icon_event_me_sirve_press);
                            }
                            // The flag is flipped only after the count is adjusted, because the
                            // branch above reads the old state.
                            displayedEvents.get(i).setStatusLike(!displayedEvents.get(i).isStatusLike());
                            if (Integer.parseInt(displayedEvents.get(i).getCountLike()) > 0) {
                                likeCountText.setText(displayedEvents.get(i).getCountLike());
                                likeCountText.setVisibility(View.VISIBLE);
                            } else {
                                likeCountText.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                }
            }
        });
        request.execute();
    }

    /**
     * Runs after the user markers. With no events it ends the pass at once, showing a toast only
     * when the fragment is visible, and fits the camera to the user markers. Otherwise it starts
     * the event chain at currentIndex.
     */
    private void fitCameraToEvents() {
        if (displayedEvents.size() < 1 && getContext() != null) {
            if (menuVisible) {
                Toast.makeText(requireContext(), getString(R.string.no_info_to_show), Toast.LENGTH_LONG).show();
            }
            dismissProgressDialog();
            // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
            // so this branch relies on addUserMarker having added at least one user.
            LatLngBounds bounds = boundsBuilder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (width - 0.2 * width), (int) (height - height * 0.2), 1));
            if (allGroupsMode) {
                groupListCard.setVisibility(View.VISIBLE);
            }
        } else {
            // This check covers the case where the list is empty but the context is gone: the
            // first branch is skipped and no load is started.
            if (!displayedEvents.isEmpty()) {
                loadEventImage(buildEventImageUrl(displayedEvents.get(currentIndex)));
            }
        }
    }

    /**
     * Creates a new record with evi_iCheck "1". onLikeClicked calls it with type "0" for a first
     * like; submitReport calls it with "1", "2" or "3" for the chosen reason, or "" when no radio
     * is checked. For a like, the Id in the response becomes the event's idLike and
     * selectedLikeId: a response of {"Id": 57} sends later PUTs to .../eventosinformados/57.
     */
    private void postLike(String check_type) {
        JSONObject body = new JSONObject();
        try {
            body.put("evi_iCuentaId", RenvaTroApplication.getLoginResponse().getSmartPanic().getAccountId());
            body.put("Name", "EventosInformados");
            body.put("evi_cUsuarioNombre", RenvaTroApplication.getLoginResponse().getSmartPanic().getName());
            body.put("evi_cAlarma", selectedEvent.getRecAlarma());
            body.put("evi_cAlarmaDesc", selectedEvent.getCodDescripcion());
            body.put("evi_iCheck", "1");
            body.put("evi_iCheckType", check_type);
            body.put("evi_iDevice", RenvaTroApplication.getConfig().getImei());
            body.put("evi_iRecId", selectedEvent.getRecIid());
            body.put("evi_iStatus", "0");
            body.put("evi_iUsuario", RenvaTroApplication.currentUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiConfig.getBaseUrl() + "/Rest/eventosinformados/";
        String token = RenvaTroApplication.getInstance().getAwccToken();
        Log.i("iteractionEvent", "POST BODY -> " + body);
        PostRequest request = new PostRequest(url, "application/json", body.toString(), token, new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                Log.i("iteractionEvent", "POST RESULT -> " + result + "\n" + "POST RESPONSE -> " + response);
                if (result) {
                    if (check_type.equals("0")) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            for (int i = 0; i < displayedEvents.size(); i++) {
                                if (displayedEvents.get(i).getRecIid().equals(selectedEvent.getRecIid())) {
                                    displayedEvents.get(i).setIdLike(String.valueOf(jsonObject.getInt("Id")));
                                    displayedEvents.get(i).setStatusLike(true);
                                    displayedEvents.get(i).setCountLike(String.valueOf(Integer.parseInt(displayedEvents.get(i).getCountLike()) + 1));
                                    selectedLikeId = Integer.parseInt(displayedEvents.get(i).getIdLike());
                                    Log.i("iteractionEvent", "POST ID -> " + selectedLikeId);
                                    likeIcon.setImageResource(R.drawable.icon_event_me_sirve_press);
                                    likeCountText.setText(displayedEvents.get(i).getCountLike());
                                    likeCountText.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            // A response without an integer Id ends in a RuntimeException thrown
                            // from this callback.
                            throw new RuntimeException(e);
                        }
                    } else {
                        reportOptionsLayout.setVisibility(View.GONE);
                        eventCreatedText.setVisibility(View.VISIBLE);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reportEventCard.setVisibility(View.GONE);
                                eventCreatedText.setVisibility(View.GONE);
                                reportOptionsLayout.setVisibility(View.VISIBLE);
                                inappropriateRadio.setChecked(true);
                                offensiveRadio.setChecked(false);
                                engagingRadio.setChecked(false);
                                reportButtonCard.setEnabled(true);
                                reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
                            }
                        }, 2000);
                    }
                } else {
                    Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                    reportButtonCard.setEnabled(true);
                    reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
                }
            }
        });
        request.execute();
    }

    /**
     * Fetches every like record without a token and parses it with Gson into EventLikeList. Only a
     * successful response goes on to loadAlarms; a failure ends the chain here, so the map is
     * never requested.
     */
    private void loadEventLikes() {
        String url = ApiConfig.getBaseUrl() + "/Rest/eventosinformados";
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                if (result) {
                    Log.i("iteractionEvent", "URL -> " + url + "\nResponse -> " + response);
                    eventLikes = new Gson().fromJson(response, EventLikeList.class);
                    Log.i("iteractionEvent", "CANTIDAD EVENTOS INFORMADOS -> " + eventLikes.getRows().size());
                    loadAlarms();
                }
            }
        };
        new HttpRequest(url, null, callback).execute();
    }

    /**
     * Fetches up to 1000 devices filtered by the configured group and account, turns each row with
     * a non-empty Imei into a TrackedUser, and shows them in a horizontal list whose clicks zoom
     * the map to level 15 on that user. It then calls refreshDistances, which places this device's
     * marker and starts the marker chain.
     */
    public void loadUsers() {
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String base_url = RenvaTroApplication.getServerConfig().getIp() + ":" + port;
        // Uri.encode escapes the JSON filter so its brackets, quotes and commas survive in the
        // query string.
        String url = base_url + "/rest/search/smartpaniccuenta?limit=1000&filter=" + Uri.encode("[{\"property\":\"GrupoId\",\"value\":" + RenvaTroApplication.getReaderConfig().getGrupoId() + "}," +
                "{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication.getReaderConfig().getAccountId() + "}]") + QueryBuilder.build(false);
        Log.i("iteractionEvent", "Dispositivos - " + url);
        new HttpRequest(url, new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                if (result) {
                    try {
                        JSONArray devicesJson = new JSONObject(response).getJSONArray("rows");

                        // Parsear los datos en usuarios
                        for (int j = 0; j < devicesJson.length(); j++) {
                            if (!devicesJson.getJSONObject(j).getString("Imei").equals("")) {
                                TrackedUser user = new TrackedUser();
                                user.setImgName(devicesJson.getJSONObject(j).getString("usu_cimagen"));
                                user.setImei(devicesJson.getJSONObject(j).getString("Imei"));
                                user.setTel(devicesJson.getJSONObject(j).getString("Telefono"));
                                user.setUser(devicesJson.getJSONObject(j).getString("tel_cnombre"));
                                user.setLastEvent(devicesJson.getJSONObject(j).getString("rec_tfechahora"));
                                user.parseConfig(devicesJson.getJSONObject(j).getString("Config"));
                                // El propio dispositivo o uno sin GPS toma la última ubicación conocida
                                if (!RenvaTroApplication.getConfig().getImei().equals(user.getImei())
                                        && !devicesJson.getJSONObject(j).getString("gps_rLatitud").equals("")) {
                                    user.setLatitud(Double.parseDouble(devicesJson.getJSONObject(j).getString("gps_rLatitud")));
                                    user.setLongitud(Double.parseDouble(devicesJson.getJSONObject(j).getString("gps_rLongitud")));
                                } else {
                                    user.setLatitud(userLatitude);
                                    user.setLongitud(userLongitude);
                                }
                                users.add(user);
                            }
                        }
                        // The adapter receives the shared users list itself, so it sees every user
                        // added before this point.
                        UserListAdapter userListAdapter = new UserListAdapter(requireContext(), users, new UserListAdapter.OnUserClickListener() {
                            @Override
                            public void onUserClick(Double latitude, Double longitude) {
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15f));
                            }
                        });
                        usersListView.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
                        usersListView.setAdapter(userListAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Also runs after a JSONException, with the users parsed before the failing
                    // row; it is skipped only when the request itself fails.
                    refreshDistances();
                }
            }
        }, RequestMode.HYBRID).execute();
    }

    /**
     * The local eventsResponse holds the alarms; the like records are in the field eventLikes. Each
     * event is added to both lists, so the lists start in the same order.
     */
    public void loadAlarms() {
        String token = RenvaTroApplication.getInstance().getAwccToken();
        String imei = AppUtils.getImei(getContext());
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String base_url = RenvaTroApplication.getServerConfig().getIp() + ":" + port;
        String url = base_url + "/rest/search/getEventosMiEntorno?imei=" + imei;
        Log.i("iteractionEvent", "Alarmas - " + url);
        // This request passes the token, unlike loadEventLikes, which passes null.
        new HttpRequest(url, token,
                new RequestCallback() {
                    @Override
                    public void onResult(boolean result, String response) {
                        if (result) {
                            try {
                                EventRecordList eventsResponse = new Gson().fromJson(response, EventRecordList.class);
                                for (int i = 0; i < eventsResponse.getRows().size(); i++) {
                                    // Like state is computed only when like records exist;
                                    // otherwise each event keeps the idLike and countLike values
                                    // Gson parsed.
                                    if (eventLikes.getRows().size() > 0)
                                        updateLikeState(eventsResponse.getRows().get(i));
                                    displayedEvents.add(eventsResponse.getRows().get(i));
                                    allEvents.add(eventsResponse.getRows().get(i));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Obtiene el mapa una vez cargadas las alarmas
                        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
                        mapFragment.getMapAsync(EnvironmentFragment.this);
                    }
                }
        ).execute();
    }

    /**
     * The marker images share one Picasso instance with the shared HTTP client, built at the first
     * image and shut down with the fragment.
     */
    private Picasso markerPicasso() {
        // Picasso.Builder makes a separate instance rather than the global singleton, which is why
        // onDestroy has to shut it down.
        if (markerPicasso == null) {
            Picasso.Builder builder = new Picasso.Builder(requireContext());
            builder.downloader(new OkHttp3Downloader(HttpClientProvider.getClient()));
            markerPicasso = builder.build();
        }
        return markerPicasso;
    }

    /**
     * The memory cache is neither read nor written, so every marker image is downloaded again.
     */
    public void loadEventImage(String imageUrl) {
        // Without a context nothing is loaded, and the chain stops there, because only the target
        // callbacks start the next load.
        if (getContext() != null) {
            markerPicasso().load(imageUrl)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(eventImageTarget);

            Log.d("iteractionEvent", "loading image: " + imageUrl);
        }
    }

    /**
     * The CircleTransform transformation is applied before the bitmap reaches userMarkerTarget,
     * which then resizes it to 120 × 120.
     */
    public void loadUserImage(String imageUrl) {
        if (getContext() != null) {
            markerPicasso().load(imageUrl)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .transform(new CircleTransform())
                    .into(userMarkerTarget);
            Log.d("iteractionEvent", "loading image: " + imageUrl);
        }
    }


    /**
     * Finds this device's user by IMEI and starts loading its avatar, then stores for each
     * displayed event its distance in kilometres from that user, sorts the list nearest first and
     * rebuilds the list view. The avatar loads asynchronously, so the event chain it starts later
     * sees the list already sorted. The users list must not be empty, since
     * users.get(selectedUserIndex) is read unconditionally.
     */
    private void refreshDistances() {
        for (int i = 0; i < users.size(); i++) {
            // When no user matches, selectedUserIndex keeps its previous value and no avatar load
            // starts, so no markers are placed by this pass.
            if (RenvaTroApplication.getConfig().getImei().equals(users.get(i).getImei())) {
                selectedUserIndex = i;
                loadUserImage(buildGalleryUrl(users.get(i)));
                break;
            }
        }
        // Calcular la distancia entre usuarios y eventos
        for (int j = 0; j < displayedEvents.size(); j++) {
            double distance = SphericalUtil.computeDistanceBetween(new LatLng(users.get(selectedUserIndex).getLatitud(),
                            users.get(selectedUserIndex).getLongitud()),
                    new LatLng(Double.parseDouble(displayedEvents.get(j).getGpsLatitud()),
                            Double.parseDouble(displayedEvents.get(j).getGpsLongitud())));
            // SphericalUtil returns metres; 2500 m is stored as 2.5.
            double convertedDistance = distance / 1000.0;
            displayedEvents.get(j).setDistance(convertedDistance);
        }
        // Ordenar los eventos en base a la distancia
        Collections.sort(displayedEvents, EnvironmentFragment::compareByDistance);
        refreshEventList();
    }

    /**
     * Ascending by stored distance; compareAllByDistance and compareDisplayedByDistance have the
     * same body.
     */
    private static int compareByDistance(EventRecord a, EventRecord b) {
        return a.getDistance().compareTo(b.getDistance());
    }

    /**
     * Returns the prefix text followed by the distance from this device's user: at 1 km or more
     * the kilometres are rounded to a whole number, otherwise the metres are. For example 12.6 km
     * gives "13 km", 0.4567 km gives "457 mts", and 0.9996 km stays under 1.0 and gives "1000
     * mts". The unit strings come from resources.
     */
    public String formatDistance(double latitude, double longitude) {
        // Calcular la distancia en kilómetros
        double distance = SphericalUtil.computeDistanceBetween(
                new LatLng(users.get(selectedUserIndex).getLatitud(), users.get(selectedUserIndex).getLongitud()),
                new LatLng(latitude, longitude)
        ) / 1000.0;

        String toDistance = requireContext().getString(R.string.to_distance);
        String meters = requireContext().getString(R.string.mts);
        String kilometers = requireContext().getString(R.string.km);
        String distanceStr;

        if (distance >= 1.0) {
            distanceStr = (int) Math.round(distance) + " " + kilometers;
        } else {
            distanceStr = (int) Math.round(distance * 1000) + " " + meters;
        }
        return toDistance + " " + distanceStr;
    }

    /**
     * Only the newly checked radio acts, since the one being unchecked also fires with isChecked
     * false. Both lists are sorted; when own-account grouping is on, the flag is flipped back
     * first so toggleMyGroupFilter takes its grouping branch and reapplies the grouping on top of
     * the new order, which leaves the flag true again.
     */
    private void onDistanceSortChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Ordenar arrays por distancia (menor a mayor)
            Collections.sort(allEvents, EnvironmentFragment::compareAllByDistance);
            Collections.sort(displayedEvents, EnvironmentFragment::compareDisplayedByDistance);
            if (myGroupFirst) {
                myGroupFirst = !myGroupFirst;
                toggleMyGroupFilter();
            } else {
                refreshEventList();
            }
        }
    }

    /**
     * Newest first, by swapping the arguments of the date comparison; grouping is then reapplied
     * in the same way as for the distance sort.
     */
    private void onNewestSortChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Ordenar arrays por fecha (más nuevo primero)
            Collections.sort(allEvents, EnvironmentFragment::compareAllByNewest);
            Collections.sort(displayedEvents, EnvironmentFragment::compareDisplayedByNewest);
            if (myGroupFirst) {
                myGroupFirst = !myGroupFirst;
                toggleMyGroupFilter();
            } else {
                refreshEventList();
            }
        }
    }

    /**
     * Oldest first by the natural order of getRecFechaHora, with grouping reapplied in the same
     * way.
     */
    private void onOldestSortChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Ordenar arrays por fecha (más viejo primero)
            Collections.sort(allEvents, EnvironmentFragment::compareAllByOldest);
            Collections.sort(displayedEvents, EnvironmentFragment::compareDisplayedByOldest);
            if (myGroupFirst) {
                myGroupFirst = !myGroupFirst;
                toggleMyGroupFilter();
            } else {
                refreshEventList();
            }
        }
    }

    private void showListEvents(View view1) {
        mapCard.setVisibility(View.GONE);
        listEventsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Every change, in either direction, toggles the grouping, so the checkbox and myGroupFirst
     * move together; the sort handlers keep them paired by flipping the flag before running the
     * toggle again.
     */
    private void onMyGroupFilterChanged(CompoundButton buttonView, boolean isChecked) {
        toggleMyGroupFilter();
    }

    private void showMapEvents(View view1) {
        listEventsCard.setVisibility(View.GONE);
        mapCard.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to the map or to the list depending on how the detail was opened, and undoes what
     * showEventDetail and showEventMedia changed: the observations are visible again, the audio
     * fragment is removed, the carousel is hidden and the like icon and count are reset. The media
     * checks use the lists from the last loaded event.
     */
    private void closeEventDetail(View view1) {
        detailEventCard.setVisibility(View.GONE);
        if (returnToMap) {
            mapCard.setVisibility(View.VISIBLE);
            returnToMap = false;
        } else {
            listEventsCard.setVisibility(View.VISIBLE);
        }
        observationsText.setVisibility(View.VISIBLE);
        if (!audioUrls.isEmpty()) {
            audioContainer.setVisibility(View.GONE);
            FragmentManager fragmentManager = getParentFragmentManager();
            // The audio fragment was added through the parent fragment manager in showEventMedia,
            // so it is looked up there.
            Fragment oldFragment = fragmentManager.findFragmentById(R.id.flContainerAudio);
            if (oldFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(oldFragment);
                transaction.commit();
            }
            audioContainer.removeAllViews();
        }
        if (!photoUrls.isEmpty()) {
            carouselCard.setVisibility(View.GONE);
        }
        likeIcon.setImageResource(R.drawable.icon_event_me_sirve);
        likeCountText.setVisibility(View.GONE);
    }

    /**
     * Tells the kind of marker by its tag: casting an EventRecord tag to TrackedUser throws
     * ClassCastException, and the catch stores it as selectedEvent instead. A user tag opens or
     * closes the user card; an event tag closes the user card and opens the event detail.
     */
    private Boolean onUserOrEventClick(Marker marker) {
        TrackedUser trackedUser = null;
        try {
            trackedUser = (TrackedUser) marker.getTag();
        } catch (Exception e) {
            selectedEvent = (EventRecord) marker.getTag();
        }
        if (trackedUser != null) {
            // Clicking the marker of the user whose card is already open closes the card again.
            if (infoCard.isShown() && userNameText.getText().equals(trackedUser.getUser())) {
                infoCard.setVisibility(View.GONE);
                if (allGroupsMode) {
                    groupListCard.setVisibility(View.VISIBLE);
                }
            } else {
                userNameText.setText(trackedUser.getUser());
                phoneText.setText(trackedUser.getTel());
                lastEventText.setText(trackedUser.getLastEvent());
                // A user whose getGroupEnabled is not 1 gets the group icon; 1 gets the star icon,
                // both tinted black.
                if (trackedUser.getGroupEnabled() != 1) {
                    adminIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_group, Color.BLACK));
                } else {
                    adminIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_estrella, Color.BLACK));
                }
                showDistance(trackedUser.getLatitud(), trackedUser.getLongitud());
                // The photo comes through the global Picasso instance, skipping both the network
                // and memory caches; a failure shows the user icon tinted gray.
                Picasso.with(getContext()).load(buildGalleryUrl(trackedUser))
                .error(getTintedDrawable(R.drawable.ic_usuario_azul, Color.GRAY))
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(eventImage);
                infoCard.setVisibility(View.VISIBLE);
                // The group list is hidden while the card is open and shown again when the card
                // closes.
                if (allGroupsMode) {
                    groupListCard.setVisibility(View.GONE);
                }
            }
        } else if (selectedEvent != null) {
            if (infoCard.isShown()) {
                infoCard.setVisibility(View.GONE);
                if (allGroupsMode) {
                    groupListCard.setVisibility(View.VISIBLE);
                }
            }
            // idLike must be numeric text here, or Integer.parseInt throws.
            selectedLikeId = Integer.parseInt(selectedEvent.getIdLike());
            showEventDetail(true);
        }
        // Returning false keeps the map's default marker handling, which moves the camera to the
        // marker and opens its info window if it has one.
        return false;
    }

    /**
     * Zooms to level 15 on this device's user, not on the raw device fix.
     */
    private void centerOnMyPosition(View view1) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(users.get(selectedUserIndex).getLatitud(), users.get(selectedUserIndex).getLongitud()), 15f));
    }

    private void showReportPanel(View view1) {
        reportEventCard.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while a report is in flight, since submitReport disables the button. The
     * setChecked calls go through the radio listeners, which enable the button again.
     */
    private void showReportOptions(View view1) {
        if (reportButtonCard.isEnabled()) {
            reportEventCard.setVisibility(View.GONE);
            reportOptionsLayout.setVisibility(View.VISIBLE);
            reportInfoLayout.setVisibility(View.GONE);
            inappropriateRadio.setChecked(true);
            offensiveRadio.setChecked(false);
            engagingRadio.setChecked(false);
        }
    }

    /**
     * The button stays disabled and greyed until postLike's callback re-enables it; reasons map to
     * "1", "2" and "3" in radio order.
     */
    private void submitReport(View view1) {
        reportButtonCard.setEnabled(false);
        reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
        String check_type = "";
        if (inappropriateRadio.isChecked()) {
            check_type = "1";
        } else if (offensiveRadio.isChecked()) {
            check_type = "2";
        } else if (engagingRadio.isChecked()) {
            check_type = "3";
        }
        postLike(check_type);
    }

    /**
     * Captures, saves and shares in that order; a failure at any step is only logged and stops the
     * rest.
     */
    private void captureAndShare(View view1) {
        Bitmap screenshotBitmap = captureScreen();
        if (screenshotBitmap != null) {
            File screenshotFile = saveScreenshot(screenshotBitmap);
            if (screenshotFile != null) {
                shareScreenshot(screenshotFile);
            } else {
                Log.i("iteractionEvent", "Error al guardar la captura de pantalla");
            }
        } else {
            Log.i("iteractionEvent", "Error al capturar la pantalla");
        }
    }

    /**
     * The copy is made while the drawing cache is on, because turning the cache off destroys the
     * cached bitmap.
     */
    private Bitmap captureScreen() {
        View rootView = requireActivity().getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Always writes the same file name, so each capture replaces the last. If the file cannot be
     * written, null is returned.
     */
    private File saveScreenshot(Bitmap bitmap) {
        String dir_path = requireContext().getExternalFilesDir(null).toString() + "/SmartPanics/";
        String path = "screenshot.jpg";
        // The result of mkdirs is ignored, so an existing directory is accepted as is.
        new File(dir_path).mkdirs();
        File file = new File(dir_path, path);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The authority is the package name plus ".provider", which has to match a FileProvider
     * declared in the manifest. The read grant lets the chosen app open the content URI.
     */
    private void shareScreenshot(File file) {
        Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Compartir captura de pantalla"));
    }

    /**
     * Sorting is already applied by the radio listeners, so accepting only closes the panel.
     */
    private void hideFilterPanel(View view1) {
        filterListCard.setVisibility(View.GONE);
    }

    private void showReportInfo(View view1) {
        reportOptionsLayout.setVisibility(View.GONE);
        reportInfoLayout.setVisibility(View.VISIBLE);
    }

    private void hideReportInfo(View view1) {
        reportInfoLayout.setVisibility(View.GONE);
        reportOptionsLayout.setVisibility(View.VISIBLE);
    }

    private void goHome(View view1) {
        HomeActivity.selectEventsTab();
    }

    private void showFilterPanel(View view1) {
        filterListCard.setVisibility(View.VISIBLE);
    }

    private void closeFilterPanel(View view1) {
        filterListCard.setVisibility(View.GONE);
    }

    /**
     * An idLike of "0" means this user has no like record yet, so a new one is created with POST
     * type "0". Otherwise the existing record is updated: a liked event is sent check "0" with
     * type "-1", and an unliked one check "1" with type "0". The list is rebuilt right away,
     * before the response arrives, so it shows the old count until it is rebuilt again.
     */
    private void onLikeClicked(View view1) {
        for (int i = 0; i < displayedEvents.size(); i++) {
            if (displayedEvents.get(i).getRecIid().equals(selectedEvent.getRecIid())) {
                if (displayedEvents.get(i).getIdLike().equals("0")) {
                    postLike("0");
                } else {
                    String check;
                    String check_type;
                    if (displayedEvents.get(i).isStatusLike()) {
                        check = "0";
                        check_type = "-1";
                    } else {
                        check = "1";
                        check_type = "0";
                    }
                    putLike(check, check_type);
                }
                refreshEventList();
                break;
            }
        }
    }

    /**
     * A checked reason enables the button; unchecking disables it only when neither of the other
     * two reasons is checked. The other two handlers follow the same rule.
     */
    private void onInappropriateChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            reportButtonCard.setEnabled(true);
            reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
        } else {
            if (!offensiveRadio.isChecked() && !engagingRadio.isChecked()) {
                reportButtonCard.setEnabled(false);
                reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
            }
        }
    }

    private void onOffensiveChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            reportButtonCard.setEnabled(true);
            reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
        } else {
            if (!inappropriateRadio.isChecked() && !engagingRadio.isChecked()) {
                reportButtonCard.setEnabled(false);
                reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
            }
        }
    }

    private void closeInfoCard(View view1) {
        infoCard.setVisibility(View.GONE);
        if (allGroupsMode) {
            groupListCard.setVisibility(View.VISIBLE);
        }
    }

    private void onEngagingChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            reportButtonCard.setEnabled(true);
            reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
        } else {
            if (!inappropriateRadio.isChecked() && !offensiveRadio.isChecked()) {
                reportButtonCard.setEnabled(false);
                reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
            }
        }
    }

    /**
     * Builds host:port + "/gallery/" + image name, with the host text used exactly as the server
     * config returns it.
     */
    private String buildGalleryUrl(TrackedUser user) {
        return RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort() + "/gallery/" + user.getImgName();
    }

    /**
     * Every event with the same alarm code gets the same image path, so they download the same
     * image.
     */
    private String buildEventImageUrl(EventRecord event) {
        return RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort() + "/handler/getImage?u=/images/codala/" +
                event.getRecAlarma() + ".png";
    }

    private void showProgressDialog() {
        // Nothing is shown while the activity is finishing; the dialog can't be dismissed by
        // touching outside it.
        if (!requireActivity().isFinishing()) {
            progressDialog = new ProgressDialog(requireContext());
            progressDialog.show();
            progressDialog.setMessage(getString(R.string.loading_icons));
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void dismissProgressDialog() {
        // The field is not cleared after dismissing, so a later call dismisses the same dialog
        // again.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // menuVisible is read only by fitCameraToEvents, to decide whether to show the
        // empty-result toast.
        menuVisible = isVisibleToUser;
    }

    /**
     * Takes the position from currentIndex in all-groups mode and from selectedUserIndex
     * otherwise; the anchor 0.5, 0.8 puts the point centred horizontally and 80% of the way down
     * the bitmap on the user's position.
     */
    private MarkerOptions buildUserMarkerOptions(Bitmap bitmap) {
        MarkerOptions markerOptions;

        if (allGroupsMode) {
            markerOptions = new MarkerOptions()
                    .position(new LatLng(users.get(currentIndex).getLatitud(), users.get(currentIndex).getLongitud()));
        } else {
            markerOptions = new MarkerOptions()
                    .position(new LatLng(users.get(selectedUserIndex).getLatitud(), users.get(selectedUserIndex).getLongitud()));
        }

        return markerOptions
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .anchor(0.5f, 0.8f); // Ancla cerca de la base del marcador
    }


    /**
     * Swapped arguments give newest first; compareDisplayedByNewest has the same body, and
     * likewise the oldest pair.
     */
    private static int compareAllByNewest(EventRecord a, EventRecord b) {
        return b.getRecFechaHora().compareTo(a.getRecFechaHora());
    }

    private static int compareAllByOldest(EventRecord a, EventRecord b) {
        return a.getRecFechaHora().compareTo(b.getRecFechaHora());
    }

    private static int compareAllByDistance(EventRecord a, EventRecord b) {
        return a.getDistance().compareTo(b.getDistance());
    }

    private static int compareDisplayedByNewest(EventRecord a, EventRecord b) {
        return b.getRecFechaHora().compareTo(a.getRecFechaHora());
    }

    private static int compareDisplayedByOldest(EventRecord a, EventRecord b) {
        return a.getRecFechaHora().compareTo(b.getRecFechaHora());
    }

    private static int compareDisplayedByDistance(EventRecord a, EventRecord b) {
        return a.getDistance().compareTo(b.getDistance());
    }

    /**
     * Counts every record for this event with check 1 and type 0 as a like. A record of the
     * current user with a type below 1 gives the event its idLike, with ".0" removed so "57.0"
     * becomes "57", and marks it liked when that record has check 1 and type 0. Example, with the
     * current user 5: records (user 9, check 1, type 0) and (user 5, check 0, type -1, id "57.0")
     * give count 1, idLike "57", and statusLike left as parsed.
     */
    private void updateLikeState(EventRecord event) {
        int likes = 0;
        for (EventLike like : eventLikes.getRows()) {
            // Integer.parseInt throws if getRecIid or currentUserId is not numeric text.
            if (like.getiRecId() == Integer.parseInt(event.getRecIid())) {
                if (like.getiCheck() == 1 && like.getiCheckType() == 0) {
                    likes++;
                }
                if (like.getiUsuario() == Integer.parseInt(RenvaTroApplication.currentUserId) && like.getiCheckType() < 1) {
                    event.setIdLike(like.getId().replace(".0", ""));
                    Log.i("iteractionEvent", "El evento tiene ID");
                    if (like.getiCheck() == 1 && like.getiCheckType() == 0) {
                        event.setStatusLike(true);
                        Log.i("iteractionEvent", "El evento tiene status TRUE");
                    }
                }
            }
        }
        // The server-side count is replaced by the count derived from the like records.
        event.setCountLike(String.valueOf(likes));
    }

    /**
     * A new adapter is built on each refresh, with the displayedEvents list itself and this
     * device's user's position for its distances; users must not be empty.
     */
    private void refreshEventList() {
        eventListView.setAdapter(new EventListAdapter(requireContext(), displayedEvents, users.get(selectedUserIndex).getLatitud(),
                users.get(selectedUserIndex).getLongitud(), this::selectEvent));
    }

    /**
     * mutate gives the wrapped drawable its own state, so the tint doesn't spread to other
     * drawables loaded from the same resource.
     */
    private Drawable getTintedDrawable(int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(requireContext(), drawableRes);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), color);
        }
        return drawable;
    }

    /**
     * The adapter was given displayedEvents itself, so its position indexes the same record here.
     */
    private void selectEvent(int index) {
        selectedEvent = displayedEvents.get(index);
        selectedLikeId = Integer.parseInt(selectedEvent.getIdLike());
        showEventDetail(false);
    }

    /**
     * fromMap is true when the detail is opened from a marker; closing then returns to the map instead
     * of the list.
     */
    private void showEventDetail(Boolean fromMap) {
        // Only a count above 0 is shown; otherwise the label keeps the GONE state that
        // closeEventDetail left it in.
        EventListAdapter.loadCategoryIcon(requireContext(), selectedEvent.getCodDescripcion(), alarmIcon, iconAlarmBackgroundCard);
        // Removes the fixed prefix text from the description before showing it.
        alarmText.setText(selectedEvent.getCodDescripcion().replace("SMARTPANICS: ", ""));
        eventDateText.setText(selectedEvent.getRecFechaHora());
        eventDistanceText.setText(formatDistance(Double.parseDouble(selectedEvent.getGpsLatitud()), Double.parseDouble(selectedEvent.getGpsLongitud())));
        observationsText.setText(selectedEvent.getRecObservaciones().trim());
        if (Integer.parseInt(selectedEvent.getCountLike()) > 0) {
            likeCountText.setText(selectedEvent.getCountLike());
            likeCountText.setVisibility(View.VISIBLE);
        }
        if (selectedEvent.isStatusLike()) likeIcon.setImageResource(R.drawable.icon_event_me_sirve_press);
        // Empty observations hide the text view; closeEventDetail makes it visible again for the
        // next event.
        if (observationsText.getText().equals("")) {
            observationsText.setVisibility(View.GONE);
        }
        if (fromMap) {
            returnToMap = true;
            mapCard.setVisibility(View.GONE);
        } else {
            listEventsCard.setVisibility(View.GONE);
        }
        detailEventCard.setVisibility(View.VISIBLE);
        // The media arrives asynchronously after the panel is already visible.
        loadEventMedia();
    }

    /**
     * Requests the photos and audio of the selected event; errors and completion are ignored, so
     * the carousel and audio container simply stay hidden when nothing arrives.
     */
    private void loadEventMedia() {
        mediaRequest = new EventMediaRequest(
                AppServices.getDefault(), SecurityProvider.getDefault(), selectedEvent.getRecIid());

        mediaRequest.execute(new ResponseCallback<List<MediaItem>>() {
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(List<MediaItem> data) {
                showEventMedia(data);
            }
        });
    }

    /**
     * JPG and MP4 items go to the carousel and MP3 items to the audio list; the type match is
     * case-sensitive, and any other type is dropped. The audio fragment replaces whatever is in
     * the container through the parent fragment manager, where closeEventDetail looks for it.
     */
    public void showEventMedia(List<MediaItem> items) {
        photoUrls = new ArrayList<>();
        audioUrls = new ArrayList<>();
        for (MediaItem item : items) {
            switch (item.getType()) {
                case "JPG":
                case "MP4":
                    photoUrls.add(item.getUrl());
                    break;
                case "MP3":
                    audioUrls.add(item.getUrl());
                    break;
            }
        }
        if (photoUrls.size() != 0) {
            photoAdapter = new PhotoAdapter(requireContext(), photoUrls);
            photoCarousel.setAdapter(photoAdapter);
            carouselIndicator.setViewPager(photoCarousel);
            carouselCard.setVisibility(View.VISIBLE);
        }
        if (audioUrls.size() != 0) {
            AudioListFragment audioListFragment = AudioListFragment.newInstance(audioUrls);
            FragmentManager fragmentManager = getParentFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.flContainerAudio, audioListFragment).commit();
            audioContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When grouping is on, the list is rebuilt from allEvents, which keeps the last sort order.
     * Otherwise the own-account events move to the front in their current relative order: [A(own),
     * B, C(own)] gives ownEvents [A, C] and leaves [B]; inserting C and then A at index 0 gives
     * [A, C, B]. The i-- after each remove keeps the next element from being skipped.
     */
    private void toggleMyGroupFilter() {
        if (myGroupFirst) {
            displayedEvents.clear();
            displayedEvents.addAll(allEvents);
        } else {
            // Mueve al principio los eventos de la propia cuenta
            ArrayList<EventRecord> ownEvents = new ArrayList<>();
            for (int i = 0; i < displayedEvents.size(); i++) {
                if (displayedEvents.get(i).getCueIId().equals(String.valueOf(RenvaTroApplication.getLoginResponse().getSmartPanic().getAccountId()))) {
                    ownEvents.add(displayedEvents.get(i));
                    displayedEvents.remove(i);
                    i--;
                }
            }
            for (int i = ownEvents.size() - 1; i >= 0; i--) {
                displayedEvents.add(0, ownEvents.get(i));
            }
        }
        myGroupFirst = !myGroupFirst;
        refreshEventList();
    }

    /**
     * Clears the map and starts a new marker pass in the other mode, resetting the index and
     * bounds shared by both chains. Turning all-groups on switches the button to white on black
     * and starts the avatar chain at user 0, which then leads into the event chain. Turning it off
     * restores black on white, hides the group list, and goes through refreshDistances, which
     * sorts the events by distance again and places only this device's user.
     */
    private void toggleAllGroups(View view1) {
        showProgressDialog();
        map.clear();
        currentIndex = 0;
        boundsBuilder = new LatLngBounds.Builder();
        allGroupsMode = !allGroupsMode;

        infoCard.setVisibility(View.GONE);
        if (allGroupsMode) {
            int color = ContextCompat.getColor(requireContext(), R.color.white);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            showGroupIcon.setColorFilter(filter);
            showGroupLabel.setTextColor(color);
            showGroupCard.setCardBackgroundColor(requireContext().getColor(R.color.black));
            loadUserImage(buildGalleryUrl(users.get(currentIndex)));
        } else {
            int color = ContextCompat.getColor(requireContext(), R.color.black);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            showGroupIcon.setColorFilter(filter);
            showGroupLabel.setTextColor(color);
            showGroupCard.setCardBackgroundColor(requireContext().getColor(R.color.white));
            groupListCard.setVisibility(View.GONE);
            refreshDistances();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts down the separate Picasso instance built by markerPicasso() together with its
        // resources.
        if (markerPicasso != null) {
            markerPicasso.shutdown();
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // The map arrives after the alarms, so the chain continues here: a new bounds builder,
        // then the users, which lead to the markers.
        showProgressDialog();
        map = googleMap;
        map.setOnMarkerClickListener(this);
        boundsBuilder = new LatLngBounds.Builder();
        loadUsers();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return onUserOrEventClick(marker);
    }

    @Override
    public void onLocationChanged(Location location) {
        // no-op; onLocationUpdated ya maneja coordenadas actuales
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // no-op
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

}
