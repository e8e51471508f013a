/*
 * Lists commands in a RecyclerView, one row per catalog item showing its description, and hands
 * the tapped row's item to the listener that the owner supplies. Rows are inflated from
 * item_command, and the holder looks up the name view once, so binding only sets the text and the
 * click.
 */
package commands;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.CatalogItem;

import java.util.List;

/**
 * Command rows: the command's name.
 */
public class CommandsAdapter extends RecyclerView.Adapter<CommandsAdapter.CommandViewHolder> {

    /**
     * Receives the catalog item of the tapped row; CommandsFragment uses it to ask for
     * confirmation.
     */
    public interface OnCommandClickListener {
        void onCommandClick(CatalogItem command);
    }

    private final List<CatalogItem> commands;
    private final OnCommandClickListener listener;

    /**
     * Keeps the given list itself, so its size and order are what the rows show.
     */
    public CommandsAdapter(List<CatalogItem> commands, OnCommandClickListener listener) {
        this.commands = commands;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return commands.size();
    }

    @Override
    public CommandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommandViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_command, parent, false));
    }

    @Override
    public void onBindViewHolder(CommandViewHolder holder, int position) {
        CatalogItem command = commands.get(position);
        holder.nameText.setText(command.getDescripcion());
        // Each bind sets a new listener that captures this position's item, so a recycled row
        // reports the item it now shows.
        holder.itemView.setOnClickListener(view -> listener.onCommandClick(command));
    }

    static class CommandViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        CommandViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvCommandName);
        }
    }
}
