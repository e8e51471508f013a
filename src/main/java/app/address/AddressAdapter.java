/*
 * Feeds a list view with place suggestions, showing each suggestion's description in a single text
 * row. The list and theme flag are set at construction. setPredictions swaps the list and asks the
 * attached view to redraw. getView reuses recycled rows and inflates new ones from one of two row
 * layouts, chosen by the theme flag.
 */
package app.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.PlaceSuggestion;

import java.util.List;

public class AddressAdapter extends BaseAdapter {

    List<PlaceSuggestion> predictions;
    Context context;
    boolean whiteTheme;

    public AddressAdapter(Context context, List<PlaceSuggestion> list, boolean whiteTheme) {
        this.predictions = list;
        this.context = context;
        this.whiteTheme = whiteTheme;
    }

    /**
     * Keeps the given reference without copying it, so later changes to that list appear on the
     * next redraw.
     */
    public void setPredictions(List<PlaceSuggestion> predictions){
        this.predictions = predictions;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public Object getItem(int arg0) {
        return predictions.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, so they change whenever setPredictions reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = mInflater.inflate(this.whiteTheme == true ?
                            R.layout.list_item_prediction_white :
                            R.layout.list_item_prediction
                    , null);
        }



        final PlaceSuggestion prediction = predictions.get(position);
        String strItem = prediction.getDescription();
        ((TextView) convertView.findViewById(R.id.text1)).setText(strItem);

        return convertView;
    }
}
