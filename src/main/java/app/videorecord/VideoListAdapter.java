/*
 * Renders a list of VideoItem entries where some items are section headers and the rest are video
 * rows, each kind inflated from its own layout. getItemViewType sorts a position by isHeader, and
 * getView and isEnabled branch on that result, so headers use item_video_header and cannot be
 * clicked.
 */
package app.videorecord;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.video.VideoItem;

import java.util.List;

public class VideoListAdapter extends BaseAdapter {

    Context context;
    List<VideoItem> videos;

    public VideoListAdapter(Context context, List<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Type 0 is a header and type 1 a video row; both must stay below the count of 2 reported
     * above, since the list keeps recycled views apart by type.
     */
    @Override
    public int getItemViewType(int position) {
        if (videos.get(position).isHeader())
            return 0;
        return 1;
    }

    @Override
    public boolean isEnabled(int i) {
        return (getItemViewType(i) != 0);//making the header not clickable
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoItem video = videos.get(position);
        int listItemType = getItemViewType(position);
        // The list only hands back a recycled view of this position's type, so the layout has to
        // be chosen only when a new view is inflated.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int listItemLayoutId = R.layout.item_video;
            if (listItemType == 0) {
                listItemLayoutId = R.layout.item_video_header;
            }
            convertView = mInflater.inflate(listItemLayoutId, null);
        }
        if (listItemType == 0) {
            TextView group = (TextView) convertView.findViewById(R.id.labelGroup);
            group.setText(video.getName() != null ? video.getName() : "");
        } else {
            TextView name = (TextView) convertView.findViewById(R.id.labelName);
            name.setText(video.getName() != null ? video.getName() : "");
            TextView description = (TextView) convertView.findViewById(R.id.labelDescription);
            description.setText(video.getDescription());
        }
        return convertView;
    }
}
