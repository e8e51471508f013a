package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Runs the app under Robolectric the way a phone would: against the stand-in server, following the
 * screens that the app starts, with the main looper and the app's background threads running.
 */
public final class AppRun {

    private static StubServer server;

    private AppRun() {
    }

    /** The stand-in backend, started once for the test JVM. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** The stand-in server's base URL, e.g. http://127.0.0.1:40123. */
    public static String serverUrl() {
        return "http://127.0.0.1:" + server().port();
    }

    /** Stores the stand-in server as the app's server, the way the connection screens store it. */
    public static void useStubServer() {
        RenvaTroApplication.getInstance().saveServerConfig("http://127.0.0.1", String.valueOf(server().port()), "", "");
    }

    /**
     * Logs in with name and phone through the app's login request against the stand-in server and
     * stores the reply as the connection screen does.
     */
    public static app.login.model.LoginResponse login(String name, String phone) {
        useStubServer();
        // As the splash screen does at every start.
        RenvaTroApplication.getConfig().setImei(utils.AppUtils.getDeviceId(RenvaTroApplication.getInstance()));
        app.login.model.LoginResponse[] reply = new app.login.model.LoginResponse[1];
        usecase.LoginRequestExecutor executor = new usecase.LoginRequestExecutor(app.executor.JobExecutor.getInstance(), app.ui.UiThread.getInstance());
        executor.setCredentials(new request.LoginCredentials(name, phone));
        executor.execute(new callback.ResponseCallback<app.login.model.LoginResponse>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(app.login.model.LoginResponse response) {
                reply[0] = response;
            }

            @Override
            public void onError(Throwable error) {
                throw new IllegalStateException(error);
            }
        });
        waitUntil("login reply", () -> reply[0] != null);
        RenvaTroApplication.getInstance().setLoginResponse(reply[0], false);
        return reply[0];
    }

    /** Sends a request with a JSON body (or none) to the stand-in server; returns the answer. */
    public static String send(String method, String path, String json) {
        return send(server(), method, path, json);
    }

    /** Sends a request with a JSON body (or none) to the given stand-in server; returns the answer. */
    public static String send(StubServer to, String method, String path, String json) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + to.port() + path).openConnection();
            connection.setRequestMethod(method);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the main looper run until condition holds; fails after thirty seconds (the first
     * request of a test run loads the network classes, which takes long on a busy machine).
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Creates, starts, resumes and shows an activity, with its window visible as on a screen. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        forgetFileProviderRoots();
        forgetGlideOfAnotherTest();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        makeVisible(controller.get());
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static android.app.Application glidesApp;

    /**
     * Glide is one for the JVM, but each test has its own app: an animation that a screen of the
     * test before left running (the splash's) would never end in this one, so each test starts
     * with a new Glide.
     */
    private static void forgetGlideOfAnotherTest() {
        if (glidesApp != RenvaTroApplication.getInstance()) {
            glidesApp = RenvaTroApplication.getInstance();
            com.bumptech.glide.Glide.tearDown();
        }
    }

    /**
     * FileProvider keeps its roots in a static map for the JVM, but each test has its own files
     * folder: the roots are read anew for each test.
     */
    private static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Follows the activities that the app starts from first, each launched with the intent the app
     * built, until no new one starts; returns the last one that is still open.
     */
    public static Activity follow(Activity first, int settleMillis) {
        Activity current = first;
        long quietUntil = System.currentTimeMillis() + settleMillis;
        while (System.currentTimeMillis() < quietUntil) {
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RenvaTroApplication.getInstance()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                current = launch(activityClass(next), next);
                quietUntil = System.currentTimeMillis() + settleMillis;
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return current;
    }

    /** Waits until the app starts another screen (from current or from the application); returns its intent. */
    public static Intent nextIntent(Activity current) {
        Intent[] next = new Intent[1];
        waitUntil("a screen started by " + current.getClass().getSimpleName(), () -> {
            next[0] = shadowOf(current).getNextStartedActivity();
            if (next[0] == null) {
                next[0] = shadowOf(RenvaTroApplication.getInstance()).getNextStartedActivity();
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** Waits until the app starts another screen and opens it with the intent the app built. */
    public static Activity next(Activity current) {
        Intent intent = nextIntent(current);
        return launch(activityClass(intent), intent);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Robolectric leaves a window's app visibility off; a phone turns it on when the window shows. */
    public static void makeVisible(Activity activity) {
        try {
            Object root = activity.getWindow().getDecorView().getParent();
            if (root == null) {
                return;
            }
            Method dispatch = root.getClass().getDeclaredMethod("dispatchAppVisibility", boolean.class);
            dispatch.setAccessible(true);
            dispatch.invoke(root, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hides the scroll bars of view and the views under it: Robolectric's legacy graphics never
     * ends a scroll bar fade, so idling never returns while a shown list's bars fade.
     */
    public static void hideScrollBars(View view) {
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                hideScrollBars(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The texts that a user sees on the activity's screen, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** A worker built as WorkManager builds it (context and parameters), to run its doWork() directly. */
    public static <T extends androidx.work.ListenableWorker> T worker(Class<T> type) {
        androidx.work.WorkerParameters parameters = new androidx.work.WorkerParameters(java.util.UUID.randomUUID(),
                androidx.work.Data.EMPTY, java.util.Collections.emptyList(), new androidx.work.WorkerParameters.RuntimeExtras(),
                0, 0, Runnable::run, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, null, null, null, null);
        try {
            return type.getConstructor(android.content.Context.class, androidx.work.WorkerParameters.class)
                    .newInstance(RenvaTroApplication.getInstance(), parameters);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores as the app's server a local port where nothing listens: the server can't be reached. */
    public static void useUnreachableServer() {
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        RenvaTroApplication.getInstance().saveServerConfig("http://127.0.0.1", String.valueOf(port), "", "");
    }

    /**
     * The AlarmManager alarm that wakes the given service or receiver class, or null when none is
     * set; firing it (shadowOf(alarmManager).fireAlarm) starts the component as the system would.
     */
    public static org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm scheduledAlarm(Class<?> target) {
        android.app.AlarmManager alarmManager = RenvaTroApplication.getInstance().getSystemService(android.app.AlarmManager.class);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
