package app.notification;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.service.impl.HeartBeatService;

import org.robolectric.Robolectric;

import support.AppRun;
import utils.AppUtils;

/**
 * Brings the app to Home as one of the stand-in account's users (login, this device known to the
 * server as theirs, one heartbeat for the account's flags) and drives the notification centre.
 */
public final class NotificationCenterScreen {

    /** A user of the account that has chats (rows 51, 52 of getSmartpanicChats). */
    public static final String ANA = "Ana Lopez";
    /** A user of the second account, which has no chats. */
    public static final String DIEGO = "Diego Sosa";

    private NotificationCenterScreen() {
    }

    /** Home of the user, after a heartbeat (which brings the polls flag) when asked. */
    public static HomeActivity home(String user, boolean heartbeat) {
        signIn(user, heartbeat);
        return acceptTerms(HomeSession.open(new Intent()));
    }

    /** Accepts the terms Home shows over itself at a first start. */
    public static HomeActivity acceptTerms(HomeActivity home) {
        home.findViewById(R.id.btnOk).performClick();
        keepScrollBars(home.getWindow().getDecorView());
        return home;
    }

    /**
     * Keeps the scroll bars under root from fading: Robolectric's legacy graphics never ends a
     * fade, so idling would never return while one is drawn.
     */
    public static void keepScrollBars(View root) {
        if (root.isScrollbarFadingEnabled() && (root.isVerticalScrollBarEnabled() || root.isHorizontalScrollBarEnabled())) {
            root.setScrollbarFadingEnabled(false);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                keepScrollBars(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /**
     * Logs the user (ANA row 1, DIEGO row 4 of smartpaniccuenta) in on this device, as the
     * connection screens and the splash do, and makes the device theirs on the server.
     */
    public static void signIn(String user, boolean heartbeat) {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        boolean ana = ANA.equals(user);
        AppRun.login(user, ana ? "1155550101" : "1155550104");
        app.setLanguageAndSave(new Language("Español", "es"), false);
        RenvaTroApplication.getConfig().setImei(AppUtils.getDeviceId(app));
        AppRun.send("PUT", "/rest/smartpaniccuenta/" + (ana ? 1 : 4), "{\"Imei\":\"" + device() + "\"}");
        HomeSession.grantPermissions();
        if (heartbeat) {
            HeartBeatService beat = Robolectric.buildService(HeartBeatService.class, new Intent(app, HeartBeatService.class))
                    .create().startCommand(0, 1).get();
            AppRun.waitUntil("the heartbeat", () -> shadowOf(beat).isStoppedBySelf());
        }
    }

    /** This install's id, by which the server knows the device. */
    public static String device() {
        return AppUtils.getImei(RenvaTroApplication.getInstance());
    }

    /** Opens the notification centre from the side menu. */
    public static void open(HomeActivity home) {
        home.findViewById(R.id.button_nav_view).performClick();
        home.findViewById(R.id.llNotifCenter).performClick();
        AppRun.waitUntil("the notification centre", () -> shown(home) instanceof NotificationCenterFragment);
    }

    /** The screen shown in Home's functions area. */
    public static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.flFunciones);
    }

    /** Whether Home's notification-centre icon is the lit one. */
    public static boolean badgeLit(HomeActivity home) {
        ImageView icon = home.findViewById(R.id.imgNotifCenter);
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_centro_not_on;
    }

    /** The last start of the service among those the app asked for, or null. */
    public static Intent started(Class<?> service) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(RenvaTroApplication.getInstance()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }
}
