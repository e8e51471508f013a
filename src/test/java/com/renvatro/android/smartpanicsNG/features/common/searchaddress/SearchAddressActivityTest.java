package com.renvatro.android.smartpanicsNG.features.common.searchaddress;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.PlaceDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import support.AppRun;

/**
 * The address search on a screen of its own (nothing in the app hosts it): typing, suggestions,
 * and the picked place handed to the listener.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SearchAddressActivityTest {

    @Test
    public void typedTextIsSearchedOncePausedAndAPickGivesThePlaceDetails() {
        AppRun.useStubServer();
        FragmentActivity screen = AppRun.launch(FragmentActivity.class, new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class));
        SearchAddressActivity search = new SearchAddressActivity();
        PlaceDetails[] picked = new PlaceDetails[1];
        search.setListener(details -> picked[0] = details);
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();

        EditText input = screen.findViewById(R.id.inputAddress);
        ListView predictions = screen.findViewById(R.id.listPredictions);
        // Under legacy graphics the list's scroll bar never ends fading (its Interpolator is native): the looper would never idle.
        predictions.setVerticalScrollBarEnabled(false);
        // "Av." alone would match two places; typed on before the pause, only "Av. Santa" is searched.
        input.setText("Av.");
        input.setText("Av. Santa");
        AppRun.waitUntil("suggestions", () -> predictions.getChildCount() > 0);
        assertEquals(1, predictions.getCount());
        assertEquals("Av. Santa Fe 3200, Buenos Aires", ((TextView) predictions.getChildAt(0).findViewById(R.id.text1)).getText().toString());

        predictions.performItemClick(predictions.getChildAt(0), 0, 0);
        AppRun.waitUntil("place details", () -> picked[0] != null);
        assertEquals("LUG-2", picked[0].getPlaceId());
        assertEquals(-34.588, picked[0].getLatitude(), 1e-6);

        // Text typed just before the screen closes is searched no more.
        input.setText("Av.");
        screen.getSupportFragmentManager().beginTransaction().remove(search).commitNow();
        long later = System.currentTimeMillis() + 4000;
        AppRun.waitUntil("the pause and a reply", () -> predictions.getAdapter().getCount() != 1 || System.currentTimeMillis() > later);
        assertEquals(1, predictions.getAdapter().getCount());
    }
}
