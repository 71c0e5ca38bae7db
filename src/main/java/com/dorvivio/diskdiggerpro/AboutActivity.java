/*
 * Shows the about screen: it inflates the layout, installs the toolbar as the action bar with an
 * up arrow and the about title, and wires a button that opens the license agreement dialog.
 * Accepting that dialog records acceptance through LicenseStore.
 */
package com.dorvivio.diskdiggerpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dorvivio.diskdiggerpro.license.LicenseStore;
import com.recover.formattedsdcardgk.R;

public class AboutActivity extends AppCompatActivity {

    private final String logTag = "AboutActivity";

    //**********************************************************************************************
    // Lifecycle overrides
    //**********************************************************************************************

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() is checked for null first, so the two calls inside are skipped
        // when it returns nothing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.str_about));
        }

        // license button
        findViewById(R.id.btnLicenseAgreement).setOnClickListener(view ->
                DialogHelper.showLicenseAgreement(this, (dialog, which) -> LicenseStore.setLicenseAccepted(true)));
    }

    //**********************************************************************************************
    // Menu callbacks
    //**********************************************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and is sent to
            // onBackPressed, so it closes this screen like the back key. Any other item falls
            // through to the superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
