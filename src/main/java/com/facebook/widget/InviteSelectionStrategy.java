/*
 * A multi-selection strategy that also records every id ever toggled, on or off, so the friend
 * picker can tell a friend never touched from one the user deselected.
 */
package com.facebook.widget;

import com.facebook.model.GraphUser;
import com.facebook.widget.PickerFragment;

import java.util.HashSet;
import java.util.Set;

class InviteSelectionStrategy
    extends PickerFragment<GraphUser>.MultiSelectionStrategy {
    final AndroidFriendPickerFragment picker;
    protected Set<String> selectedIds = new HashSet<String>();

    InviteSelectionStrategy(AndroidFriendPickerFragment picker) {
        // This qualified superclass constructor call is needed because MultiSelectionStrategy is
        // an inner class and requires the picker as its enclosing instance.
        picker.super();
        this.picker = picker;
    }

    @Override
    public void toggleSelection(String id) {
        super.toggleSelection(id);
        selectedIds.add(id);
    }
    
    public void ensureSelected(String id) {
        if (isSelected(id))
            return;
        toggleSelection(id);
    }

    // True while the id has never been toggled
    public boolean isUnselected(String id) {
        return !selectedIds.contains(id);
    }
}
