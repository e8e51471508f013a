package datepicker;

import java.util.Date;

/**
 * Hears the date picked in a DatePickerDialog, or that it was closed without one.
 */
public interface DateSelectListener {
    void onDateSelected(Date date);

    void onCancel();
}
