/*
 * Checks the installed-apps and system-apps screens in Robolectric: listing and label order,
 * search, the per-app details popup, uninstall with reload, and backup to external storage. Before
 * each test it registers five packages with the shadow package manager, each backed by a real file
 * in a temporary folder, and then starts MainActivity. The default time zone is pinned to UTC so
 * install times format the same on any machine, and it is restored afterwards. Screens are reached
 * through the options menu via Screens. Rows are read back by asking the list adapter for a view
 * per position, so the assertions see the adapter's order and not only what is on screen.
 */
package com.ixletia.superutilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    /** 14/11/2023 22:13 UTC */
    private static final long INSTALLED = 1700000000000L;

    /**
     * Holds one APK file per package, named after the package, so detail paths and backup copies
     * can be compared against it; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Packages installed through this shadow are the ones both app screens list.
     */
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * Captured when the test instance is built, before installApps switches to UTC, so restoreZone
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity activity;

    @Before
    public void installApps() throws IOException {
        // Install times are formatted in the default zone, so fixing it to UTC keeps the expected
        // date strings stable.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Sizes are bytes, shown in megabytes: 2621440 / 1048576 = 2.5 MB, 1048576 gives 1.0 MB,
        // 1500000 / 1048576 ≈ 1.43 MB.
        install("com.example.gamma", "Gamma Maps", 0, 1500000);
        install("com.example.alpha", "Alpha Notes", 0, 2621440);
        install("com.example.beta", "beta Camera", 0, 1048576);
        // FLAG_SYSTEM decides the screen: the two android packages are expected only on System
        // Apps, the example packages only on Installed Apps.
        install("com.android.phone", "Phone Services", ApplicationInfo.FLAG_SYSTEM, 3145728);
        install("com.android.settings", "Settings Provider", ApplicationInfo.FLAG_SYSTEM, 524288);
        // Only alpha gets a launcher activity, so the details popup can open alpha but not beta.
        ComponentName launcher = new ComponentName("com.example.alpha", "com.example.alpha.Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        // setupActivity runs create, start and resume, so the options menu and the first fragment
        // exist when each test starts.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void restoreZone() {
        // Later tests in the same JVM must not inherit UTC.
        TimeZone.setDefault(zone);
    }

    @Test
    public void installedAppsListsUserAppsInLabelOrder() {
        Screens.open(activity, "Installed Apps");
        // Case is ignored in the sort: "beta" falls between "Alpha" and "Gamma", while a
        // case-sensitive order would put it last. subList drops the fourth row, which is the app's
        // own package.
        assertEquals(Arrays.asList("Alpha Notes|v2.1|2.5 MB|14/11/2023 22:13",
                "beta Camera|v2.1|1.0 MB|14/11/2023 22:13",
                "Gamma Maps|v2.1|1.43 MB|14/11/2023 22:13"), rows().subList(0, 3));
        // The app's own package is reported as installed too, with its label last.
        assertEquals(Arrays.asList("Alpha Notes", "beta Camera", "Gamma Maps", "Super Utilities"), labels());
        // The uninstall button is expected here and hidden on System Apps.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAppUnistall).getVisibility());
    }

    @Test
    public void systemAppsListsOnlySystemApps() {
        // Background loading is held so the list can be checked before the load has finished.
        List<Runnable> loads = holdBackgroundWork();
        Screens.choose(activity, "System Apps");
        // Runs the fragment transaction and view creation; the load they start is queued on the
        // held executor rather than run.
        shadowOf(Looper.getMainLooper()).idle();
        // The held loads run here, on the test thread, after the screen is already built.
        for (Runnable load : loads)
            load.run();
        ListView grid = activity.findViewById(R.id.listView1);
        // ListView refreshes its own count only when the adapter notifies it, so equal counts show
        // that the data has not been changed behind the list's back.
        assertEquals(grid.getAdapter().getCount(), grid.getCount());
        // Lets the loading dialog close and the rows lay out before they are read.
        Screens.settle();
        // 3145728 bytes is 3.0 MB and 524288 is 0.5 MB.
        assertEquals(Arrays.asList("Phone Services|v2.1|3.0 MB|14/11/2023 22:13",
                "Settings Provider|v2.1|0.5 MB|14/11/2023 22:13"), rows());
        // System apps are not offered for uninstall.
        assertEquals(View.GONE, activity.findViewById(R.id.btnAppUnistall).getVisibility());
    }

    @Test
    public void searchKeepsLabelsContainingTheQuery() {
        Screens.open(activity, "Installed Apps");
        // "AM" matches "Camera" and "Gamma" despite the case difference, so the filter is expected
        // to ignore case.
        search("AM");
        assertEquals(Arrays.asList("beta Camera", "Gamma Maps"), labels());
        // An empty query is expected to bring back the full list.
        search("");
        assertEquals(Arrays.asList("Alpha Notes", "beta Camera", "Gamma Maps", "Super Utilities"), labels());

        // Each screen filters its own list; "set" is found only in "Settings Provider".
        Screens.open(activity, "System Apps");
        search("set");
        assertEquals(Arrays.asList("Settings Provider"), labels());
        search("");
        assertEquals(Arrays.asList("Phone Services", "Settings Provider"), labels());
    }

    @Test
    public void detailsPopupShowsTheAppAndItsActions() {
        Screens.open(activity, "Installed Apps");
        // Position 0 is Alpha Notes because of the label order.
        Dialog popup = details(0);
        assertEquals("Alpha Notes", text(popup, R.id.txtAppdetailsAppname));
        assertEquals("2.5 MB", text(popup, R.id.txtAppdetailsSize));
        assertEquals("14/11/2023 22:13", text(popup, R.id.txtAppdetailsInstalltime));
        assertEquals("com.example.alpha", text(popup, R.id.txtAppdetailsPackage));
        // The path shown is the sourceDir that install set.
        assertEquals(new File(folder.getRoot(), "com.example.alpha.apk").getPath(), text(popup, R.id.txtAppdetailsPath));
        // The button is expected to open the system's app-details settings page for this package
        // and to close the popup.
        popup.findViewById(R.id.btnAppdetailsShowdetails).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.example.alpha"), started.getData());
        assertFalse(popup.isShowing());

        // alpha's launcher activity, registered in installApps, is the one expected to start.
        details(0).findViewById(R.id.btnAppdetailsOpen).performClick();
        assertEquals("com.example.alpha.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Position 1 is beta, which has no launcher activity, so Open starts nothing but still
        // closes the popup.
        popup = details(1);
        popup.findViewById(R.id.btnAppdetailsOpen).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(popup.isShowing());
        details(0).findViewById(R.id.btnAppdetailsSearchMarket).performClick();
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.alpha"), started.getData());

        // For system apps only the settings button is expected to remain in the popup.
        Screens.open(activity, "System Apps");
        popup = details(0);
        assertEquals("Phone Services", text(popup, R.id.txtAppdetailsAppname));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.btnAppdetailsShowdetails).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.btnAppdetailsOpen).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.btnAppdetailsSearchMarket).getVisibility());
    }

    @Test
    public void uninstallStartsForEachCheckedAppAndReloadsWhenCanceled() {
        Screens.open(activity, "Installed Apps");
        // Pressed with nothing checked, the button is expected to show a prompt dialog instead of
        // uninstalling.
        activity.findViewById(R.id.btnAppUnistall).performClick();
        assertEquals("For Uninstall", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Leaves rows 0 and 2, alpha and gamma, checked; beta is checked and then unchecked to
        // show that unchecking is honoured.
        checkAlphaAndGammaAfterUncheckingBeta();
        activity.findViewById(R.id.btnAppUnistall).performClick();
        // One ACTION_DELETE intent is expected per checked app; comparing sets accepts either
        // order.
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        Intent second = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(new HashSet<>(Arrays.asList(Uri.parse("package:com.example.alpha"), Uri.parse("package:com.example.gamma"))),
                new HashSet<>(Arrays.asList(uninstall.getData(), second.getData())));
        // No third intent, so the unchecked beta is left alone.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The packages are removed before the results arrive, so a reload, expected after each
        // result even a canceled one, finds only beta and the app itself.
        packages.removePackage("com.example.alpha");
        packages.removePackage("com.example.gamma");
        // Holding the loads lets the count check run between the two results.
        List<Runnable> loads = holdBackgroundWork();
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
        ListView grid = activity.findViewById(R.id.listView1);
        // After the first result, with no load run yet, the list and its adapter must still agree.
        assertEquals(grid.getAdapter().getCount(), grid.getCount());
        shadowOf(activity).receiveResult(second, Activity.RESULT_CANCELED, null);
        // The loads from both results run only now.
        for (Runnable load : loads)
            load.run();
        Screens.settle();
        assertEquals(Arrays.asList("beta Camera", "Super Utilities"), labels());
    }

    @Test
    public void backupCopiesEachCheckedApp() throws IOException {
        // Backups are expected as "<label>.apk" files in this folder on external storage.
        File backups = new File(Environment.getExternalStorageDirectory(), "SuperUtilities");
        Screens.open(activity, "Installed Apps");
        activity.findViewById(R.id.btnAppBackup).performClick();
        assertEquals("For Backup", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        checkAlphaAndGammaAfterUncheckingBeta();
        ListView grid = activity.findViewById(R.id.listView1);
        // A checked row is expected to get the selected background drawable, and an unchecked row
        // none.
        assertEquals(R.drawable.appbg_selected, shadowOf(grid.getChildAt(0).getBackground()).getCreatedFromResId());
        assertNull(grid.getChildAt(1).getBackground());
        ActionBarContextView mode = activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        // The contextual action bar title counts the checked rows: alpha and gamma make 2.
        assertEquals("2 Selected", mode.getTitle().toString());
        activity.findViewById(R.id.btnAppBackup).performClick();
        Screens.settle();
        // Each copy must match its source APK byte for byte.
        assertBackedUp(backups, "com.example.alpha", "Alpha Notes");
        assertBackedUp(backups, "com.example.gamma", "Gamma Maps");
        // The unchecked beta must not be copied.
        assertFalse(new File(backups, "beta Camera.apk").exists());
        assertEquals("Backup Successful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // beta sits at row 1 of the label-ordered list.
        assertBackupFails("com.example.beta", 1);

        Screens.open(activity, "System Apps");
        ((ListView) activity.findViewById(R.id.listView1)).setItemChecked(1, true);
        // Row 1 on System Apps is Settings Provider.
        activity.findViewById(R.id.btnAppBackup).performClick();
        Screens.settle();
        assertBackedUp(backups, "com.android.settings", "Settings Provider");
        assertFalse(new File(backups, "Phone Services.apk").exists());
        assertEquals("Backup Successful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Phone Services is row 0 on this screen.
        assertBackupFails("com.android.phone", 0);
    }

    /**
     * Writes an APK file of the given size and registers a package pointing at it, with version
     * 2.1 and the fixed install time.
     */
    private void install(String packageName, String label, int flags, int size) throws IOException {
        byte[] bytes = new byte[size];
        // The fill depends on the label length, so two apps' files differ even when they have the
        // same size.
        for (int i = 0; i < size; i++)
            bytes[i] = (byte) (i * 31 + label.length());
        File apk = new File(folder.getRoot(), packageName + ".apk");
        Files.write(apk.toPath(), bytes);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.firstInstallTime = INSTALLED;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label returned without any resource lookup.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // Both source fields point at the same file, which assertBackedUp later reads as the
        // source.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        packages.installPackage(info);
    }

    private void assertBackedUp(File backups, String packageName, String label) throws IOException {
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), packageName + ".apk").toPath()),
                Files.readAllBytes(new File(backups, label + ".apk").toPath()));
    }

    /** Backs up the row at position after its APK is gone: the dialog tells of the failure. */
    private void assertBackupFails(String packageName, int position) {
        // The delete must succeed, or the failure checked below could have some other cause.
        assertTrue(new File(folder.getRoot(), packageName + ".apk").delete());
        ((ListView) activity.findViewById(R.id.listView1)).setItemChecked(position, true);
        activity.findViewById(R.id.btnAppBackup).performClick();
        Screens.settle();
        assertEquals("Backup Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Holds AsyncTask work until the test runs it, as on a phone where loading is slow. */
    private static List<Runnable> holdBackgroundWork() {
        List<Runnable> held = new ArrayList<>();
        // In paused AsyncTask mode each task's background work is then added to this list instead
        // of run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    private void checkAlphaAndGammaAfterUncheckingBeta() {
        ListView grid = activity.findViewById(R.id.listView1);
        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        grid.setItemChecked(1, false);
        grid.setItemChecked(2, true);
        // The check changes show up only after the looper has run.
        Screens.settle();
    }

    private void search(String query) {
        SearchView searchView = (SearchView) Screens.menu(activity).findItem(R.id.action_search).getActionView();
        // With submit false only the text-change listener fires, so the list is expected to filter
        // as the user types.
        searchView.setQuery(query, false);
        Screens.settle();
    }

    private Dialog details(int position) {
        ListView grid = activity.findViewById(R.id.listView1);
        // Calls the list's item-click listener as a tap would; the popup it opens is the latest
        // dialog shown.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        return ShadowDialog.getLatestDialog();
    }

    private List<String> rows() {
        ListView grid = activity.findViewById(R.id.listView1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every position, including
            // rows off screen.
            View row = grid.getAdapter().getView(i, null, grid);
            // The columns are joined with "|" so that a whole row compares as one string.
            rows.add(text(row, R.id.txtAppName) + "|" + text(row, R.id.txtAppVersionName) + "|"
                    + text(row, R.id.txtAppSize) + "|" + text(row, R.id.txtAppInstalleddate));
        }
        return rows;
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        // Keeps each row's text before the first "|", the label.
        for (String row : rows())
            labels.add(row.split("\\|")[0]);
        return labels;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
