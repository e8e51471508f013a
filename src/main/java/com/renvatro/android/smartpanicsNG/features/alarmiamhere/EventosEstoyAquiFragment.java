package com.renvatro.android.smartpanicsNG.features.alarmiamhere;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.iamheredetail.IamHereDetailFragment;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.Evento;
import network.HttpRequest;
import util.QueryBuilder;

/**
 * The account's "I am here" events, newest first (table eventosestoyaqui of the server). A tap
 * opens the event's detail over the list.
 */
public class EventosEstoyAquiFragment extends Fragment {

    /**
     * The three views are set once in onCreateView and read again in the asynchronous callback,
     * which first checks that the fragment's view still exists.
     */
    private RecyclerView eventList;
    private TextView emptyText;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_eventos_estoy_aqui, container, false);
        eventList = rootView.findViewById(R.id.rvEventosEstoyAqui);
        emptyText = rootView.findViewById(R.id.tvSinEventos);
        progressBar = rootView.findViewById(R.id.pbEventosEstoyAqui);
        eventList.setLayoutManager(new LinearLayoutManager(requireContext()));
        loadEvents();
        return rootView;
    }

    private void loadEvents() {
        // The account id is pasted into JSON text without escaping, so the filter is only valid
        // JSON while the id holds no quote characters.
        String filter = "[{\"property\":\"rec_iidcuenta\",\"value\":\"" + RenvaTroApplication.getReaderConfig().getAccountId() + "\"}]";
        // Sorting by rec_tfechahora DESC puts the newest event at position 0 of the adapter.
        String sort = "[{\"property\":\"rec_tfechahora\",\"direction\":\"DESC\"}]";
        // Both JSON arrays are URL-encoded because their brackets, quotes and braces can't go raw
        // into a query string. QueryBuilder.build(false) is appended after them as the last part
        // of the URL.
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/search/eventosestoyaqui?filter=" + Uri.encode(filter) + "&sort=" + Uri.encode(sort) + QueryBuilder.build(false);
        progressBar.setVisibility(View.VISIBLE);
        // The request carries the AWCC token. Its callback gets a success flag and the response
        // text.
        new HttpRequest(url, RenvaTroApplication.getInstance().getAwccToken(), (result, response) -> {
            // The answer can arrive after the fragment's view is destroyed. Touching progressBar
            // or requireContext then would hit stale views or throw, so the callback stops here.
            if (getView() == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            // Two failures end in the same branch: a failed request and an answer parseEventos
            // can't read. An answer with an empty rows array is not a failure; it gives an empty
            // list, so no toast appears, only the empty text.
            List<Evento> eventos = result ? parseEventos(response) : null;
            if (eventos == null) {
                Toast.makeText(requireContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                eventos = new ArrayList<>();
            }
            // The empty text and the list stay in step: the text is visible exactly when the list
            // has no items.
            emptyText.setVisibility(eventos.isEmpty() ? View.VISIBLE : View.GONE);
            eventList.setAdapter(new EventoAdapter(eventos));
        }).execute();
    }

    /**
     * The rows of a search answer, or null when it isn't one.
     */
    private List<Evento> parseEventos(String response) {
        // getJSONArray throws when "rows" is missing or isn't an array. That throw turns any
        // answer of the wrong shape into null, not an empty list.
        try {
            JSONArray rows = new JSONObject(response).getJSONArray("rows");
            List<Evento> eventos = new ArrayList<>();
            Gson gson = new Gson();
            for (int i = 0; i < rows.length(); i++) {
                // Each row is turned back into text and mapped by Gson, so the row's keys must
                // match Evento's serialized field names.
                eventos.add(gson.fromJson(rows.getJSONObject(i).toString(), Evento.class));
            }
            return eventos;
        } catch (JSONException e) {
            return null;
        }
    }

    private void openDetail(Evento evento) {
        Bundle arguments = new Bundle();
        // The whole event goes in as a Parcelable. Message, date and user name also go in as
        // separate strings, so the detail can show them without unpacking the event.
        arguments.putParcelable(IamHereDetailFragment.EXTRA_EVENTO, evento);
        arguments.putString(IamHereDetailFragment.EXTRA_MESSAGE, evento.getMensaje());
        arguments.putString(IamHereDetailFragment.EXTRA_DATE, evento.getFecha());
        arguments.putString(IamHereDetailFragment.EXTRA_TITLE, evento.getUsuarioCnombre());
        arguments.putBoolean("IS_NOTIF_ESTOY_AQUI", true);
        IamHereDetailFragment detail = new IamHereDetailFragment();
        detail.setArguments(arguments);
        // The detail is added through the parent fragment manager, so it stacks over this list,
        // and this fragment stays in place underneath.
        HomeActivity.addFragment(getParentFragmentManager(), detail);
    }

    /**
     * The adapter holds the list it was given and never changes it. A reload builds a new adapter
     * instead.
     */
    private class EventoAdapter extends RecyclerView.Adapter<EventoViewHolder> {
        private final List<Evento> eventos;

        EventoAdapter(List<Evento> eventos) {
            this.eventos = eventos;
        }

        @Override
        public int getItemCount() {
            return eventos.size();
        }

        @NonNull
        @Override
        public EventoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EventoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_evento_estoy_aqui, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EventoViewHolder holder, int position) {
            Evento evento = eventos.get(position);
            holder.nameText.setText(evento.getUsuarioCnombre());
            holder.dateText.setText(evento.getFecha());
            // The listener captures this row's event, so a recycled holder gets a new listener on
            // each bind and always opens the event it currently shows.
            holder.itemView.setOnClickListener(view -> openDetail(evento));
        }
    }

    private static class EventoViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView dateText;

        EventoViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvNombreEstoyAqui);
            dateText = itemView.findViewById(R.id.tvFechaEstoyAqui);
        }
    }
}
