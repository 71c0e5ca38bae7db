/*
 * Shows the files found by a disk scan as a grid of thumbnails and lets the user select, filter,
 * preview, delete and recover them while the scan runs. The application object owns the scan and
 * the shared found-file list, and every reader of that list locks on it. RefreshThread checks the
 * list's size once a second; on a change, the UI thread runs refreshFileList, which applies the
 * size and date options and the selected tab to fill `files` and the per-type counts. FileAdapter
 * binds `files` to ThumbnailViews and reads thumbnails from thumbnailCache, which ThumbnailWorker
 * fills. The cache is keyed by adapter position, so it is cleared whenever the list's order or
 * content changes. Scan callbacks are registered in onResume and removed in onPause, and onDestroy
 * stops and joins both threads.
 */
package com.dorvivio.diskdiggerpro;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvivio.diskdiggerpro.scan.FileType;
import com.dorvivio.diskdiggerpro.scan.ScanStats;
import com.dorvivio.diskdiggerpro.scan.Scanner;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;
import com.dorvivio.diskdiggerpro.prefs.Prefs;
import com.dorvivio.diskdiggerpro.recovery.EmailSender;
import com.dorvivio.diskdiggerpro.recovery.FtpUploader;
import com.dorvivio.diskdiggerpro.recovery.LocalSaver;
import com.dorvivio.diskdiggerpro.views.DatePickerHelper;
import com.dorvivio.diskdiggerpro.views.ThumbnailView;
import com.recover.formattedsdcardgk.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives scan callbacks through ScanListener only while resumed, because onResume adds this
 * activity as a listener and onPause removes it.
 */
public class DigDeeperActivity extends AppCompatActivity implements ScanListener {
    private Toolbar mAppBarView;
    private FrameLayout mRootContainerView;
    private RecyclerView mRecyclerView;
    /**
     * Starts with 2 columns, but updateGridColumns resets the span count from the screen width and
     * the thumbnail size.
     */
    private GridLayoutManager gm;
    private PreviewFragment mPreviewFragment;
    private TextView mFilesFoundText;
    private TextView mScanProgressText;
    private ProgressBar mProgressBar;
    private View mHelpButton;
    private TabLayout mTabLayout;

    /**
     * Thumbnail size in dp. The options dialog only sets 140, 100 or 80, and the value is kept
     * across recreation through the saved instance state.
     */
    private int g_thumbsize = 140;

    /**
     * Set only when the intent carries a non-empty "device" extra. When set, `files` holds just
     * the files of the selected tab's type.
     */
    private boolean tabMode = false;

    /**
     * Starts at -1 so that the first press of the help button shows step 0.
     */
    private int mTooltipStep = -1;

    /**
     * The filtered list that the grid shows and that the recovery actions receive. refreshFileList
     * rebuilds it on the UI thread.
     */
    private List<RecoverableFile> files = new ArrayList<>();

    /** Files kept by the options at the last refresh, of every tab. */
    private int totalFiles = 0;

    private RefreshThread refreshThread = null;

    private ThumbnailWorker worker = null;

    /**
     * Maps adapter positions to drawables. It is a concurrent map, but it is also locked for
     * containsKey/get pairs and for clear, so a reader never sees a key vanish between the two
     * calls.
     */
    private final Map<Integer, Drawable> thumbnailCache = new ConcurrentHashMap<>();

    /**
     * Holds the thumbnail views currently attached to the window. Attach and detach keep it up to
     * date, and refreshThumbnails pushes cached images into these views.
     */
    private List<ThumbnailView> thumbnailViews = new ArrayList<>();

    private FileAdapter mAdapter = new FileAdapter();
    private ItemListener mItemListener = new ItemListener();

    /**
     * Returns the field itself, so callers see and change the same list the grid shows.
     */
    public List<RecoverableFile> getFiles() {
        return files;
    }

    public Map<Integer, Drawable> getThumbnailCache() {
        return thumbnailCache;
    }

    public DiskDiggerApplication getApp() {
        return DiskDiggerApplication.getInstance();
    }

