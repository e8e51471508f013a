package oc;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import hb.AppCountry;

/**
 * The country names of the country spinner, in the order of the list.
 */
public class CountryAdapter extends ArrayAdapter<String> {

    public CountryAdapter(Context context, int resource, List<AppCountry> countries) {
        super(context, resource);
        for (AppCountry country : countries) {
            add(country.getPais().getNombre());
        }
    }
}
