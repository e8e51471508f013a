/*
 * Tests the parsing of connection codes from a QR or link into protocol, host, port, name and
 * phone, and the parsing of invitation payloads that also carry account and group ids.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import qrcode.QrPayload;

public class QueryBuilderTest {

    /**
     * Puts the five map values in a fixed order so one list comparison checks them all.
     */
    private static List<String> parts(String code) {
        HashMap<String, String> map = QueryBuilder.parseCode(code);
        return Arrays.asList(map.get("protocol"), map.get("ip"), map.get("port"), map.get("name"), map.get("phone"));
    }

    @Test
    public void connectionCodeOfAQrOrLinkGivesServerNameAndPhone() {
        assertEquals(Arrays.asList("https:", "alarmas.example", "8443", "Ana Lopez", "1155550101"),
                parts("/https://alarmas.example:8443/Ana Lopez/1155550101"));
        // Without a scheme the app's own is taken; parts the code lacks are empty.
        assertEquals(Arrays.asList("http:", "10.0.0.7", "8080", "Ana", ""), parts("10.0.0.7:8080/Ana"));
        // An upper-case scheme comes back lower case as "http:".
        assertEquals(Arrays.asList("http:", "alarmas.example", "", "", ""), parts("/HTTP://alarmas.example"));
        // Null input still gives all five keys, each empty.
        assertEquals(Arrays.asList("", "", "", "", ""), parts(null));

        // After name and phone, the fourth and fifth path segments are read as account id 42 and
        // group id 7.
        QrPayload invitation = QrPayload.parse("/http://10.0.0.7:8080/Ana/1155550101/42/7");
        assertEquals(Arrays.asList("10.0.0.7", "8080", "42", "7"),
                Arrays.asList(invitation.getIp(), invitation.getPort(), invitation.getAccountId(), invitation.getGroupId()));
    }
}
