/*
 * Shows a list dialog whose entries are filled in by the hosting activity each time the dialog is
 * built, and reports the chosen entry's id back to that activity. onCreateDialog clears the list
 * and calls the activity's onItemsReady with the parent id stored in the fragment arguments. The
 * activity appends entries through addItem during that call. onClick maps the chosen position back
 * to its id, and a menu-key press closes the dialog.
 */
package com.zalvevik.link;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Arrays;

/**
 * Dialog that lets the user pick an item.
 * The activity's onItemsReady() callback is called each time the dialog is created.
 * This allows the activity to dynamically prepare list of items.
 * Activity must implement the Callback interface.
 * The Activity then populates the menu by calling addItem() into the dialog.
 */
public class ItemPickerDialog extends DialogFragment
        implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    /*
     * Callback for an activity that present an item picker dialog.
     */
    public interface Callback {
        /*
         * Called when a dialog is about to be displayed.
         * It is activity's responsibility to call addItem() by the time this call returns.
         * The callback receives parent value provided to newInstanceWithParent() call.
         */
        public void onItemsReady(ItemPickerDialog dialog, int parentId);

        /*
         * Called when an item is selected from the dialog.
         */
        public void onItemSelected(int id);
    }

    /**
     * Parallel arrays: slot i holds the id and label of the i-th added item. Both hold at most 20
     * entries, so callers must add no more than that.
     */
    private int[] itemIds = new int[20];
    private CharSequence[] itemLabels = new CharSequence[itemIds.length];
    /**
     * Number of filled slots, which is also the index that addItem writes next.
     */
    private int itemCount;

    /*
     * Creates a new instance of the ItemPickerDialog.
     */
    public static ItemPickerDialog newInstance() {
        return newInstanceWithParent(0);
    }

    /*
     * Creates a new instance of the ItemPickerDialog.
     */
    public static ItemPickerDialog newInstanceWithParent(int parentId) {
        ItemPickerDialog dialog = new ItemPickerDialog();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field so it survives the fragment being recreated;
        // newInstance stores 0.
        args.putInt("parent", parentId);
        dialog.setArguments(args);
        return dialog;
    }

    /*
     * Appends an item to the list.
     */
    public void addItem(int id, int labelId) {
        itemIds[itemCount] = id;
        // getString needs the fragment attached to an activity, which holds while onItemsReady
        // runs from onCreateDialog.
        itemLabels[itemCount] = getString(labelId);
        itemCount++;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cleared on every build so a rebuilt dialog doesn't keep the entries from the previous
        // build before the activity adds them again.
        itemCount = 0;
        // ask activity to add items.
        Callback callback  = (Callback) getActivity();
        callback.onItemsReady(this, getArguments().getInt("parent", 0));
        // create dialog with list of items.
        return new AlertDialog.Builder(getActivity())
                .setItems(Arrays.copyOf(itemLabels, itemCount), this)
                .setOnKeyListener(this)
                .create();
    }

    /**
     * which is the position in the shown list, equal to the slot in itemIds because the labels
     * were copied in the same order.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // notify activity that an item was selected.
        ((Callback) getActivity()).onItemSelected(itemIds[which]);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // swallow and dismiss the dialog on menu button 'down' event.
                    dismiss();
                    // Only the down event is consumed; the up event falls through to false.
                    return true;
                }
                break;
        }
        return false; // other events are not handled.
    }
}
