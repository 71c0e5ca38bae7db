/*
 * Lists the storage devices that can be scanned and starts a scan on the one the user picks.
 * scanDevices resets the views, then runs the mount command on a background thread. That thread
 * keeps lines whose filesystem type looks supported, measures each device through DiskImage, moves
 * likely card, data and USB entries to the front of the shared devices list, and calls
 * notifyScanDone on the application. This activity is registered as a listener only between
 * onResume and onPause, and onScanDone rebuilds the rows from the list. Tapping a row opens a
 * file-type dialog whose OK button checks the selection and starts DigDeeperActivity with the
 * device path and mount point.
 */
package com.dorvivio.diskdiggerpro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivio.diskdiggerpro.disk.DiskImage;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;
import com.dorvivio.diskdiggerpro.disk.StorageRefresher;
import com.dorvivio.diskdiggerpro.license.LicenseStore;
import com.dorvivio.diskdiggerpro.scan.FileType;
import com.recover.formattedsdcardgk.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.gd.bl.ActivityHook;

/**
 * Of the ScanListener callbacks, only onScanDone, showToast and showNotRootedDialog do any work
 * here. Events sent while the activity is paused are not received, because the listener is removed
 * in onPause.
 */
public class DiskDiggerActivity extends AppCompatActivity implements ScanListener {

    //**********************************************************************************************
    // Local variables
    //**********************************************************************************************

    private final String logTag = "DiskDiggerActivity";

    // application
    private DiskDiggerApplication getApp() {return DiskDiggerApplication.getInstance();}

    // views
    private TextView statusText;
    private TextView licenseText;
    private View sdCardMessageContainer;
    private View notRootedView;
    private TextView rootInfoText;
    private ProgressBar progressBar;
    private ViewGroup deviceContainer;

    // devices
    private final List<DeviceEntry> devices = new ArrayList<>();

    // scanning
    private boolean scanning = false;
    /**
     * Written by the scanning thread when any mount point contains sdcard, microsd, usbdrive or
     * media_rw. onScanDone then uses it to show or hide the card message.
     */
    private boolean sdCardFound = false;

    //**********************************************************************************************
    // Private classes
    //**********************************************************************************************

    private class DeviceEntry {
        String path; // /dev/path/to/device
        /**
         * The mount point, used for the row text, for the icon and subtitle choice, for sorting,
         * and as the mount extra.
         */
        String label;
        /**
         * The value returned by DiskImage.getSize, passed to DiskUtils.formatSize for display.
         */
        long size;

        DeviceEntry(String path, String label, long size) {
            this.path = path;
            this.label = label;
            this.size = size;
        }
    }

    //**********************************************************************************************
    // Lifecycle overrides
    //**********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ActivityHook.attach(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        disableHardwareMenuKey(this);

        // status text
        statusText = findViewById(R.id.txtScanDevice);

