/*
 * Opens a Facebook feed dialog with the parameters the caller packed into the intent once a
 * session is open, and finishes when the dialog closes. onCreate and onSessionStateChanged share
 * awaitingSession, so the dialog is shown only once even if the opened state is reported again.
 */
package com.pelrezo.videocatcher.fb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.pelrezo.videocatcher.R;

public class PublishActivity extends FacebookFragmentActivity {

    protected final String tag = getClass().getSimpleName();
    private boolean awaitingSession = true;

    public static Intent createIntent(Context context, Bundle bundle) {
        Intent i = new Intent(context, PublishActivity.class);
        // The Bundle travels as a Parcelable extra and is read back in showFeedDialog under the
        // same key.
        i.putExtra("bundle", bundle);
        return i;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_empty);
        if (ensureSessionOpened()) {
            // Cleared here too, so later opened-state callbacks do not show a second dialog.
            awaitingSession = false;
            showFeedDialog();
        }
    }

    @Override
    protected void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        if (awaitingSession && state.isOpened()) {
            awaitingSession = false;
            showFeedDialog();
        } else if (state.isClosed()
            ){
            finish();
        }

    }

    private void showFeedDialog() {

        // With no active session there is nothing to post with, so the activity just closes.
        if (Session.getActiveSession() == null) {
            finish();
        } else {
            Bundle bundle = getIntent().getParcelableExtra("bundle");
            WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), bundle))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // Only real failures show a toast, while success and cancellation both
                            // close the activity silently.
                            if (!(error == null || error instanceof FacebookOperationCanceledException)){
                                Toast.makeText(PublishActivity.this, error.getClass().getSimpleName() + ": " + error.getMessage(),Toast.LENGTH_LONG).show();
                            }
                            finish();
                        }
                    })
                    .build();
            feedDialog.show();
        }
    }
}
