/*
 * Loads the watched accounts from one server search and lets the user open an account's calls or
 * alarm panel. onViewCreated binds the three view fields and starts loadAccounts. Its HTTP
 * callback fills the list with an AccountsListAdapter. That adapter's listener calls
 * openAccountScreen, which passes the account's id, name and title as arguments and replaces the
 * flAccount container in this fragment's child manager. The view fields are set only in
 * onViewCreated and are read later by the callback, so that callback must not touch them once the
 * view is gone.
 */
package accounts;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.model.accounts.Account;
import com.renvatro.android.smartpanicsNG.domain.model.accounts.AccountsResponse;

import java.util.List;

import account.AccountArgs;
import app.calls.CallsFragment;
import http.RequestCallback;
import network.HttpRequest;
import panel.AlarmPanelFragment;
import util.QueryBuilder;

/**
 * The accounts tab: the accounts the user watches. An account opens its calls or its alarm panel
 * over the list, on this fragment's own back stack.
 */
public class AccountsFragment extends Fragment {

    private RecyclerView accountsList;
    private CardView noAccountsCard;
    private View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accounts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        accountsList = view.findViewById(R.id.rvAccounts);
        noAccountsCard = view.findViewById(R.id.cvNoAccounts);
        loadingView = view.findViewById(R.id.layout_loading);
        accountsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        loadAccounts();
    }

    private void loadAccounts() {
        loadingView.setVisibility(View.VISIBLE);
        // The sort is a JSON array asking for ascending cue_cnombre. It is URL-encoded so its
        // quotes, brackets and braces survive inside the query string.
        String sort = Uri.encode("[{\"property\":\"cue_cnombre\",\"direction\":\"ASC\"}]");
        // The base is the server setting's ip, ":" and port, as in ApiClientFactory. The query
        // asks for page 1 with limit 100, so only the first hundred accounts in name order are
        // requested.
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/search/cuentaByDealerAwcc?page=1&start=0&limit=100&sort=" + sort + QueryBuilder.build(false);
        new HttpRequest(url, RenvaTroApplication.getInstance().getAwccToken(), new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                // The answer can arrive after the view is destroyed. A null getView() means the
                // fields belong to a dead layout and requireContext could throw, so nothing is
                // touched.
                if (getView() == null) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                // accounts stays null when the request fails, when parsing throws, or when the
                // body has no rows. All three cases end in the connection-error toast and the
                // no-accounts card, with no adapter set.
                List<Account> accounts = null;
                if (result) {
                    try {
                        accounts = new Gson().fromJson(response, AccountsResponse.class).rows;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (accounts == null) {
                    Toast.makeText(requireContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    noAccountsCard.setVisibility(View.VISIBLE);
                    return;
                }
                // An empty but valid answer still gets an adapter; it just shows the card above
                // the empty list.
                noAccountsCard.setVisibility(accounts.isEmpty() ? View.VISIBLE : View.GONE);
                accountsList.setAdapter(new AccountsListAdapter(accounts, new AccountsListAdapter.OnAccountClickListener() {
                    @Override
                    public void onCallsClick(Account account) {
                        openAccountScreen(new CallsFragment(), account, R.string.account_calls);
                    }

                    @Override
                    public void onPanelClick(Account account) {
                        openAccountScreen(new AlarmPanelFragment(), account, R.string.account_panel);
                    }
                }));
            }
        }).execute();
    }

    private void openAccountScreen(Fragment fragment, Account account, int title) {
        Bundle args = new Bundle();
        // The id travels as a string, so a receiving screen reads it with getString under the
        // AccountArgs key.
        args.putString(AccountArgs.ACCOUNT_ID, String.valueOf(account.getId()));
        args.putString(AccountArgs.ACCOUNT_NAME, account.getName());
        args.putString(AccountArgs.TITLE, getString(title));
        fragment.setArguments(args);
        // The account screen is placed in this fragment's own container, and addToBackStack(null)
        // makes Back pop it and show the list again.
        getChildFragmentManager().beginTransaction().replace(R.id.flAccount, fragment).addToBackStack(null).commit();
    }
}
