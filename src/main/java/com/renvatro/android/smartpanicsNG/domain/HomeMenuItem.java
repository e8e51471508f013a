package com.renvatro.android.smartpanicsNG.domain;

/**
 * An entry of the home screen's side menu that opens one of the home functions: its title (the
 * function's tab title), its icon, and whether the account may use it.
 */
public class HomeMenuItem {

    private final String title;
    private final int menuIcon;
    private final boolean enabled;

    public HomeMenuItem(String title, int menuIcon, boolean enabled) {
        this.title = title;
        this.menuIcon = menuIcon;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public int getMenuIcon() {
        return menuIcon;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
