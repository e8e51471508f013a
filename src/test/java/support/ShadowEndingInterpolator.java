package support;

import android.graphics.Interpolator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Legacy graphics leave Interpolator's native side empty, so a scroll bar's fade never reaches its
 * end: the view redraws every frame and the main looper never idles. Here every interpolation has
 * ended, so a fade ends at once. Registered for all tests in robolectric.properties.
 */
@Implements(Interpolator.class)
public class ShadowEndingInterpolator {

    @Implementation
    protected static int nativeTimeToValues(long instance, int msec, float[] values) {
        return 2; // Interpolator.Result.FREEZE_END
    }
}
