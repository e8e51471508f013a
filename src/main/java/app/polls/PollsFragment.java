/*
 * Shows the device's open polls in a swipe-refreshable list and opens a chosen poll in an embedded
 * web view. Views are bound in onViewCreated, and onResume starts the first load. The retry
 * button, swipe refresh, closing the web card and the reload receiver also start loads. loadPolls
 * passes its refreshing flag through, so each outcome clears either the full-screen loading view
 * or the swipe spinner. Tapping a poll builds its page URL and fills placeholders in openUrl. When
 * the URL asks for coordinates, loading waits for a location callback or the GPS dialog, and both
 * rebuild the URL from the stored pollUrl.
 */
package app.polls;

import app.alerts.CustomDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.media.LocationTracker;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;

import app.login.model.LoginResponse;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import callback.ResponseCallback;
import app.executor.JobExecutor;
import logging.DebugLogger;
import app.polls.model.Poll;
import app.polls.model.PollsResponse;
import app.polls.usecase.GetPollsUseCase;
import session.SessionManager;
import app.ui.UiThread;
import app.ui.SpaceItemDecoration;

import utils.AppUtils;
import common.AppConstants;
import util.QueryBuilder;
import xf.AlarmTypes;
import app.utils.UrlProvider;

public class PollsFragment extends Fragment {
    private static final String TAG = "f";

    private GetPollsUseCase pollsUseCase;

    private View loadingView;
    private TextView noPollsText;
    private RecyclerView pollsRecycler;
    private CardView noPollsCard, webCard, backCard;
    private WebView webView;
    private WebViewBase webViewBase;
    private TextView questionView;
    private TextView dateView;
    private SwipeRefreshLayout swipeRefresh;
    private PollsAdapter pollsAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private View retryView;
    private ImageView closeButton;
    private AppCompatButton retryButton;
    private String pollUrl;
    private LocationTracker locationTracker;

