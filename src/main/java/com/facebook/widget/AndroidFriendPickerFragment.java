/*
 * Narrows a Facebook friend picker to friends whose Graph data lists a device with os "Android",
 * and preselects each such friend the first time the filter sees them. The load request is widened
 * so each friend's devices come back with the list. The constructor installs the device filter on
 * the superclass, and setFilter is redirected so a caller's filter is stored in userFilter and
 * checked first inside that device filter. Preselection goes through the InviteSelectionStrategy
 * that createSelectionStrategy stores in selectionStrategy, which must exist before items are
 * filtered.
 */
package com.facebook.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AndroidFriendPickerFragment extends FriendPickerFragment {
    PickerFragment.GraphObjectFilter<GraphUser> userFilter;
    InviteSelectionStrategy selectionStrategy;

    public AndroidFriendPickerFragment() {
        this(null);
    }

    public AndroidFriendPickerFragment(Bundle args) {
        super(args);
        // Calls super.setFilter directly because this class's own setFilter only stores a caller
        // filter and would not install this one.
        super.setFilter(new PickerFragment.GraphObjectFilter() {

            @Override
            public boolean includeItem(Object item) {
                return includeAndroidUser((GraphUser) item);
            }

            // Shows only friends with an Android device and preselects them the first time they appear
            public boolean includeAndroidUser(GraphUser item) {
                // A caller filter that rejects the item wins, and the device check and
                // preselection are then skipped.
                if (userFilter != null && !userFilter.includeItem(item)) {
                    return false;
                }
                JSONObject json = item.getInnerJSONObject();
                if (json != null) {
                    JSONArray devices = json.optJSONArray("devices");
                    if (devices != null) {
                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject device = devices.optJSONObject(i);
                            if (device != null) {
                                String os = device.optString("os");
                                if (os != null) {
                                    if (os.equals("Android")) {
                                        String itemNode = item.getId();
                                        // Only ids the strategy has never toggled get selected, so
                                        // a friend the user has unchecked stays unchecked when the
                                        // list is filtered again.
                                        if (selectionStrategy.isUnselected(itemNode)) {
                                            selectionStrategy.ensureSelected(itemNode);
                                        }
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }


                return false;
            }
        });
    }

    @Override
    protected PickerFragment<GraphUser>.SelectionStrategy createSelectionStrategy() {
        selectionStrategy = new InviteSelectionStrategy(this);
        return selectionStrategy;
    }

    @Override
    public void setFilter(PickerFragment.GraphObjectFilter<GraphUser> filter) {
        userFilter = filter;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData(false);
    }

    // Also requests the friends' devices so they can be filtered by OS
    @Override
    protected Request getRequestForLoadData(Session session) {
        Request request = super.getRequestForLoadData(session);
        Bundle parameters = request.getParameters();
        // For example a fields value of id,name becomes id,name,devices, giving the filter the
        // devices array it reads.
        parameters.putString("fields", parameters.getString("fields") + ",devices");
        request.setParameters(parameters);
        return request;
    }
}
