/*
 * Wraps the platform date picker in a DialogFragment. The Builder gathers the fragment manager,
 * listener and bounds, and build fixes them in a DatePickerDialog. show creates a PickerFragment
 * that reads them back through its picker field. The fragment builds an
 * android.app.DatePickerDialog on the initial date, applies any bounds, and reports the chosen
 * date or a cancel to the listener.
 */
package datepicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker shown as a dialog fragment, set up through its Builder: the date it opens on and
 * the earliest and latest dates it offers. The picked day keeps the time of day of the initial
 * date.
 */
public class DatePickerDialog {

    private static final String TAG = "DatePickerDialog";

    private final FragmentManager fragmentManager;
    private final DateSelectListener listener;
    private final Date initialDate;
    private final Date minDate;
    private final Date maxDate;

    private DatePickerDialog(Builder builder) {
        fragmentManager = builder.fragmentManager;
        listener = builder.listener;
        // A null initial date falls back to the moment build runs. The dialog then opens on that
        // day, and a picked date carries that time of day.
        initialDate = builder.initialDate != null ? builder.initialDate : new Date();
        minDate = builder.minDate;
        maxDate = builder.maxDate;
    }

    public void show() {
        PickerFragment fragment = new PickerFragment();
        // The fragment reads every setting through this field. It is set before show so that
        // onCreateDialog and the callbacks find it.
        fragment.picker = this;
        fragment.show(fragmentManager, TAG);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private DateSelectListener listener;
        private Date initialDate;
        private Date minDate;
        private Date maxDate;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(DateSelectListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public DatePickerDialog build() {
            return new DatePickerDialog(this);
        }
    }

    public static class PickerFragment extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

        DatePickerDialog picker;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, as the platform dialog expects, so the month passes
            // through unchanged: March is 2 on both sides.
            calendar.setTime(picker.initialDate);
            android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(requireContext(), this,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            if (picker.minDate != null) {
                // Bounds are given in epoch milliseconds. A null bound leaves the widget's own
                // limit in place.
                dialog.getDatePicker().setMinDate(picker.minDate.getTime());
            }
            if (picker.maxDate != null) {
                dialog.getDatePicker().setMaxDate(picker.maxDate.getTime());
            }
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            // Starting from the initial date and replacing only year, month and day keeps its
            // hours, minutes, seconds and milliseconds. For example, an initial time of 14:30 with
            // 5 May picked gives 5 May at 14:30.
            calendar.setTime(picker.initialDate);
            calendar.set(year, month, dayOfMonth);
            // The listener is optional; with none set, the picked date goes nowhere.
            if (picker.listener != null) {
                picker.listener.onDateSelected(calendar.getTime());
            }
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            // super runs first so DialogFragment handles the cancel itself, and only then is the
            // listener told.
            super.onCancel(dialog);
            if (picker.listener != null) {
                picker.listener.onCancel();
            }
        }
    }
}
