/*
 * Shows a dialog-styled activity whose title, message, icons and three buttons are filled from the
 * launching intent's extras. A click on any button optionally starts an intent carried in an extra
 * and then finishes the activity. onCreate sets the fixed frame layout, looks up its views,
 * defaults the title icon to the activity's own icon and then calls applyIntent. The public
 * setters and setContentView overloads let subclasses replace those values or the content area
 * afterwards, and they rely on the view fields that onCreate assigns.
 */
package com.pelrezo.videocatcher.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrezo.videocatcher.util.DialogBuilder;

import com.pelrezo.videocatcher.R;

public class DialogActivity extends Activity {
    protected TextView titleView;
    protected TextView messageView;
    protected ImageView iconView;
    protected ImageView titleIconView;
    protected Button positiveButton;
    protected Button negativeButton;
    protected Button neutralButton;
    private ViewGroup contentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.activity_dialog);

        iconView = ((ImageView) findViewById(R.id.icon));
        titleIconView = ((ImageView) findViewById(R.id.title_icon));
        messageView = ((TextView) findViewById(R.id.message));
        titleView = ((TextView) findViewById(R.id.title));
        contentContainer = ((ViewGroup) findViewById(R.id.content));
        this.positiveButton = ((Button) findViewById(R.id.button_positive));
        this.negativeButton = ((Button) findViewById(R.id.button_negative));
        this.neutralButton = ((Button) findViewById(R.id.button_neutral));

        // If the component's icon cannot be found, the title icon keeps whatever the layout gives
        // it.
        try {
            titleIconView.setImageDrawable(DialogBuilder.getActivityIcon(getComponentName()));
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        applyIntent(getIntent());
    }


    /**
     * Every button gets a ButtonClickListener even when its intent extra is missing, in which case
     * a click only closes the activity. Icon and image extras of 0 count as absent: a 0 image
     * hides the image view, while a 0 icon keeps the default from onCreate. Only the neutral
     * button is made visible here, and only when it has a text extra; the other two keep the
     * visibility the layout gives them.
     */
    private void applyIntent(Intent intent) {
        if (intent != null) {
            getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(
                    new ButtonClickListener(intent.getParcelableExtra("extra_positive_intent")));

            getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(
                    new ButtonClickListener(intent.getParcelableExtra("extra_negative_intent")));

            getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(
                    new ButtonClickListener(intent.getParcelableExtra("extra_neutral_intent")));

            int icon = intent.getIntExtra("extra_icon", 0);
            if (icon != 0) setIconRes(icon);

            int image = intent.getIntExtra("extra_image", 0);
            if (image != 0) setImageRes(image);
            else iconView.setVisibility(View.GONE);

            setTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
            setMessage(intent.getStringExtra(Intent.EXTRA_TEXT));

            String positiveText = intent.getStringExtra("extra_positive_text");
            if (positiveText != null) getButton(Dialog.BUTTON_POSITIVE).setText(positiveText);

            String negativeText = intent.getStringExtra("extra_negative_text");
            if (negativeText != null) getButton(Dialog.BUTTON_NEGATIVE).setText(negativeText);

            String neutralText = intent.getStringExtra("extra_neutral_text");
            if (neutralText != null) {
                getButton(Dialog.BUTTON_NEUTRAL).setText(neutralText);
                getButton(Dialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * These overloads replace the contents of the inner content container rather than the whole
     * window, so a subclass keeps the dialog frame. Each call removes any earlier view first, and
     * they must run after onCreate has set contentContainer.
     */
    public void setContentView(int layoutResId) {
        setContentView(LayoutInflater.from(this).inflate(layoutResId, null));
    }

    public void setContentView(View view) {
        setContentView(view, null);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentContainer.removeAllViews();
        if (params != null) contentContainer.addView(view, params);
        else contentContainer.addView(view);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessageRes(int messageId) {
        messageView.setText(messageId);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setIconRes(int iconId) {
        titleIconView.setImageResource(iconId);
    }

    public void setImageRes(int imageId) {
        iconView.setImageResource(imageId);
        iconView.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        configureButton(positiveButton, textId, listener);
    }

    public void setNeutralButton(int textId, View.OnClickListener listener) {
        configureButton(neutralButton, textId, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        configureButton(negativeButton, textId, listener);
    }

    /**
     * Maps the Dialog.BUTTON_* constants to the three buttons and returns null for any other id.
     */
    public Button getButton(int id) {
        Button result = null;
        switch (id) {
            case Dialog.BUTTON_POSITIVE:
                result = positiveButton;
                break;
            case Dialog.BUTTON_NEUTRAL:
                result = neutralButton;
                break;
            case Dialog.BUTTON_NEGATIVE:
                result = negativeButton;
        }
        return result;
    }

    /**
     * Unlike applyIntent, this always shows the button, whatever visibility it had before.
     */
    private void configureButton(Button button, int textId, View.OnClickListener listener) {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }

    /**
     * Holds an intent that may be null; a click starts it through DialogBuilder.tryStartActivity
     * if present and always finishes the activity, so every button dismisses the dialog.
     */
    class ButtonClickListener implements View.OnClickListener {
        private Intent intent;

        public ButtonClickListener(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onClick(View v) {
            if (intent != null) {
                DialogBuilder.tryStartActivity(DialogActivity.this, intent);
            }
            finish();
        }
    }
}
