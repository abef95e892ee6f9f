/*
 * Builds a one-time snapshot of device hardware and software details, plus an optional banner ad,
 * when the view is created. onCreateView fills a holder with the text views, then reads build
 * constants and system properties, sysfs CPU files through readIntegerFile and getNumCores,
 * /proc/meminfo and ActivityManager for memory, StatFs for the data partition and a RootBeer
 * check, and writes each result as text. Nothing refreshes afterwards, so values change only when
 * the view is recreated. The two sysfs helpers and the meminfo I/O path fall back to 0 or 1
 * instead of throwing.
 */
package com.ixletia.superutilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class DeviceInfoFragment extends Fragment {

    /**
     * Each field of the holder is set from the layout before any text is written into it.
     */
    ViewHolderSystem systemholder;
    private AdView mAdView;
    private SessionManager sessionManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View utilityView = inflater.inflate(R.layout.fragment_device_info, container,false);
        systemholder = new ViewHolderSystem();
        systemholder.txtSystemModel = utilityView.findViewById(R.id.txtSystemModel);
        systemholder.txtSystemManufacturer = utilityView.findViewById(R.id.txtSystemManufacturer);
        systemholder.txtSystemBoard = utilityView.findViewById(R.id.txtSystemBoard);
        systemholder.txtSystemDisplay = utilityView.findViewById(R.id.txtSystemDisplay);
        systemholder.txtSystemHw = utilityView.findViewById(R.id.txtSystemHw);
        systemholder.txtSystemAndroidVersion = utilityView.findViewById(R.id.txtSystemAndroidVersion);
        systemholder.txtSystemOpenglVersion = utilityView.findViewById(R.id.txtSystemOpenglVersion);
        systemholder.txtSystemKernelArchi = utilityView.findViewById(R.id.txtSystemKernelArchi);
        systemholder.txtSystemCores = utilityView.findViewById(R.id.txtSystemCores);
        systemholder.txtSystemClockSpeed = utilityView.findViewById(R.id.txtSystemClockSpeed);
        systemholder.txtSystemKernelVersion = utilityView.findViewById(R.id.txtSystemKernelVersion);

        systemholder.txtSystemScreenResolution = utilityView.findViewById(R.id.txtSystemScreenResolution);
        systemholder.txtSystemScreenResolutionDp = utilityView.findViewById(R.id.txtSystemScreenResolutionDp);

        systemholder.txtSystemScreenDensity = utilityView.findViewById(R.id.txtSystemScreenDensity);
        systemholder.txtSystemTotalRAM = utilityView.findViewById(R.id.txtSystemTotalRAM);
        systemholder.txtSystemAvailableRAM = utilityView.findViewById(R.id.txtSystemAvailableRAM);
        systemholder.txtSystemInternalStorage = utilityView.findViewById(R.id.txtSystemInternalStorage);
        systemholder.txtSystemAvailableStorage = utilityView.findViewById(R.id.txtSystemAvailableStorage);
        systemholder.txtSystemRootAccess = utilityView.findViewById(R.id.txtSystemRootAccess);

        // The ActivityManager serves twice: here for the OpenGL ES version string, and further
        // down for available memory.
        final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        systemholder.txtSystemModel.setText(android.os.Build.MODEL);
        systemholder.txtSystemManufacturer.setText(android.os.Build.MANUFACTURER);
        systemholder.txtSystemBoard.setText(android.os.Build.BOARD);
        systemholder.txtSystemDisplay.setText(android.os.Build.DISPLAY);
        systemholder.txtSystemHw.setText(android.os.Build.HARDWARE);
        systemholder.txtSystemAndroidVersion.setText(android.os.Build.VERSION.RELEASE);
        systemholder.txtSystemOpenglVersion.setText(configurationInfo.getGlEsVersion());
        // os.arch and os.version are JVM system properties and report the architecture and kernel
        // version that the runtime sees.
        systemholder.txtSystemKernelArchi.setText(System.getProperty("os.arch"));
        systemholder.txtSystemKernelVersion.setText(System.getProperty("os.version"));
        systemholder.txtSystemCores.setText(String.valueOf(getNumCores()));


        // These cpufreq files hold a single integer in kHz and are read for cpu0 only.
        // readIntegerFile returns 0 when a file is missing or unreadable.
        int minFreq = readIntegerFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
        int maxFreq = readIntegerFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // Converts kHz to GHz rounded to two decimals: 1804800 / 1e6 = 1.8048, times 100 rounds to
        // 180, and divided by 100 gives 1.8. The minimum is shown in MHz by integer division, so
        // 300000 becomes 300.
        float GHz = (float) (Math.round(maxFreq / 1e6f * 100.f)/100.);
        systemholder.txtSystemClockSpeed.setText(String.valueOf(minFreq/1000)+" MHz - "+String.valueOf(GHz)+" GHz");

        // Shows height before width, in raw pixels of the default display.
        systemholder.txtSystemScreenResolution.setText(getActivity().getWindow().getWindowManager().getDefaultDisplay().getHeight()
                +" x "+getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth());


        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // The density-independent size is pixels divided by the density factor, truncated: 1080 px
        // at density 2.625 gives 411 dp.
        int widthDP = (int) (metrics.widthPixels / metrics.density);
        int heightDP = (int) (metrics.heightPixels / metrics.density);

        int iDPI = metrics.densityDpi;

        systemholder.txtSystemScreenResolutionDp.setText(String.valueOf(heightDP)+" x "+String.valueOf(widthDP));
        systemholder.txtSystemScreenDensity.setText(String.valueOf(iDPI) + " dpi");

        // Only the first line of /proc/meminfo is read, and it is expected to be the MemTotal
        // entry in kB.
        String memInfoPath = "/proc/meminfo";
        String memTotalLine;
        String[] memTotalFields;
        long totalMemory = 0;
        try{
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            memTotalLine = bufferedReader.readLine();//meminfo
            // Splitting on runs of whitespace turns "MemTotal:   3809236 kB" into three fields, so
            // index 1 is the number. 3809236 / 1024 then gives 3719 MB.
            memTotalFields = memTotalLine.split("\\s+");
            //total Memory
            totalMemory = Integer.valueOf(memTotalFields[1]).intValue();
            totalMemory = totalMemory / 1024;
            System.out.println(totalMemory);

            bufferedReader.close();
        }catch(IOException e){
        }

        systemholder.txtSystemTotalRAM.setText(String.valueOf(totalMemory)+" MB");

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes, and dividing by 1048576 (2^20) gives whole megabytes.
        long availableMegs = mi.availMem / 1048576L;

        // Computes the available share of total memory with integer math: 1500 MB of 3719 MB gives
        // 150000 / 3719 = 40.
        int availableRAM = (int)((availableMegs*100)/totalMemory);

        systemholder.txtSystemAvailableRAM.setText(String.valueOf(availableMegs)+" MB" +" ("+String.valueOf(availableRAM)+"%)");

        // StatFs describes the filesystem that holds the data directory. Block size times block
        // count gives its total size, and block size times available blocks gives the space free
        // to apps.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getBlockCount();
        long megAvailable = bytesAvailable / 1048576;
        float gigAvailable = megAvailable / 1024.0f;
        // Rounds to two decimals: 57.346 GB times 100 rounds to 5735, and divided by 100 gives
        // 57.35.
        gigAvailable =  (float) (Math.round(gigAvailable * 100.f)/100.);

        long bytesAvailableInstalled = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        long megAvailableInstalled = bytesAvailableInstalled / 1048576;
        float gigAvailableInstalled = megAvailableInstalled / 1024.0f;
        gigAvailableInstalled =  (float) (Math.round(gigAvailableInstalled * 100.f)/100.);

        systemholder.txtSystemInternalStorage.setText(String.valueOf(gigAvailable)+" GB ");
        // The free share is computed from the two rounded gigabyte values and truncated to an int:
        // 20.5 of 57.35 gives 35 percent.
        systemholder.txtSystemAvailableStorage.setText(String.valueOf(gigAvailableInstalled)+" GB"+" ("+String.valueOf((int)((gigAvailableInstalled*100)/gigAvailable)) +"%)");

        // RootBeer runs its own root-detection checks, and the field shows only their Yes or No
        // outcome.
        RootBeer rootBeer = new RootBeer(getActivity());
        if (rootBeer.isRooted()) {
            //we found indication of root
            systemholder.txtSystemRootAccess.setText("Yes");
        } else {
            //we didn't find indication of root
            systemholder.txtSystemRootAccess.setText("No");
        }


        // Uses the same flow as the battery screen: an ad is requested only when
        // sessionManager.isAds() returns true.
        mAdView = utilityView.findViewById(R.id.adView);
        sessionManager = new SessionManager(getActivity());

        if (sessionManager.isAds())
            loadBannerAd();



        return utilityView;
    }


    /**
     * Requests the banner and reveals mAdView once onAdLoaded fires. A failed load leaves its
     * visibility unchanged.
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
     * Reads the first line of a file and parses it as an int. Any failure, including a missing
     * file, an empty file or non-numeric text, is printed and returns 0.
     */
    private static int readIntegerFile(String src) {
        try {
            BufferedReader stdInReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(src)), 1000);
            String text = stdInReader.readLine();
            stdInReader.close();
            return Integer.parseInt(text);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     * @return The number of cores, or 1 if failed to get result
     */
    private int getNumCores() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            /**
             * Pattern.matches must match the whole name, so cpu0 through cpu9 pass, while cpufreq,
             * cpuidle and two-digit names such as cpu10 do not.
             */
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a single digit number
                if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null when the directory cannot be read. The resulting
            // NullPointerException on files.length falls into the catch, which returns 1.
            Log.d("tag", "CPU Count: " + files.length);
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            Log.d("tag", "CPU Count: Failed.");
            e.printStackTrace();
            //Default to return 1 core
            return 1;
        }}




    /**
     * A plain holder for the nineteen text views of the layout, with no behaviour of its own.
     */
    class ViewHolderSystem{

        TextView txtSystemModel;
        TextView txtSystemManufacturer;
        TextView txtSystemBoard;
        TextView txtSystemDisplay;
        TextView txtSystemHw;
        TextView txtSystemAndroidVersion;
        TextView txtSystemOpenglVersion;
        TextView txtSystemKernelArchi;
        TextView txtSystemClockSpeed;
        TextView txtSystemCores;
        TextView txtSystemKernelVersion;
        TextView txtSystemScreenResolution;
        TextView txtSystemScreenResolutionDp;
        TextView txtSystemScreenDensity;
        TextView txtSystemTotalRAM;
        TextView txtSystemAvailableRAM;
        TextView txtSystemInternalStorage;
        TextView txtSystemAvailableStorage;
        TextView txtSystemRootAccess;

    }


}
