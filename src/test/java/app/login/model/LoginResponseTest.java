/*
 * Checks how a Gson-parsed LoginResponse merges the config inside SmartPanic with the top-level
 * Config, and which defaults it uses for missing or unparseable values.
 */
package app.login.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginResponseTest {

    private static LoginResponse parse(String json) {
        return new Gson().fromJson(json, LoginResponse.class);
    }

    @Test
    public void smartPanicConfigWinsAndTopLevelFillsTheGaps() {
        LoginResponse r = parse("{\"STATUS\":\"OK\",\"SmartPanic\":{\"idcuenta\":7,\"nombre\":\"Ana\","
                + "\"config\":{\"statusCode\":\"3\",\"host\":\"a.example\"}},"
                + "\"Config\":{\"statusCode\":\"9\",\"host\":\"b.example\",\"port\":8080,\"user\":\"u\"}}");

        assertEquals(7, r.getSmartPanic().getAccountId());
        // statusCode arrives as a string, and "3" from SmartPanic wins over the top-level "9".
        assertEquals(3, r.getStatusCode());
        assertEquals("a.example", r.getConfigHost());
        // port and user appear only at the top level, so those values fill the gaps.
        assertEquals(8080, r.getConfigPort());
        assertEquals("u", r.getConfigUser());
        // A missing telKey reads as an empty string, not null.
        assertEquals("", r.getSmartPanic().getTelKey());
    }

    @Test
    public void missingValuesFallBackToDefaults() {
        LoginResponse r = parse("{\"STATUS\":\"OK\",\"SmartPanic\":{\"config\":{\"statusCode\":\"x\"}}}");

        // The non-numeric statusCode "x" gives 1, and a missing session timeout also gives 1.
        assertEquals(1, r.getStatusCode());
        assertEquals(1, r.getSessionTimeout());
        assertEquals(0, r.getConfigPort());
        // A missing port reads as 0, while a missing URL stays null.
        assertNull(r.getConfigUrl());
    }
}
