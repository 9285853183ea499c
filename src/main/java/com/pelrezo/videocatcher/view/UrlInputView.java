package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.pelrezo.videocatcher.util.ExternalUrlPatterns;

/**
 * The navbar's URL field: enter hands the typed text to its listener.
 */
public class UrlInputView extends AutoCompleteTextView implements TextView.OnEditorActionListener {

    private WebDownloadCallback listener;
    private NavBar container;
    private OnIndexSelectedListener stateListener;

    public UrlInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener(this);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Suggestion clicks before a state listener is set are dropped.
                if (stateListener != null) {
                    // The position in the dropdown is passed on, not the row id.
                    stateListener.onIndexSelected(position);
                }
            }
        });
    }

    public void setUrlInputListener(WebDownloadCallback listener) {
        this.listener = listener;
    }

    public void setContainer(NavBar container) {
        this.container = container;
    }

    public void setStateListener(OnIndexSelectedListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Text that is no URL and no host name.
     */
    public boolean isSearchQuery(String text) {
        // Only the fixed-up text is tested, so a typed URL that already holds "/search?q=" counts
        // as a query too.
        return ExternalUrlPatterns.fixUrl(text).contains("/search?q=");
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only key-down of a hardware enter counts, so one press fires once and the key-up that
        // follows is not consumed here.
        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            // The dropdown is closed and focus dropped before the text is handed on, whether or
            // not a listener is set.
            dismissDropDown();
            clearFocus();
            if (listener != null) {
                // The raw field text goes on unchanged, with null for the other two arguments.
                listener.onDownloadRequested(getText().toString(), null, null);
            }
            // Returning true consumes the action, so the keyboard gets no default handling for it.
            return true;
        }
        return false;
    }
}
