/*
 * Binds call recordings to rows that show duration, date, alarm and description on a coloured
 * header, and forwards row taps as positions to a RecordingClickListener. Each view holder gets a
 * small listener from onCreateViewHolder that reads the adapter's clickListener at tap time. A
 * null listener therefore makes taps do nothing.
 */
package app.calls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.CallRecording;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RecordingsAdapter extends RecyclerView.Adapter<RecordingsAdapter.RecordingViewHolder> {

    List<CallRecording> recordings;
    Context context;
    SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yyyy H:mm:ss a", Locale.US);
    protected RecordingClickListener clickListener;
    private int selectedPosition = -1;

    public RecordingsAdapter(Context context, List<CallRecording> recordings, RecordingClickListener clickListener) {
        this.recordings = recordings;
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    /**
     * The header colour adds full alpha to an RGB value from 0 to 0xFFFFFF. For 0x00FF00 (65280),
     * the value survives the hex round trip unchanged, and 65280 - 16777216 = -16711936, which is
     * 0xFF00FF00.
     */
    @Override
    public void onBindViewHolder(RecordingViewHolder holder, int i) {
        CallRecording recording = recordings.get(i);
        // The duration is passed as the format argument of the duration string resource.
        holder.durationView.setText(context.getString(R.string.duration, recording.getDuracion()));
        if (recording.getFecha() != null)
            holder.dateView.setText(dateFormat.format(recording.getFecha()));
        holder.nameView.setText(String.format("%s %s", recording.getAlarma(), recording.getDescripcion()));
        // sets full alpha on the RGB value
        holder.backgroundLayout.setBackgroundColor(
                Integer.parseInt(Integer.toHexString(recording.getBackgroundColor()), 16) - 16777216);
        recording.getArchivoURL();
    }

    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_llamada_grabada_cuenta, viewGroup, false);

        // Reads clickListener on each tap rather than capturing it, so a listener replaced after
        // holders exist still receives taps.
        return new RecordingViewHolder(itemView, new RecordingClickListener() {
            @Override
            public void onRecordingClick(int pos) {
                if (clickListener != null) {
                    clickListener.onRecordingClick(pos);
                }
            }
        });
    }

    public static class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView dateView;
        TextView durationView;
        RelativeLayout backgroundLayout;
        RecordingClickListener clickListener;

        public RecordingViewHolder(View itemView, RecordingClickListener clickListener) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.labelDateTime);
            nameView = (TextView) itemView.findViewById(R.id.labelName);
            durationView = (TextView) itemView.findViewById(R.id.labelDuration);
            backgroundLayout = (RelativeLayout) itemView.findViewById(R.id.layoutTitle);
            this.clickListener = clickListener;
            itemView.setOnClickListener(this);
        }

        /**
         * Reports getAdapterPosition(), the row's current place in the adapter, rather than the
         * position it was bound at.
         */
        @Override
        public void onClick(View view) {
            if (this.clickListener != null) {
                this.clickListener.onRecordingClick(getAdapterPosition());
            }
        }
    }

}
