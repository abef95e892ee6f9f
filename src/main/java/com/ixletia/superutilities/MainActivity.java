/*
 * Hosts every screen of the app as a fragment in one container, starting on the device-information
 * screen and switching screens from the options menu. Each menu choice builds a new fragment and
 * replaces whatever the container holds, so a screen keeps no state across switches.
 */
package com.ixletia.superutilities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores the previous fragment itself; adding one
        // here would replace the restored screen.
        if (savedInstanceState == null)
            showFragment(new DeviceInfoFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_device_info:
                showFragment(new DeviceInfoFragment());
                return true;
            case R.id.action_battery_info:
                showFragment(new BatteryInfoFragment());
                return true;
            case R.id.action_installed_apps:
                showFragment(new InstallAppFragment());
                return true;
            case R.id.action_system_apps:
                showFragment(new SystemAppFragment());
                return true;
            case R.id.action_about:
                showFragment(new AboutFragment());
                return true;
        }
        // Any other id falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void showFragment(Fragment fragment) {
        // commit is asynchronous, so the swap happens on a later main-loop pass; this is why the
        // tests run the looper after choosing an item.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
