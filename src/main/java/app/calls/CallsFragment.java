/*
 * Shows an account's outbound calls and recorded calls in two lists fetched from the server's REST
 * search endpoints. loadOutboundCalls runs first and, on success, chains into loadRecordedCalls,
 * so a retry or pull-to-refresh reloads both lists. Raw JSON responses are kept in fields and
 * saved with the instance state, letting a recreated view rebuild both lists without a network
 * call. Parsing and adapter creation happen in showOutboundCalls and showRecordedCalls.
 */
package app.calls;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.CallRecording;
import com.renvatro.android.smartpanicsNG.domain.awcc.CallRecordingsResponse;
import com.renvatro.android.smartpanicsNG.domain.awcc.OutboundCallsResponse;
import com.renvatro.android.smartpanicsNG.features.common.audioplayer.AudioPlayerActivity;

import network.HttpRequest;
import http.RequestCallback;

import account.AccountArgs;
import util.QueryBuilder;

public class CallsFragment extends Fragment {
    /**
     * Account id from the arguments; it is inserted unquoted as a JSON number value into both
     * search filters.
     */
    String accountId;
    private static final String logTag = "e";
    private RecyclerView outboundList;
    private RecyclerView recordedList;
    private RelativeLayout loadingLayout;
    private RelativeLayout errorLayout;
    private SwipeRefreshLayout swipeRefresh;
    private AppCompatButton retryButton;
    /**
     * Last successful raw response; an empty string means not loaded yet.
     */
    private String restResponse = "";
    private String recordedResponse = "";

