/*
 * A base activity that forwards lifecycle events and activity results to a Facebook
 * UiLifecycleHelper and routes each session status change to the subclass through
 * onSessionStateChanged. ensureSessionOpened either reports an already open active session or
 * starts opening one with the login UI allowed, and the outcome then arrives later through the
 * same callback.
 */
package com.pelrezo.videocatcher.fb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

public abstract class FacebookFragmentActivity extends FragmentActivity {

    private UiLifecycleHelper lifecycleHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both this callback and the one passed in ensureSessionOpened reach
        // onSessionStateChanged, so subclasses can receive the same opened state more than once
        // and must guard against it.
        lifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChanged(session, state, exception);
            }
        });
        lifecycleHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding here lets the helper complete a login started by ensureSessionOpened.
        lifecycleHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleHelper.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleHelper.onSaveInstanceState(outState);
    }

    protected abstract void onSessionStateChanged(Session session, SessionState state, Exception exception);

    /**
     * Indicate whether the session is opened, starting to open it if not.
     *
     * @return Returns true if the active session is non-null and open.
     */
    protected boolean ensureSessionOpened() {
        Session session = Session.getActiveSession();

        if (session != null && session.isOpened()) {
            return true;
        }
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChanged(session, state, exception);
            }
        });
        // False means the caller must wait for onSessionStateChanged with an opened state before
        // using the session.
        return false;
    }


}
