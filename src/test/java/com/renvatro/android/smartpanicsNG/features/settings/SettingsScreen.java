package com.renvatro.android.smartpanicsNG.features.settings;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;

import support.AppRun;

/**
 * The logged-in home screen and its settings, reached through the side menu as a user does.
 */
public final class SettingsScreen {

    private SettingsScreen() {
    }

    public static HomeActivity openHome() {
        HomeSession.login();
        HomeSession.grantPermissions();
        return HomeSession.open(new Intent());
    }

    /** Side menu, then "Configuración"; returns once the settings show (no PIN asked). */
    public static void openSettings(HomeActivity home) {
        home.findViewById(R.id.button_nav_view).performClick();
        home.findViewById(R.id.llConfig).performClick();
        AppRun.waitUntil("settings", () -> shown(home, SettingsFragment.class));
    }

    /** The screen shown in Home's function container. */
    public static Fragment current(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.flFunciones);
    }

    public static boolean shown(HomeActivity home, Class<? extends Fragment> type) {
        Fragment fragment = current(home);
        return type.isInstance(fragment) && fragment.getView() != null && fragment.getView().isShown();
    }

    public static void click(HomeActivity home, int id) {
        View view = home.findViewById(id);
        view.performClick();
        AppRun.waitUntil("click", () -> true);
    }
}
