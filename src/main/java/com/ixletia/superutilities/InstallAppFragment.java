/*
 * Lists the apps the user installed, shows details for one app, and lets the user select several
 * apps to uninstall or to back up as APK copies. LoadData reads the installed packages off the UI
 * thread through getUserApp into a fresh list. It then moves them into userApplist, which the list
 * adapters display, and copies them to listItemsResult so that search can filter from the full
 * set. A long tap starts multi-select mode, and each change to the selection rebinds the two
 * buttons so they act on the checked rows. Uninstall sends one system uninstall request per
 * checked app, backup runs BackupData, which copies each APK through backupApp, and a cancelled
 * uninstall result reloads the list through the refresh callback.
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.List;
import java.util.Locale;

public class InstallAppFragment extends Fragment {

    /**
     * At first both buttons only show a hint dialog; onItemCheckedStateChanged replaces their
     * listeners once a row is checked.
     */
    Button btnAppUnistall, btnAppBackup;
    SearchView searchView;
    UserListAdapter adapter;
    ListView grid;
    /**
     * Rows currently shown. The adapters are built over this same list object, and filter and
     * LoadData rewrite it in place rather than replacing it.
     */
    ArrayList<viewHolder> userApplist = new ArrayList<viewHolder>();
    /**
     * Full result of the last load. filter reads only from here, so clearing userApplist for a
     * narrow query never loses rows.
     */
    ArrayList<viewHolder> listItemsResult = new ArrayList<viewHolder>();
    /**
     * Reassigned for each app inside getUserApp on the background thread; it holds whichever
     * package was read last.
     */
    PackageInfo pInfo = null;
    Context context;
    SessionManager session;
    File backupFolder;
    /**
     * Every installed application from the last load, system apps included, sorted by label.
     */
    List<ApplicationInfo> apps;
    /**
     * Row most recently resolved from a checked position; both the backup button listener and
     * BackupData write it.
     */
    viewHolder v_backup;
    /**
     * Success dialog built once here and shown by BackupData only when no copy failed.
     */
    AlertDialog.Builder backupDialog;
    /**
     * Callback used by onActivityResult to clear the selection and reload after an uninstall
     * screen returns.
     */
    RefreshApplistinterface refresh;
    Dialog popupDialog;
    private AdView mAdView;
    private SessionManager sessionManager;
    /**
     * Number of checked rows, refreshed on every check change and used for the action mode title.
     */
    private int selectCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_system_app, container, false);
        setHasOptionsMenu(true);
        context = getActivity();
        session = new SessionManager(context);
        grid = v.findViewById(R.id.listView1);
        btnAppUnistall = v.findViewById(R.id.btnAppUnistall);
        btnAppBackup = v.findViewById(R.id.btnAppBackup);
        adapter = new UserListAdapter(getActivity(), R.layout.applist_raw, userApplist);
        // Backup target on external storage; backupApp creates it on first use if it is missing.
        backupFolder = new File(Environment.getExternalStorageDirectory() + "/SuperUtilities/");

        // Shown again after every fully successful backup, so it is configured once instead of per
        // run.
        backupDialog = new AlertDialog.Builder(getActivity());
        backupDialog.setTitle("Backup Successful");
        backupDialog.setMessage("APKs are saved in SuperUtilities folder in phone memory");
        backupDialog.setPositiveButton("OK", null);


        mAdView = v.findViewById(R.id.adView);
        // The banner is requested only when the session reports ads as enabled; otherwise the ad
        // view keeps its layout state.
        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isAds()) {
            loadBannerAd();
        }


        // Placeholder behaviour before anything is selected: tells the user to long tap a row
        // first.
        btnAppUnistall.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder unistallDialog = new AlertDialog.Builder(getActivity());
                unistallDialog.setTitle("For Uninstall");
                unistallDialog.setMessage("Long tap on list to select an appliction for uninstall");
                unistallDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                unistallDialog.show();
            }
        });
        //Perform backup action
        btnAppBackup.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder backupDialog = new AlertDialog.Builder(getActivity());
                backupDialog.setTitle("For Backup");
                backupDialog.setMessage("Long tap on list to select an appliction for backup");
                backupDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                backupDialog.show();
            }
        });
        // Invoked after an uninstall screen closes, so the list reflects apps that may have been
        // removed.
        refresh = new RefreshApplistinterface() {

            @Override
            public void onRefresh() {
                // Switching the choice mode to none and back ends any open selection mode and
                // clears the checked rows before the reload.
                grid.setChoiceMode(ListView.CHOICE_MODE_NONE);
                grid.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                // Puts the field adapter back, which also undoes a filtered view the search box
                // may have left on the list.
                grid.setAdapter(adapter);
                new LoadData().execute();            }
        };

        // First load of the app list when the view is created.
        new LoadData().execute();

        // A short tap opens a details popup; long taps go to the multi-choice listener instead.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes userApplist, the list every adapter shows, so it stays
                // correct when the list is filtered.
                final viewHolder app = userApplist.get(position);


                LayoutInflater inflater = getActivity().getLayoutInflater();
                View viewDetails = inflater.inflate(R.layout.app_details_popup, null);
                popupDialog = new Dialog(context);
                popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popupDialog.setContentView(viewDetails);
                popupDialog.show();
                View viewTop = viewDetails.findViewById(R.id.viewPopup);
                TextView txt_name = viewDetails.findViewById(R.id.txtAppdetailsAppname);
                TextView txt_size = viewDetails.findViewById(R.id.txtAppdetailsSize);
                TextView txt_install_time = viewDetails.findViewById(R.id.txtAppdetailsInstalltime);
                TextView txt_package = viewDetails.findViewById(R.id.txtAppdetailsPackage);
                TextView txt_apk_path = viewDetails.findViewById(R.id.txtAppdetailsPath);
                ImageView img = viewDetails.findViewById(R.id.imgAppdetails);
                Button btn_show_details = viewDetails.findViewById(R.id.btnAppdetailsShowdetails);
                Button btn_open = viewDetails.findViewById(R.id.btnAppdetailsOpen);
                Button btn_search_market = viewDetails.findViewById(R.id.btnAppdetailsSearchMarket);

                txt_name.setText(app.appName);
                // appSize is already in megabytes with two decimals, so only the unit is appended.
                txt_size.setText(String.valueOf(app.appSize + " " + "MB"));
                txt_install_time.setText(app.appInstalldate);
                txt_package.setText(app.appPackageName);
                txt_apk_path.setText(app.appPath);
                img.setImageDrawable(app.appImg);
                btn_show_details.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the system settings page for this package, where the user can
                        // force stop it, clear its data and so on.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + app.appPackageName));
                        startActivity(intent);

                        popupDialog.dismiss();
                    }


                });

                btn_open.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // getLaunchIntentForPackage returns null for a package with no launcher
                        // activity; the catch closes the popup if that null leads to a
                        // NullPointerException.
                        try {
                            PackageManager pm = getActivity().getPackageManager();
                            Intent intent = pm.getLaunchIntentForPackage(app.appPackageName);
                            startActivity(intent);
                            popupDialog.dismiss();
                        } catch (NullPointerException ex) {
                            popupDialog.dismiss();
                            ex.printStackTrace();
                        }
                    }
                });
                btn_search_market.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent market_intent = new Intent
                                (Intent.ACTION_VIEW,
                                        Uri.parse
                                                ("market://details?id=" + app.appPackageName));
                        // Adds FLAG_ACTIVITY_NEW_TASK so the store page opens in its own task.
                        market_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(market_intent);
                        popupDialog.dismiss();

                    }
                });

            }
        });
        // MULTIPLE_MODAL makes a long tap start an action mode with checkable rows and routes
        // check changes to the listener below.
        grid.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        grid.setMultiChoiceModeListener(new ListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                  boolean checked) {

                // For example, checking a third row gives 3 and the title "3 Selected"; one
                // checked row takes the singular branch.
                selectCount = grid.getCheckedItemCount();
                if (selectCount != 1) {

                    mode.setTitle(selectCount + " Selected");
                } else
                    mode.setTitle("1 Selected");


                // Rebinds both buttons on every check change so that, from the first selection on,
                // they act on the checked rows instead of showing the hint.
                btnAppUnistall.setOnClickListener(new Button.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Keys are list positions; an entry remains with a false value after its
                        // row is unchecked, which is why the loop skips false values.
                        SparseBooleanArray checked = grid.getCheckedItemPositions();
                        for (int i = 0; i < checked.size(); i++) {
                            // Unchecked rows stay in the array with a false value.
                            if (!checked.valueAt(i)) {
                                continue;
                            }
                            int pos = checked.keyAt(i);
                            // Resolves the row through the current adapter, so it matches what the
                            // user sees even after filtering.
                            viewHolder v = (viewHolder) grid.getItemAtPosition(pos);
                            Log.e("tag", v.appPackageName);
                            Intent intent = new Intent(Intent.ACTION_DELETE,
                                    Uri.parse("package:" + v.appPackageName));
                            // Request code 0 is what onActivityResult checks before reloading.
                            // Each checked app opens its own uninstall screen.
                            startActivityForResult(intent, 0);
                        }
                        // The hint appears only when the array holds no entries at all.
                        if (checked.size() == 0) {
                            AlertDialog.Builder unistallDialog = new AlertDialog.Builder(getActivity());
                            unistallDialog.setTitle("For Uninstall");
                            unistallDialog.setMessage("Long tap on list to select an appliction for Uninstall");
                            unistallDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            unistallDialog.show();
                        }

                    }
                });
                //Perform backup action
                btnAppBackup.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SparseBooleanArray checked = grid.getCheckedItemPositions();
                        for (int i = 0; i < checked.size(); i++) {
                            // BackupData takes no arguments; in doInBackground it reads the
                            // checked positions from grid itself and overwrites v_backup there.
                            int pos = checked.keyAt(i);
                            System.out.println("backup:" + pos);
                            v_backup = (viewHolder) grid.getItemAtPosition(pos);

                            new BackupData().execute();
                        }
                        if (checked.size() == 0) {

                            AlertDialog.Builder backupDialog = new AlertDialog.Builder(getActivity());
                            backupDialog.setTitle("For Backup");
                            backupDialog.setMessage("Long tap on list to select an appliction for backup");
                            backupDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            backupDialog.show();
                        }
                    }
                });

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true lets the action mode start; it has no menu items, so only the two
                // buttons act on the selection.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Sets the title when the mode starts; later changes are handled in
                // onItemCheckedStateChanged.
                mode.setTitle("1 Selected");
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {


            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem mi) {
                return true;
            }
        });
        return v;
    }


    /**
     * Row wrapper that the list can mark as checked. ListView calls setChecked on Checkable row
     * views, so the selected background follows the check state.
     */
    public class CheckableLayout extends FrameLayout implements Checkable {
        private boolean mChecked;

        public CheckableLayout(Context context) {
            super(context);
        }

        public void setChecked(boolean checked) {
            mChecked = checked;
            // A checked row gets the selected background; an unchecked row has no background.
            setBackgroundDrawable(checked ? getResources().getDrawable(R.drawable.appbg_selected) : null); // change the checked indicator image here
        }

        public boolean isChecked() {
            return mChecked;
        }

        public void toggle() {
            setChecked(!mChecked);
        }
    }

    /**
     * Adapter over userApplist that draws one row per app and filters rows by name.
     */
    public class UserListAdapter extends ArrayAdapter<viewHolder> {

        public UserListAdapter(Context context, int textViewResourceId,
                               ArrayList<viewHolder> objects) {
            super(context, textViewResourceId, objects);

        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // A new row is inflated on every call; convertView is not reused.
            convertView = inflater.inflate(R.layout.applist_raw, null);
            // Reads from userApplist directly; this is the same list given to the super
            // constructor, so positions agree with getItem.
            viewHolder m = userApplist.get(position);
            TextView appName = convertView
                    .findViewById(R.id.txtAppName);
            TextView appVersion = convertView
                    .findViewById(R.id.txtAppVersionName);
            TextView appsize = convertView
                    .findViewById(R.id.txtAppSize);
            TextView appInstall = convertView
                    .findViewById(R.id.txtAppInstalleddate);

            ImageView appimg = convertView
                    .findViewById(R.id.imgApp);
            appimg.setImageDrawable(m.appImg);
            appName.setText(m.appName);
            appVersion.setText("v" + m.appVersion);
            appsize.setText(String.valueOf(m.appSize) + " " + "MB");
            appInstall.setText(m.appInstalldate);

            // The wrapper, not the inflated row, is what the list sees, so check state drives its
            // background.
            CheckableLayout l = new CheckableLayout(getActivity());
            l.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            l.addView(convertView);

            return l;
        }

        /**
         * Case-insensitive substring match on the app label. For example, "CH" becomes "ch" and
         * keeps a row labelled "Chrome" but drops "Maps".
         */
        public void filter(String charText) {

            System.out.println("search:" + charText);
            charText = charText.toLowerCase(Locale.getDefault());
            userApplist.clear();
            // An empty query restores every row from the last load.
            if (charText.length() == 0) {
                userApplist.addAll(listItemsResult);

                System.out.println("listSize1:" + userApplist.size());
            } else {
                for (viewHolder wp : listItemsResult) {
                    if (wp.appName.toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        userApplist.add(wp);
                    }
                }
                System.out.println("listSize2:" + userApplist.size());
            }
            // Notifies any list that shows this adapter; onQueryTextChange also reattaches it to
            // the grid.
            notifyDataSetChanged();
        }
    }

    /**
     * Loads the user app list in the background while a progress dialog is shown, then publishes
     * it on the UI thread.
     */
    class LoadData extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        /**
         * Filled only by this task, so the shared lists are not touched from the background
         * thread.
         */
        ArrayList<viewHolder> loaded = new ArrayList<viewHolder>();

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(context);
            pd.setMessage("Loading...");
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            // Cleared on the UI thread while getUserApp fills this task's own list in the
            // background; onPostExecute moves those rows in, so a reload never appends to the old
            // rows.
            userApplist.clear();
            adapter.notifyDataSetChanged();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // Any exception is dropped, and the rows added before it are still shown by
                // onPostExecute.
                getUserApp(loaded);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Cleared again because search could have refilled userApplist while the task was
            // running.
            userApplist.clear();
            userApplist.addAll(loaded);
            Log.e("appsize", String.valueOf(userApplist.size()));
            // Snapshot of the full result for filter to read from.
            listItemsResult.clear();
            listItemsResult.addAll(userApplist);
            // New adapter over the same userApplist, so the field adapter used by search still
            // reads the same rows.
            UserListAdapter adapter1 = new UserListAdapter(getActivity(),
                    R.layout.applist_raw, userApplist);
            grid.setAdapter(adapter1);
            pd.dismiss();
        }
    }

    /**
     * Copies the APK of each checked app into the backup folder and then reports success or
     * failure once.
     */
    class BackupData extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        /**
         * Set when any single copy fails; one failure gives the failure dialog even if other
         * copies succeeded.
         */
        boolean failed;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(context);
            pd.setCancelable(true);
            pd.setMessage("Loading...");
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the live check state from the background thread; unchecked entries stay in the
            // array with false values.
            SparseBooleanArray checked = grid.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                // Unchecked rows stay in the array with a false value.
                if (!checked.valueAt(i)) {
                    continue;
                }
                int pos = checked.keyAt(i);
                System.out.println("backup:" + pos);
                v_backup = (viewHolder) grid.getItemAtPosition(pos);

                // Copies using the app label as the file name, so two apps with the same label
                // write to the same file.
                if (!backupApp(v_backup.appName, v_backup.appPath)) {
                    failed = true;
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Switching the choice mode to none and back clears the selection and ends the action
            // mode after the backup.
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

    /**
     * Plain record of one app's display and backup data, filled in getUserApp.
     */
    public class viewHolder {
        float appSize;
        String appPackageName;
        String appName, appVersion;
        String appInstalldate;
        Drawable appImg;
        String appPath;
        String[] appPermissions;

    }

    /**
     * Fills loaded with apps whose FLAG_SYSTEM bit is clear, in display-label order. It runs on
     * the LoadData background thread.
     */
    protected void getUserApp(ArrayList<viewHolder> loaded) {
        // Flag 0 requests no extra data; each entry still has flags, paths and names.
        apps = getActivity().getPackageManager().getInstalledApplications(0);

        // Sorts by the label the launcher shows, so rows appear in alphabetical display order.
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(getActivity()
                .getPackageManager()));

        for (ApplicationInfo externalapps : apps) {

            // Keeps only apps without the FLAG_SYSTEM bit, which leaves user-installed apps.
            if ((externalapps.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

                viewHolder viewHolder = new viewHolder();
                try {
                    // Needed for the version name, first install time and requested permissions;
                    // on NameNotFoundException pInfo keeps the previous app's value.
                    pInfo = getActivity().getPackageManager().getPackageInfo(
                            externalapps.packageName,
                            PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Used only to read the APK's byte length for the size column.
                File file = new File(externalapps.publicSourceDir);
                viewHolder.appImg = externalapps.loadIcon(getActivity()
                        .getPackageManager());
                viewHolder.appPackageName = externalapps.packageName;
                viewHolder.appPath = externalapps.sourceDir;
                viewHolder.appName = externalapps.loadLabel(
                        getActivity().getPackageManager()).toString();
                viewHolder.appVersion = pInfo.versionName;
                // size in MB, rounded to two decimals
                viewHolder.appSize = (float) (Math.round(
                        (int) file.length() / 1024 / 1024.0f * 100.0f) / 100.0);

                long timeInMillis = pInfo.firstInstallTime;
                // Day/month/year with a 24-hour time, formatted in the device's default time zone.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                viewHolder.appInstalldate = df.format(new Date(timeInMillis));
                loaded.add(viewHolder);
                viewHolder.appPermissions = pInfo.requestedPermissions;

            }

        }

    }

    /**
     * Copies the APK at path to name plus ".apk" in backupFolder. Returns true only when the whole
     * copy finishes; any exception is printed and gives false.
     */
    private boolean backupApp(String name, String path) {
        try {
            File source = new File(path);
            if (!backupFolder.exists()) {
                // mkdir creates only the last directory level, and its return value is not
                // checked; a failure shows up as an exception when the file is opened.
                backupFolder.mkdir();
                Log.e("error", "dir. created");
            } else {
                Log.e("error", "dir. already exists");
            }
            File dstFile = new File(backupFolder, name + ".apk");
            // createNewFile does nothing if the file already exists, and FileOutputStream then
            // truncates it, so an earlier backup with the same name is overwritten.
            dstFile.createNewFile();

            //copy file to destination
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(dstFile)) {

                // Copies in 1 KB chunks until read returns -1 at end of file; try-with-resources
                // closes both streams even when a copy fails.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            System.out.println("File copied." + name);
            return true;
        } catch (FileNotFoundException ex) {
            System.out.println(ex.getMessage() + " in the specified directory.");
        } catch (IOException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Reached only through one of the catch blocks.
        return false;
    }


    /**
     * Receives the results of the uninstall screens started from the selection listener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one used for the uninstall intents. One uninstall screen opens
        // per checked app, so this can trigger a reload once for each.
        if (requestCode == 0 && resultCode == Activity.RESULT_CANCELED) {

            refresh.onRefresh();


        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflates the menu that holds the search action; setHasOptionsMenu in onCreateView makes
        // this callback run.
        getActivity().getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(
                Context.SEARCH_SERVICE);
        // Assumes the menu item uses the support SearchView as its action view; otherwise the cast
        // fails.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));


        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                .getComponentName()));
        searchView.setQueryHint("Search App");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String arg0) {
                searchView.clearFocus();
                // Returning false leaves submit handling to the SearchView; only the keyboard
                // focus is dropped here.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, then reattaches the field adapter, because LoadData
                // may have left a different adapter on the list.
                adapter.filter(newText);
                grid.setAdapter(adapter);
                return false;
            }

        });
    }

    /**
     * Requests one banner ad and keeps the view hidden until an ad arrives.
     */
    private void loadBannerAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Made visible only on a successful load, so a failed request leaves no empty
                // banner space.
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

}