    /**
     * Order matters here. The views are looked up first, then the bitmap limit is set, then the
     * grid and adapter are set up before the threads start, and the scan starts only after the
     * permission check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dig_deeper);

        mRootContainerView = findViewById(R.id.root_container_view);

        // Toolbar
        mAppBarView = findViewById(R.id.main_toolbar);
        setSupportActionBar(mAppBarView);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        DiskDiggerActivity.disableHardwareMenuKey(this);

        // Preview fragment
        mPreviewFragment = (PreviewFragment)getSupportFragmentManager().findFragmentById(R.id.preview_fragment);

        // File list view
        mRecyclerView = findViewById(R.id.file_list_view);

        // Progress text fields
        mFilesFoundText = findViewById(R.id.txtFilesFound);
        mScanProgressText = findViewById(R.id.txtScanProgress);

        // Progress bar
        mProgressBar = findViewById(R.id.main_progressbar);

        // Tabs
        mTabLayout = findViewById(R.id.tab_layout);

        mHelpButton = findViewById(R.id.help_button);
        mHelpButton.setOnClickListener(v -> showNextTooltip());

        // A click on a link in the found-files text opens the options dialog through this movement
        // method.
        mFilesFoundText.setMovementMethod(new DiskUtils.LinkMovement(v -> showOptionsDialog()));

        // Restore the thumbnail size saved in onSaveInstanceState
        if (savedInstanceState != null) {
            // Only the thumbnail size is restored. The file list is rebuilt from the application's
            // found files by the refresh thread.
            g_thumbsize = savedInstanceState.getInt("thumbnailSize");
        }

        // Pick the max bitmap size from the VM memory class, capped by the screen size
        int maxHeapSize = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Maps the VM memory class in MB to a bitmap limit: up to 8 gives 512, up to 12 gives 640,
        // up to 24 gives 800, and anything above gives 1024. For example, a memory class of 16
        // gives 800.
        if (maxHeapSize <= 8) {
            Scanner.maxBitmapSize = 512;
        } else if (maxHeapSize <= 12) {
            Scanner.maxBitmapSize = 640;
        } else if (maxHeapSize <= 24) {
            Scanner.maxBitmapSize = 800;
        } else {
            Scanner.maxBitmapSize = 1024;
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Takes the longer side of the screen. On a 480x800 screen with a memory class of 64, the
        // limit of 1024 drops to 800.
        int maxRes = (size.x > size.y ? size.x : size.y);
        if (maxRes < Scanner.maxBitmapSize) {
            Scanner.maxBitmapSize = maxRes;
        }
        Log.d("DigDeeperActivity", "Max VM size of " + Integer.toString(maxHeapSize)
                + "MB, so max bitmap size will be " + Integer.toString(Scanner.maxBitmapSize));

        // Main file list view
        gm = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(gm);
        mRecyclerView.setAdapter(mAdapter);
        ((SimpleItemAnimator)mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Start threads that refresh the file list and generate thumbnails
        try {
            // A failure here is only printed, which leaves either thread null. onDestroy checks
            // both for null.
            refreshThread = new RefreshThread();
            refreshThread.setPriority(Thread.MIN_PRIORITY);
            refreshThread.start();
            worker = new ThumbnailWorker(this);
            worker.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A scan that is already running or finished is left alone. This lets a recreated activity
        // reuse the application's scan state instead of starting again.
        if (!getApp().isScanning() && !getApp().isScanComplete()) {
            ensureStoragePermission();
        }

        // Runs after layout, once the decor view has a height, so that the preview can be sized to
        // half the window.
        mRecyclerView.post(() -> {
            // Hide the preview container
            mPreviewFragment.setContainerVisibility(View.INVISIBLE);
            mPreviewFragment.setContainerHeight(getWindow().getDecorView().getHeight() / 2);
        });

        // Set up tabs only when relevant
        if (hasDeviceExtra()) {
            tabMode = true;

            // Create tabs for each enabled file type
            resetTabCounts();

            for (FileType type : getApp().getFileTypes()) {
                if (type.isEnabled()) {
                    // The tag holds the FileType. refreshFileList uses it to filter, and
                    // updateTabTitles uses it to build the title.
                    mTabLayout.addTab(mTabLayout.newTab().setText(type.getTitle()).setTag(type));
                }
            }

            updateTabTitles();

            // The tab bar is shown only when there are two or more tabs. With a single tab, the
            // list is still filtered to that tab's type.
            mTabLayout.setVisibility(mTabLayout.getTabCount() >= 2 ? View.VISIBLE : View.GONE);
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The positions now point at different files, so the cached thumbnails are
                    // dropped after the list is rebuilt.
                    refreshFileList();
                    clearThumbnailCache();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

        } else {
            mTabLayout.setVisibility(View.GONE);
        }

        // This needs `gm`, which is why it runs after the grid has been set up.
        updateGridColumns();
        updateStatus();
    }

    /**
     * Below Android M, no runtime request is made and the scan starts at once. Request code 50 is
     * matched in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 50);
        } else {
            startScanFromIntent();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 50) {
            // An empty result, which happens when the request is cancelled, is treated the same as
            // a denial and closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanFromIntent();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the folder request is handled. Read and write access to the
        // chosen URI is granted to this package before the whole list is saved there.
        if (requestCode == LocalSaver.REQUEST_FOLDER && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            DocumentFile documentFile =  DocumentFile.fromTreeUri(this, uri);

            grantUriPermission(getPackageName(), uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Hands over this activity's filtered list, so in tab mode it holds only the selected
            // tab's files.
            LocalSaver.saveToDocument(files, documentFile, null);
        }
    }

    /**
     * Both the "device" and "mount" extras are required. Without either one, the activity finishes
     * without scanning.
     */
    private void startScanFromIntent() {
        String device;
        String mount;
        if (getIntent() != null
                && getIntent().hasExtra("device")
                && getIntent().hasExtra("mount")) {
            device = getIntent().getExtras().getString("device");
            mount = getIntent().getExtras().getString("mount");
        } else {
            finish();
            return;
        }

        getApp().startScan(device, mount);
    }

