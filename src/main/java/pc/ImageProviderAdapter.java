/*
 * Shows selectable providers in a RecyclerView, each row with its name and a logo loaded by Glide.
 * filter rebuilds the shown list from the full list passed in, and a tap passes that row's
 * Provider to the ProviderClickListener. pais is used only to build the logo path.
 */
package pc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvatro.android.AlertaDelta2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jb.Provider;

/**
 * The providers to choose from, each with its logo and name; filter keeps those whose name
 * contains the typed text.
 */
public class ImageProviderAdapter extends RecyclerView.Adapter<ImageProviderAdapter.ProviderHolder> {

    private final Context context;
    private final List<Provider> providers;
    /**
     * A separate copy of providers; filter clears and refills only this list, so the full list is
     * never changed and each new query starts again from every provider.
     */
    private final List<Provider> shownProviders;
    private final int pais;
    private final ProviderClickListener listener;

    public ImageProviderAdapter(Context context, List<Provider> providers, int pais, ProviderClickListener listener) {
        this.context = context;
        this.providers = providers;
        this.shownProviders = new ArrayList<>(providers);
        this.pais = pais;
        this.listener = listener;
    }

    public void filter(String text) {
        // Both sides are lowercased with the default locale, so a query of "al" matches "Alarma".
        // An empty text matches every provider that has a name, but a provider with a null name is
        // left out even then.
        String query = text.toLowerCase(Locale.getDefault());
        shownProviders.clear();
        for (Provider provider : providers) {
            if (provider.getNombre() != null && provider.getNombre().toLowerCase(Locale.getDefault()).contains(query)) {
                shownProviders.add(provider);
            }
        }
        // The whole list is redrawn, because any number of rows may have come or gone.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProviderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProviderHolder(LayoutInflater.from(context).inflate(R.layout.item_provider, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProviderHolder holder, int position) {
        Provider provider = shownProviders.get(position);
        holder.name.setText(provider.getNombre());
        // The logo path comes from the country and the provider id, so pais 3 and id 15 end the
        // path in "3/15.jpeg".
        String imageUrl = "https://assets.example/providerImages/" + pais + "/" + provider.getId() + ".jpeg";
        Glide.with(context).load(imageUrl).placeholder(new ColorDrawable(Color.GRAY)).into(holder.image);
        // The provider is taken from shownProviders, so the click reports the filtered row the
        // user saw.
        holder.itemView.setOnClickListener(view -> listener.onProviderSelected(provider));
    }

    @Override
    public int getItemCount() {
        return shownProviders.size();
    }

    static class ProviderHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ProviderHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivProvider);
            name = itemView.findViewById(R.id.tvProvider);
        }
    }
}
