package homescreen;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.environment.EnvironmentFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import accounts.AccountsFragment;
import alarms.AlarmsFragment;
import app.alerts2.AlertsFragment;
import app.login.model.LoginResponse;
import app.login.model.MainFunction;
import cameras.CamerasFragment;
import groups.GroupsFragment;
import session.SessionManager;
import vehicles.VehiclesFragment;

/**
 * The tabs of the home screen: the account's main functions (FuncionesPrincipales) in their sort
 * order, and the utilities after the alarms when the account has them. Titles are the upper-case
 * texts the home screen compares. The functions of the monitoring centre's accounts (vehicles,
 * accounts) need the user's AWCC link; without it their tabs show but are disabled.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    private static final String ALARMS = "FuncMisAlarmas";
    private static final String VEHICLES = "FuncMisMoviles";
    private static final String GROUP = "FuncMiGrupo";
    private static final String ACCOUNTS = "FuncMisCuentas";
    private static final String CAMERAS = "FuncMisCamaras";
    private static final String ENVIRONMENT = "FuncMiEntorno";
    private static final String UTILITIES = "Utilities";
    private static final String[] TAB_FUNCTIONS = {ALARMS, VEHICLES, GROUP, ACCOUNTS, CAMERAS, ENVIRONMENT};

    private final Context context;
    private final List<String> tabs = new ArrayList<>();
    private Fragment shown;

    public HomePagerAdapter(FragmentManager fm, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;

        List<MainFunction> mainFunctions = getMainFunctions();
        final List<Integer> sorts = new ArrayList<>();
        for (String function : TAB_FUNCTIONS) {
            int index = mainFunctions.indexOf(new MainFunction(function));
            if (index >= 0) {
                int sort = parseSort(mainFunctions.get(index).getSort());
                int position = 0;
                while (position < sorts.size() && sorts.get(position) <= sort) {
                    position++;
                }
                sorts.add(position, sort);
                tabs.add(position, function);
            }
        }
        if (tabs.isEmpty()) {
            tabs.add(ALARMS);
        }
        if (SessionManager.getBtnExtras() == 1) {
            tabs.add(tabs.indexOf(ALARMS) + 1, UTILITIES);
        }
    }

    /**
     * The account's main functions; none before the first login.
     */
    static List<MainFunction> getMainFunctions() {
        LoginResponse login = RenvaTroApplication.getLoginResponse();
        if (login == null || login.getConfig() == null || login.getConfig().getMainFunctions() == null) {
            return Collections.emptyList();
        }
        return login.getConfig().getMainFunctions();
    }

    private static int parseSort(String sort) {
        try {
            return Integer.parseInt(sort.trim());
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    static boolean hasAwccLink() {
        return !RenvaTroApplication.getInstance().getAwccToken().isEmpty();
    }

    /**
     * The upper-case tab title of a function, or null for a function that has no tab.
     */
    public static String getFunctionTitle(Context context, String function) {
        int title;
        switch (function) {
            case ALARMS:
                title = R.string.my_alarms;
                break;
            case VEHICLES:
                title = R.string.my_vehicles;
                break;
            case GROUP:
                title = R.string.groups;
                break;
            case ACCOUNTS:
                title = R.string.accounts;
                break;
            case CAMERAS:
                title = R.string.videos_android;
                break;
            case ENVIRONMENT:
                title = R.string.my_Environment;
                break;
            case UTILITIES:
                title = R.string.utilities;
                break;
            default:
                return null;
        }
        return context.getString(title).toUpperCase();
    }

    public static int getFunctionIcon(String function) {
        switch (function) {
            case VEHICLES:
                return R.drawable.icon_moviles;
            case GROUP:
                return R.drawable.icon_grupo;
            case ACCOUNTS:
                return R.drawable.icon_cuentas;
            case CAMERAS:
                return R.drawable.icon_videos;
            case ENVIRONMENT:
                return R.drawable.icon_entorno;
            case UTILITIES:
                return R.drawable.icon_servicios;
            default:
                return R.drawable.icon_alarmas;
        }
    }

    public static boolean isFunctionEnabled(String function) {
        return !(VEHICLES.equals(function) || ACCOUNTS.equals(function)) || hasAwccLink();
    }

    /**
     * Swiping between the tabs is off when a tab shows a map, which takes the horizontal drags.
     */
    public boolean isListTabsEnabled() {
        return !tabs.contains(ENVIRONMENT);
    }

    public boolean isTabEnabled(int position) {
        return isFunctionEnabled(tabs.get(position));
    }

    public int getTabIcon(int position) {
        return getFunctionIcon(tabs.get(position));
    }

    /**
     * The position of the tab with the given icon, -1 when no tab has it.
     */
    public int getTabPosition(int icon) {
        for (int i = 0; i < tabs.size(); i++) {
            if (getFunctionIcon(tabs.get(i)) == icon) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The fragment the pager shows (or will show) at position.
     */
    public Fragment getFragment(ViewPager viewPager, int position) {
        startUpdate(viewPager);
        Fragment fragment = (Fragment) instantiateItem(viewPager, position);
        finishUpdate(viewPager);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        switch (tabs.get(position)) {
            case VEHICLES:
                return new VehiclesFragment();
            case GROUP:
                return new GroupsFragment();
            case ACCOUNTS:
                return new AccountsFragment();
            case CAMERAS:
                return new CamerasFragment();
            case ENVIRONMENT:
                return new EnvironmentFragment();
            case UTILITIES:
                return new AlertsFragment();
            default:
                return new AlarmsFragment();
        }
    }

    /**
     * Only the tab shown is resumed; it is also told that the user sees it (setUserVisibleHint),
     * and the tab it replaces that the user no longer does: the environment tab's notice of an
     * empty map reads it.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object != shown) {
            if (shown != null) {
                shown.setUserVisibleHint(false);
            }
            shown = (Fragment) object;
            shown.setUserVisibleHint(true);
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getFunctionTitle(context, tabs.get(position));
    }
}
