/*
 * Checks that MainActivity starts on the device screen and that each options-menu title puts the
 * matching fragment in the container. Screens.open selects the item and runs the looper, so the
 * replace transaction is committed before each check.
 */
package com.ixletia.superutilities;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnDeviceInfoAndTheMenuShowsEachScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity) instanceof DeviceInfoFragment);

        Screens.open(activity, "Battery Info");
        assertTrue(shown(activity) instanceof BatteryInfoFragment);
        Screens.open(activity, "Installed Apps");
        assertTrue(shown(activity) instanceof InstallAppFragment);
        Screens.open(activity, "System Apps");
        assertTrue(shown(activity) instanceof SystemAppFragment);
        Screens.open(activity, "About");
        assertTrue(shown(activity) instanceof AboutFragment);
        // Choosing Device Info again must bring back a DeviceInfoFragment after the other screens.
        Screens.open(activity, "Device Info");
        assertTrue(shown(activity) instanceof DeviceInfoFragment);
    }

    private static Fragment shown(MainActivity activity) {
        // replace leaves exactly one fragment in the container, so this is the screen that is
        // shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
