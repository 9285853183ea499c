/*
 * Hosts the browser history layout with an Up button in the action bar. When a history entry is
 * shared, the URL is sent on as an ACTION_SEND intent whose data is the URL, and this screen
 * closes.
 */
package com.pelrezo.videocatcher.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.browser.ShareListener;
import com.pelrezo.videocatcher.util.DialogBuilder;

public class HistoryActivity extends ActionBarActivity implements ShareListener {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            // The version test comes first, so getFragmentManager is never called below Honeycomb.
            // Above it, Up pops one fragment from the back stack or finishes the activity when the
            // stack is empty.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || (getFragmentManager().getBackStackEntryCount() <= 0)) {
                finish();
            } else {
                getFragmentManager().popBackStack();
            }
            break;
            default:
            // Unhandled items return false so other handlers can process them.
            return false;
        }
        return true;
    }

    @Override
    public void share(final String url) {
        final Intent bindIntent = DialogBuilder.launchIntent(this);
        bindIntent.setAction(Intent.ACTION_SEND);
        // The URL travels as data rather than as the text extra, the form that
        // MainActivity.onNewIntent reads first for ACTION_SEND.
        bindIntent.setDataAndType(Uri.parse(url), "text/plain");
        // CLEAR_TOP removes activities stacked above the target if it is already running.
        bindIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(bindIntent);
        // The result carries the same intent, so a caller started for a result also receives the
        // URL.
        setResult(RESULT_OK, bindIntent);
        finish();
    }
}
