/*
 * Binds each EventRecord in the caller's list to a row inflated from item_event_environment.
 * loadCategoryIcon picks the icon and card colour from the full description. The title is that
 * description without its "SMARTPANICS: " text. formatDistance measures the great-circle distance
 * from the position fixed at construction. The list is held by reference rather than copied, so
 * the caller's changes show only after it notifies the adapter.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventRecord;

import java.util.ArrayList;

/**
 * The environment's events as a list: category icon, description, date and distance from the user.
 * A tap reports the row's position in the list it was given.
 */
public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {

    /**
     * Category keys found in an event's description. The security key is matched against the text
     * as given, the others against its lower-case form.
     */
    public static final String SECURITY_KEY = "Seguridad";
    public static final String ACCIDENT_KEY = "accidente";
    public static final String FIRE_KEY = "incendio";
    public static final String LOST_PET_KEY = "mascota";
    public static final String LOST_OBJECT_KEY = "objeto";
    public static final String COMMUNITY_HELP_KEY = "ayuda";

    /**
     * Receives the row's binding position at the time of the tap, which is
     * RecyclerView.NO_POSITION (-1) if the row was removed before the tap was handled.
     */
    public interface OnEventClickListener {
        void onEventClick(int position);
    }

    private final Context context;
    private final ArrayList<EventRecord> events;
    /**
     * Fixed at construction, so every row's distance is measured from where the user was when the
     * adapter was built.
     */
    private final LatLng userPosition;
    private final OnEventClickListener listener;

    public EventListAdapter(Context context, ArrayList<EventRecord> events, double userLatitude, double userLongitude,
                            OnEventClickListener listener) {
        this.context = context;
        this.events = events;
        this.userPosition = new LatLng(userLatitude, userLongitude);
        this.listener = listener;
    }

    /**
     * Shows the category of the description: its icon, on a card of its colour.
     */
    public static void loadCategoryIcon(Context context, String codDescripcion, ImageView icon, CardView background) {
        // Used when the description matches none of the keys.
        int iconRes = R.drawable.defaulticonentorno;
        int colorRes = R.color.event_default;
        // Keys are checked in this order and the first match wins: "Accidente con incendio", once
        // lower-cased, contains "accidente" first, so it gets the accident icon, not the fire one.
        // Only this check is case-sensitive. A null description throws NullPointerException here.
        if (codDescripcion.contains(SECURITY_KEY)) {
            iconRes = R.drawable.icon_event_map_inseguridad;
            colorRes = R.color.event_security;
        } else if (codDescripcion.toLowerCase().contains(ACCIDENT_KEY)) {
            iconRes = R.drawable.icon_event_map_accidente;
            colorRes = R.color.event_accident;
        } else if (codDescripcion.toLowerCase().contains(FIRE_KEY)) {
            iconRes = R.drawable.icon_event_map_incendio;
            colorRes = R.color.event_fire;
        } else if (codDescripcion.toLowerCase().contains(LOST_PET_KEY)) {
            iconRes = R.drawable.icon_event_map_mascota_perdida;
            colorRes = R.color.event_lost_pet;
        } else if (codDescripcion.toLowerCase().contains(LOST_OBJECT_KEY)) {
            iconRes = R.drawable.icon_event_map_objeto_perdido;
            colorRes = R.color.event_lost_object;
        } else if (codDescripcion.toLowerCase().contains(COMMUNITY_HELP_KEY)) {
            iconRes = R.drawable.icon_event_map_ayuda_comunitaria;
            colorRes = R.color.event_community_help;
        }
        icon.setImageResource(iconRes);
        // getColor turns the resource id into an ARGB value, which is what setCardBackgroundColor
        // expects. Passing colorRes directly would be read as a colour.
        background.setCardBackgroundColor(ContextCompat.getColor(context, colorRes));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the layout's own parameters apply.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_environment, parent, false);
        return new EventViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        EventRecord event = events.get(position);
        loadCategoryIcon(context, event.getCodDescripcion(), holder.iconView, holder.iconCard);
        // replace removes every occurrence of the exact prefix, trailing space included. The icon
        // above was already chosen from the unstripped text.
        holder.titleView.setText(event.getCodDescripcion().replace("SMARTPANICS: ", ""));
        holder.dateView.setText(event.getRecFechaHora());
        holder.distanceView.setText(formatDistance(event));
        // The position is read when the tap happens, not captured from the position argument, so
        // it stays correct after items move without a rebind.
        holder.itemView.setOnClickListener(view -> listener.onEventClick(holder.getBindingAdapterPosition()));
    }

    /**
     * "a 2 km" from 1 km on, "a 432 mts" below it.
     */
    private String formatDistance(EventRecord event) {
        // Coordinates arrive as strings. parseDouble throws on empty or non-numeric text, and a
        // null value throws too, failing the bind. The metre result is divided by 1000 to get
        // kilometres.
        double distance = SphericalUtil.computeDistanceBetween(userPosition,
                new LatLng(Double.parseDouble(event.getGpsLatitud()), Double.parseDouble(event.getGpsLongitud()))) / 1000.0;
        String distanceText;
        // Example: 1.6 km rounds to 2 km, and 0.4321 km becomes 432 mts. A distance of 0.9996 km
        // gives 999.6 m, which rounds to 1000 mts, since only 1.0 km and over uses kilometres.
        if (distance >= 1.0) {
            distanceText = Math.round(distance) + " " + context.getString(R.string.km);
        } else {
            distanceText = Math.round(distance * 1000) + " " + context.getString(R.string.mts);
        }
        return context.getString(R.string.to_distance) + " " + distanceText;
    }

    /**
     * Looks up the five views once per inflated row so that each bind reuses them.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {
        CardView iconCard;
        ImageView iconView;
        TextView titleView;
        TextView dateView;
        TextView distanceView;

        public EventViewHolder(View itemView) {
            super(itemView);
            iconCard = itemView.findViewById(R.id.cvIconEvent);
            iconView = itemView.findViewById(R.id.ivIconEvent);
            titleView = itemView.findViewById(R.id.tvEventTitle);
            dateView = itemView.findViewById(R.id.tvEventDate);
            distanceView = itemView.findViewById(R.id.tvEventDistance);
        }
    }
}
