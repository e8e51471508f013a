package hb;

import java.util.ArrayList;
import java.util.List;

/**
 * The countries the app is offered in: {"aplicacionPaises": [...]}.
 */
public class CountryResponse {

    private ArrayList<AppCountry> aplicacionPaises = new ArrayList<>();

    public List<AppCountry> getAplicacionPaises() {
        return aplicacionPaises;
    }
}
