/*
 * Exercises PacketQueueManager against the stub server: createQueue registers a transport and
 * returns the queue id, sendPacket adds packets to that queue, and each packet reports back
 * through its PushCallback. Outcome records whichever callback fired so tests can wait on heard(),
 * and CountingTask counts attempts and answers so the effect of cancelPacket can be measured. The
 * tests cover delivery over two queues, a retry after a failed attempt, the SMS fallback once
 * retries run out, and cancelling queued and failed packets. AppRun switches between an
 * unreachable and the stub server to force failures and recoveries.
 */
package app.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import request.PushCallback;
import support.AppRun;
import util.QueryBuilder;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PacketQueueManagerTest {

    /**
     * The alarm queues post here, with the query from QueryBuilder.build(true) appended.
     */
    private static final String ALARMS = "/handler/SmartPanicsAlarmHandler";

    /** What a packet's callback heard. */
    static class Outcome implements PushCallback {
        /**
         * Set only by onSuccess, so non-null means the server answered.
         */
        String response;
        boolean failed;
        /**
         * Null unless the packet fell back to SMS, so assertNull on it proves no SMS was
         * attempted.
         */
        List<String> sms;
        String smsNumber;

        @Override
        public void onSuccess(String key, long queueId, String response) {
            this.response = response;
        }

        @Override
        public void onFailure(String key, long queueId) {
            failed = true;
        }

        @Override
        public void onSmsSent(List<String> chunks, String targetNumber) {
            sms = chunks;
            smsNumber = targetNumber;
        }

        /**
         * Any of the three callbacks counts, since which one fires depends on the server and the
         * backup setting.
         */
        boolean heard() {
            return response != null || failed || sms != null;
        }
    }

    /** The alarm handler's transport, counting its transmissions and the results it hears. */
    static class CountingTask extends HybridSendTask {
        int transmissions;
        int results;

        /**
         * Same URL as the plain alarm queues, so only the counting differs from them.
         */
        CountingTask() {
            super(ALARMS + QueryBuilder.build(true));
        }

        @Override
        public void startTransmission() {
            // Counted on every call, retries included, so a count of 1 after the retry delay
            // proves no second attempt ran.
            transmissions++;
            super.startTransmission();
        }

        @Override
        public void onResult(boolean success, String response) {
            // Counts failures as well as successes, so the first count of 1 marks the end of the
            // first attempt.
            results++;
            super.onResult(success, response);
        }
    }

    @Before
    public void logIn() {
        // Each test needs a logged-in user, since events carry the device id and uploads the
        // account's token.
        AppRun.login("Ana Lopez", "1155550101");
    }

    /**
     * packetId doubles as the packet's key for cancelPacket, followed by "-0": packet 4732 is
     * cancelled as "4732-0". news is free text whose single quotes reach the server
     * percent-encoded, as the first test shows.
     */
    static EventPacket event(PushCallback callback, int packetId, String news) {
        return new EventPacket(callback, System.currentTimeMillis(), "SOS", packetId, 0, "SPPA",
                AppUtils.getDeviceId(RenvaTroApplication.getInstance()), "-34.6037000", "-58.3816000", "12.0", "gps",
                80, 90, "1", "", "", news, "", "V");
    }

    @Test
    public void anEventAndAFileReachTheServerThroughTheirQueues() throws IOException {
        PacketQueueManager manager = PacketQueueManager.getInstance();
        // Each queue has its own transport, so the event and the file travel independently.
        long alarms = manager.createQueue(new HybridSendTask(ALARMS + QueryBuilder.build(true)));
        long uploads = manager.createQueue(new ServerSendTask("/rest/upload/new?search=renvatroMiscFile&path=sharedimages%5Cpostimages"
                + QueryBuilder.build(false), RenvaTroApplication.getInstance().getAwccToken()));
        // Real bytes are written to the cache so the upload has content to send; the last
        // assertion reads the same bytes back from the gallery.
        File photo = new File(RenvaTroApplication.getInstance().getCacheDir(), "foto_4711.jpg");
        try (FileWriter writer = new FileWriter(photo)) {
            writer.write("jpeg bytes");
        }

        Outcome first = new Outcome();
        Outcome second = new Outcome();
        Outcome upload = new Outcome();
        // All three answers are awaited together, so nothing depends on the order across the two
        // queues.
        manager.sendPacket(event(first, 4701, "Hay humo en 'la' escalera"), alarms);
        manager.sendPacket(event(second, 4702, ""), alarms);
        manager.sendPacket(new FilePacket(upload, photo.getPath(), "image/jpeg"), uploads);
        AppRun.waitUntil("three answers", () -> first.heard() && second.heard() && upload.heard());

        assertTrue(first.response, first.response.contains("success"));
        String stored = AppRun.send("GET", "/rest/search/events?filter=[{\"property\":\"packetId\",\"value\":4701}]", null);
        // The quotes in "Hay humo en 'la' escalera" are stored as %27, e.g. 'la' becomes %27la%27.
        assertTrue(stored, stored.contains("\"eventCID\":\"SPPA\"") && stored.contains("Hay humo en %27la%27 escalera"));
        // An event with empty news is still stored: the search finds one record.
        assertTrue(AppRun.send("GET", "/rest/search/events?filter=[{\"property\":\"packetId\",\"value\":4702}]", null).contains("\"total\":1"));
        // The upload answer is a JSON array naming the file.
        assertTrue(upload.response, upload.response.startsWith("[") && upload.response.contains("foto_4711.jpg"));
        assertEquals("jpeg bytes", AppRun.send("GET", "/gallery/foto_4711.jpg", null));
    }

    @Test
    public void aFailedAttemptIsTriedAgainFiveSecondsLaterAgainstTheCurrentServer() throws Exception {
        // The server is unreachable from the start, so the first attempt must fail.
        AppRun.useUnreachableServer();
        long alarms = PacketQueueManager.getInstance().createQueue(new HybridSendTask(ALARMS + QueryBuilder.build(true)));
        Outcome outcome = new Outcome();
        PacketQueueManager.getInstance().sendPacket(event(outcome, 4711, ""), alarms);
        // About a second of real time with the main looper idled each 100 ms lets background
        // attempts and their posted callbacks run, still well short of the five-second retry.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A failed attempt with retries left is not reported to the callback.
        assertTrue(!outcome.heard());

        // The retry is sent to whichever server is current when it runs, not the one in use when
        // the packet was queued.
        AppRun.useStubServer();
        AppRun.waitUntil("the retry", outcome::heard);
        assertTrue(outcome.response != null);
        // The failed attempt stored nothing: exactly one event exists afterwards.
        assertTrue(AppRun.send("GET", "/rest/search/events?filter=[{\"property\":\"packetId\",\"value\":4711}]", null).contains("\"total\":1"));
    }

    @Test
    public void whenTheRetriesRunOutOnlyAnEventGoesBySmsAndOnlyWithTheBackupOn() throws Exception {
        AppRun.useUnreachableServer();
        // 1 turns the SMS backup on.
        RenvaTroApplication.getInstance().setSmsBackupEnabled(1);
        PacketQueueManager manager = PacketQueueManager.getInstance();
        long alarms = manager.createQueue(new HybridSendTask(ALARMS + QueryBuilder.build(true)));
        // The upload task has an empty token; the server is unreachable anyway.
        long uploads = manager.createQueue(new ServerSendTask("/rest/upload/new", ""));
        Outcome bySms = new Outcome();
        Outcome file = new Outcome();
        // The long news makes the SMS payload split into three chunks.
        manager.sendPacket(event(bySms, 4721, "Necesito ayuda urgente en la puerta del edificio, por favor vengan rapido"), alarms);
        // x.jpg is never written, and the file fails regardless.
        manager.sendPacket(new FilePacket(file, new File(RenvaTroApplication.getInstance().getCacheDir(), "x.jpg").getPath(), "image/jpeg"), uploads);
        AppRun.waitUntil("both given up", () -> bySms.heard() && file.heard());

        // The SMS goes to the message phone from the reader configuration.
        assertEquals(RenvaTroApplication.getReaderConfig().getMessagePhone(), bySms.smsNumber);
        String device = AppUtils.getDeviceId(RenvaTroApplication.getInstance());
        // Each chunk's header id is the device id's last six characters, the packet id and "-0-",
        // then the chunk number over the count, e.g. "4721-0-1/3" for the first of three.
        String id = device.substring(device.length() - 6) + "-4721-0-";
        assertEquals(3, bySms.sms.size());
        assertTrue(bySms.sms.get(0), bySms.sms.get(0).startsWith("<SP id=" + id + "1/3>{src:'SP',a: 4721,"));
        assertTrue(bySms.sms.get(2), bySms.sms.get(2).startsWith("<SP id=" + id + "3/3>") && bySms.sms.get(2).endsWith("'}}</SP>"));
        // A file packet only fails when retries run out; it never goes by SMS.
        assertTrue(file.failed);
        assertNull(file.sms);

        // With the backup off (0), an event whose retries run out is reported as failed.
        RenvaTroApplication.getInstance().setSmsBackupEnabled(0);
        Outcome failed = new Outcome();
        manager.sendPacket(event(failed, 4722, ""), alarms);
        AppRun.waitUntil("given up", failed::heard);
        assertTrue(failed.failed);
    }

    @Test
    public void aCancelledPacketLeavesTheHeadInFlightAndIsNotTriedAgain() {
        PacketQueueManager manager = PacketQueueManager.getInstance();
        CountingTask task = new CountingTask();
        long alarms = manager.createQueue(task);
        Outcome first = new Outcome();
        Outcome third = new Outcome();
        manager.sendPacket(event(first, 4731, ""), alarms);
        manager.sendPacket(event(new Outcome(), 4732, ""), alarms);
        manager.sendPacket(event(third, 4733, ""), alarms);
        // The middle packet is cancelled while the first is still in flight.
        manager.cancelPacket("4732-0", alarms);
        AppRun.waitUntil("both answers", () -> first.heard() && third.heard());
        // Two transmissions are the first and third packets; the cancelled one is never sent.
        assertEquals(2, task.transmissions);

        AppRun.useUnreachableServer();
        CountingTask retrying = new CountingTask();
        long queue = manager.createQueue(retrying);
        manager.sendPacket(event(new Outcome(), 4734, ""), queue);
        // One result marks the failed first attempt, after which a retry is pending.
        AppRun.waitUntil("the failed attempt", () -> retrying.results == 1);
        manager.cancelPacket("4734-0", queue);
        // Six seconds of looper time pass the five-second retry delay, yet the cancelled packet is
        // not transmitted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, retrying.transmissions);
    }
}