    /**
     * Only checks that "device" is non-empty. It decides tab mode and does not check "mount".
     */
    private boolean hasDeviceExtra() {
        return getIntent() != null
                && getIntent().getExtras() != null
                && !TextUtils.isEmpty(getIntent().getExtras().getString("device", ""));
    }

    /**
     * The stop flags are set first, then each thread is joined, so neither thread uses the
     * activity after it is destroyed. RefreshThread's sleep is not interrupted, so its join can
     * block for up to about one second.
     */
    @Override
    protected void onDestroy() {
        if (refreshThread != null) {
            refreshThread.requestStop();
            try {
                refreshThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        if (worker != null) {
            worker.requestStop();
            try {
                worker.join();
            } catch (InterruptedException ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unregistering stops scan callbacks from updating this UI while it is paused. Any help
        // tooltip that is still pending is cancelled as well.
        getApp().removeListener(this);
        mHelpButton.removeCallbacks(mHelpTooltipRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getApp().addListener(this);
        // Picks up any scan state changes that were missed while the activity was paused.
        updateStatus();

        // Show the tooltips?
        if (Prefs.isTooltipsEnabled()
                && getResources().getConfiguration().locale != null
                && getResources().getConfiguration().locale.getLanguage() != null
                && getResources().getConfiguration().locale.getLanguage().contains("en")) {
            // Clearing the runnable first prevents a double post. The runnable turns tooltips off
            // after showing once, so this fires at most once per enabled run, and only when the
            // language code contains "en".
            mHelpButton.removeCallbacks(mHelpTooltipRunnable);
            mHelpButton.postDelayed(mHelpTooltipRunnable, 5000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Column count depends on the screen width, so it is recomputed when the configuration
        // changes without the activity being recreated.
        updateGridColumns();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("thumbnailSize", g_thumbsize);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_deeper, menu);

        MenuItem saveItem = menu.findItem(R.id.menu_save_as);
        // The save item has an action view, so its clicks go through this listener. They reach the
        // same showRecoverChoice as the menu_save_as case.
        saveItem.getActionView().setOnClickListener(v -> showRecoverChoice());

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Shows a play icon while paused and a pause icon otherwise. updateStatus rebuilds the
        // menu through supportInvalidateOptionsMenu so this stays current.
        menu.findItem(R.id.menu_pause).setIcon(
                getApp().isScanPaused()
                        ? R.drawable.ic_play_circle_outline_white_24dp
                        : R.drawable.ic_pause_circle_outline_white_24dp);

        menu.findItem(R.id.menu_pause).setVisible(!getApp().isScanComplete());

        // Delete-selected is shown only for 1 to 32 selected files in `files`, none of them
        // protected. For example, 33 selected files hide it, and so does a single protected file
        // among them.
        boolean hasProtected = false;
        int selCount = 0;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).isSelected()) {
                if (DiskUtils.isProtected(files.get(i))) {
                    hasProtected = true;
                }
                selCount++;
            }
        }

        menu.findItem(R.id.menu_delete_selected).setVisible(!hasProtected && selCount > 0 && selCount <= 32);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.menu_pause:
                // The pause item does nothing unless a scan is running.
                if (getApp().isScanning()) {
                    if (getApp().isScanPaused()) {
                        getApp().resumeScan();
                    } else {
                        getApp().pauseScan();
                    }
                    updateStatus();
                }
                return true;
            case R.id.menu_save_as:
                showRecoverChoice();
                return true;
            case R.id.menu_select_all:
                // Acts only on `files`. In tab mode, other tabs and files hidden by the options
                // keep their selection flags.
                for (RecoverableFile file : files) {
                    file.setSelected(true);
                }
                mAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_unselect_all:
                for (RecoverableFile file : files) {
                    file.setSelected(false);
                }
                mAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_delete_selected:
                // The selection is captured when the menu item is tapped, so the confirm dialog
                // deletes exactly these files.
                final List<RecoverableFile> toDelete = new ArrayList<>();
                for (RecoverableFile file : files) {
                    if (file.isSelected()) {
                        toDelete.add(file);
                    }
                }
                new AlertDialog.Builder(this)
                        .setMessage(R.string.str_confirm_delete_multiple)
                        .setPositiveButton(R.string.str_yes, (dialog, which) -> removeFiles(toDelete))
                        .setNegativeButton(R.string.str_no, null)
                        .show();
                return true;
            case R.id.menu_sort_size:
                // Sorts by size, largest first. For sizes 10 and 30, compare returns 1, so 30
                // comes first.
                Comparator<RecoverableFile> srtSize = new Comparator<RecoverableFile>() {
                    public int compare(RecoverableFile a, RecoverableFile b) {
                        return a.getSize() < b.getSize() ? 1 : (a.getSize() > b.getSize() ? -1 : 0);
                    }
                };

                // Sorts the application's shared list under its lock. The size does not change, so
                // RefreshThread would not notice, and the cache is cleared and the list rebuilt
                // here instead.
                synchronized (getApp().getFoundFiles()) {
                    Collections.sort(getApp().getFoundFiles(), srtSize);
                }
                clearThumbnailCache();
                refreshFileList();
                return true;
            case R.id.menu_settings:
                showOptionsDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts only within the filtered list `files`.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).isSelected()) {
                count++;
            }
        }
        return count;
    }

