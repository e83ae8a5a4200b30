/*
 * Checks the item picker dialog against an activity host that implements its Callback. On show,
 * the picker calls onItemsReady with the parent id it was created with, and the host adds two
 * items. Picking one calls onItemSelected with that item's id, and the MENU key closes the dialog.
 */
package com.zalvevik.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemPickerDialogTest {

    public static class Host extends Activity implements ItemPickerDialog.Callback {
        /**
         * Both fields start at -1, meaning the callback has not been called yet.
         */
        int parentId = -1;
        int selectedId = -1;

        @Override
        public void onItemsReady(ItemPickerDialog dialog, int parentId) {
            this.parentId = parentId;
            // Ids 7 and 9 differ from positions 0 and 1, so the test can tell a delivered id from
            // a position.
            dialog.addItem(7, android.R.string.ok);
            dialog.addItem(9, android.R.string.cancel);
        }

        @Override
        public void onItemSelected(int id) {
            selectedId = id;
        }
    }

    private static AlertDialog show(Host host) {
        ItemPickerDialog picker = ItemPickerDialog.newInstanceWithParent(3);
        picker.show(host.getFragmentManager(), "picker");
        // Idling lets the fragment transaction run, so getDialog returns the built dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) picker.getDialog();
    }

    @Test
    public void pickDeliversTheItemIdAndMenuDismisses() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AlertDialog dialog = show(host);
        assertEquals(3, host.parentId);
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals(host.getString(android.R.string.cancel), items.getItem(1).toString());

        // Clicking position 1 must deliver id 9, not the position.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(9, host.selectedId);

        dialog = show(host);
        // A fresh picker is shown, then the MENU key is sent to it. Idling lets the dismissal
        // finish before isShowing is checked.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
