package com.pelrezo.videocatcher.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Facebook's network is the host's: the tests begin behind sign-in, with an opened session.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Before
    public void signIn() {
        Session session = new Session.Builder(RuntimeEnvironment.getApplication()).setApplicationId("0").build();
        // An expiry far ahead keeps the token valid for the whole test; the last refresh is now.
        session.open(AccessToken.createFromExistingAccessToken("token", new Date(Long.MAX_VALUE / 2), new Date(),
                AccessTokenSource.TEST_USER, Collections.singletonList("public_profile")), null);
        // Activities started after this find an open session and skip sign-in.
        Session.setActiveSession(session);
    }

    @Test
    public void feedDialogShowsOnceAndCancelFinishesPublish() {
        Bundle post = new Bundle();
        post.putString("name", "a video");
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class,
                PublishActivity.createIntent(RuntimeEnvironment.getApplication(), post)).setup().get();
        // Setup must show the feed dialog exactly once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Cancelling the dialog must finish the activity, not leave it empty.
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inviteDialogCancelFinishesInvite() throws Exception {
        InviteAndroidFriendsActivity activity = Robolectric.buildActivity(InviteAndroidFriendsActivity.class,
                InviteAndroidFriendsActivity.createIntent(RuntimeEnvironment.getApplication(), "join", 1, null, null))
                .create().get();
        GraphUser friend = GraphObject.Factory.create(new JSONObject("{\"id\":\"1\"}"), GraphUser.class);
        // Friend JSON carries only an id.
        activity.sendInvites(Arrays.asList(friend), "join");
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(activity.isFinishing());
    }
}
