/*
 * Subclass that wires SaveActivity's views and buttons and supplies its interstitial ad unit id.
 * onCreate loads adUnitId from resources before the parent onCreate, which needs it. Every
 * setContentView overload calls bindViews. bindViews looks up the views, attaches click handlers
 * for cancel, save and view, then runs setupFromIntent, so the parent's setup happens as soon as a
 * layout is set.
 */
package com.pelrezo.videocatcher.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.googlecode.androidannotations.api.SdkVersionHelper;
import com.pelrezo.videocatcher.R;

public final class SaveActivity_
    extends SaveActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        loadAdUnitId(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void loadAdUnitId(Bundle savedInstanceState) {
        adUnitId = getResources().getString(R.string.ads_interstitial);
    }

    private void bindViews() {
        cancelButton = ((Button) findViewById(R.id.button_cancel));
        adStub = ((ViewStub) findViewById(R.id.download_adstub));
        progressBar = ((ProgressBar) findViewById(R.id.progress));
        fileNameField = ((EditText) findViewById(R.id.filename));
        viewButton = ((Button) findViewById(R.id.button_view));
        saveButton = ((Button) findViewById(R.id.button_save));
        View view_cancel = findViewById(R.id.button_cancel);
        // The null checks cover layouts without these buttons, such as the empty slave-mode
        // layout, where the fields above also end up null.
        if (view_cancel!= null) {
            view_cancel.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    onCancel(view);
                }

            }
            );
        }
        View view_save = findViewById(R.id.button_save);
        if (view_save!= null) {
            view_save.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    onSave(view);
                }

            }
            );
        }
        View view_view = findViewById(R.id.button_view);
        if (view_view!= null) {
            view_view.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    onPreview(view);
                }

            }
            );
        }
        // Runs after every field is assigned, because setupFromIntent reads fileNameField and
        // viewButton.
        setupFromIntent();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        bindViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        bindViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Below ECLAIR, only the first back press (repeat count 0) calls onBackPressed;
                // the event still falls through to the default handling.
                if (SdkVersionHelper.getSdkInt() < Build.VERSION_CODES.ECLAIR) {
                    if (event.getRepeatCount() == 0) {
                        this.onBackPressed();
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
