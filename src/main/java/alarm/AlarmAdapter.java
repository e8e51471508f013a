/*
 * Adapter for a RecyclerView that shows alarm items as cards and reports touches on them to an
 * AlarmListener. A caller first passes the full height to setItemHeight, then calls setItems,
 * which turns that height into per-card and per-image sizes and refreshes the list.
 * onCreateViewHolder picks a layout from the checkbox flag, layoutMode and the item count, and
 * onBindViewHolder sizes, colors and fills each card. Items of type 2 are drawn dimmed and get no
 * press callbacks, while every other item gets a touch listener and a long-click listener that
 * forward to the AlarmListener.
 */
package alarm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.Collections;
import java.util.List;

import utils.AppUtils;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.AlarmViewHolder> {


    /**
     * Starts as an empty list, not null, so getItemCount works before setItems; if setItems is
     * given null, getItemCount reports zero rows.
     */
    private List<AlarmItem> items = Collections.emptyList();
    private AlarmListener listener;
    private Context context;
    private boolean showCheckBoxes;
    /**
     * Holds the full height given to setItemHeight until setItems replaces it with the per-card
     * height that onBindViewHolder applies.
     */
    private int itemHeight;
    /**
     * -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so until setItems computes a size the image
     * fills its parent.
     */
    private int imageHeight = -1;
    /**
     * The only value tested is 2, which selects the alternate layout in onCreateViewHolder.
     */
    private int layoutMode = 0;

    public interface AlarmAction {

    }

    /**
     * The listener may be null because every callback checks it first; notifyDataSetChanged here
     * only announces the empty list.
     */
    public AlarmAdapter(Context context, AlarmListener listener) {
        this.listener = listener;
        this.context = context;
        notifyDataSetChanged();
    }

    /**
     * Dims a card color by lowering its HSV saturation and keeping 51 percent of its alpha, so an
     * opaque color with alpha 255 ends with alpha (int)(255 * 0.51) = 130.
     */
    private int makeTranslucent(int color) {


        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] -= 5f;
        int dimmedColor = Color.HSVToColor(hsv);

        double alphaFactor = 0.51;
        dimmedColor = Color.argb((int) (Color.alpha(dimmedColor) * alphaFactor), Color.red(dimmedColor), Color.green(dimmedColor), Color.blue(dimmedColor));

        return dimmedColor;

    }


    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        if (showCheckBoxes) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_alarm_fragment_bt, parent, false);

        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_alarm_fragment, parent, false);

            // With layoutMode 2, or with fewer than 4 items in the adapter (for example 3), the
            // bis layout replaces the one just inflated; the cast assumes the parent is the
            // RecyclerView holding this adapter.
            if(layoutMode == 2 || (((RecyclerView) parent).getAdapter()).getItemCount() < 4) {

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm_fragment_bt_bis, parent, false);
            }

        }

        return new AlarmViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final AlarmViewHolder holder, int position) {
        final AlarmItem item = items.get(position);

        // Both heights are set on every bind, so each card, new or recycled, gets the size
        // setItems computed.
        holder.rootView.getLayoutParams().height = itemHeight;
        holder.imageView.getLayoutParams().height = imageHeight;

        holder.cardView.setCardBackgroundColor(item.getBackgroundColor());
        holder.titleView.setText(item.getTitle());
        holder.titleView.setTextColor(Color.parseColor("#ffffff"));

        // A non-empty URL is loaded through Glide, with the local resource as a placeholder while
        // it loads; a null or empty URL shows the resource alone.
        if (item.getImageUrl() != null && !item.getImageUrl().equals("")) {
            Glide.with(holder.rootView).load(item.getImageUrl()).placeholder(item.getImageResId()).into(holder.imageView);
        } else {
            holder.imageView.setImageResource(item.getImageResId());
        }

        // A touch on an earlier item may have left the pressed overlay visible on a recycled
        // holder, so it starts hidden.
        holder.pressedBackground.setVisibility(View.GONE);

        if (showCheckBoxes) {

            holder.checkBox.setVisibility(View.VISIBLE);


            // A selected item's checkbox is checked and disabled, so it cannot be unchecked from
            // the list.
            if (item.isSelected()) {
                holder.checkBox.setChecked(true);
                holder.checkBox.setEnabled(false);
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setEnabled(true);
            }


            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // No handler is ever attached for checkbox changes, so this always fails.
                    throw new NullPointerException();
                }
            });

        } else {
            holder.checkBox.setVisibility(View.GONE);

        }


        // Type 2 items are dimmed and lose the long press; whether a tap does anything depends on
        // the package name and, in showPremiumDialog, on the dealer code.
        if (item.getType() == 2) {

            // Reads back the color set above from this item, so the dimmed value never comes from
            // an earlier binding of the holder.
            int color = holder.cardView.getCardBackgroundColor().getDefaultColor();
            color = makeTranslucent(color);

            holder.cardView.setCardBackgroundColor(color);
            // ImageView.setAlpha(int) takes 0 to 255, so 51 gives 20 percent opacity, while the
            // title is set to 0.6.
            holder.imageView.setAlpha(51);
            holder.titleView.setAlpha((float) .6);
            holder.rootView.setOnLongClickListener(null);

            PackageInfo pinfo;
            try {
                pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                String packageName = pinfo.packageName;

                // Only this package name gets a tap that opens the premium dialog; other packages,
                // and a failed package lookup, leave the card with no touch listener.
                if (packageName.equals("com.smartpanics.android.protegida")) {
                    // The holder may have shown an enabled item, whose touch listener goes.
                    holder.rootView.setOnTouchListener(null);
                    holder.rootView.setOnClickListener(view -> {
                        showPremiumDialog(holder, view);
                    });
                } else {

                    holder.rootView.setOnTouchListener(null);

                }

            } catch (PackageManager.NameNotFoundException e) {
                holder.rootView.setOnTouchListener(null);
            }


        } else {
            // The holder may have shown a disabled item: its dimming and premium tap go.
            holder.imageView.setAlpha(255);
            holder.titleView.setAlpha(1f);
            holder.rootView.setOnClickListener(null);
            // ACTION_DOWN shows the overlay, zooms in and calls onItemPress; ACTION_UP hides it,
            // zooms out and calls onItemClick; ACTION_CANCEL, for example when the list takes over
            // the gesture to scroll, only restores the visuals, so a press is then reported with
            // no click.
            holder.rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {

                            holder.pressedBackground.setVisibility(View.VISIBLE);
                            holder.rootView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in_home));

                            if (listener != null) {
                                listener.onItemPress(item);
                            }

                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {

                            holder.pressedBackground.setVisibility(View.VISIBLE);

                            break;
                        }

                        case MotionEvent.ACTION_UP: {


                            holder.pressedBackground.setVisibility(View.GONE);
                            holder.rootView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_out_home));

                            if (listener != null) {
                                listener.onItemClick(item);
                            }

                            break;
                        }

                        case MotionEvent.ACTION_CANCEL: {

                            holder.pressedBackground.setVisibility(View.GONE);
                            holder.rootView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_out_home));

                            break;
                        }
                    }


                    // Returning false leaves each event to the view's own handling, which is what
                    // still detects the long press set below.
                    return false;
                }
            });


            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {


                    if (listener != null) {

                        listener.onItemLongClick(item);
                    }

                    // Not consuming the long press means the ACTION_UP that follows still reaches
                    // the touch listener, so onItemClick is called after onItemLongClick as well.
                    return false;
                }
            });


        }


    }


    /**
     * Finds the views of one inflated layout once, so binding does no lookups; findViewById yields
     * null for any id the layout lacks.
     */
    public class AlarmViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private CardView secondCard;
        private ImageView imageView;
        private TextView titleView;
        private FrameLayout pressedBackground;
        private CheckBox checkBox;
        private CardView cardView;


        public AlarmViewHolder(View view) {
            super(view);

            rootView = view;
            this.cardView = (CardView) view.findViewById(R.id.cardView);
            this.titleView = (TextView) view.findViewById(R.id.txt_item_alarm);
            this.imageView = (ImageView) view.findViewById(R.id.img_item_alarm);
            this.pressedBackground = (FrameLayout) view.findViewById(R.id.item_alarm_pressed_background);
            this.checkBox = (CheckBox) view.findViewById(R.id.checkbox_alarm);
            this.secondCard = (CardView) view.findViewById(R.id.cardView);

        }

    }

    /**
     * Callbacks arrive only for items whose type is not 2: onItemPress on touch down, onItemClick
     * on touch up, and onItemLongClick on a long press.
     */
    public interface AlarmListener {

        void onItemPress(AlarmItem item);

        void onItemLongClick(AlarmItem item);

        void onItemClick(AlarmItem item);
    }


    /**
     * Each call divides the current itemHeight again, so setItemHeight must come before every
     * call. For example, with height 1000 px, density 2 and qtyRowOnHome set to "3", the card
     * height is (1000 - 100) / 3 = 300 and the image height is 60 when scale is 1.8 or more,
     * otherwise 150.
     */
    public void setItems(List<AlarmItem> items) {
        this.items = items;

        float scale = AppUtils.getScale(context);

        Log.d("spTag", "scale: " + scale);
        // 50 dp for the caption, turned into pixels by the system density: 100 px at density 2.
        int imageCaptionSize = (int) (50 * Resources.getSystem().getDisplayMetrics().density);
        // The item height itself is reduced to the per-row height
        itemHeight = (itemHeight - imageCaptionSize) / Integer.parseInt(context.getString(R.string.qtyRowOnHome));
        imageHeight = itemHeight;

        if (scale >= 1.8F) {
            imageHeight *= 0.2;

        } else {
            imageHeight *= 0.5;
        }

        notifyDataSetChanged();

    }

    /**
     * Only stores the value; setItems is what turns it into card and image sizes.
     */
    public void setItemHeight(int h) {
        this.itemHeight = h;
    }

    private static void dismissDialog(AlertDialog dialog, View view) {

        dialog.dismiss();
    }


    /**
     * Takes effect only for holders created afterwards, because the layout is chosen in
     * onCreateViewHolder.
     */
    public void setLayoutMode(int mode) {
        this.layoutMode = mode;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * The dialog appears only when the dealer code is "PGF"; otherwise the card's touch listener
     * is removed.
     */
    private void showPremiumDialog(AlarmViewHolder holder, View view) {


        if (RenvaTroApplication.getLoginResponse().getConfig().getDealerCode().equals("PGF")) {
            View newView = LayoutInflater.from(context).inflate(R.layout.dialog_change_premium, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(newView);

            CardView btnAccept = (CardView) newView.findViewById(R.id.btnAceptar);

            AlertDialog dialog = builder.create();
            // The window background is made transparent so that only the inflated layout's own
            // shape shows around the dialog.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The accept button only closes the dialog.
            btnAccept.setOnClickListener(v -> dismissDialog(dialog, v));

            dialog.show();
        } else {
            holder.rootView.setOnTouchListener(null);
        }
    }
}
