package com.facebook.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidFriendPickerFragmentTest {

    /**
     * Id and os go into the JSON unescaped, so they must hold no quotes.
     */
    private static GraphUser user(String id, String os) throws Exception {
        return GraphObject.Factory.create(new JSONObject("{\"id\":\"" + id + "\",\"devices\":[{\"os\":\"" + os + "\"}]}"),
                GraphUser.class);
    }

    @Test
    public void keepsOnlyAndroidFriendsAndPreselectsThemOnce() throws Exception {
        AndroidFriendPickerFragment picker = new AndroidFriendPickerFragment(new Bundle());
        // This cast holds only while the picker builds an InviteSelectionStrategy.
        InviteSelectionStrategy selection = (InviteSelectionStrategy) picker.createSelectionStrategy();
        picker.setFilter(new PickerFragment.GraphObjectFilter<GraphUser>() {
            @Override
            public boolean includeItem(GraphUser user) {
                return !"3".equals(user.getId());
            }
        });
        // The filter read back joins the picker's Android check with the one set above, so Android
        // user 3 is still left out.
        PickerFragment.GraphObjectFilter<GraphUser> filter = picker.getFilter();

        assertTrue(filter.includeItem(user("1", "Android")));
        // Passing the filter also preselects the friend.
        assertTrue(selection.isSelected("1"));
        assertFalse(filter.includeItem(user("2", "iOS")));
        assertFalse(selection.isSelected("2"));
        assertFalse(filter.includeItem(user("3", "Android")));

        // Once the friend is unselected, passing the filter again must not select it again.
        selection.toggleSelection("1");
        assertTrue(filter.includeItem(user("1", "Android")));
        assertFalse(selection.isSelected("1"));
    }
}
