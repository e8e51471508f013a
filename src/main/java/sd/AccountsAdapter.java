/*
 * Lists the user's accounts, and a tap requests a technical service for that account.
 * requestService builds an HTML mail body and wraps it in a SuggestionMail as JSON. It then posts
 * it with the login token to the server's SmartMailProgram, showing loadingView until the answer
 * comes, then a toast.
 */
package sd;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.SuggestionMail;
import com.renvatro.android.smartpanicsNG.domain.model.accounts.Account;

import java.util.ArrayList;

import net.PostRequest;
import util.QueryBuilder;

/**
 * The accounts a technical service can be requested for. A tap mails the request for that account
 * to the monitoring centre through the server's mail program, showing the loading view meanwhile.
 * serviceType: 1 fixed installation, 2 vehicle, 3 video.
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountHolder> {

    private final ArrayList<Account> accounts;
    private final Context context;
    /**
     * Must lie between 1 and the length of R.array.service_types, because it is used as a 1-based
     * index into that array.
     */
    private final int serviceType;
    private final CardView loadingView;

    public AccountsAdapter(ArrayList<Account> accounts, Context context, int serviceType, CardView loadingView) {
        this.accounts = accounts;
        this.context = context;
        this.serviceType = serviceType;
        this.loadingView = loadingView;
    }

    @NonNull
    @Override
    public AccountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AccountHolder(LayoutInflater.from(context).inflate(R.layout.item_account, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AccountHolder holder, int position) {
        Account account = accounts.get(position);
        holder.name.setText(account.getName());
        holder.itemView.setOnClickListener(view -> requestService(account));
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    private void requestService(Account account) {
        // Looked up on each tap, so the labels follow the current locale.
        String[] types = context.getResources().getStringArray(R.array.service_types);
        // For example, serviceType 2 picks types[1]. The account name is HTML-escaped, so "A&B"
        // reaches the mail as "A&amp;B".
        String body = "<html><body>"
                + context.getString(R.string.request_service) + ": " + types[serviceType - 1] + "<br>"
                + context.getString(R.string.account) + ": " + TextUtils.htmlEncode(account.getName()) + " (" + account.getId() + ")<br>"
                + context.getString(R.string.user) + ": " + RenvaTroApplication.getServerConfig().getName()
                + " - " + RenvaTroApplication.getServerConfig().getPhone()
                + "</body></html>";
        String json;
        // If building the mail JSON throws, an error toast is shown and the method returns before
        // the loading view appears, so it is never left visible.
        try {
            json = new SuggestionMail(RenvaTroApplication.getReaderConfig().getEmail(), body,
                    context.getString(R.string.request_service)).getJson().toString();
        } catch (Exception e) {
            Toast.makeText(context, R.string.request_service_error, Toast.LENGTH_LONG).show();
            return;
        }
        // The endpoint is the configured ip, then ":" and the port, then the mail program path and
        // the query from QueryBuilder.build(true).
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/Rest/SmartMailProgram/" + QueryBuilder.build(true);
        // Shown before the request starts, and hidden in the callback whatever the outcome.
        loadingView.setVisibility(View.VISIBLE);
        new PostRequest(url, "application/json;charset=UTF-8", json, RenvaTroApplication.getInstance().getAwccToken(), (isOk, payload) -> {
            loadingView.setVisibility(View.GONE);
            // isOk alone chooses between the success and the error message; the payload is not
            // read.
            Toast.makeText(context, isOk ? R.string.request_service_ok : R.string.request_service_error, Toast.LENGTH_LONG).show();
        }).execute();
    }

    static class AccountHolder extends RecyclerView.ViewHolder {
        final TextView name;

        AccountHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvAccount);
        }
    }
}
