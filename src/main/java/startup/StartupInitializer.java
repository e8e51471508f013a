package startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.ProcessLifecycleInitializer;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

/**
 * The manifest drops WorkManager's own start-up initializer, because the application gives
 * WorkManager its configuration. WorkManager is started here instead, at application start, so
 * that work enqueued before the process ended is scheduled again.
 *
 * When the start-up provider has not run (a process started without content providers), it is
 * run here, as the system would: its initializers, among them the process lifecycle that tells
 * whether the app is in the foreground, are set up before the first screen starts.
 */
public class StartupInitializer {

    public static void initialize(Context context) {
        WorkManager.getInstance(context);
        if (!AppInitializer.getInstance(context).isEagerlyInitialized(ProcessLifecycleInitializer.class)) {
            try {
                ProviderInfo provider = context.getPackageManager().getProviderInfo(
                        new ComponentName(context, InitializationProvider.class), PackageManager.GET_META_DATA);
                new InitializationProvider().attachInfo(context, provider);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