    private void closeScreen(View v) {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Raw JSON is saved so onViewCreated can redraw both lists after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("REST_RESPONSE", restResponse);
        outState.putString("REST_GRABADAS_RESPONSE", recordedResponse);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (getArguments() != null)
            accountId = getArguments().getString(AccountArgs.ARG_ACCOUNT_ID);

        ((TextView) v.findViewById(R.id.labelAccount)).setText(getArguments().getString(AccountArgs.ARG_ACCOUNT_NAME));
        ((TextView) v.findViewById(R.id.text_title)).setText(getArguments().getString(AccountArgs.ARG_TITLE));

        ((ImageView) v.findViewById(R.id.btnCerrar)).setOnClickListener((View view) -> closeScreen(view));

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        errorLayout = (RelativeLayout) v.findViewById(R.id.layoutReintentar);
        retryButton = (AppCompatButton) v.findViewById(R.id.buttonReintentar);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadOutboundCalls();
            }
        });

        outboundList = (RecyclerView) v.findViewById(R.id.list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        outboundList.setNestedScrollingEnabled(false);
        outboundList.setLayoutManager(llm);

        recordedList = (RecyclerView) v.findViewById(R.id.listGrabadas);
        LinearLayoutManager llm2 = new LinearLayoutManager(getActivity());
        recordedList.setNestedScrollingEnabled(false);
        recordedList.setLayoutManager(llm2);

        loadingLayout = (RelativeLayout) v.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);
        // Restores the saved responses before the load decision below reads them.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("REST_RESPONSE")) {
                restResponse = savedInstanceState.getString("REST_RESPONSE");
            }
            if (savedInstanceState.containsKey("REST_GRABADAS_RESPONSE")) {
                recordedResponse = savedInstanceState.getString("REST_GRABADAS_RESPONSE");
            }
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOutboundCalls();
            }
        });

        swipeRefresh.setColorSchemeResources(
                R.color.darkGrayRenvaTro,
                R.color.grayRenvaTro,
                R.color.darkGrayRenvaTro,
                R.color.black);
        // Fetches again unless both responses were restored. If only one was restored, both are
        // reloaded, because the fetch always starts with outbound calls.
        if (restResponse.equals("") || recordedResponse.equals("")) {
            loadOutboundCalls();
        } else {
            showOutboundCalls(restResponse);
            showRecordedCalls(recordedResponse);
        }

        ((TextView) v.findViewById(R.id.outbound_calls)).setTextColor(Color.parseColor(getString(R.string.text_color)));
        ((TextView) v.findViewById(R.id.recorded_calls)).setTextColor(Color.parseColor(getString(R.string.text_color)));
    }

    /**
     * Hides the retry panel and shows the refresh spinner, then requests page 1 with up to 25 rows
     * of receptions filtered by this account and by o.rec_nestado equal to 8.
     */
    public void loadOutboundCalls() {
        errorLayout.setVisibility(View.GONE);
        // Posted to the view's message queue so setRefreshing runs on the UI thread after any
        // pending layout.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        String appPort = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + appPort + "/rest/search/p_recepcion?page=1&start=0&limit=25&filter=";
        // The JSON filter is percent-encoded as one value after "filter=", while the QueryBuilder
        // query is appended unencoded. The false argument follows AlertsFragment, which passes
        // true only when the URL has no '?'; here the URL always has one.
        String jsonQueryParams = Uri.encode("[{\"property\":\"o2.rec_iidcuenta\",\"value\":"
                + accountId + "},{\"property\":\"o.rec_nestado\",\"value\":8}]");
        jsonQueryParams += QueryBuilder.buildParams(false);
        url += jsonQueryParams;
        String authorizationKey = RenvaTroApplication.getInstance().getAwccToken();
        HttpRequest request = new HttpRequest(url, authorizationKey, new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                // The callback can arrive after the fragment has left its activity; returning
                // early avoids touching views or showing a toast without a context.
                if (getActivity() == null) {
                    return;
                }
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                // On success the response is stored before parsing, then the recordings request
                // starts. On failure the spinner stops, the retry panel is shown and recordings
                // are not requested.
                if (result) {
                    swipeRefresh.setRefreshing(false);
                    restResponse = response;
                    showOutboundCalls(response);
                    loadRecordedCalls();
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    swipeRefresh.setRefreshing(false);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }

        });

        request.execute();
    }

    public void loadRecordedCalls() {
        errorLayout.setVisibility(View.GONE);
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        String appPort = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        // Same paging as the outbound request; this filter matches recordings by account only.
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + appPort + "/rest/search/p_grabacion_audio?page=1&start=0&limit=25&filter=";
        String jsonQueryParams = Uri.encode("[{\"property\":\"gra_iidcuenta\",\"value\":"
                + accountId + "}]");
        jsonQueryParams += QueryBuilder.buildParams(false);
        url += jsonQueryParams;
        String authorizationKey = RenvaTroApplication.getInstance().getAwccToken();
        HttpRequest request = new HttpRequest(url, authorizationKey, new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                if (getActivity() == null) {
                    return;
                }
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                if (result) {
                    // The spinner started above is stopped by showRecordedCalls.
                    recordedResponse = response;
                    showRecordedCalls(response);
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    swipeRefresh.setRefreshing(false);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        request.execute();
    }

    /**
     * Gson returns null for null or empty input, so getRows throws and the catch leaves the
     * current adapter in place; malformed JSON is caught the same way.
     */
    void showRecordedCalls(String serializedObject) {
        try {
            final CallRecordingsResponse result = new Gson().fromJson(serializedObject, CallRecordingsResponse.class);
            RecordingsAdapter adapter = new RecordingsAdapter(getActivity(), result.getRows(), new RecordingClickListener() {
                @Override
                public void onRecordingClick(int position) {
                    CallRecording grabacion = result.getRows().get(position);

                    Intent audioPlayerIntent = new Intent(getContext(), AudioPlayerActivity.class);
                    audioPlayerIntent.putExtra(AudioPlayerActivity.KEY_AUDIO_URL, grabacion.getArchivoURL());
                    audioPlayerIntent.putExtra(AudioPlayerActivity.KEY_AUDIO_NAME, grabacion.getArchivo());

                    startActivity(audioPlayerIntent);
                }
            });
            recordedList.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing rules as showRecordedCalls; the adapter is replaced on each successful parse.
     */
    void showOutboundCalls(String serializedObject) {
        try {
            OutboundCallsResponse calls = new Gson().fromJson(serializedObject, OutboundCallsResponse.class);
            CallLogAdapter adapter = new CallLogAdapter(getActivity(), calls.getRows());
            outboundList.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");

        View view = inflater.inflate(R.layout.account_calls_fragments, container, false);

        return view;
    }

}
