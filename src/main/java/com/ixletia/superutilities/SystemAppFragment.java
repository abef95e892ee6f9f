/*
 * Shows the device's system apps in a list, opens a details popup on tap, filters the list by name
 * from a search box, and copies the APK files of selected apps to a folder on external storage.
 * LoadData gathers app records off the UI thread through getSystemApps. It then fills
 * systemApplist, the list that every adapter here wraps and that getView reads, and
 * listItemsResult, the unfiltered copy that filter rebuilds systemApplist from. Selection runs
 * through the ListView's multi-choice modal mode, and CheckableLayout rows highlight the checked
 * items. After a selection, the backup button starts BackupData, which copies each checked row's
 * APK through backupApp and reports the outcome in a dialog.
 */
package com.ixletia.superutilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SystemAppFragment extends Fragment {

    /**
     * Runs in multi-choice modal mode, so a long press starts a selection action mode; its checked
     * positions drive the backup.
     */
    ListView grid;
    List<ApplicationInfo> apps;
    /**
     * Rows currently shown. The adapters are built on this same list object, so clearing or
     * refilling it changes what the list displays after notifyDataSetChanged or a new setAdapter.
     */
    ArrayList<viewHolder> systemApplist = new ArrayList<viewHolder>();
    /**
     * Unfiltered copy of the last load. filter reads it and never changes it, and it stays empty
     * until the first LoadData finishes.
     */
    ArrayList<viewHolder> listItemsResult = new ArrayList<viewHolder>();
    /**
     * Adapter used by search. LoadData sets a second adapter on the grid, but both wrap
     * systemApplist.
     */
    SystemListAdapter adapter;
    Context context;
    Dialog popupDialog;
    /**
     * Row being backed up, overwritten for each checked position.
     */
    viewHolder backupItem;
    /**
     * Package info of the app being read in getSystemApps, shared across loop iterations.
     */
    PackageInfo pInfo = null;
    RefreshApplistinterface refresh;
    /**
     * Built once in onCreateView and shown by BackupData after any run in which every copy
     * succeeded.
     */
    AlertDialog.Builder backupDialog;
    /**
     * Destination folder for copied APKs, directly under the external storage root.
     */
    File backupFolder;

    Button btnAppBackup, btnAppUninstall;
    SearchView searchView;
    private AdView mAdView;
    private SessionManager sessionManager;
    SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_system_app, container, false);
        setHasOptionsMenu(true);
        context=getActivity();
        grid=v.findViewById(R.id.listView1);
        session=new SessionManager(context);
        btnAppBackup=v.findViewById(R.id.btnAppBackup);
        btnAppUninstall=v.findViewById(R.id.btnAppUnistall);
        btnAppUninstall.setVisibility(View.GONE);



        // Only the path is built here; backupApp creates the folder when it is missing.
        backupFolder = new File(Environment.getExternalStorageDirectory() + "/SuperUtilities/");

        //Create Dialog for Backup
        backupDialog=new AlertDialog.Builder(getActivity());

        // The success dialog is configured once and reused by BackupData; its OK button only
        // closes it.
        backupDialog.setTitle("Backup Successful");
        backupDialog.setMessage("APKs are saved in SuperUtilities folder in phone memory");
        backupDialog.setPositiveButton("OK",null);
        mAdView = v.findViewById(R.id.adView);
        sessionManager = new SessionManager(getActivity());
        // Banner ads load only when the session flags them as enabled.
        if (sessionManager.isAds()) {
            loadBannerAd();
        }

        // Until the first checked-state change, the button only explains how to select apps.
        // onItemCheckedStateChanged then replaces this listener with one that runs the backup.
        btnAppBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
                alert.setTitle("For BackUp");
                alert.setMessage("Long tap on list to select an appliction for BackUp");
                alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.show();
            }
        });


        // Reloads the app list
        refresh =new RefreshApplistinterface() {
            @Override
            public void onRefresh() {

                systemApplist.clear();
                // Switching the choice mode to none and back ends any open selection action mode
                // and clears the checked rows, so old positions do not carry over into the
                // reloaded list.
                grid.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                grid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                // Reads the adapter field when the refresh runs, not when this listener is built,
                // so it sees the adapter assigned below.
                grid.setAdapter(adapter);
                new LoadData().execute();
            }
        };

        // execute runs onPreExecute at once on this thread, clearing systemApplist before the
        // adapter below exists. The data arrives later in onPostExecute, which sets its own
        // adapter on the grid.
        new LoadData().execute();

        // ArrayAdapter keeps the list it is given, so this adapter is backed by systemApplist
        // itself and sees every change filter makes.
        adapter=new SystemListAdapter(getActivity(), R.layout.applist_raw,systemApplist);

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes systemApplist, the list on screen, so it stays correct
                // after a search has narrowed it.
                final viewHolder app=systemApplist.get(i);

                LayoutInflater inflater=  getActivity().getLayoutInflater();//get the layoutinflater.
                View dialoglayout=inflater.inflate(R.layout.app_details_popup,null);//inflate the view
                // Kept in a field so the settings button can dismiss it.
                popupDialog=new Dialog(context); //create dialog
                popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popupDialog.setContentView(dialoglayout);// set the view to the dialog
                popupDialog.show();
                View headerView = dialoglayout.findViewById(R.id.viewPopup);
                TextView txtName = dialoglayout.findViewById(R.id.txtAppdetailsAppname);
                TextView txtSize = dialoglayout.findViewById(R.id.txtAppdetailsSize);
                TextView txtInstallTime = dialoglayout.findViewById(R.id.txtAppdetailsInstalltime);
                TextView txtPackage = dialoglayout.findViewById(R.id.txtAppdetailsPackage);
                TextView txtPath = dialoglayout.findViewById(R.id.txtAppdetailsPath);
                ImageView img = dialoglayout.findViewById(R.id.imgAppdetails);
                Button btnDetails = dialoglayout.findViewById(R.id.btnAppdetailsShowdetails);
                Button btnOpen = dialoglayout.findViewById(R.id.btnAppdetailsOpen);
                Button btnSearchMarket = dialoglayout.findViewById(R.id.btnAppdetailsSearchMarket);

                //Set items toview
                txtName.setText(app.appName);
                // appSize is already in MB with two decimals, as computed in getSystemApps.
                txtSize.setText(String.valueOf(app.appSize)+" MB");
                txtInstallTime.setText(app.appInstalldate);
                txtPackage.setText(app.appPackageName);
                txtPath.setText(app.appPath);
                img.setImageDrawable(app.appImg);
                btnDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the system settings page of this package through a package: URI,
                        // then closes the popup.
                        Intent i=new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.setData(Uri.parse("package:" + app.appPackageName));
                        startActivity(i);
                        popupDialog.dismiss();
                    }
                });
                btnOpen.setVisibility(View.GONE);
                btnSearchMarket.setVisibility(View.GONE);
            }
        });

        grid.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        grid.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                // The title shows the running count of checked rows; for example, three checked
                // rows give "3 Selected".
                int checkedCount=grid.getCheckedItemCount();
                if(checkedCount!=1)
                {
                    actionMode.setTitle(checkedCount+" Selected");
                }
                else
                {actionMode.setTitle("1 Selected");
                }

                // Replaces the button's listener on every check change, so from the first
                // selection on, the button runs the backup instead of only showing the hint.
                btnAppBackup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SparseBooleanArray checkedPositions=grid.getCheckedItemPositions();
                        for (int i1 = 0; i1 < checkedPositions.size(); i1++) {
                            int position=checkedPositions.keyAt(i1);
                            System.out.println("backup:"+position);
                            backupItem=(viewHolder)grid.getItemAtPosition(position);
                            new BackupData().execute();
                        }
                        // An empty array means no row has been toggled since the choices were last
                        // cleared, so the hint dialog is shown instead.
                        if(checkedPositions.size()==0)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("For BackUp");
                            builder.setMessage("Long tap on list to select an appliction for BackUp");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });

                            builder.show();
                        }
                    }
                });

            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // The action mode opens with one row checked, so the title starts at "1 Selected".
                // No menu items are inflated, and returning true lets the mode start.
                actionMode.setTitle("1 Selected");

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {


            }
        });
        return  v;
    }

    /**
     * Loads system app records off the UI thread into its own list and moves them into
     * systemApplist only on the UI thread, so the shown list is not changed from the background.
     */
    class LoadData extends AsyncTask<Void,Void,Void>
    {
        ProgressDialog pd;
        ArrayList<viewHolder> loaded = new ArrayList<viewHolder>();

        @Override
        protected void onPreExecute() {
            pd=new ProgressDialog(context);
            // The back button may close the dialog but outside touches do not; closing it does not
            // stop the load.
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Loading...");
            pd.show();
            systemApplist.clear();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Any exception is swallowed, so a failed load yields whatever records were added
                // before it.
                getSystemApps(loaded);
            }
            catch (Exception e)
            {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Replaces both lists from the fresh load: systemApplist for display and
            // listItemsResult as the unfiltered base for search.
            systemApplist.clear();
            systemApplist.addAll(loaded);
            Log.e("appsize", String.valueOf(systemApplist.size()));
            listItemsResult.clear();
            listItemsResult.addAll(systemApplist);
            // Sets a new adapter over the same systemApplist. The adapter field used by search is
            // left unchanged and still wraps the same list.
            SystemListAdapter adapter=new SystemListAdapter(getActivity(), R.layout.applist_raw,systemApplist);
            grid.setAdapter(adapter);
            pd.dismiss();
        }
    }
    /**
     * Reads every installed package, sorted by display label, and adds a record for each one
     * marked as a system app. An exception inside the loop ends it, keeping the records already
     * added.
     */
    private void getSystemApps(ArrayList<viewHolder> loaded) {
        apps  = getActivity().getPackageManager().getInstalledApplications(0);
        Collections.sort(apps,   new ApplicationInfo.DisplayNameComparator(getActivity().getPackageManager()));
        try {
            Iterator<ApplicationInfo> i = apps.iterator();
            while (i.hasNext()) {
                ApplicationInfo n = i.next();
                // Bit test on the flags: a non-zero result means the package carries FLAG_SYSTEM.
                if ((n.flags&ApplicationInfo.FLAG_SYSTEM)>0) {
                    viewHolder temp = new viewHolder();
                    try {
                        pInfo = getActivity().getPackageManager().getPackageInfo(n.packageName, PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // publicSourceDir is the APK on disk; its length gives the size below.
                    File f = new File(n.publicSourceDir);
                    temp.appImg = n.loadIcon(getActivity().getPackageManager());
                    temp.appPackageName = n.packageName;
                    temp.appPath = n.sourceDir;
                    temp.appName = n.loadLabel(getActivity().getPackageManager()).toString();
                    temp.appVersion = pInfo.versionName;
                    // Size in MB, rounded to two decimals
                    int size = (int) f.length();
                    // Worked example: 3,000,000 bytes gives 2929 KB by integer division, then
                    // 2.8603… MB as a float, then 286 after multiplying by 100 and rounding, so
                    // the result is 2.86 MB.
                    int size1 = size / 1024;
                    float actSize = (float) size1 / 1024;
                    int finalsize = Math.round(actSize * 100);
                    temp.appSize = (float) (finalsize / 100.0);
                    long firstInstallTime = pInfo.firstInstallTime;
                    // Formats in the default time zone as day/month/year followed by 24-hour time.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    String date = simpleDateFormat.format(new Date(firstInstallTime));
                    temp.appInstalldate = date;
                    loaded.add(temp);
                    // The record is already in the list, but it is the same object, so it still
                    // receives the permissions.
                    temp.appPermissions = pInfo.requestedPermissions;
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Plain data record for one app, filled in getSystemApps and read by getView and the details
     * popup; it holds no views.
     */
    public class viewHolder
    {
        Drawable appImg;
        String appName;
        String appVersion;
        float appSize;
        String appPackageName;
        String appInstalldate;
        String[] appPermissions;
        String appPath;
    }

    public class SystemListAdapter extends ArrayAdapter<viewHolder>
    {
        public SystemListAdapter(Context context, int textViewResourceId,ArrayList<viewHolder> objects)
        {
            super(context, textViewResourceId, objects);


        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row view is inflated on every call; convertView is not reused.
            LayoutInflater inflater =  getActivity().getLayoutInflater();//get the layoutinflater.
            View v=inflater.inflate(R.layout.applist_raw, null);//inflate the view
            final viewHolder holder;

            //Declare and initialise.
            holder=systemApplist.get(position);

            TextView txtName=v.findViewById(R.id.txtAppName);
            TextView txtVersion=v.findViewById(R.id.txtAppVersionName);
            TextView txtSize=v.findViewById(R.id.txtAppSize);
            TextView txtInstalldate=v.findViewById(R.id.txtAppInstalleddate);
            ImageView img=v.findViewById(R.id.imgApp);

            img.setImageDrawable(holder.appImg);
            txtName.setText(holder.appName);
            txtVersion.setText("v"+holder.appVersion);
            txtSize.setText(String.valueOf(holder.appSize)+" MB");
            txtInstalldate.setText(holder.appInstalldate);

            // Wrapping the row in a Checkable lets the ListView mark checked rows, and
            // CheckableLayout shows that mark by swapping its background.
            CheckableLayout l=new CheckableLayout(getActivity());
            l.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            l.addView(v);

            return l;
        }
        /**
         * Rebuilds systemApplist from listItemsResult. An empty query restores every row;
         * otherwise only rows whose name contains the query, ignoring case in the default locale,
         * are kept, so "cam" keeps "Camera".
         */
        public  void filter(String charText)
        {

            System.out.println("search:"+charText);
            String charText1 = charText.toLowerCase(Locale.getDefault());
            systemApplist.clear();
            if (charText1.length() == 0) {
                systemApplist.addAll(listItemsResult);
                System.out.println("listSize1:"+systemApplist.size());
            } else {
                for (viewHolder m : listItemsResult) {
                    if (m.appName.toLowerCase(Locale.getDefault()).contains(charText1)) {
                        systemApplist.add(m);
                    }
                }
                System.out.println("listSize2:"+systemApplist.size());
            }
            // The backing list was changed in place, so the adapter must be told to redraw.
            notifyDataSetChanged();
        }

    }


    /**
     * Row container that stores a checked flag and shows it as a background, which lets the
     * ListView's choice modes highlight selected rows.
     */
    public class CheckableLayout extends FrameLayout implements Checkable {
        private boolean mChecked;

        public CheckableLayout(Context context) {
            super(context);
        }

        @SuppressWarnings("deprecation")
        public void setChecked(boolean checked) {
            mChecked = checked;
            // Checked rows get the appbg_selected drawable; unchecking removes the background.
            setBackgroundDrawable(checked ? getResources().getDrawable(
                    R.drawable.appbg_selected) : null);
        }

        public boolean isChecked() {
            return mChecked;
        }

        public void toggle() {
            setChecked(!mChecked);
        }

    }

    /**
     * Copies the APK at applocation into backupFolder as appname plus ".apk". It returns true only
     * when the whole copy finished; any exception is printed and gives false.
     */
    private boolean backupApp(String appname,String applocation)
    {
        try {
            File source = new File(applocation);
            if (!backupFolder.exists()) {
                // mkdir creates a single level, so it relies on the external storage root already
                // existing.
                backupFolder.mkdir();
                Log.e("error", "dir. created");
            } else {
                Log.e("error", "dir. already exists");
            }
            File dstFile = new File(backupFolder, appname+".apk");
            // An existing file of the same name is kept and then overwritten, because
            // FileOutputStream truncates it when it opens.
            dstFile.createNewFile();
            // Both streams close on leaving the block, even when the copy throws.
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(dstFile)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // len bytes actually read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            System.out.println("File copied.");
            return true;


        } catch (FileNotFoundException ex) {
            System.out.println(ex.getMessage() + " in the specified directory.");
        } catch (IOException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Backs up every checked row off the UI thread, then shows a success or failure dialog.
     */
    class BackupData extends AsyncTask<Void,Void,Void>
    {

        ProgressDialog pd;
        /**
         * Set when any single copy fails, so one failure among many still reports failure.
         */
        boolean failed;
        @Override
        protected void onPreExecute() {
            pd=new ProgressDialog(context);
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Loading...");
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Positions are read when the task runs, so the selection must still be active at that
            // point.
            SparseBooleanArray checkedPositions=grid.getCheckedItemPositions();
            for (int i = 0; i < checkedPositions.size(); i++) {
                // Entries of unchecked items stay in the array with a false value
                if (!checkedPositions.valueAt(i)) {
                    continue;
                }
                int position=checkedPositions.keyAt(i);

                backupItem=(viewHolder)grid.getItemAtPosition(position);
                if (!backupApp(backupItem.appName,backupItem.appPath)) {
                    failed = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Turning the choice mode off and back on ends the action mode and clears the checked
            // rows once the backup is done.
            grid.setChoiceMode(ListView.CHOICE_MODE_NONE);
            if (failed) {
                new AlertDialog.Builder(context).setTitle("Backup Failed")
                        .setMessage("Some APKs could not be saved in SuperUtilities folder")
                        .setPositiveButton("OK", null).show();
            } else {
                backupDialog.show();
            }
            grid.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            pd.dismiss();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A return with request code 0 and a canceled result reloads the list.
        if(requestCode==0 && resultCode==Activity.RESULT_CANCELED)
        {
            refresh.onRefresh();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the search menu with the activity's inflater and connects the SearchView to the
        // activity's searchable configuration.
        getActivity().getMenuInflater().inflate(R.menu.menu_search,menu);
        SearchManager searchManager=(SearchManager)getActivity().getSystemService(getActivity().SEARCH_SERVICE);
        searchView=(SearchView)menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint("Search App");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                // After clearing focus, returning false leaves the SearchView's default submit
                // handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each query change filters the list live. The adapter is set on the grid again
                // because LoadData may have replaced it with its own.
                adapter.filter(s);
                grid.setAdapter(adapter);
                return false;
            }
        });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);


    }

    /**
     * Requests one banner. The view becomes visible only once an ad has loaded, so until then it
     * keeps the visibility set in its layout.
     */
    private void loadBannerAd() {
        AdRequest adRequestBanner = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequestBanner);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

}