    private void showRecoverChoice() {
        // Returns without showing anything when RecoveryCheck.canRecover is false.
        if (!RecoveryCheck.canRecover(this)) {
            return;
        }

        View choiceView = getLayoutInflater().inflate(R.layout.dialog_recover_choice, null);
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(choiceView)
                .setTitle(R.string.str_recover_choice_title)
                .setNegativeButton(R.string.str_cancel, null)
                .create();
        dlg.show();

        choiceView.findViewById(R.id.recover_choice_send).setOnClickListener(v -> {
            dlg.dismiss();
            // Clears the application's current file before handing over the whole filtered list,
            // unlike the per-item popup, which sets it to the tapped file.
            getApp().setCurrentFile(null);
            EmailSender.send(DigDeeperActivity.this, files);
            getApp().setLoggingEnabled(true);
        });

        choiceView.findViewById(R.id.recover_choice_local).setOnClickListener(v -> {
            dlg.dismiss();
            getApp().setCurrentFile(null);
            LocalSaver.save(DigDeeperActivity.this, files);
            getApp().setLoggingEnabled(true);
        });

        choiceView.findViewById(R.id.recover_choice_ftp).setOnClickListener(v -> {
            dlg.dismiss();
            getApp().setCurrentFile(null);
            FtpUploader.upload(DigDeeperActivity.this, files);
            getApp().setLoggingEnabled(true);
        });
    }

