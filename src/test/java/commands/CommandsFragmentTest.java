package commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class CommandsFragmentTest {

    @Test
    public void commandsOpenFromTheMenuUnderTheirTitleAndBackReturnsToTheTabs() {
        HomeActivity home = SettingsScreen.openHome();
        home.findViewById(R.id.button_nav_view).performClick();
        SettingsScreen.click(home, R.id.llComandos);
        AppRun.waitUntil("commands", () -> SettingsScreen.shown(home, CommandsFragment.class));
        TextView title = home.findViewById(R.id.tvTitle);
        assertEquals("Mis comandos", title.getText().toString());
        assertTrue(AppRun.visibleTexts(home).contains(home.getString(R.string.command_none)));

        home.onBackPressed();
        assertTrue(home.findViewById(R.id.pager).isShown());
    }
}
