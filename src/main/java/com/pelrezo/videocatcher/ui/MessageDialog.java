/*
 * Custom dialog with its own title, icon, HTML message and up to three buttons, in place of the
 * platform title. The constructor hides the icon and every button, and setIcon and setButton
 * reveal them. Messages are parsed as HTML with an image getter that loads drawables from the
 * app's resources, and links in the message are clickable. Setters return the dialog so calls can
 * be chained before show().
 */
package com.pelrezo.videocatcher.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrezo.videocatcher.R;

public class MessageDialog extends Dialog implements DialogInterface {
    private ImageView iconView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;

    /**
     * Image sources take the form name$width$height with sizes in dp, and slashes are removed
     * first. For example, "icon$24$16" at density 2.0 loads drawable icon with bounds of 48 by 32
     * pixels. Fewer than three parts, or a size that is not a number, returns null.
     */
    private Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable d = null;
            source = source.replace("/", "");
            String[] parts = source.split("\\$");
            if (parts.length >= 3) {
                Context context = getContext();
                Resources resources = context.getResources();
                float density = resources.getDisplayMetrics().density;
                try {
                    int width = Integer.parseInt(parts[1]);
                    int height = Integer.parseInt(parts[2]);
                    d = resources.getDrawable(
                            resources.getIdentifier(
                                parts[0], "drawable", context.getPackageName()));
                    d.setBounds(0, 0, (int) (width * density), (int) (height * density));
                } catch (NumberFormatException ex) {
                }
            }
            return d;
        }
    };

    public MessageDialog(Context context) {
        super(context);

        // Must come before setContentView, since Android requires window features to be requested
        // first; the layout's own title view takes the place of the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent decor background leaves the dialog's look to the inflated layout.
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A full-width window measures the weighted buttons once, so a wrapped label keeps its height.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(LayoutInflater.from(context)
                .inflate(R.layout.activity_dialog, null));
        // Every button starts hidden; setButton shows only the ones given a label.
        positiveButton = (Button) findViewById(R.id.button_positive);
        positiveButton.setVisibility(View.GONE);
        negativeButton = (Button) findViewById(R.id.button_negative);
        negativeButton.setVisibility(View.GONE);
        neutralButton = (Button) findViewById(R.id.button_neutral);
        neutralButton.setVisibility(View.GONE);
        messageView = (TextView) findViewById(R.id.message);
        // Makes links in the HTML message clickable.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        iconView = (ImageView) findViewById(R.id.icon);
        iconView.setVisibility(View.GONE);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Writes to the layout's title view, since the window title feature is turned off.
     */
    @Override
    public void setTitle(int resId) {
        ((TextView) findViewById(R.id.title)).setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public MessageDialog setMessage(CharSequence message) {
        // The message must be a String because it is cast before HTML parsing; the int overload
        // resolves the resource string first.
        messageView.setText(Html.fromHtml((String) message, imageGetter, null));
        return this;
    }

    public MessageDialog setMessage(int resId) {
        return setMessage(this.getContext().getString(resId));
    }

    public MessageDialog setIcon(int resId) {
        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Maps the DialogInterface button constants to this dialog's buttons. Any other value gives
     * null, so callers must pass one of the three constants.
     */
    private Button buttonFor(int which) {
        Button button = null;
        switch (which) {
            case BUTTON_POSITIVE:
                button = positiveButton;
                break;
            case BUTTON_NEGATIVE:
                button = negativeButton;
                break;
            case BUTTON_NEUTRAL:
                button = neutralButton;
                break;
        }
        return button;
    }

    public MessageDialog setTitleIcon(int resId) {
        ((ImageView)findViewById(R.id.title_icon)).setImageResource(resId);
        return this;
    }

    public MessageDialog setButton(final int which, final CharSequence text, final OnClickListener listener) {
        Button button = buttonFor(which);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // Every click runs the optional listener, passing the constant given here as which, and
        // then dismisses the dialog.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(MessageDialog.this, which);
                }
                dismiss();
            }
        });
        return this;
    }

    public MessageDialog setButton(int which, int resId, OnClickListener listener) {
        return setButton(which, getContext().getString(resId), listener);
    }

    /**
     * Shorthand for setButton with a string resource and a fixed button constant.
     */
    public MessageDialog setNeutralButton(int resId, OnClickListener listener) {
        return setButton(BUTTON_NEUTRAL, resId, listener);
    }

    public MessageDialog setPositiveButton(int resId, OnClickListener listener) {
        return setButton(BUTTON_POSITIVE, resId, listener);
    }

    public MessageDialog setNegativeButton(int resId, OnClickListener listener) {
        return setButton(BUTTON_NEGATIVE, resId, listener);
    }
}
