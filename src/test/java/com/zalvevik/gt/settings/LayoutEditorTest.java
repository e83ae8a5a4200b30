/*
 * Checks that moving and resizing boxes in the layout editor changes the right rectangle and is
 * saved under the profile name. open starts the editor for a profile and idles. view takes the
 * custom LayoutView as the content frame's first child. drag sends a down, move and up gesture.
 * Closing the editor and opening it again for the same profile must give back the changed boxes,
 * while another profile keeps its own.
 */
package com.zalvevik.gt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest {

    private static ActivityController<LayoutEditor> open(String profile) {
        Intent intent = new Intent().putExtra("profile-name", profile);
        ActivityController<LayoutEditor> controller = Robolectric.buildActivity(LayoutEditor.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static LayoutEditor.LayoutView view(ActivityController<LayoutEditor> controller) {
        return (LayoutEditor.LayoutView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void drag(LayoutEditor.LayoutView view, int fromX, int fromY, int dx, int dy) {
        // The events are stamped at 0, 10 and 20 ms from one down time with meta state 0. The move
        // and up both end at the target point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, fromX + dx, fromY + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, fromX + dx, fromY + dy, 0));
    }

    @Test
    public void movedAndResizedBoxesStayPerProfile() {
        ActivityController<LayoutEditor> editor = open("Default");
        LayoutEditor.LayoutView layout = view(editor);
        // These are copies, so the expected rectangles are worked out apart from the view's own
        // objects.
        Rect a = new Rect(layout.boxes[2]);
        Rect b = new Rect(layout.boxes[3]);
        // A drag that starts at the centre moves the whole box. For example, a box at
        // (100,100)-(200,200) ends at (70,60)-(170,160).
        drag(layout, a.centerX(), a.centerY(), -30, -40);
        // Starting 2 px inside the bottom-right corner resizes instead of moving. Only right and
        // bottom grow, by 20 and 25, while left and top stay put.
        drag(layout, b.right - 2, b.bottom - 2, 20, 25);
        a.offset(-30, -40);
        b.right += 20;
        b.bottom += 25;
        assertEquals(a, layout.boxes[2]);
        assertEquals(b, layout.boxes[3]);
        // The editor runs to destroy before reopening, so the next instance can only see the saved
        // boxes.
        editor.pause().stop().destroy();

        LayoutEditor.LayoutView reopened = view(open("Default"));
        assertEquals(a, reopened.boxes[2]);
        assertEquals(b, reopened.boxes[3]);
        // Box 2 of a different profile does not show the Default profile's move.
        assertNotEquals(a, view(open("Other")).boxes[2]);
    }
}
