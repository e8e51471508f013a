/*
 * Binds each Account to a row holding its name and two buttons, and forwards taps to the listener
 * the owner supplies. The list reference is kept as given, so its contents at bind time decide
 * what is shown.
 */
package accounts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.model.accounts.Account;

import java.util.List;

/**
 * Account rows: the name and a button for the calls and one for the alarm panel.
 */
public class AccountsListAdapter extends RecyclerView.Adapter<AccountsListAdapter.AccountViewHolder> {

    /**
     * Both callbacks receive the Account bound to the row whose button was tapped.
     */
    public interface OnAccountClickListener {
        void onCallsClick(Account account);

        void onPanelClick(Account account);
    }

    private final List<Account> accounts;
    private final OnAccountClickListener listener;

    public AccountsListAdapter(List<Account> accounts, OnAccountClickListener listener) {
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_watched_account, parent, false));
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        Account account = accounts.get(position);
        holder.nameText.setText(account.getName());
        // Listeners are set again on every bind because holders are recycled. Each lambda captures
        // this position's account, so a reused row never reports the account it showed before.
        holder.callsButton.setOnClickListener(view -> listener.onCallsClick(account));
        holder.panelButton.setOnClickListener(view -> listener.onPanelClick(account));
    }

    static class AccountViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        View callsButton;
        View panelButton;

        /**
         * Views are looked up once per holder, not once per bind.
         */
        AccountViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvAccountName);
            callsButton = itemView.findViewById(R.id.btnAccountCalls);
            panelButton = itemView.findViewById(R.id.btnAccountPanel);
        }
    }
}
