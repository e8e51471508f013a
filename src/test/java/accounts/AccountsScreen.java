package accounts;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.notification.NotificationCenterScreen;

import support.AppRun;

/** Drives Home's tabs and the accounts tab's list. */
public final class AccountsScreen {

    private AccountsScreen() {
    }

    /** Selects Home's tab with the title and returns its screen once shown. */
    /**
     * Ana signed in on a Home that the test can recreate, with the terms accepted and her accounts
     * listed in the accounts tab.
     */
    public static ActivityController<HomeActivity> homeWithAccounts() {
        NotificationCenterScreen.signIn(NotificationCenterScreen.ANA, false);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RenvaTroApplication.getInstance(), HomeActivity.class)).setup();
        AppRun.makeVisible(controller.get());
        NotificationCenterScreen.acceptTerms(controller.get());
        RecyclerView accountList = tab(controller.get(), "MIS CUENTAS", AccountsFragment.class).requireView().findViewById(R.id.rvAccounts);
        AppRun.waitUntil("the accounts", () -> accountList.getChildCount() > 0);
        return controller;
    }

    public static <T extends Fragment> T tab(HomeActivity home, String title, Class<T> type) {
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        AppRun.waitUntil(title, () -> find(home, type) != null && find(home, type).getView() != null
                && find(home, type).getView().isShown());
        return find(home, type);
    }

    public static <T extends Fragment> T find(HomeActivity home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Taps the calls or panel button (buttonId) of the named account; returns the screen it opens. */
    public static <T extends Fragment> T openAccount(AccountsFragment accounts, String name, int buttonId, Class<T> type) {
        RecyclerView list = accounts.requireView().findViewById(R.id.rvAccounts);
        AppRun.waitUntil("the accounts", () -> row(list, R.id.tvAccountName, name) != null);
        row(list, R.id.tvAccountName, name).findViewById(buttonId).performClick();
        AppRun.waitUntil(type.getSimpleName(), () -> type.isInstance(opened(accounts)) && opened(accounts).getView() != null);
        return type.cast(opened(accounts));
    }

    /** The account screen shown over the list, or null. */
    public static Fragment opened(AccountsFragment accounts) {
        return accounts.getChildFragmentManager().findFragmentById(R.id.flAccount);
    }

    /** The row of the list whose text view textId shows text, or null. */
    public static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
