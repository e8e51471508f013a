/*
 * Plain server entry set once through the constructor, whose argument order (name, description,
 * url, port) differs from the field order.
 */
package app.login.model;

public class ServerConfig {

    private String name;
    private String url;
    private String description;
    private int port;

    public ServerConfig(String name, String description, String url, int port) {
        this.name = name;
        this.description = description;
        this.url = url;
        this.port = port;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        if(this.url == null || this.url.equals("")) {
            return "";
        }
        if(this.url.contains("http")) {
            return this.url;
        }else {
            return "http://" + this.url;
        }
    }

    @Override
    public String toString() {
        return this.name;
    }
}
