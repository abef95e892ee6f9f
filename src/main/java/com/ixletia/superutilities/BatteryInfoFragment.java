/*
 * Displays live battery details and an optional banner ad. When the view is created, the fragment
 * looks up its text views, registers a receiver for battery-change broadcasts and, if the session
 * allows ads, requests a banner. Each broadcast is unpacked in the receiver, turned into readable
 * labels by the three lookup helpers, logged and written into the text views. The receiver is
 * registered in onCreateView and unregistered in onDestroyView, so its updates are tied to the
 * lifetime of the current layout.
 */
package com.ixletia.superutilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BatteryInfoFragment extends Fragment {

    ViewHolderbattery batteryHolder;
    /**
     * These views are looked up in onCreateView before the receiver is registered, because
     * onReceive writes straight into them.
     */
    TextView txtBatteryHealth;
    TextView txtBatteryLevel;
    TextView txtBatteryPowerSource;
    TextView txtBatteryStatus;
    TextView txtBatteryTechnology;
    TextView txtBatteryTemperature;
    TextView txtBatteryVoltage;

    /**
     * Created anew for each view in onCreateView and consulted once there to decide whether a
     * banner ad is requested.
     */
    private SessionManager sessionManager;
    private AdView mAdView;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View batteryinfoView = inflater.inflate(R.layout.fragment_battery_info, container,false);

        batteryHolder = new ViewHolderbattery();
        txtBatteryHealth = batteryinfoView.findViewById(R.id.txtBatteryHealth);
        txtBatteryLevel = batteryinfoView.findViewById(R.id.txtBatteryLevel);
        txtBatteryPowerSource = batteryinfoView.findViewById(R.id.txtBatteryPowerSource);
        txtBatteryStatus = batteryinfoView.findViewById(R.id.txtBatteryStatus);
        txtBatteryTechnology = batteryinfoView.findViewById(R.id.txtBatteryTechnology);
        txtBatteryTemperature = batteryinfoView.findViewById(R.id.txtBatteryTemperature);
        txtBatteryVoltage = batteryinfoView.findViewById(R.id.txtBatteryVoltage);

        // The battery-changed broadcast is sticky, so registering also delivers the current
        // battery state without waiting for the next change.
        registerBatteryLevelReceiver();


        mAdView = batteryinfoView.findViewById(R.id.adView);
        sessionManager = new SessionManager(getActivity());

        if (sessionManager.isAds())
            loadBannerAd();

        return batteryinfoView;
    }

    /**
     * Undoes the registration made in onCreateView. The two calls must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterBatteryLevelReceiver();
    }


    /**
     * Requests a banner for mAdView and makes the view visible only once onAdLoaded fires. If
     * loading fails, the view keeps the visibility the layout gave it.
     */
    private void loadBannerAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Logs at error level under the tag "battery". It is used both for the full dump and for the
     * missing-battery message.
     */
    private void logBatteryInfo(String t){
        Log.e("battery",t);
    }

    /**
     * Kept in a field so that the same instance is passed to registerReceiver and
     * unregisterReceiver, which Android matches by object identity.
     */
    private BroadcastReceiver battery_receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT,false);
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            // A default of -1 marks a missing extra. A plugged value of -1 maps to "Battery", and
            // a level of -1 or a scale below 1 leaves the percentage at 0. Health and status
            // default to 0, which matches none of the lookup cases and so shows as "Unknown".
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

            // temperature is reported in tenths of a degree Celsius
            float temp = temperature/10f;

            // The whole extras bundle is logged at info level here and is also appended to the
            // error-level dump below.
            Bundle batteryBundle = intent.getExtras();
            Log.i("BatteryLevel",batteryBundle.toString());

            // When no battery is reported, the views keep their previous text and only a message
            // is logged.
            if(present){
                int level = 0;
                if(rawlevel >= 0 && scale > 0){
                    // Scales the raw reading to a percentage with truncating integer division: raw
                    // 3 with scale 4 gives 300 / 4 = 75, and raw 57 with scale 100 gives 57.
                    level =  rawlevel * 100/ scale;
                }
                StringBuilder batteryInfo = new StringBuilder();
                batteryInfo.append("Battery Level: "+level+"%\n");
                batteryInfo.append("Technology: "+technology+"\n");
                batteryInfo.append("Plugged: "+getPlugTypeString(plugged)+"\n");
                batteryInfo.append("Health: "+getHealthString(health)+"\n");
                batteryInfo.append("Status: "+getStatusString(status)+"\n");
                batteryInfo.append("Voltage: "+ voltage +"\n");
                // The log line carries the raw temperature in tenths of a degree, while the view
                // below shows the divided value. For example, a raw 312 is logged as 312 and
                // displayed as 31.2 *C.
                batteryInfo.append("Temperature: "+ temperature +"\n");
                batteryInfo.append("\n\n");
                batteryInfo.append(batteryBundle.toString());

                logBatteryInfo(batteryInfo.toString());

                txtBatteryHealth.setText(String.valueOf(getHealthString(health)));
                txtBatteryLevel.setText(String.valueOf(level)+" %");
                txtBatteryPowerSource.setText(getPlugTypeString(plugged));
                txtBatteryStatus.setText(getStatusString(status));
                txtBatteryTechnology.setText(technology);
                // Voltage is shown as received, with a mV suffix.
                txtBatteryVoltage.setText(String.valueOf(voltage)+" mV");
                txtBatteryTemperature.setText(String.valueOf(temp)+" *C");

            }else{
                logBatteryInfo("Battery not present!!!");
            }
        }

    };

    private void registerBatteryLevelReceiver(){
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        this.getActivity().registerReceiver(battery_receiver,batteryLevelFilter);
    }

    private void unregisterBatteryLevelReceiver(){
        this.getActivity().unregisterReceiver(battery_receiver);
    }

    /**
     * Maps a BatteryManager health constant to a label. Any value outside the five cases,
     * including the 0 default, stays "Unknown".
     */
    private String getHealthString(int value){
        String healthString = "Unknown";

        switch(value){
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthString = "Dead";
                break;

            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthString = "Good";
                break;

            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthString = "Over Heat";
                break;

            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthString = "Over Voltage";
                break;

            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthString = "Failure";
                break;
        }

        return healthString;
    }

    /**
     * AC and USB get their own labels; every other value, including the -1 default, gives "Battery".
     */
    private String getPlugTypeString(int value){
        String status = "Battery";

        switch(value){
            case BatteryManager.BATTERY_PLUGGED_AC:
                status = "AC Charger";
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                status = "USB Port";
                break;
        }

        return status;
    }

    /**
     * Maps a BatteryManager status constant to a label. Values outside the four cases, such as the
     * 0 default, give "Unknown".
     */
    private String getStatusString(int value){
        String statusString = "Unknown";

        switch (value){
            case BatteryManager.BATTERY_STATUS_CHARGING:
                statusString = "Charging";
                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                statusString = "Discharging";
                break;

            case BatteryManager.BATTERY_STATUS_FULL:
                statusString = "Full";
                break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                statusString = "Not Charging";
                break;
        }

        return statusString;
    }

    class ViewHolderbattery{

        TextView txtBatteryHealth;
        TextView txtBatteryLevel;
        TextView txtBatteryPowerSource;
        TextView txtBatteryStatus;
        TextView txtBatteryTechnology;
        TextView txtBatteryTemperature;
        TextView txtBatteryVoltage;

    }

}