    /**
     * Converts dp to pixels and fits columns into the screen width minus 32 px. For example, 140
     * dp at density 2 is 280 px, and (1080 - 32) / 280 = 3.74 gives 3 columns.
     */
    private void updateGridColumns() {
        float thumbWidth = g_thumbsize * getResources().getDisplayMetrics().density;
        int columns = (int) ((getResources().getDisplayMetrics().widthPixels - 32) / thumbWidth);
        gm.setSpanCount(columns);
        // Rebinding passes the current g_thumbsize to every visible view through bind.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Checks states in order: complete, paused, scanning, then none. The count comes from
     * totalFiles as of the last refresh.
     */
    private void updateStatus() {
        if (getApp().isScanComplete()) {
            mProgressBar.setVisibility(View.GONE);
            mScanProgressText.setText(getString(R.string.str_scancompleted));
        } else if (getApp().isScanPaused()) {
            mProgressBar.setVisibility(View.GONE);
            mScanProgressText.setText(getString(R.string.str_paused));
        } else if (getApp().isScanning()) {
            mProgressBar.setVisibility(View.VISIBLE);
            mScanProgressText.setText(getString(R.string.str_scanning));
        } else {
            mProgressBar.setVisibility(View.GONE);
            mScanProgressText.setText(getString(R.string.str_done));
        }
        updateFoundText(totalFiles);
        supportInvalidateOptionsMenu();
    }

    public void showPreview(RecoverableFile file) {
        mPreviewFragment.showPreview(file);
        mPreviewFragment.showWithAnimation();
    }

    public void confirmDelete(RecoverableFile file) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.str_confirm_delete)
                .setPositiveButton(R.string.str_yes, (dialog, which) -> removeFiles(Collections.singletonList(file)))
                .setNegativeButton(R.string.str_no, null)
                .show();
    }

    /**
     * The parameter hides the field, so `this.files` is the grid's list. The cache is cleared
     * because removal shifts every later position.
     */
    private void removeFiles(List<RecoverableFile> files) {
        this.files.removeAll(files);
        getApp().deleteFiles(files);
        clearThumbnailCache();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open preview first and only asks to exit when no preview is showing.
        if (mPreviewFragment.isContainerVisible()) {
            mPreviewFragment.hideWithAnimation();
        } else {
            confirmExit();
        }
    }

    public void runOnUi(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Returns RecyclerView.NO_POSITION (-1) when no item is visible.
     */
    public int getFirstVisiblePosition() {
        return gm.findFirstVisibleItemPosition();
    }

    public int getLastVisiblePosition() {
        return gm.findLastVisibleItemPosition();
    }

    /**
     * Gives each attached view the drawable cached for its own position, or null if there is none.
     * It changes views, so it belongs on the UI thread, for example through runOnUi.
     */
    public void refreshThumbnails() {
        synchronized (thumbnailCache) {
            for (ThumbnailView thumb: thumbnailViews) {
                Drawable drawable = thumbnailCache.containsKey(thumb.getPosition())
                        ? thumbnailCache.get(thumb.getPosition())
                        : null;

                thumb.setThumbnail(drawable);
            }
        }
    }

    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.str_confirmexit)
                .setPositiveButton(R.string.str_yes, (dialog, which) -> {
                    // Stops the scan only if one is running, then closes the activity.
                    if (getApp().isScanning()) {
                        getApp().stopScan();
                    }
                    finish();
                })
                .setNegativeButton(R.string.str_no, null)
                .show();
    }

    /**
     * Holds the found-files lock for the whole pass, the same lock used by RefreshThread and the
     * size sort, so the list cannot change halfway through.
     */
    private void refreshFileList() {
        synchronized (getApp().getFoundFiles()) {
            files.clear();
            resetTabCounts();

            // In tab mode, only files of the selected tab's type are kept, using the type stored
            // as that tab's tag.
            FileType activeFilter = tabMode
                    ? (FileType)mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition()).getTag()
                    : null;

            totalFiles = 0;
            for (RecoverableFile file : getApp().getFoundFiles()) {
                // Skip files excluded by the size and date options
                if ((getApp().minSizeEnabled && file.getSize() <= getApp().minSize)
                        || (file.getFileType().usesDateFilter()
                        && ((getApp().minDateEnabled && file.getDate() < getApp().getMinDate() - DateUtils.DAY_IN_MILLIS)
                        || (getApp().maxDateEnabled && file.getDate() >= getApp().getMaxDate())))) {
                    continue;
                }

                // Counts and the total include every file that passes the options, before the tab
                // filter. This way each tab title and the found text reflect all types.
                file.getFileType().count++;
                totalFiles++;

                if (tabMode && file.getFileType() != activeFilter) {
                    continue;
                }

                files.add(file);
            }
        }

        // These run after the lock is released and only touch views and counters.
        updateTabTitles();
        updateFoundText(totalFiles);
        mAdapter.notifyDataSetChanged();
    }

    private void resetTabCounts() {
        for (FileType type : getApp().getFileTypes()) {
            type.count = 0;
        }
    }

    private void updateTabTitles() {
        if (!tabMode) return;

        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            FileType type = (FileType)mTabLayout.getTabAt(i).getTag();
            if (type.count > 0) {
                // For example, a title of "JPG" with a count of 12 becomes "JPG (12)". Locale.ROOT
                // keeps the digits ASCII.
                mTabLayout.getTabAt(i).setText(String.format(Locale.ROOT, "%s (%d)", type.getTitle(), type.count));
            } else {
                mTabLayout.getTabAt(i).setText(type.getTitle());
            }
        }
    }

    private void updateFoundText(int totalFiltered) {
        // The hidden count is found minus kept. With 50 found and 42 kept, the filtered string
        // receives "42" and "8". With nothing hidden, the plain string receives the kept count.
        String text = getApp().getFoundFiles().size() - totalFiltered > 0
                ? String.format(getString(R.string.str_files_found_filtered),
                Integer.toString(totalFiltered),
                Integer.toString(getApp().getFoundFiles().size() - totalFiltered))
                : String.format(getString(R.string.str_files_found), Integer.toString(totalFiltered));
        // The string resource is parsed as HTML before it is shown.
        mFilesFoundText.setText(Html.fromHtml(text));
    }

    private void clearThumbnailCache() {
        synchronized (thumbnailCache) {
            thumbnailCache.clear();
        }
    }

    @Override
    public void onScanDone() {

    }

    @Override
    public void onProgress(float progress) {
        // Prints up to two decimals and drops trailing zeros, so 42.5 shows as "42.5" and 7.0 as
        // "7". The separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#.##");
        mScanProgressText.setText(String.format(getString(R.string.str_scanning_percent), df.format(progress)));
    }

    @Override
    public void onScanComplete() {
        updateStatus();

        String finishedMsg = "";
        // A single file gets the singular text, and more get the plural text with the count. The
        // fragmented-file note is added after a blank line only when its count is above zero.
        if (getApp().getFoundFiles().size() > 0) {
            if (getApp().getFoundFiles().size() == 1) {
                finishedMsg = getString(R.string.str_files_finished_singular);
            } else {
                finishedMsg = String.format(getString(R.string.str_files_finished_plural), Integer.toString(getApp().getFoundFiles().size()));
            }

            if (ScanStats.getFragmentedCount() > 0) {
                finishedMsg = finishedMsg + "\n\n" + String.format(getString(R.string.str_files_finished_fragmented),
                        Integer.toString(ScanStats.getFragmentedCount()));
            }
        } else {
            finishedMsg = getString(R.string.str_nofilesfound);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.str_scancompleted)
                .setMessage(finishedMsg)
                .setPositiveButton(R.string.str_ok, null)
                .show();
    }

    @Override
    public void onError(String msg) {
        mScanProgressText.setText(String.format(getString(R.string.str_error_during_scan), msg));
    }

    @Override
    public void onNotRooted(String msg) {
        // Shows a fixed string rather than `msg`. Closing the dialog in any way finishes the
        // activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.str_error)
                .setMessage(R.string.str_notrooted_device)
                .setPositiveButton(R.string.str_ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    @Override
    public void onStatus(String status) {
        mScanProgressText.setText(status);
    }

    /**
     * The size checkbox and value, the date checkboxes and the thumbnail size are applied only on
     * OK. A picked date is written to the application as soon as it is chosen, even if the dialog
     * is then dismissed.
     */
    private void showOptionsDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_options, null);
        CheckBox chkMinFileSize = view.findViewById(R.id.chkMinFileSize);
        EditText txtMinFileSize = view.findViewById(R.id.txtMinFileSize);
        RadioButton radioSmallThumb = view.findViewById(R.id.radio_thumb_small);
        RadioButton radioMediumThumb = view.findViewById(R.id.radio_thumb_medium);
        RadioButton radioLargeThumb = view.findViewById(R.id.radio_thumb_large);

        // g_thumbsize only ever holds one of these three values, so exactly one radio button
        // starts checked.
        if (g_thumbsize == 140) {
            radioLargeThumb.setChecked(true);
        } else if (g_thumbsize == 100) {
            radioMediumThumb.setChecked(true);
        } else if (g_thumbsize == 80) {
            radioSmallThumb.setChecked(true);
        }
        chkMinFileSize.setChecked(getApp().minSizeEnabled);
        txtMinFileSize.setText(Long.toString(getApp().minSize));
        txtMinFileSize.setEnabled(getApp().minSizeEnabled);
        chkMinFileSize.setOnCheckedChangeListener((buttonView, isChecked) -> txtMinFileSize.setEnabled(isChecked));

        // Date pickers
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // One Calendar serves both pickers. Each button reloads it from the application before
        // opening, so one picker's edits do not carry into the other.
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(getApp().getMinDate());
        TextView minDateText = view.findViewById(R.id.min_date_text);
        minDateText.setText(df.format(new Date(cal.getTimeInMillis())));
        Button minDateButton = view.findViewById(R.id.min_date_button);
        minDateButton.setOnClickListener(v -> {
            cal.setTimeInMillis(getApp().getMinDate());
            DatePickerHelper.createDatePicker(this, (view1, year, month, dayOfMonth) -> {
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                getApp().setMinDate(cal.getTimeInMillis());
                minDateText.setText(df.format(new Date(cal.getTimeInMillis())));
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        });

        CheckBox minDateCheckbox = view.findViewById(R.id.min_date_checkbox);
        minDateCheckbox.setChecked(getApp().minDateEnabled);
        minDateText.setEnabled(getApp().minDateEnabled);
        minDateButton.setEnabled(getApp().minDateEnabled);
        minDateCheckbox.setOnCheckedChangeListener((buttonView, checked) -> {
            minDateText.setEnabled(checked);
            minDateButton.setEnabled(checked);
        });

        cal.setTimeInMillis(getApp().getMaxDate());
        TextView maxDateText = view.findViewById(R.id.max_date_text);
        maxDateText.setText(df.format(new Date(cal.getTimeInMillis())));
        Button maxDateButton = view.findViewById(R.id.max_date_button);
        maxDateButton.setOnClickListener(v -> {
            cal.setTimeInMillis(getApp().getMaxDate());
            DatePickerHelper.createDatePicker(this, (view12, year, month, dayOfMonth) -> {
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                getApp().setMaxDate(cal.getTimeInMillis());
                maxDateText.setText(df.format(new Date(cal.getTimeInMillis())));
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        });

        CheckBox maxDateCheckbox = view.findViewById(R.id.max_date_checkbox);
        maxDateCheckbox.setChecked(getApp().maxDateEnabled);
        maxDateText.setEnabled(getApp().maxDateEnabled);
        maxDateButton.setEnabled(getApp().maxDateEnabled);
        maxDateCheckbox.setOnCheckedChangeListener((buttonView, checked) -> {
            maxDateText.setEnabled(checked);
            maxDateButton.setEnabled(checked);
        });

        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    getApp().minSizeEnabled = chkMinFileSize.isChecked();
                    try {
                        // Empty, non-numeric or out-of-range input sets minSize to 0.
                        getApp().minSize = Long.parseLong(txtMinFileSize.getText().toString());
                    } catch (Exception e) {
                        getApp().minSize = 0;
                    }

                    getApp().minDateEnabled = minDateCheckbox.isChecked();
                    getApp().maxDateEnabled = maxDateCheckbox.isChecked();

                    // If neither large nor medium is checked, the small size is used.
                    if (radioLargeThumb.isChecked()) {
                        g_thumbsize = 140;
                    } else if (radioMediumThumb.isChecked()) {
                        g_thumbsize = 100;
                    } else {
                        g_thumbsize = 80;
                    }
                    // Columns are recomputed first, then the list is rebuilt, then the cache is
                    // cleared, because the positions may now refer to different files.
                    updateGridColumns();
                    refreshFileList();
                    clearThumbnailCache();
                })
                .show();
    }

    /**
     * Posted from onResume. It shows the help tooltip on the help button once, then turns tooltips
     * off in the preferences.
     */
    private Runnable mHelpTooltipRunnable = new Runnable() {
        @Override
        public void run() {
            DiskUtils.showTooltip(DigDeeperActivity.this,
                    mHelpButton,
                    R.string.tooltip_title_help,
                    R.string.tooltip_body_help,
                    null);
            Prefs.setTooltipsEnabled(false);
        }
    };

    private void showNextTooltip() {
        // Steps run 0 to 4 and then wrap. Step 1 is skipped when there is no pause menu view, and
        // step 4 when the grid is empty. For example, from step 3 with an empty grid, the counter
        // goes 4, then 5, then wraps to 0.
        mTooltipStep++;
        if (mTooltipStep == 1 && findViewById(R.id.menu_pause) == null) {
            mTooltipStep++;
        }

        if (mTooltipStep == 4 && mAdapter.getItemCount() == 0) {
            mTooltipStep++;
        }

        if (mTooltipStep > 4) {
            mTooltipStep = 0;
        }

        View tooltipView = null;
        int tooltipTitle = 0;
        int tooltipBody = 0;

        switch (mTooltipStep) {
            case 0:
                tooltipView = findViewById(R.id.recover_button_container);
                tooltipTitle = R.string.tooltip_title_recover;
                tooltipBody = R.string.tooltip_body_recover;
                break;
            case 1:
                tooltipView = findViewById(R.id.menu_pause);
                tooltipTitle = R.string.tooltip_title_pause;
                tooltipBody = R.string.tooltip_body_pause;
                break;
            case 2:
                tooltipView = findViewById(R.id.menu_settings);
                tooltipTitle = R.string.tooltip_title_settings;
                tooltipBody = R.string.tooltip_body_settings;
                break;
            case 3:
                tooltipView = findOverflowButton();
                tooltipTitle = R.string.tooltip_title_overflow;
                tooltipBody = R.string.tooltip_body_overflow;
                break;
            case 4:
                List<View> overflowViews = new ArrayList<>();
                collectOverflowButtons(mRecyclerView, overflowViews);
                if (overflowViews.size() > 0) {
                    // Picks the middle overflow button among the attached items. With six buttons,
                    // index 3 is used.
                    tooltipView = overflowViews.get(overflowViews.size() / 2);
                }
                tooltipTitle = R.string.tooltip_title_single_overflow;
                tooltipBody = R.string.tooltip_body_single_overflow;

                if (tooltipView != null) {
                    // The in-list button is anchored through showTooltip's placeholder view, not
                    // passed directly like the other steps.
                    showTooltip(tooltipView, tooltipTitle, tooltipBody);
                }

                return;
            default:
                return;
        }

        // When a step's view cannot be found, nothing is shown, but the step still counts, so the
        // next press moves on.
        if (tooltipView == null) return;

        DiskUtils.showTooltip(DigDeeperActivity.this, tooltipView, tooltipTitle, tooltipBody, null);
    }

    private View findOverflowButton() {
        // Takes the toolbar's last child if it is a ViewGroup and returns that group's last child.
        // Returns null when either one is missing.
        if (mAppBarView.getChildCount() > 0
                && mAppBarView.getChildAt(mAppBarView.getChildCount() - 1) instanceof ViewGroup) {
            ViewGroup toolbarViewGroup = (ViewGroup) mAppBarView.getChildAt(mAppBarView.getChildCount() - 1);

            if (toolbarViewGroup.getChildCount() > 0) {
                return toolbarViewGroup.getChildAt(toolbarViewGroup.getChildCount() - 1);
            }
        }
        return null;
    }

    /**
     * Walks the view tree depth first and collects every view with the item overflow id, in tree
     * order.
     */
    private void collectOverflowButtons(ViewGroup viewGroup, List<View> results) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);
            if (v.getId() == R.id.item_file_overflow) {
                results.add(v);
            }
            if (v instanceof ViewGroup) {
                collectOverflowButtons((ViewGroup)v, results);
            }
        }
    }

    /**
     * Places a blank view over the anchor inside the root FrameLayout. Its position is the
     * difference in window coordinates: an anchor at (300, 900) with the root at (0, 80) gives
     * margins of 300 and 820. The tooltip attaches to this view, which is removed when the tooltip
     * is dismissed.
     */
    private void showTooltip(View anchorView, int title, int body) {
        View tooltipAnchor = new View(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                anchorView.getWidth(),
                anchorView.getHeight());

        int[] anchorViewLoc = new int[2];
        anchorView.getLocationInWindow(anchorViewLoc);
        int[] rootViewLoc = new int[2];
        mRootContainerView.getLocationInWindow(rootViewLoc);
        params.leftMargin = anchorViewLoc[0] - rootViewLoc[0];
        params.topMargin = anchorViewLoc[1] - rootViewLoc[1];

        mRootContainerView.addView(tooltipAnchor);
        tooltipAnchor.setLayoutParams(params);

        DiskUtils.showTooltip(DigDeeperActivity.this, tooltipAnchor, title, body, new DiskUtils.TooltipCallback() {
            @Override
            public void onDismissed(com.a.a.c tooltipView, boolean containedTouch) {
                super.onDismissed(tooltipView, containedTouch);
                mRootContainerView.removeView(tooltipAnchor);
            }
        });
    }

    // Polls the found-file list once a second and refreshes the view when its size changes
    private class RefreshThread extends Thread {
        /**
         * Starts at 0, so an empty found list never triggers a refresh. A list that is already
         * filled triggers one after the first second.
         */
        private int lastCount = 0;
        /**
         * Volatile, so a stop requested from the UI thread is seen by this loop.
         */
        private volatile boolean stopRequest = false;

        public void requestStop() {
            stopRequest = true;
        }

        @Override
        public void run() {
            try {
                while (!stopRequest) {
                    // Sleeping comes first, so each check, and the stop flag, is seen at most
                    // about one second late.
                    RefreshThread.sleep(1000L);

                    try {
                        // The lock is held only while reading the size. The refresh is posted to
                        // the UI thread, which takes the lock itself.
                        synchronized (getApp().getFoundFiles()) {
                            if (getApp().getFoundFiles().size() != lastCount) {
                                lastCount = getApp().getFoundFiles().size();
                            } else {
                                continue;
                            }
                        }
                        // Exceptions are swallowed so that polling carries on. An interrupt ends
                        // the loop.
                        runOnUiThread(() -> refreshFileList());
                    } catch (Exception ignored) {
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    private class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {
        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(FileViewHolder fileViewHolder, int position) {
            bindHolder(fileViewHolder, position);
        }

        @Override
        public void onViewAttachedToWindow(FileViewHolder holder) {
            onHolderAttached(holder);
        }

        @Override
        public void onViewDetachedFromWindow(FileViewHolder holder) {
            onHolderDetached(holder);
        }

        @Override
        public int getItemCount() {
            // The grid shows the filtered list, not every found file.
            return files.size();
        }

        public FileViewHolder createHolder(ViewGroup parent, int viewType) {
            // Each new view is built with the current thumbnail size. Existing views get a changed
            // size when they are next bound.
            ThumbnailView v =  new ThumbnailView(DigDeeperActivity.this, g_thumbsize);
            return new FileViewHolder(v);
        }

        public void bindHolder(FileViewHolder holder, int position) {
            holder.bind(position);
        }

        /**
         * Only attached views are tracked and wired to the click listener. Detach undoes both
         * steps, clearing the callback before the view is dropped from the list.
         */
        public void onHolderAttached(FileViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            thumbnailViews.add(holder.getThumbnailView());
            holder.getThumbnailView().setCallback(mItemListener);
        }

        public void onHolderDetached(FileViewHolder holder) {
            holder.getThumbnailView().setCallback(null);
            thumbnailViews.remove(holder.getThumbnailView());
            super.onViewDetachedFromWindow(holder);
        }
    }

    private class ItemListener implements ThumbnailView.Callback {
        @Override
        public void onItemClick(RecoverableFile file, ThumbnailView thumbnailView) {
            // A click only toggles the selection and animates the check mark. A long click opens
            // the preview.
            file.setSelected(!file.isSelected());
            thumbnailView.setChecked(file.isSelected(), true);
        }

        @Override
        public boolean onItemLongClick(RecoverableFile file) {
            showPreview(file);
            return true;
        }

        @Override
        public void onOverflowClick(final RecoverableFile file, View view) {
            PopupMenu popup = new PopupMenu(DigDeeperActivity.this, view);
            popup.getMenuInflater().inflate(R.menu.menu_item_popup, popup.getMenu());

            // Protected files lose the delete entry, matching the check on delete-selected.
            if (DiskUtils.isProtected(file)) {
                popup.getMenu().findItem(R.id.menu_delete).setVisible(false);
            }

            popup.setOnMenuItemClickListener(item -> {
                // Sets the application's current file to the tapped file before any action. The
                // whole filtered list is still what gets passed to the senders.
                getApp().setCurrentFile(file);

                switch (item.getItemId()) {
                    case R.id.menu_save_email:
                        EmailSender.send(DigDeeperActivity.this, files);
                        return true;
                    case R.id.menu_save_local:
                        LocalSaver.save(DigDeeperActivity.this, files);
                        return true;
                    case R.id.menu_file_details:
                        showPreview(file);
                        return true;
                    case R.id.menu_delete:
                        confirmDelete(file);
                        return true;
                }
                return false;
            });
            popup.show();
        }
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        private ThumbnailView itemView;

        FileViewHolder(ThumbnailView v) {
            super(v);
            itemView = v;
        }

        void bind(int position) {
            // Reads the cache under its lock so the containsKey/get pair agrees with any clear. It
            // passes null until a thumbnail exists for this position.
            synchronized (thumbnailCache) {
                itemView.update(files.get(position),
                        thumbnailCache.containsKey(position) ? thumbnailCache.get(position) : null,
                        position,
                        g_thumbsize);
            }
        }

        public ThumbnailView getThumbnailView() {
            return itemView;
        }
    }
}
