/*
 * Shows one thumbnail per GalleryItem, loading the image file from its path through Picasso. Row
 * views are reused through convertView, and an item's id is simply its position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.GalleryItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * One cell per image, showing the image file itself.
 */
public class GalleryAdapter extends BaseAdapter {

    private final Context context;
    private final List<GalleryItem> items;

    public GalleryAdapter(Context context, List<GalleryItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false);
        }
        ImageView image = convertView.findViewById(R.id.ivImage);
        // Picasso decodes the file scaled to 300 by 300 pixels and centre-crops it, so large
        // photos are not loaded at full size. Loading into a reused ImageView replaces any request
        // still pending for the position that view showed before.
        Picasso.with(context)
                .load(new File(items.get(position).getPath()))
                .resize(300, 300)
                .centerCrop()
                .into(image);
        return convertView;
    }
}
