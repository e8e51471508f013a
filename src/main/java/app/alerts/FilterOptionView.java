/*
 * Selectable filter row that inflates either the default layout or a caller-given one and holds an
 * id and a title. Its selection state lives in its own field and is shown by a check icon. Both
 * constructors bind the title after inflating, so any custom layout must contain the title and
 * check-icon ids looked up here.
 */
package app.alerts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;

public class FilterOptionView extends RelativeLayout {
    int filterId;
    TextView titleView;
    ImageView checkIcon;



    boolean selected;
    String title;

    public FilterOptionView(final Context context, String title, int filterId) {
        super(context);
        this.filterId = filterId;
        View.inflate(getContext(), R.layout.filter_option, this);

        bindTitle(title);
    }

    public FilterOptionView(final Context context, String title, int filterId, int layoutResId) {
        super(context);
        this.filterId = filterId;
        View.inflate(getContext(), layoutResId, this);

        bindTitle(title);
    }

    private void bindTitle(String title) {
        this.title = title;
        titleView = findViewById(R.id.frag_ubi_txt_filter);
        checkIcon = findViewById(R.id.checked_icon);

        titleView.setText(title);
    }

    public int getFilterId() {
        return filterId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selected) {
            checkIcon.setVisibility(VISIBLE);
        } else {
            checkIcon.setVisibility(GONE);
        }
    }
}
