/*
 * Checks that an event that fails to go out is kept in the delayed-events store and resent later.
 * The event is first sent to an unreachable server, and its onFailure callback sets the failed
 * flag. runScheduledService then fires the pending-events alarm and runs the service it starts,
 * first while the server is still unreachable and later against the stub server. Between the two
 * passes, a raw row of an unknown type is added straight into the delayed_events_queue table. The
 * second pass must empty the store and leave exactly one event on the server, carrying the event's
 * own raise time.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.packet.EventPacket;
import database.DatabaseSQLite;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import request.PushCallback;
import support.AppRun;
import util.QueryBuilder;

@RunWith(RobolectricTestRunner.class)
public class SendPendingEventServiceTest {

    private final RenvaTroApplication app = RenvaTroApplication.getInstance();
    /**
     * Set from the packet's onFailure callback and polled by waitUntil; it is never reset.
     */
    private boolean failed;

    /** Fires the pending-events alarm and runs the service it starts until the service stops itself. */
    private void runScheduledService() {
        // The alarm must be scheduled more than 4 * 60_000 = 240000 ms (four minutes) after the
        // current time.
        ShadowAlarmManager.ScheduledAlarm alarm = AppRun.scheduledAlarm(SendPendingEventService.class);
        assertNotNull(alarm);
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 4 * 60_000);
        // The saved intent is read before the alarm fires, so the service is built with the same
        // start intent the alarm carries.
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        SendPendingEventService service = Robolectric.buildService(SendPendingEventService.class, start).create().get();
        // A pass is over when the service stops itself.
        AppRun.waitUntil("the pass", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anEventThatCouldNotGoOutIsKeptAndSentLaterWithItsOwnTime() throws Exception {
        AppRun.login("Ana Lopez", "1155550101");
        AppRun.useUnreachableServer();
        // The raise time is parsed from a fixed yyyyMMddHHmmss string, so the same digits can be
        // looked for verbatim in the stored event at the end.
        long raised = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse("20250301102030").getTime();
        // The queue sends to the alarm handler path plus the query string from
        // QueryBuilder.build(true), and the id it returns is passed to sendPacket.
        long queue = PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true)));
        // Only onFailure matters here, because the server is unreachable.
        PacketQueueManager.getInstance().sendPacket(new EventPacket(new PushCallback() {
            @Override
            public void onSuccess(String key, long queueId, String response) {
            }

            @Override
            public void onFailure(String key, long queueId) {
                failed = true;
            }

            @Override
            public void onSmsSent(List<String> chunks, String targetNumber) {
            }
        }, raised, "SOS", 4801, 0, "SPPA", "device-4801", "-34.6", "-58.38", "10", "gps", 70, 0, "1", "", "", "", "", "V"), queue);
        AppRun.waitUntil("the failure", () -> failed);
        // After the failure, the event sits as exactly one delayed event.
        assertEquals(1, app.loadDelayedEvents().size());

        runScheduledService();
        // While the server stays unreachable, the pass keeps the row.
        assertEquals(1, app.loadDelayedEvents().size());

        // A stored row of a type this version doesn't send is dropped, not waited on.
        ContentValues unknown = new ContentValues();
        // A type of 3 with empty JSON data is written directly, bypassing the packet classes.
        unknown.put("type", 3);
        unknown.put("data", "{}");
        new DatabaseSQLite(app).getDatabase().insert("delayed_events_queue", null, unknown);
        AppRun.useStubServer();
        runScheduledService();
        // Zero means both the resent event and the unknown-type row left the store.
        assertEquals(0, app.loadDelayedEvents().size());
        String stored = AppRun.send("GET", "/rest/search/events?filter=[{\"property\":\"accountId\",\"value\":\"device-4801\"}]", null);
        // Exactly one event for device-4801 is on the server, and it carries the original raise
        // time digits.
        assertTrue(stored, stored.contains("\"total\":1") && stored.contains("20250301102030"));
    }
}
