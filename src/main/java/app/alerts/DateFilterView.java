/*
 * Extends the generic filter row with two date labels that each open a date picker. A single
 * listener writes the picked date into whichever end pickingTo names. Selecting the row shows the
 * date area, and deselecting hides it, on top of the inherited check-icon handling. Callers read
 * the chosen range as epoch milliseconds from getDateFrom and getDateTo.
 */
package app.alerts;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;

import datepicker.DateSelectListener;
import datepicker.DatePickerDialog;

import base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date-range filter row whose range defaults to one month ago up to now. The getters report only
 * dates the user has picked, or that a pick moved to keep the range valid.
 */
public class DateFilterView extends FilterOptionView {

    RelativeLayout dateLayout;

    TextView dateFromView;
    TextView dateToView;

    /**
     * -1 means that end has not been picked or moved. The Date fields hold the defaults, but these
     * only change in the listener.
     */
    long dateFromMillis = -1;
    long dateToMillis = -1;

    private Date dateFrom;
    private Date dateTo;

    Context context;




    /**
     * Set by the tapped label just before its picker opens, and read by the shared listener to
     * decide which end the picked date replaces.
     */
    boolean pickingTo = false;


    public DateFilterView(final Context context, String title, int filterId) {
        super(context, title, filterId, R.layout.filter_option_date);
        this.context = context;

        setupViews();

    }

    /**
     * Locale.US keeps the digits ASCII whatever the device language is; the time zone is the
     * device default.
     */
    private String formatDate(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return sdf.format(calendar.getTime());
    }


    /**
     * The defaults are now and one calendar month earlier; Calendar clamps the day, so the 31st
     * becomes the last day of the shorter previous month. The labels are not filled from these
     * defaults.
     */
    private void setupViews() {

        dateTo = new Date();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        dateFrom = c.getTime();

        dateLayout = findViewById(R.id.date_layout);
        dateFromView = findViewById(R.id.date_from);
        dateToView = findViewById(R.id.date_to);


        dateFromView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                pickingTo = false;

                DatePickerDialog.Builder builder = new DatePickerDialog.Builder(((BaseActivity) context).getSupportFragmentManager()).setListener(dateListener).setInitialDate(pickingTo ? dateFrom : dateTo);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis() - 10000);
                // The from-picker is capped at the current end date, so the user cannot pick a
                // start after the end.
                builder.setMaxDate(dateTo);
                builder.build().show();
            }
        });

        dateToView.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                pickingTo = true;
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder(((BaseActivity) context).getSupportFragmentManager()).setListener(dateListener).setInitialDate(pickingTo ? dateFrom : dateTo);
                // The to-picker is bounded by the current start and the present moment.
                builder.setMinDate(dateFrom);
                builder.setMaxDate(new Date());
                builder.build().show();
            }
        });

    }

    // Keeps the range valid: moving one end past the other shifts that other end by a day.
    private DateSelectListener dateListener = new DateSelectListener() {

        @Override
        public void onDateSelected(Date date) {
            if (pickingTo == false) {
                dateFrom = date;
                dateFromMillis = dateFrom.getTime();
                // When the new start is equal to or after the end, the end moves to start plus one
                // day; for example, a start picked equal to the end pushes the end one day later.
                if (dateFrom.before(dateTo) == false) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateFrom);
                    cal.add(Calendar.DATE, 1);
                    dateTo = cal.getTime();
                    dateToMillis = dateTo.getTime();
                    dateToView.setText(formatDate(dateTo.getTime()));
                }
                dateFromView.setText(formatDate(dateFrom.getTime()));
            } else {
                dateTo = date;
                dateToMillis = dateTo.getTime();
                // Only a strictly earlier end moves the start, to end minus one day; an end equal
                // to the start is kept as is.
                if (dateTo.before(dateFrom) == true) {

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateTo);
                    cal.add(Calendar.DATE, -1);
                    dateFrom = cal.getTime();
                    dateFromMillis = dateFrom.getTime();
                    dateFromView.setText(formatDate(dateFrom.getTime()));
                }
                dateToView.setText(formatDate(dateTo.getTime()));
            }
        }


        @Override
        public void onCancel() {
        }
    };

    /**
     * Returns -1 until a from-date has been picked or moved.
     */
    public long getDateFrom() {
        return dateFromMillis;
    }

    /**
     * Same -1 rule as getDateFrom, applied to the end date.
     */
    public long getDateTo() {
        return dateToMillis;
    }


    @Override
    public void setSelected(boolean selected) {
        // super runs first so the selected flag and check icon update before the date area is
        // shown or hidden.
        super.setSelected(selected);

        if (selected) {
            dateLayout.setVisibility(VISIBLE);
        } else {
            dateLayout.setVisibility(GONE);
        }
    }
}
