package homescreen;

import java.util.List;

import app.login.model.MainFunction;
import session.SessionManager;

/**
 * What the home screen was built with, and the state of its side-menu functions: 0 hidden, 1
 * available, 2 shown in grey and inactive. Commands and the technical service work on the
 * monitoring centre's accounts, so they need the user's AWCC link.
 */
public class AlarmState {

    private static final String COMMANDS = "FuncMisComandos";
    private static final String[] FUNCTIONS = {"FuncMisAlarmas", "FuncMisMoviles", "FuncMiGrupo", "FuncMisCuentas",
            "FuncMisCamaras", "FuncMiEntorno", COMMANDS};

    private final String builtWith;

    public AlarmState() {
        builtWith = describeConfiguration();
    }

    /**
     * The functions with their names and order, the utilities flag and the AWCC link: what the
     * tabs and the menu are made of.
     */
    private static String describeConfiguration() {
        List<MainFunction> mainFunctions = HomePagerAdapter.getMainFunctions();
        StringBuilder description = new StringBuilder();
        for (String function : FUNCTIONS) {
            int index = mainFunctions.indexOf(new MainFunction(function));
            description.append(function).append('=');
            if (index >= 0) {
                description.append(mainFunctions.get(index).getName()).append('/').append(mainFunctions.get(index).getSort());
            }
            description.append(';');
        }
        description.append(SessionManager.getBtnExtras()).append(';').append(HomePagerAdapter.hasAwccLink());
        return description.toString();
    }

    public int getCommandsState() {
        if (!HomePagerAdapter.getMainFunctions().contains(new MainFunction(COMMANDS))) {
            return 0;
        }
        return HomePagerAdapter.hasAwccLink() ? 1 : 2;
    }

    public int getTechnicalServiceState() {
        return HomePagerAdapter.hasAwccLink() ? 1 : 0;
    }

    /**
     * True once the configuration differs from the one the screen was built with, for example
     * after a login brought other functions.
     */
    public boolean shouldRestart() {
        return !builtWith.equals(describeConfiguration());
    }
}
