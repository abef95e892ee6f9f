package com.ixletia.superutilities;

import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host: mvn -q test -Dtest=Launch -Dscreen="Battery Info".
 * Opens the screen that the menu title in -Dscreen names and prints its texts, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // As a phone would, the battery's sticky broadcast is there before the app starts.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(InfoScreensTest.battery(76, 100,
                BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_HEALTH_GOOD,
                BatteryManager.BATTERY_STATUS_CHARGING));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screens.open(activity, System.getProperty("screen", "Device Info"));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
