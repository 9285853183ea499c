/*
 * Resolves a package name from the launching intent, passes it to DialogBuilder.openInStore unless
 * BuildInfo.store is UNKNOWN, and finishes in every case, so the activity shows nothing of its
 * own. The package comes from the "PACKAGE" extra, falling back to the last path segment of the
 * intent's data URI. The static start helpers build an intent that carries that extra.
 */
package com.pelrezo.videocatcher.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.pelrezo.videocatcher.BuildInfo;
import com.pelrezo.videocatcher.util.DialogBuilder;

import java.util.ArrayList;

import com.pelrezo.videocatcher.R;

public class AppStoreActivity extends Activity {

    protected static class AppEntry {
        Intent intent;
    }

    @Bind(R.id.gridview)
    protected GridView mGrid;
    @Bind(R.id.title)
    protected TextView mTitle;

    private ArrayList<AppEntry> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appstore);
        ButterKnife.bind(this);

        loadPackage();
    }

    /**
     * The extra is read first, so an explicit package name wins over the data URI; for a data URI
     * whose path is a/b/c the package becomes c. With neither present the activity just finishes.
     */
    protected void loadPackage() {
        String packageName = getIntent().getStringExtra("PACKAGE");

        Uri data = getIntent().getData();
        if (packageName == null && data != null) {
            packageName = data.getLastPathSegment();
        }

        items = new ArrayList<AppEntry>();

        if (packageName == null) {
            finish();
            return;
        }


        switch (BuildInfo.store) {
            case UNKNOWN:
                finish();
                return;
            default:
                DialogBuilder.openInStore(this, packageName);
                finish();
                return;
        }
    }

    @OnItemClick(R.id.gridview)
    public void onClick(int position) {
        DialogBuilder.tryStartActivity(this, items.get(position).intent);
        finish();
    }


    public static Intent createIntent(Context context, String packageName, int flags) {
        Intent i = new Intent(context, AppStoreActivity.class);
        i.putExtra("PACKAGE", packageName);
        // A flags value of 0 leaves the intent's flags untouched, and that is the value start
        // passes.
        if (flags != 0) i.setFlags(flags);
        return i;
    }

    public static void startWithFlags(Context context, String packageName, int flags) {
        context.startActivity(createIntent(context, packageName, flags));
    }

    public static void start(Context context, String packageName) {
        startWithFlags(context, packageName, 0);
    }
}
