/*
 * Pages of a RecyclerView carousel built from a list of URLs. Each URL is sorted by its extension:
 * a video shows a fixed icon and opens VideoPlayerActivity with the URL, and anything else is
 * loaded by Picasso into the ImageView.
 */
package photos;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.VideoPlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Pages of an event's carousel: a photo shows itself; a video (.mp4) shows a play sign and opens
 * the video player on a tap.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    /**
     * Kept for starting the player activity and for Picasso, which may outlive a single binding.
     */
    private final Context context;
    private final ArrayList<String> urls;

    public PhotoAdapter(Context context, ArrayList<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_carousel, parent, false);
        return new PhotoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        String url = urls.get(position);
        // The check ignores case, so "clip.MP4" also counts as a video.
        if (url.toLowerCase(Locale.ROOT).endsWith(".mp4")) {
            // A video shows the icon, not a frame taken from the video.
            holder.photoView.setImageResource(R.drawable.ic_multi_video);
            holder.photoView.setOnClickListener(view -> context.startActivity(
                    new Intent(context, VideoPlayerActivity.class).putExtra(VideoPlayerActivity.EXTRA_MULTI_URL, url)));
        } else {
            // Holders are recycled, so a holder that last showed a video would keep opening the
            // player on a photo without this reset.
            holder.photoView.setOnClickListener(null);
            // If loading fails, the image icon is shown instead.
            Picasso.with(context).load(url).error(R.drawable.ic_multi_img).into(holder.photoView);
        }
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.ivPhoto);
        }
    }
}
