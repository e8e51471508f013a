/*
 * Shows the details of one alarm panel for the account in the arguments, fetched as JSON from the
 * configured server. onViewCreated binds the labels, restores both cached responses and either
 * redraws the cached panel or calls loadPanel. showPanel fills the labels from the panel record,
 * then resolves the panel and equipment names against the catalog, cached or fetched by
 * loadCatalog. Both requests toggle the shared loading and retry layouts, and the raw response
 * strings live in fields and saved state so a recreated fragment can redraw without fetching.
 */
package panel;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.CatalogItem;
import com.renvatro.android.smartpanicsNG.domain.awcc.CatalogResponse;
import com.renvatro.android.smartpanicsNG.domain.awcc.PanelDetails;
import com.renvatro.android.smartpanicsNG.domain.awcc.PanelResponse;

import network.HttpRequest;
import http.RequestCallback;

import account.AccountArgs;

import util.QueryBuilder;

public class AlarmPanelFragment extends Fragment {

    private static final String LOG_TAG = "b";
    String panelAccount;
    PanelDetails panelRecord;
    TextView panelText;
    TextView locationText;
    TextView cellularIdText;
    TextView equipmentText;
    TextView sim1Text;
    TextView sim2Text;
    TextView company1Text;
    TextView company2Text;
    private RelativeLayout retryLayout;
    private RelativeLayout loadingLayout;
    private AppCompatButton retryButton;
    /**
     * Raw panel JSON from the last successful loadPanel; empty means nothing is loaded, which
     * makes onViewCreated fetch it.
     */
    private String restResponse = "";
    /**
     * Raw catalog JSON; while empty, showPanel calls loadCatalog instead of filling the names from
     * it.
     */
    private String extraDataResponse = "";

    public AlarmPanelFragment() {
        // Required empty public constructor
    }

    private void onCloseClick(View view) {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Checks every catalog row: a row whose trimmed code equals the panel's code sets panelText,
     * and one equal to the panel's grps value sets equipmentText, a later match overwriting an
     * earlier one. Errors are caught and printed, leaving the labels as they were. Runs only after
     * showPanel has set panelRecord.
     */
    private void fillCatalogDescriptions(String response) {
        try {
            Gson g = new Gson();
            CatalogResponse panelsCatalogs = g.fromJson(response, CatalogResponse.class);
            for (CatalogItem item : panelsCatalogs.getRows()) {
                if (panelRecord.getCodigo().trim().equals(item.getCodigo().trim()))
                    panelText.setText(item.getDescripcion());
                if (panelRecord.getGrps().trim().equals(item.getCodigo().trim()))
                    equipmentText.setText(item.getDescripcion());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the two raw strings are saved; showPanel rebuilds panelRecord from them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("PANEL_REST_RESPONSE", restResponse);
        outState.putString("PANEL_EXTRA_DATA_REST_RESPONSE", extraDataResponse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // panelAccount and the labels are set only when getArguments() is non-null; otherwise
        // panelAccount stays null and is placed in the filter as such.
        if (getArguments() != null) {
            panelAccount = getArguments().getString(AccountArgs.ACCOUNT_ID);
            TextView accountLabel = view.findViewById(R.id.labelAccount);
            accountLabel.setText(getArguments().getString(AccountArgs.ACCOUNT_NAME));
            TextView titleText = (TextView) view.findViewById(R.id.text_title);
            titleText.setText(getArguments().getString(AccountArgs.TITLE));
        }
        ImageView closeImageView = (ImageView) view.findViewById(R.id.btnCerrar);
        closeImageView.setOnClickListener(this::onCloseClick);
        panelText = (TextView) view.findViewById(R.id.textViewPanel);
        locationText = (TextView) view.findViewById(R.id.textViewUbicacion);
        cellularIdText = (TextView) view.findViewById(R.id.textViewCelullarId);
        equipmentText = (TextView) view.findViewById(R.id.textViewEquipo);
        sim1Text = (TextView) view.findViewById(R.id.textViewSim1);
        sim2Text = (TextView) view.findViewById(R.id.textViewSim2);
        company1Text = (TextView) view.findViewById(R.id.textViewEmpresa1);
        company2Text = (TextView) view.findViewById(R.id.textViewEmpresa2);
        retryLayout = (RelativeLayout) view.findViewById(R.id.layoutReintentar);
        retryButton = (AppCompatButton) view.findViewById(R.id.buttonReintentar);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPanel();
            }
        });
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);
        // A saved string replaces its field only when its key is present, so a missing key keeps
        // the empty default and forces a fetch.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PANEL_REST_RESPONSE"))
                restResponse = savedInstanceState.getString("PANEL_REST_RESPONSE");
            if (savedInstanceState.containsKey("PANEL_EXTRA_DATA_REST_RESPONSE"))
                extraDataResponse = savedInstanceState.getString("PANEL_EXTRA_DATA_REST_RESPONSE");
        }
        if (restResponse.equals(""))
            loadPanel();
        else
            showPanel(restResponse);