    /**
     * Starts a full, non-swipe reload on any received broadcast.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPolls(false);
        }
    };

    /**
     * When refreshing, the swipe spinner is already showing, so the loading view is skipped and
     * only the spinner is cleared later.
     */
    private void loadPolls(final boolean refreshing) {
        hideRetry();
        if (!refreshing)
            showLoading();
        HashMap<String, String> params = new HashMap<String, String>();
        String imei = RenvaTroApplication.getConfig().getImei();
        // Requests polls for this device's IMEI with the status value "0".
        params.put("enr_eprcuser", imei);
        params.put("enr_estado", "0");

        pollsUseCase.setParams(params);
        pollsUseCase.execute(new ResponseCallback<PollsResponse>() {
            @Override
            public void onComplete() {
                if (refreshing)
                    swipeRefresh.setRefreshing(false);
                else
                    hideLoading();
            }
            @Override
            public void onSuccess(PollsResponse pollsResponse) {
                // A count below 1 shows the empty card and hides the list; otherwise the response
                // is stored on the application object first and the list is built from that stored
                // copy.
                if (pollsResponse.getCount() < 1) {
                    noPollsText.setVisibility(View.VISIBLE);
                    noPollsCard.setVisibility(View.VISIBLE);
                    pollsRecycler.setVisibility(View.GONE);
                }
                else {
                    RenvaTroApplication.getInstance().setPollsResponse(pollsResponse);
                    showPolls(RenvaTroApplication.getInstance().getPollsResponse());
                }
                // The badge refresh runs on every success, empty or not, but only when the host is
                // HomeActivity.
                if (getActivity() instanceof HomeActivity)
                    HomeActivity.refreshNotificationBadge();
            }
            @Override
            public void onError(Throwable throwable) {
                // Both branches fall back to the empty card; only a full load also shows the retry
                // view, while a swipe refresh just stops its spinner.
                if (!refreshing) {
                    hideLoading();
                    noPollsText.setVisibility(View.VISIBLE);
                    noPollsCard.setVisibility(View.VISIBLE);
                    pollsRecycler.setVisibility(View.GONE);
                    showRetry();
                } else {
                    swipeRefresh.setRefreshing(false);
                    noPollsText.setVisibility(View.VISIBLE);
                    noPollsCard.setVisibility(View.VISIBLE);
                    pollsRecycler.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads every time the fragment resumes, including on return from the location settings
        // screen opened by the GPS dialog.
        loadPolls(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.polls_fragment, container, false);
        // The use case is built here, so loadPolls cannot run before onCreateView.
        pollsUseCase = new GetPollsUseCase(
                JobExecutor.getInstance(),
                UiThread.getInstance()
        );

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a tracker started by openUrl; none exists unless a poll URL needed coordinates.
        if (locationTracker != null) {
            locationTracker.stop();
            locationListener = null;
        }
    }

    protected void bindViews(View view) {
        loadingView = view.findViewById(R.id.layout_loading);
        noPollsCard = (CardView) view.findViewById(R.id.cvNoPolls);
        questionView = (TextView) view.findViewById(R.id.text1);
        dateView = (TextView) view.findViewById(R.id.text3);
        webView = (WebView) view.findViewById(R.id.wbEncuestas);
        webCard = (CardView) view.findViewById(R.id.cvWebView);
        closeButton = (ImageView) view.findViewById(R.id.btnCerrar);
        backCard = (CardView) view.findViewById(R.id.btnVolver);
        retryView = (View) view.findViewById(R.id.layout_retry);
        retryButton = (AppCompatButton) view.findViewById(R.id.btn_retry);

        pollsRecycler = (RecyclerView) view.findViewById(R.id.listPolls);
        noPollsText = (TextView) view.findViewById(R.id.tvNoPolls);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        //recycler
        pollsRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(requireContext());
        // Eight density-independent pixels converted to pixels for the gap between rows, for
        // example 16 at density 2.0.
        int space = (int) (8.0f * RenvaTroApplication.getInstance().getScreenDensity());
        SpaceItemDecoration decoration = new SpaceItemDecoration(space, RecyclerView.VERTICAL);
        pollsRecycler.addItemDecoration(decoration);

        pollsRecycler.setLayoutManager(layoutManager);

        // Both overlays start hidden; loadPolls shows whichever one is needed.
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        webViewBase = new WebViewBase(webView);

        // The back card is hidden when the back stack is empty, since popBackStack would have
        // nothing to return to.
        if (getParentFragmentManager().getBackStackEntryCount() == 0) {
            backCard.setVisibility(View.GONE);
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPolls(false);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPolls(true);
            }
        });

        backCard.setOnClickListener(this::onBackClick);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    void hideRetry() {
        retryView.setVisibility(View.GONE);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        noPollsText.setVisibility(View.GONE);
        noPollsCard.setVisibility(View.GONE);
    }

    void showRetry() {
        retryView.setVisibility(View.VISIBLE);
    }

    private void onBackClick(View v) {
        getParentFragmentManager().popBackStack();
    }

    private void onCloseClick(View v) {
        webCard.setVisibility(View.GONE);
        // Brings the list back and shows the back card again under the same back-stack rule used
        // in bindViews.
        swipeRefresh.setVisibility(View.VISIBLE);
        if (getParentFragmentManager().getBackStackEntryCount() != 0)
            backCard.setVisibility(View.VISIBLE);

        // The spinner is shown by hand, and loadPolls(true) clears it on completion instead of
        // using the loading view.
        swipeRefresh.setRefreshing(true);
        loadPolls(true);
    }

    private void showPolls(final PollsResponse pollData) {
        //adapter
        pollsAdapter = new PollsAdapter(pollData.getPolls());

        // A new adapter replaces the old one on every successful load, and the click handler reads
        // from the same pollData it was built with, so positions match the rows shown.
        pollsAdapter.setOnItemClickListener(new OnPollClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Poll poll = pollData.getPolls().get(position);
                questionView.setText(poll.getQuestion());
                String date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(poll.getDate());
                dateView.setText(date);
                // The query carries the poll id, IMEI and oauth_token; because the format text
                // already contains "?", getExtraParams always receives false here.
                pollUrl = UrlProvider.getServerUrl() + String.format(
                        "/handler/EncuestaHTML?Id=%s&imei=%s&oauth_token=%s",
                        poll.getId(),
                        RenvaTroApplication.getConfig().getImei(),
                        RenvaTroApplication.getInstance().getAwccToken()
                );
                // Only the path is logged; the query carries the token
                Log.d(TAG, "url: " + pollUrl.split("\\?")[0]);
                openUrl(pollUrl + QueryBuilder.getExtraParams(!pollUrl.contains("?")));
                // The list and back card hide and the web card shows at once, even while a
                // location lookup is still pending.
                swipeRefresh.setVisibility(View.GONE);
                backCard.setVisibility(View.GONE);
                webCard.setVisibility(View.VISIBLE);
            }
        });

        pollsRecycler.setAdapter(pollsAdapter);
        pollsRecycler.setVisibility(View.VISIBLE);

    }

    private void openUrl(String url){
        // Stays true unless the URL needs coordinates, in which case loading is left to the
        // location callback or the dialog.
        boolean getPos = true;

        LoginResponse loginResponse = SessionManager.getLoginResponse();
        if(url.contains("{imei}")){
            url = url.replace("{imei}", AppUtils.getImei(requireContext()));
        }

        // The account, user-name and token placeholders are filled only when a login response
        // exists, so without one they stay literally in the URL.
        if (url.contains("{iduenta}") && loginResponse != null) {
            url = url.replace("{iduenta}", String.valueOf(loginResponse.getSmartPanic().getAccountId()));
        }

        if (url.contains("{username}") && loginResponse != null) {
            url = url.replace("{username}", loginResponse.getSmartPanic().getName());
        }

        if (url.contains("{token}") && loginResponse != null) {
            url = url.replace("{token}", loginResponse.getSmartPanic().getUserToken());
        }

        // Likewise, the tel_idKey placeholder stays in the URL when the stored key is empty.
        if (url.contains("{tel_idKey}") && !SessionManager.getTelIdKey().isEmpty()) {
            url = url.replace("{tel_idKey}", SessionManager.getTelIdKey());
        }

        // Both coordinate placeholders must be present; with only one, no tracker starts and the
        // URL loads unchanged.
        if(url.contains("{latitud}") && url.contains("{longitud}")) {
            locationTracker = new LocationTracker(requireContext(), locationListener, AlarmTypes.LOCATION, false);
            if (locationTracker.isLocationEnabled()) {
                Toast.makeText(requireContext(), R.string.getting_location_android, Toast.LENGTH_LONG).show();
                locationTracker.requestLocation();
            } else {
                new CustomDialog(requireContext(), null, getString(R.string.message_gps), true, getString(R.string.configuration_gps_android), (Object result) -> {
                    // Accepting opens the location settings without loading anything; declining
                    // loads the stored URL with both coordinates replaced by empty text.
                    if ((Boolean) result)
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    else {
                        String noLocationUrl = pollUrl.replace("{latitud}", "");
                        noLocationUrl = noLocationUrl.replace("{longitud}", "");
                        webViewBase.loadUrl(noLocationUrl);
                    }
                }).show();
            }
            getPos = false;
        }

        // Stored with the other placeholders already filled, because the location callback and the
        // dialog's decline branch build the page address from pollUrl.
        this.pollUrl = url;

        //Se carga la URL
        if(getPos) {
            new DebugLogger().log("OPEN URL: "+ url.split("\\?")[0]);
            webViewBase.loadUrl(url);
        }
    }

    /**
     * Replaces the coordinate placeholders in pollUrl with the received fix and loads the result;
     * only the part before the query is logged.
     */
    LocationTracker.LocationListener2 locationListener = new LocationTracker.LocationListener2(){
        @Override
        public void onLocation(Location location) {
            new DebugLogger().log("TrackingService triggered by time");
            String url = pollUrl.replace("{latitud}", String.valueOf(location.getLatitude()));
            url = url.replace("{longitud}", String.valueOf(location.getLongitude()));
            new DebugLogger().log("OPEN URL: "+ url.split("\\?")[0]);
            Log.i(TAG,"Opern URL: " + url.split("\\?")[0]);
            webViewBase.loadUrl(url);
        }
    };
}
