package com.pelrezo.videocatcher.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.ui.FileChooserActivity;

import java.io.File;

/**
 * The settings DownloadPrefs reads; the download folder is chosen with FileChooserActivity.
 */
public class PreferencesPage extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * This request code ties onActivityResult to the folder chooser.
     */
    private static final int REQUEST_DIRECTORY = 1;

    private Preference directory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        directory = findPreference(DownloadPrefs.KEY_DOWNLOAD_DIRECTORY);
        directory.setSummary(DownloadPrefs.getDownloadDirectory());
        directory.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String current = DownloadPrefs.getDownloadDirectory();
        // The chooser opens at the current folder and also gets it as EXTRA_HOME.
        startActivityForResult(new Intent(this, FileChooserActivity.class).setData(Uri.fromFile(new File(current)))
                .putExtra("EXTRA_HOME", current), REQUEST_DIRECTORY);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled choice leaves the stored folder unchanged.
        if (requestCode == REQUEST_DIRECTORY && resultCode == RESULT_OK) {
            String path = data.getData().getPath();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(DownloadPrefs.KEY_DOWNLOAD_DIRECTORY, path).apply();
            // Storing the value does not change the text shown, so the summary is set here by
            // hand.
            directory.setSummary(path);
        }
    }
}
