package jb;

/**
 * A monitoring provider of a country: its server (ip and puerto) and its dealer code.
 */
public class Provider {

    private int id;
    private String nombre;
    private String ip;
    private int puerto;
    private String dealer;

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getIp() {
        return ip;
    }

    public int getPuerto() {
        return puerto;
    }

    public String getDealer() {
        return dealer;
    }
}
