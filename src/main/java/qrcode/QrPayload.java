package qrcode;

import java.util.HashMap;

import util.QueryBuilder;

/**
 * The connection data of a QR code: "/<server>:<port>/<name>/<phone>", optionally followed by
 * "/<account>/<group>" (the form ConfigureGroupFragment draws). The server part is read by
 * QueryBuilder.parseCode, so protocol is the scheme with its colon, e.g. "https:". A part the code
 * lacks is "".
 */
public class QrPayload {

    private String protocol;
    private String ip;
    private String port;
    private String name;
    private String phone;
    private String accountId = "";
    private String groupId = "";

    public static QrPayload parse(String code) {
        QrPayload payload = new QrPayload();
        HashMap<String, String> map = QueryBuilder.parseCode(code);
        payload.protocol = map.get("protocol");
        payload.ip = map.get("ip");
        payload.port = map.get("port");
        payload.name = map.get("name");
        payload.phone = map.get("phone");
        if (code != null && !payload.ip.isEmpty()) {
            String[] parts = code.trim().replaceFirst("^/", "").replaceFirst("^[A-Za-z]+://", "").split("/");
            if (parts.length > 4) {
                payload.accountId = parts[3];
                payload.groupId = parts[4];
            }
        }
        return payload;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getGroupId() {
        return groupId;
    }
}
