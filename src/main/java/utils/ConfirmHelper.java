package utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Asks the user to unlock with the device's own lock (PIN, pattern, password or fingerprint)
 * before a protected step. Unlocking calls onConfirm, backing out calls onCancel. A device with
 * no lock has nothing to ask, so it confirms at once.
 */
public class ConfirmHelper {

    public interface ConfirmListener {
        default void onConfirm() {
            onSuccess();
        }

        default void onCancel() {
            onFailure();
        }

        default void onSuccess() {
        }

        default void onFailure() {
        }
    }

    private static final AtomicInteger requests = new AtomicInteger();

    public static void show(ComponentActivity activity, ConfirmListener listener) {
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent unlock = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (unlock == null) {
            listener.onConfirm();
            return;
        }

        // The result comes back through the activity's result registry, so the screens need no
        // onActivityResult of their own.
        AtomicReference<ActivityResultLauncher<Intent>> launcher = new AtomicReference<>();
        launcher.set(activity.getActivityResultRegistry().register(
                "ConfirmHelper" + requests.incrementAndGet(),
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    launcher.get().unregister();
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        listener.onConfirm();
                    } else {
                        listener.onCancel();
                    }
                }));
        launcher.get().launch(unlock);
    }

    public static void requestConfirmation(ComponentActivity activity, ConfirmListener listener) {
        show(activity, listener);
    }

    public static void confirm(ComponentActivity activity, ConfirmListener listener) {
        show(activity, listener);
    }
}
