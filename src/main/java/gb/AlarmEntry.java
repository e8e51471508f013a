package gb;

/**
 * One event of the app's log (DebugLogger), as the log export lists it: day (yyyyMMdd), hour
 * (HHmmss), the event (action), its detail (name), its code, the acknowledgement or id and the
 * JSON of the packet sent, each "" when the line has none.
 */
public class AlarmEntry {

    private final String day;
    private final String hour;
    private final String name;
    private final String action;
    private final String code;
    private final String ack;
    private final String json;

    public AlarmEntry(String day, String hour, String name, String action, String code, String ack, String json) {
        this.day = day;
        this.hour = hour;
        this.name = name;
        this.action = action;
        this.code = code;
        this.ack = ack;
        this.json = json;
    }

    public String getDay() {
        return day;
    }

    public String getHour() {
        return hour;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public String getCode() {
        return code;
    }

    public String getAck() {
        return ack;
    }

    public String getJson() {
        return json;
    }
}
