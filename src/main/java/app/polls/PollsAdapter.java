/*
 * Binds a list of polls into recycler rows that show a shortened question and a formatted date.
 * Row taps go to an optional OnPollClickListener along with the tapped adapter position. A null
 * list is treated as empty.
 */
package app.polls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.polls.model.Poll;

public class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.PollViewHolder> {

    private ArrayList<Poll> polls;
    private OnPollClickListener listener;

    @Override
    public int getItemCount() {
        return polls != null ? polls.size() : 0;
    }

    public PollsAdapter(ArrayList<Poll> polls) { this.polls = polls; }

    public void setOnItemClickListener(OnPollClickListener listener) {
        this.listener = listener;
    }

    public class PollViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView questionText;
        public TextView dateText;

        public PollViewHolder(View v) {
            super(v);
            questionText = (TextView) v.findViewById(R.id.text1);
            dateText = (TextView) v.findViewById(R.id.text3);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps that arrive before a listener is set are ignored.
            if (listener != null) {
                listener.onItemClick(getAdapterPosition(), v);
            }
        }
    }

    // Creates new views
    @Override
    public PollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.polls_main_item, parent, false);

        PollViewHolder vh = new PollViewHolder(itemLayoutView);
        return vh;
    }

    // Replace the contents of a view
    @Override
    public void onBindViewHolder(PollViewHolder holder, int position) {
        // Guards against a null list or a position past its end, leaving the row untouched in that
        // case.
        if (polls != null && position < polls.size()) {
            Poll poll = polls.get(position);

            String question = poll.getQuestion();
            // Questions over 50 characters are cut to their first 46 plus an ellipsis, so a
            // 60-character question shows as 49 characters, while one of exactly 50 stays whole.
            if (question.length() > 50) {
                question = question.substring(0, 46) + "...";
            }
            holder.questionText.setText(question);

            // Day/month/year with 24-hour time, using a formatter built on each bind with the
            // device locale.
            String date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(poll.getDate());
            holder.dateText.setText(date);
        }
    }
}
