/*
 * Lets the user pick Facebook friends, then sends them an app request through a web dialog and
 * finishes. The starting intent, built by createIntent, carries the message, a minimum selection
 * count, an optional intent to broadcast locally on success and ids to hide. The picker is shown
 * once a session is open, either at once or from onSessionStateChanged. When the dialog reports a
 * request id, the broadcast intent is sent with the chosen ids under user_ids. Errors other than
 * cancellation are shown in a toast, and every dialog outcome ends the activity.
 */
package com.pelrezo.videocatcher.fb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.AndroidFriendPickerFragment;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.WebDialog;
import com.pelrezo.videocatcher.R;

import java.util.ArrayList;
import java.util.List;

public class InviteAndroidFriendsActivity extends FacebookFragmentActivity {

    private static String minUsersExtra = "minimum_users";
    private static String filteredIdsExtra = "filtered_ids";
    ArrayList<String> selectedUserIds;
    Intent broadcastIntent;
    FriendPickerFragment friendPicker;
    int minimumUsers;
    ArrayList<String> filteredIds;
    String message;
    boolean awaitingSession = true;

    /**
     * On cancellation the activity closes quietly; on any other error showError toasts and
     * finishes, and the finally block finishes again. A dialog result without a request id also
     * just finishes with no broadcast.
     */
    private WebDialog.OnCompleteListener onCompleteListener = new WebDialog.OnCompleteListener() {

        @Override
        public void onComplete(Bundle values, FacebookException error) {
            try {
                if (error != null) {
                    if (!(error instanceof FacebookOperationCanceledException)) {
                        showError(error);
                    }
                    return;
                }

                final String requestId = values.getString("request");
                if (requestId != null) {
                    if (broadcastIntent != null) {
                        // selectedUserIds was filled by sendInvites before the dialog opened, so
                        // it holds the ids that were passed in the to parameter.
                        broadcastIntent.putStringArrayListExtra("user_ids", selectedUserIds);
                        LocalBroadcastManager.getInstance(InviteAndroidFriendsActivity.this).sendBroadcast(broadcastIntent);
                    }
                }
            } finally {
                finish();
            }
        }
    };

    public static Intent createIntent(Context context, String message, int minimumUsers, Intent broadcastIntent, ArrayList<String> filteredIds) {
        Intent i = new Intent(context, InviteAndroidFriendsActivity.class);
        i.putExtra(Intent.EXTRA_TEXT, message);
        i.putExtra(minUsersExtra, minimumUsers);
        // intent broadcast locally once the invites have been sent
        i.putExtra("broadcast_intent", broadcastIntent);
        i.putStringArrayListExtra(filteredIdsExtra, filteredIds);

        // default value for user id
        i.putExtra("com.facebook.widget.FriendPickerFragment.UserId", (String) null);

        // enable multiple selection
        i.putExtra("com.facebook.widget.FriendPickerFragment.MultiSelect", true);
        // show title bar
        i.putExtra("com.facebook.widget.PickerFragment.ShowTitleBar", true);

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_friends);
        // Defaults to 1 when the extra is missing, so at least one friend must be picked.
        minimumUsers = getIntent().getIntExtra(minUsersExtra, 1);
        broadcastIntent = getIntent().getParcelableExtra("broadcast_intent");
        message = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        filteredIds = getIntent().getStringArrayListExtra(filteredIdsExtra);
        // If the session is not yet open, the picker is shown later from onSessionStateChanged.
        if (ensureSessionOpened()) {
            showFriendPicker();
        }
    }

    private void showFriendPicker() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses a fragment already in the container, so a second call only reattaches the
        // listeners instead of adding another picker.
        friendPicker = (FriendPickerFragment) fragmentManager.findFragmentById(R.id.friend_picker_fragment);
        if (friendPicker == null) {
            // The extras set in createIntent, including the picker's multi-select and title bar
            // keys, become the fragment's arguments.
            Bundle args = getIntent().getExtras();
            friendPicker = new AndroidFriendPickerFragment(args);
            fragmentManager.beginTransaction()
                    .add(R.id.friend_picker_fragment, friendPicker)
                    .commit();
        }
        friendPicker.setOnErrorListener(new PickerFragment.OnErrorListener() {
            @Override
            public void onError(PickerFragment<?> fragment, FacebookException error) {
                showError(error);
            }
        });
        friendPicker.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
            @Override
            public void onDoneButtonClicked(PickerFragment<?> fragment) {
                List<GraphUser> selection = friendPicker.getSelection();
                // For example, with minimumUsers 3 and two friends checked, the toast is shown and
                // the picker stays open for more choices.
                if (selection.size() < minimumUsers) {
                    Toast toast = Toast.makeText(InviteAndroidFriendsActivity.this, getString(R.string.toast_not_enough_selected_friends, minimumUsers), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    sendInvites(selection, message);

                    // The picker is removed only after the dialog has been shown, so the dialog is
                    // what remains on screen.
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(friendPicker);
                    transaction.commit();
                }
            }
        });
        if (filteredIds != null) {
            // When the picker is an AndroidFriendPickerFragment, this filter is stored as its
            // userFilter, so excluded ids are dropped before the Android device check and are
            // never preselected.
            friendPicker.setFilter(new PickerFragment.GraphObjectFilter() {
                @Override
                public boolean includeItem(Object item) {
                    return includeUser((GraphUser) item);
                }

                public boolean includeUser(GraphUser item) {
                    return !filteredIds.contains(item.getId());
                }
            });
        }
    }

    protected void sendInvites(List<GraphUser> users, String message) {
        selectedUserIds = new ArrayList<String>();
        for (GraphUser user : users) {
            selectedUserIds.add(user.getId());
        }

        Bundle params = new Bundle();
        params.putString("message", message);
        // The ids are joined with commas, so friends 12 and 34 give to=12,34.
        params.putString("to", TextUtils.join(",", selectedUserIds));

        new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params)
                .setOnCompleteListener(onCompleteListener)
                .build()
                .show();
    }

    @Override
    protected void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        // awaitingSession stops a repeated opened state from showing the picker twice through this
        // path, and a closed session ends the activity.
        if (awaitingSession && state.isOpened()) {
            awaitingSession = false;
            showFriendPicker();
        } else if (state.isClosed()) {
            finish();
        }
    }

    /**
     * Shows the exception's class name and message, then closes the activity.
     */
    final void showError(Exception e) {
        Toast.makeText(this, e.getClass().getSimpleName() + ": " + e.getMessage(),
                Toast.LENGTH_LONG)
                .show();
        finish();
    }
}
