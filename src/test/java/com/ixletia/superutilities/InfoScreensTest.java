/*
 * Checks the device, battery and about screens and the banner by planting values in Robolectric's
 * shadows before MainActivity starts and then reading the TextViews back. Device facts come from
 * ShadowBuild, a faked ActivityManager and registered StatFs numbers. Values that only the host
 * JVM supplies, such as architecture, kernel, cores and total RAM, are computed the same way in
 * the test. Battery tests send sticky ACTION_BATTERY_CHANGED broadcasts built by battery() and run
 * the looper after each one, so the screen's receiver has already handled it.
 */
package com.ixletia.superutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.scottyab.rootbeer.RootBeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void deviceInfoShowsTheDevice() throws IOException {
        ShadowBuild.setModel("Pixel X");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBoard("acmeboard");
        ShadowBuild.setHardware("acmechip");
        ShadowBuild.setVersionRelease("15");
        // ShadowBuild has no setter for DISPLAY, so the static field is written by reflection.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "AC1.2");
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
        // lower 16 bits: 0x30002 is 3 and 2, shown as "3.2".
        gl.reqGlEsVersion = 0x30002;
        shadowOf(activityManager).setDeviceConfigurationInfo(gl);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1500 MB expressed in bytes; the screen is expected to show it back in MB.
        memory.availMem = 1500L * 1024 * 1024;
        shadowOf(activityManager).setMemoryInfo(memory);
        // 15,000,000 blocks of 4096 bytes = 58593 MB = 57.22 GB; 5,000,000 available = 19.07 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 15000000, 6000000, 5000000);

        // The shadows are set up before the activity exists, so the first device screen already
        // reads them.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screens.open(activity, "Device Info");

        assertEquals("Pixel X", text(activity, R.id.txtSystemModel));
        assertEquals("Acme", text(activity, R.id.txtSystemManufacturer));
        assertEquals("acmeboard", text(activity, R.id.txtSystemBoard));
        assertEquals("AC1.2", text(activity, R.id.txtSystemDisplay));
        assertEquals("acmechip", text(activity, R.id.txtSystemHw));
        assertEquals("15", text(activity, R.id.txtSystemAndroidVersion));
        assertEquals("3.2", text(activity, R.id.txtSystemOpenglVersion));
        // Kernel fields are expected to match the host JVM's os.arch and os.version, so the test
        // reads the same properties.
        assertEquals(System.getProperty("os.arch"), text(activity, R.id.txtSystemKernelArchi));
        assertEquals(System.getProperty("os.version"), text(activity, R.id.txtSystemKernelVersion));
        // Counts the host's sysfs entries named cpu followed by one digit, the same way the screen
        // is expected to count cores.
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles((dir, name) -> name.matches("cpu[0-9]"));
        assertEquals(String.valueOf(cpus.length), text(activity, R.id.txtSystemCores));
        // Only the shape is checked, a minimum in MHz and a maximum in GHz, because the
        // frequencies come from the host.
        assertTrue(text(activity, R.id.txtSystemClockSpeed).matches("\\d+ MHz - \\d+\\.\\d+ GHz"));
        // 360 x 640 dp at xxhdpi (3.0) is 1080 x 1920 px; height comes first.
        assertEquals("1920 x 1080", text(activity, R.id.txtSystemScreenResolution));
        // Density-independent size is pixels divided by 3.0: 1920 / 3 = 640 and 1080 / 3 = 360.
        assertEquals("640 x 360", text(activity, R.id.txtSystemScreenResolutionDp));
        // xxhdpi is 480 dpi.
        assertEquals("480 dpi", text(activity, R.id.txtSystemScreenDensity));
        long totalMb;
        try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first /proc/meminfo line is MemTotal in kB; dividing by 1024 gives MB.
            totalMb = Long.parseLong(meminfo.readLine().split("\\s+")[1]) / 1024;
        }
        assertEquals(totalMb + " MB", text(activity, R.id.txtSystemTotalRAM));
        // 150000 / totalMb equals 1500 * 100 / total with integer division; for example, a total
        // of 3900 MB gives 38%.
        assertEquals("1500 MB (" + 150000 / totalMb + "%)", text(activity, R.id.txtSystemAvailableRAM));
        // The trailing space is part of the expected text.
        assertEquals("57.22 GB ", text(activity, R.id.txtSystemInternalStorage));
        // 19.07 * 100 / 57.22 = 33.3
        assertEquals("19.07 GB (33%)", text(activity, R.id.txtSystemAvailableStorage));
        // Whether the host counts as rooted depends on the machine, so the expectation is computed
        // with the same library.
        assertEquals(new RootBeer(activity).isRooted() ? "Yes" : "No", text(activity, R.id.txtSystemRootAccess));
    }

    @Test
    public void batteryInfoShowsTheStickyBroadcast() {
        // Sent before the activity starts, so the sticky intent is already there when the screen
        // registers its receiver.
        app.sendStickyBroadcast(battery(45, 50, BatteryManager.BATTERY_PLUGGED_USB,
                BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_STATUS_CHARGING));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screens.open(activity, "Battery Info");

        // Level 45 of scale 50 gives 45 * 100 / 50 = 90.
        assertEquals("90 %", text(activity, R.id.txtBatteryLevel));
        assertEquals("USB Port", text(activity, R.id.txtBatteryPowerSource));
        assertEquals("Good", text(activity, R.id.txtBatteryHealth));
        assertEquals("Charging", text(activity, R.id.txtBatteryStatus));
        assertEquals("Li-ion", text(activity, R.id.txtBatteryTechnology));
        // Temperature arrives in tenths of a degree: 312 is 31.2.
        assertEquals("31.2 *C", text(activity, R.id.txtBatteryTemperature));
        assertEquals("4120 mV", text(activity, R.id.txtBatteryVoltage));

        // Leaving the screen unregisters its receiver.
        Screens.open(activity, "About");
        // No receiver for battery broadcasts is expected to remain after switching away.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void batteryLabels() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screens.open(activity, "Battery Info");
        // A plug value of 0 means no charger and is expected to read "Battery".
        int[] plugs = {BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, 0};
        String[] plugLabels = {"AC Charger", "USB Port", "Battery"};
        for (int i = 0; i < plugs.length; i++) {
            // Each broadcast replaces the sticky one, and send runs the looper so the receiver
            // updates the text before the check.
            send(battery(1, 2, plugs[i], 0, 0));
            assertEquals(plugLabels[i], text(activity, R.id.txtBatteryPowerSource));
        }
        int[] healths = {BatteryManager.BATTERY_HEALTH_DEAD, BatteryManager.BATTERY_HEALTH_GOOD,
                BatteryManager.BATTERY_HEALTH_OVERHEAT, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE,
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, BatteryManager.BATTERY_HEALTH_COLD};
        // COLD has no label of its own and is expected to read "Unknown".
        String[] healthLabels = {"Dead", "Good", "Over Heat", "Over Voltage", "Failure", "Unknown"};
        for (int i = 0; i < healths.length; i++) {
            send(battery(1, 2, 0, healths[i], 0));
            assertEquals(healthLabels[i], text(activity, R.id.txtBatteryHealth));
        }
        int[] statuses = {BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_DISCHARGING,
                BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_STATUS_NOT_CHARGING,
                BatteryManager.BATTERY_STATUS_UNKNOWN};
        String[] statusLabels = {"Charging", "Discharging", "Full", "Not Charging", "Unknown"};
        for (int i = 0; i < statuses.length; i++) {
            send(battery(1, 2, 0, 0, statuses[i]));
            assertEquals(statusLabels[i], text(activity, R.id.txtBatteryStatus));
        }
    }

    @Test
    public void batteryLevelNeedsLevelAndScaleAndAPresentBattery() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screens.open(activity, "Battery Info");
        // A negative level or scale is expected to give "0 %" and not a computed percentage.
        send(battery(1, 2, 0, 0, 0).putExtra(BatteryManager.EXTRA_LEVEL, -1));
        assertEquals("0 %", text(activity, R.id.txtBatteryLevel));
        send(battery(1, 2, 0, 0, 0).putExtra(BatteryManager.EXTRA_SCALE, -1));
        assertEquals("0 %", text(activity, R.id.txtBatteryLevel));

        // 1 of 4 gives 25%.
        send(battery(1, 4, 0, 0, 0));
        // With no battery present, this broadcast is expected to leave the level alone and show
        // the default plug, health and status labels.
        send(battery(3, 4, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_HEALTH_DEAD,
                BatteryManager.BATTERY_STATUS_FULL).putExtra(BatteryManager.EXTRA_PRESENT, false));
        // The level is still the 25% from the earlier broadcast.
        assertEquals("25 %", text(activity, R.id.txtBatteryLevel));
        assertEquals("Battery", text(activity, R.id.txtBatteryPowerSource));
        assertEquals("Unknown", text(activity, R.id.txtBatteryHealth));
        assertEquals("Unknown", text(activity, R.id.txtBatteryStatus));
    }

    @Test
    public void aboutShowsTheAppName() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screens.open(activity, "About");
        // The About screen's root view is itself the TextView.
        TextView about = (TextView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container).getView();
        assertEquals("Super Utilities", about.getText().toString());
    }

    @Test
    public void bannerShowsOnceLoadedUnlessAdsAreOff() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screens.open(activity, "Battery Info");
        // With no stored flag, SessionManager.isAds defaults to true, so the banner is expected to
        // be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // Writes the same file and key that SessionManager reads; commit writes synchronously, so
        // the reopened screen sees false.
        app.getSharedPreferences("SuperUtilities", Context.MODE_PRIVATE).edit().putBoolean("isAds", false).commit();
        // Reopening builds a new fragment, which reads the flag again.
        Screens.open(activity, "Battery Info");
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    /**
     * Package-visible so other test classes can reuse it. Technology, voltage and temperature are
     * fixed, and the other extras vary per call.
     */
    static Intent battery(int level, int scale, int plugged, int health, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4120)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
    }

    private void send(Intent intent) {
        // A sticky broadcast both replaces the kept intent and is delivered to registered
        // receivers; settle runs that delivery.
        app.sendStickyBroadcast(intent);
        Screens.settle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
