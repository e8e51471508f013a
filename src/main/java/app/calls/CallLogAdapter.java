/*
 * Binds each outbound call in a list to a row showing the destination, the formatted date, and the
 * phone plus operator. The list reference is kept as given, so its size and rows are read live on
 * each bind.
 */
package app.calls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.OutboundCall;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallViewHolder> {

    /**
     * Locale.US keeps the digits and the AM/PM marker in English whatever the device locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yyyy H:mm:ss a", Locale.US);

    List<OutboundCall> calls;
    Context context;

    public CallLogAdapter(Context context, List<OutboundCall> calls) {
        this.calls = calls;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    @Override
    public void onBindViewHolder(CallViewHolder holder, int i) {
        OutboundCall call = calls.get(i);
        holder.nameView.setText(call.getDestino());
        // A null date leaves the date view empty.
        if (call.getFecha() != null)
            holder.dateView.setText(dateFormat.format(call.getFecha()));
        else
            holder.dateView.setText("");
        // Joins phone and operator with one space; a null value prints as "null".
        holder.infoView.setText(String.format("%s %s", call.getTelefono(), call.getOperador()));
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_llamada_cuenta, viewGroup, false);

        return new CallViewHolder(itemView);
    }

    public static class CallViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView dateView;
        TextView infoView;

        /**
         * Looks up the three labels once so that binding does not repeat findViewById.
         */
        public CallViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.labelDateTime);
            nameView = (TextView) itemView.findViewById(R.id.labelName);
            infoView = (TextView) itemView.findViewById(R.id.labelInfo);
        }
    }
}
