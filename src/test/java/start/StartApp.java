package start;

import android.app.Activity;
import android.content.Intent;

import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import support.AppRun;

/**
 * The app's start (README): boots the launcher activity as a phone would, with the stand-in server
 * as the app's server, follows the screens it opens, then prints the texts on the screen reached
 * and, in Robolectric's native graphics mode (-Drobolectric.graphicsMode=NATIVE, x86-64 only), writes its
 * picture to target/start.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.useStubServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = AppRun.follow(AppRun.launch(SplashActivity.class, launcher), 3000);

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppRun.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            File png = new File(System.getProperty("user.dir"), "target/start.png");
            AppRun.screenshot(screen, png);
            System.out.println("Picture: " + png);
        }
    }
}