        sdCardMessageContainer = findViewById(R.id.sd_card_message_container);
        TextView textView = findViewById(R.id.sd_card_message_text);
        // Html.fromHtml turns the resource's markup into styled text, and LinkMovementMethod makes
        // the links in it respond to taps.
        textView.setText(Html.fromHtml(getString(R.string.sd_card_message)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // not rooted
        notRootedView = findViewById(R.id.viewNotRooted);
        // Stays hidden until onScanDone finds an empty device list.
        notRootedView.setVisibility(View.INVISIBLE);

        textView = findViewById(R.id.not_rooted_text);
        textView.setText(Html.fromHtml(getString(R.string.str_notrooted)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // root info
        rootInfoText = findViewById(R.id.txtWhatIsRooted);
        rootInfoText.setVisibility(View.INVISIBLE);
        rootInfoText.setText(Html.fromHtml(getString(R.string.str_rootmean)));
        rootInfoText.setOnClickListener(v -> {
            // If no installed app handles the VIEW intent, a toast is shown instead of letting the
            // exception escape.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://recovery-tool.example/root"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(v.getContext(), R.string.no_browser_app, Toast.LENGTH_LONG).show();
            }
        });

        // what's this
        findViewById(R.id.txtSimpleWhatsThis).setOnClickListener(v -> DialogHelper.showWhatsThis(DiskDiggerActivity.this));

        // license
        licenseText = findViewById(R.id.txtReadLicense);
        licenseText.setText(Html.fromHtml(getString(R.string.str_readlicense)));
        licenseText.setOnClickListener(v -> showLicenseDialog());
        updateLicenseVisibility();

        // make links clickable
        statusText.setMovementMethod(new DiskUtils.LinkMovement(link -> DialogHelper.showDeviceSelectHelp(DiskDiggerActivity.this)));

        // progress bar
        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.INVISIBLE);

        // device list
        deviceContainer = findViewById(R.id.lstDevices);

        // advanced scan
        findViewById(R.id.btnScanNoRoot).setOnClickListener(view -> {
            // non-rooted scan
            getApp().minSizeEnabled = true;
            getApp().minSize = 10000L;
            getApp().setScanComplete(false);
            Intent myIntent = new Intent(DiskDiggerActivity.this, DigDeeperActivity.class);
            myIntent.putExtra("device", "");
            myIntent.putExtra("mount", "");
            startActivity(myIntent);
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // wait until everyone's happy
        deviceContainer.post(() -> {
            if (getApp().isScanning()) {
                startActivity(new Intent(DiskDiggerActivity.this, DigDeeperActivity.class));
            } else {
                scanDevices();
            }
        });

        getApp().setInitialized(true);
    }

    /**
     * Uses reflection to force ViewConfiguration's sHasPermanentMenuKey to false, so the toolbar
     * shows an overflow menu even on devices that have a hardware menu key. The field is static,
     * so the config instance passed to setBoolean does not matter. Any exception, such as the
     * field being absent, is swallowed and leaves behavior unchanged.
     */
    public static void disableHardwareMenuKey(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (final Exception ignored) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Puts the application's scan percent back to 0 each time this screen starts.
        getApp().updateScanPercent(0, false);
    }

    @Override
    protected void onPause() {
        // Removing the listener before super.onPause pairs with addListener in onResume, so scan
        // callbacks reach this activity only while it is resumed.
        getApp().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getApp().addListener(this);

        // Closes this screen whenever isThumbsEnabled returns false at resume.
        if (!getApp().isThumbsEnabled()) {
            finish();
        }
    }

    //**********************************************************************************************
    // Menus
    //**********************************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_settings:
                DialogHelper.showSettings(DiskDiggerActivity.this);
                return true;
            case R.id.menu_about:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
            // Does nothing while a scan is running, because of the guard at the top of
            // scanDevices.
            case R.id.menu_refresh:
                scanDevices();
                return true;
            case R.id.menu_license:
                showLicenseDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //**********************************************************************************************
    // Local methods
    //**********************************************************************************************

    private void showLicenseDialog() {
        // After acceptance, the license link is hidden at once instead of waiting for the next
        // onCreate.
        DialogHelper.showLicenseAgreement(DiskDiggerActivity.this, (dialogInterface, i) -> {
            LicenseStore.setLicenseAccepted(true);
            updateLicenseVisibility();
        });
    }

    private void updateLicenseVisibility() {

        // GONE rather than INVISIBLE, so the link's space is freed once the license is accepted.
        licenseText.setVisibility(LicenseStore.isLicenseAccepted() ? View.GONE : View.VISIBLE);
    }

    private void clearDeviceList() {
        deviceContainer.removeAllViews();
    }

    /**
     * Appends rows without clearing, so callers empty the container first. Each row's tag is its
     * index in devices, which deviceClickListener reads back.
     */
    private void populateDeviceList() {
        synchronized (devices)
        {
            for (int i = 0; i < devices.size(); i++) {
                View v = getLayoutInflater().inflate(R.layout.item_device, deviceContainer, false);
                v.setTag(i);
                v.setClickable(true);
                v.setOnClickListener(deviceClickListener);

                TextView txtDevListItem = v.findViewById(R.id.txtDevListItem);
                TextView txtDevListSubtitle = v.findViewById(R.id.txtDevListSubtitle);
                ImageView imgDevListItem = v.findViewById(R.id.imgDevListItem);

                deviceContainer.addView(v);

                txtDevListItem.setText(devices.get(i).label + ", " + DiskUtils.formatSize(devices.get(i).size));

                // Lowercasing with a fixed locale keeps the matching the same in every device
                // language. The tests run in order, so a label containing both media_rw and /data
                // gets the external icon.
                String mplower = devices.get(i).label.toLowerCase(Locale.ENGLISH);

                if (mplower.contains("sdcard") || mplower.contains("microsd") || mplower.contains("media_rw")) {
                    imgDevListItem.setImageResource(R.drawable.media_flash);
                    txtDevListItem.setTypeface(null, Typeface.BOLD);
                    txtDevListSubtitle.setVisibility(View.VISIBLE);
                    txtDevListSubtitle.setText(getString(R.string.str_probably_external));
                } else if (mplower.contains("/data")) {
                    imgDevListItem.setImageResource(R.drawable.drive_data);
                    txtDevListItem.setTypeface(null, Typeface.BOLD);
                    txtDevListSubtitle.setVisibility(View.VISIBLE);
                    txtDevListSubtitle.setText(getString(R.string.str_probably_internal));
                } else if (mplower.contains("usbdrive")) {
                    imgDevListItem.setImageResource(R.drawable.media_flash);
                    txtDevListItem.setTypeface(null, Typeface.BOLD);
                    txtDevListSubtitle.setVisibility(View.VISIBLE);
                    txtDevListSubtitle.setText(getString(R.string.str_probably_usb));
                } else {
                    imgDevListItem.setImageResource(R.drawable.drive_harddisk);
                    txtDevListItem.setTypeface(null, Typeface.NORMAL);
                    txtDevListSubtitle.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs on the UI thread. It resets the list and status views, then hands the slow mount and
     * size probing to a worker thread.
     */
    private void scanDevices() {

        // The flag is set here and cleared only in onScanDone, so a refresh during a scan does
        // nothing.
        if (scanning) {
            return;
        }

        synchronized (devices) {
            devices.clear();
        }

        clearDeviceList();
        notRootedView.setVisibility(View.INVISIBLE);
        rootInfoText.setVisibility(View.INVISIBLE);
        statusText.setText(getString(R.string.str_looking_memory));
        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Set before the thread starts. onScanDone returns early while this flag is false, so it
        // must already be true when the result arrives.
        scanning = true;
        sdCardFound = false;

        // thread for scanning
        Thread getDevices = new Thread() {

            public void run() {

                // Parallel lists: index i of each comes from the same mount line, and the size
                // loop below relies on that pairing.
                List<String> devicecandidates = new ArrayList<>();
                List<String> mountpointcandidates = new ArrayList<>();
                Process mountprocess;
                BufferedReader procIn;

                // run mount
                try {

                    DiskDiggerApplication.log("Mount points:");

                    mountprocess = Runtime.getRuntime().exec("mount");
                    procIn = new BufferedReader(new InputStreamReader(mountprocess.getInputStream()));

                    // let it finish
                    Thread.sleep(250);
                    // After the first 250 ms, this loop makes at most twelve 100 ms sleeps, since
                    // it breaks when tries reaches 11 before the increment. If no output is ready
                    // by then, reading still goes ahead and readLine blocks until a line or end of
                    // stream arrives.
                    int tries = 0;
                    while (!procIn.ready()) {
                        // sleep for a bit to let "mount" finish running, so we don't
                        // start reading before mount has had a chance to write
                        // anything into the pipe
                        Thread.sleep(100);
                        // we've slept for 1 extra second. we probably don't need it.
                        if (tries++ > 10)
                            break;
                    }

                    // Reads to the end of the output, so lines written after a pause are read too.
                    while (true) {

                        // mount line
                        String line = procIn.readLine();
                        if (line == null)
                            break;

                        DiskDiggerApplication.log(line);

                        // split it
                        String[] parts = line.split("\\s+");

                        // valid?
                        if (parts != null && parts.length >= 3) {

                            // determine position
                            String device;
                            String mountpoint;
                            String fs;
                            // Handles two layouts. For "/dev/block/sda1 on /data type ext4 (rw)",
                            // fields 1 and 3 are on and type, giving device /dev/block/sda1, mount
                            // point /data and type ext4. Any other line with at least three fields
                            // takes fields 0, 1 and 2 in order, as in "/dev/block/sda1 /data ext4
                            // rw 0 0". The length check above 4 keeps parts[4] in range.
                            if (parts.length > 4 && parts[1].equals("on") && parts[3].equals("type")) {
                                device = parts[0];
                                mountpoint = parts[2];
                                fs = parts[4];
                            } else {
                                device = parts[0];
                                mountpoint = parts[1];
                                fs = parts[2];
                            }

                            // Lines whose type matches none of the substrings in
                            // isSupportedFilesystem are dropped before duplicates are counted, so
                            // they never use up a slot.
                            if (!isSupportedFilesystem(fs)) {
                                continue;
                            }

                            // Counts the earlier entries with the same device path. The first
                            // three mount lines for a device are kept with matches 0, 1 and 2. A
                            // fourth finds matches equal to 3 and is skipped.
                            int matches = 0;
                            for (String candidate : devicecandidates) {
                                if (candidate.equals(device))
                                    matches++;
                            }

                            if (matches > 2) {
                                DiskDiggerApplication.log("Skipping candidate: " + device);
                                continue;
                            }
                            
                            DiskDiggerApplication.log("Adding candidate: " + device);

                            devicecandidates.add(device);
                            mountpointcandidates.add(mountpoint);

                            Log.d(logTag, line);
                        }
                    }
                    // An exception anywhere in the reading jumps to the catch below. Candidates
                    // gathered before it are still measured by the size loop.
                    procIn.close();
                    mountprocess.destroy();

                    StorageRefresher.refresh(getApplicationContext());
                } catch (Exception e) {
                    DiskDiggerApplication.log("Error while reading mount points.");
                    DiskDiggerApplication.logError(e);
                    e.printStackTrace();
                }

                // loop over found devices and find out about their sizes
                for (int i = 0; i < devicecandidates.size(); i++) {
                    String dev = devicecandidates.get(i);
                    String devlabel = mountpointcandidates.get(i);

                    // The card flag is set from the mount point before the device is measured, so
                    // it stays set even if building the DiskImage then fails.
                    String mplower = devlabel.toLowerCase(Locale.ENGLISH);

                    if (mplower.contains("sdcard") || mplower.contains("microsd") ||
                            mplower.contains("usbdrive") || mplower.contains("media_rw")) {
                        sdCardFound = true;
                    }

                    try {
                        // A candidate whose DiskImage constructor or getSize throws is logged and
                        // left out of devices. The two candidate lists themselves are never
                        // changed here.
                        DiskImage disk = new DiskImage(dev, devlabel, false);

                        synchronized (devices) {
                            devices.add(new DeviceEntry(dev, devlabel, disk.getSize()));
                        }
                    } catch (Exception e) {
                        DiskDiggerApplication.log("Error reading properties of " + dev + ".");
                        DiskDiggerApplication.logError(e);

                        Log.e(logTag, "could not instantiate disk " + dev + ": " + e.getMessage());
                    }
                }

                // prioritize sdcard and data
                synchronized (devices) {

                    List<DeviceEntry> sdcards = new ArrayList<>();

                    for (int i = 0; i < devices.size(); i++) {
                        String mplower = devices.get(i).label.toLowerCase(Locale.ENGLISH);

                        // put "good" devices at the top of the list
                        if (mplower.contains("sdcard") || mplower.contains("microsd") || mplower.contains("/data") || mplower.contains("usbdrive") || mplower.contains("media_rw")) {
                            // After a removal, i is decremented so the entry that slid into slot i
                            // is tested next. Matching entries keep their relative order and go to
                            // the front, so [/system, /data, /sdcard] becomes [/data, /sdcard,
                            // /system].
                            DeviceEntry e = devices.remove(i);
                            sdcards.add(e);
                            i--;
                        }
                    }

                    devices.addAll(0, sdcards);
                }

                // This thread touches no views. The list is shown later in onScanDone.
                DiskDiggerActivity.this.getApp().notifyScanDone();

            }

            // A substring test on the lowercased type name, so vfat and exfat pass through fat,
            // and ext2, ext3 and ext4 pass through ext. Any other type whose name contains one of
            // these words also passes.
            private boolean isSupportedFilesystem(String fs) {
                String fslower = fs.toLowerCase(Locale.ROOT);
                return fslower.contains("fat") ||
                        fslower.contains("ext") ||
                        fslower.contains("ntfs") ||
                        fslower.contains("btrfs") ||
                        fslower.contains("yaffs") ||
                        fslower.contains("fuseblk") ||
                        fslower.contains("usbfs") ||
                        fslower.contains("iso9660") ||
                        fslower.contains("f2fs") ||
                        fslower.contains("hfs");
            }

        };

        getDevices.start();
    }

    /**
     * Each tap builds a new dialog whose list shows the application's file types through
     * FileTypeAdapter. The tapped row, and so the device, is read only when OK is pressed.
     */
    private View.OnClickListener deviceClickListener = view -> {
        View typesDlgView = getLayoutInflater().inflate(R.layout.dialog_file_types, null);
        RecyclerView fileTypesList = typesDlgView.findViewById(R.id.file_types_list);
        fileTypesList.setLayoutManager(new LinearLayoutManager(DiskDiggerActivity.this));
        fileTypesList.setAdapter(new FileTypeAdapter());

        new AlertDialog.Builder(DiskDiggerActivity.this)
                .setView(typesDlgView)
                .setNegativeButton(R.string.str_cancel, null)
                .setPositiveButton(R.string.str_ok, (dialogInterface, i) -> {

                    boolean isAnySelected = false;
                    boolean hasPro = false;
                    // Starts as a ceiling and drops to the smallest minimum size among selected
                    // types. minSizeEnabled becomes false only when a selected type has a minimum
                    // size of 0.
                    int minSizeForSelection = 10000000;

                    for (FileType fileType : getApp().getFileTypes()) {
                        if (fileType.isEnabled()) {

                            isAnySelected = true;

                            if (fileType.isProOnly()) {
                                hasPro = true;
                            }

                            if (fileType.getMinSize() < minSizeForSelection) {
                                minSizeForSelection = fileType.getMinSize();
                            }
                        }
                    }

                    // Set before the checks below, so it changes even when the handler then
                    // returns early. Traced: enabled types with minimums 500 and 0 end at 0, which
                    // turns the filter off. With 500 and 2000 the value ends at 500 and the filter
                    // stays on. With nothing enabled, the ceiling stays, the flag becomes true and
                    // the toast follows.
                    getApp().minSizeEnabled = (minSizeForSelection != 0);

                    if (!isAnySelected) {
                        getApp().showToast(getString(R.string.str_select_file_types), false);
                        return;
                    }

                    // If any enabled type is pro-only and isProVersion returns false, the get-pro
                    // dialog is shown and no activity is started.
                    if (hasPro && !getApp().isProVersion()) {
                        DialogHelper.showGetProDialog(DiskDiggerActivity.this, R.string.str_getpro2);
                        return;
                    }

                    // The scan-complete flag is cleared before each launch of DigDeeperActivity,
                    // both here and in the no-root button.
                    getApp().setScanComplete(false);

                    Intent myIntent = new Intent(DiskDiggerActivity.this, DigDeeperActivity.class);

                    synchronized (devices)
                    {
                        // The tag is the index the row had when populateDeviceList ran. Both
                        // extras read that same entry while holding the lock.
                        myIntent.putExtra("device", devices.get((Integer)view.getTag()).path);
                        myIntent.putExtra("mount", devices.get((Integer)view.getTag()).label);
                    }

                    dialogInterface.dismiss();

                    startActivity(myIntent);
                })
                .show();
    };

    //**********************************************************************************************
    // ScanListener callbacks
    //**********************************************************************************************

    @Override
    public void showToast(String message) {
        // The toast is built with the application context rather than this activity's.
        Toast.makeText(getApp(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showNotRootedDialog(String message) {

        // Dismissing the dialog in any way, not only with OK, finishes this activity.
        new AlertDialog.Builder(DiskDiggerActivity.this)
                .setTitle(R.string.str_error)
                .setMessage(R.string.str_notrooted_device)
                .setPositiveButton(R.string.str_ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();

    }

    /**
     * Reset, device-found and progress events need no handling on this screen.
     */
    @Override
    public void onScanReset() {}

    @Override
    public void onScanDeviceFound(String deviceName) {}

    @Override
    public void onScanProgress(float percentage) {}

    @Override
    public void onScanDone() {

        // Completion events are ignored unless this activity's own scanDevices has set the flag.
        if (!scanning)
            return;

        synchronized (devices) {
            // When the scan found nothing, the not-rooted panel and root info link replace the
            // status text. Otherwise the get-pro prompt may show and the select-device text
            // returns.
            if (devices.size() == 0) {
                statusText.setVisibility(View.GONE);
                notRootedView.setVisibility(View.VISIBLE);
                rootInfoText.setVisibility(View.VISIBLE);

            } else {

                // Shown after every scan that finds devices, as long as isProVersion() returns
                // false.
                if (!getApp().isProVersion()) {
                    DialogHelper.showGetProDialog(DiskDiggerActivity.this, R.string.str_getpro);
                }

                statusText.setText(Html.fromHtml(getString(R.string.str_selectdevice)));
                statusText.setVisibility(View.VISIBLE);
                notRootedView.setVisibility(View.INVISIBLE);
                rootInfoText.setVisibility(View.INVISIBLE);
            }

            // The rows are rebuilt from scratch inside the lock, so each tag index matches the
            // order the worker just sorted.
            clearDeviceList();
            populateDeviceList();
        }

        // Reads the flag the worker set during the size loop, which started from false in
        // scanDevices.
        sdCardMessageContainer.setVisibility(sdCardFound ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        // Cleared last, so another refresh is accepted only after the rows are built.
        scanning = false;
    }
}
