package com.ixletia.superutilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.Window;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Drives MainActivity as a user does: through its options menu, then waits for the screen. */
class Screens {

    /** The options menu as the window builds it, with the shown fragment's items. */
    static MenuBuilder menu(MainActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    static void open(MainActivity activity, String title) {
        choose(activity, title);
        settle();
    }

    /** Selects the menu item without waiting for the screen to load. */
    static void choose(MainActivity activity, String title) {
        MenuBuilder menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** Runs the main looper until no loading dialog is showing and the views are laid out. */
    static void settle() {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (loading() && System.currentTimeMillis() < end);
    }

    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return true;
        return false;
    }
}
