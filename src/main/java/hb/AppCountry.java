package hb;

/**
 * A country the app is offered in: {"idPais": .., "idApp": .., "pais": {"nombre": ..}}.
 */
public class AppCountry {

    private int idPais;
    private int idApp;
    private Pais pais;

    /**
     * The first row of the country list, which stands for no country chosen.
     */
    public static AppCountry getFirstRow(String text) {
        AppCountry country = new AppCountry();
        country.pais = new Pais();
        country.pais.nombre = text;
        return country;
    }

    public int getIdPais() {
        return idPais;
    }

    public int getIdApp() {
        return idApp;
    }

    public Pais getPais() {
        return pais;
    }

    public static class Pais {

        private String nombre;

        public String getNombre() {
            return nombre;
        }
    }
}