        TextView cellPhoneConnectionText = (TextView) view.findViewById(R.id.cell_phone_connection);
        // Color.parseColor throws IllegalArgumentException if the text_color string is not a color
        // it can parse, such as "#RRGGBB".
        cellPhoneConnectionText.setTextColor(Color.parseColor(getString(R.string.text_color)));

    }

    /**
     * Requests up to 500 catalog rows with the account token; on success it caches the raw JSON
     * and fills the names, on failure it shows a toast and the retry layout. Retry calls
     * loadPanel, which fetches the catalog again while extraDataResponse is still empty.
     */
    public void loadCatalog() {
        retryLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + port + "/Rest/t_paneles/?page=1&start=0&limit=500";
        url += QueryBuilder.getUrlParams(false);
        String authHeaders = RenvaTroApplication.getInstance().getAwccToken();
        HttpRequest request = new HttpRequest(url, authHeaders, new RequestCallback() {
            @Override
            public void onResult(boolean success, String response) {
                // Stops early when getActivity() is null, because the toast below uses getActivity() as its context.
                if (getActivity() == null)
                    return;
                if (loadingLayout != null)
                    loadingLayout.setVisibility(View.GONE);
                if (success) {
                    extraDataResponse = response;
                    fillCatalogDescriptions(extraDataResponse);
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        request.execute();
    }

    public void loadPanel() {
        retryLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        // The id goes into the JSON unquoted: for account 42 the filter is
        // [{"property":"pan_iidcuenta","value":42}], which Uri.encode percent-encodes before
        // QueryBuilder's parameters are appended.
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + port + "/Rest/panel/?page=1&start=0&limit=1&filter=" + Uri.encode( "[{\"property\":\"pan_iidcuenta\",\"value\":" + panelAccount + "}]");
        url += QueryBuilder.getUrlParams(false);
        String authHeaders = RenvaTroApplication.getInstance().getAwccToken();
        HttpRequest request = new HttpRequest(url, authHeaders, new RequestCallback() {
            @Override
            public void onResult(boolean success, String response) {
                // As in loadCatalog, a response arriving after the fragment left its activity is
                // dropped and restResponse stays unchanged.
                if (getActivity() == null)
                    return;
                if (loadingLayout != null)
                    loadingLayout.setVisibility(View.GONE);
                if (success) {
                    restResponse = response;
                    showPanel(restResponse);
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        request.execute();
    }

    /**
     * Gson parses the response and the first row is taken; with no rows get(0) throws, the
     * exception is printed, and neither the labels nor the catalog load are touched.
     */
    void showPanel(String response) {
        try {
            Gson g = new Gson();
            PanelResponse panelDetailsResponse = g.fromJson(response, PanelResponse.class);
            panelRecord = panelDetailsResponse.getRows().get(0);
            cellularIdText.setText(panelRecord.getCelular());
            locationText.setText(panelRecord.getUbicacion());
            company1Text.setText(String.valueOf(panelRecord.getEmpresa1()));
            company2Text.setText(String.valueOf(panelRecord.getEmpresa2()));
            sim1Text.setText(panelRecord.getSim1());
            sim2Text.setText(panelRecord.getSim2());
            //GET and fill panel name and equipment name from catalogs
            if (!"".equals(extraDataResponse)) {
                fillCatalogDescriptions(extraDataResponse);
            } else {
                loadCatalog();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only inflates the layout; all lookups and loading happen in onViewCreated, which runs after
     * this returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.d(LOG_TAG, "onCreate");
        return inflater.inflate(R.layout.account_alarmpanel_fragments, container, false);
    }
}
