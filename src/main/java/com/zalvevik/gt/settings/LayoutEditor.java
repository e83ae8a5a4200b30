/*
 * Runs a full-screen editor that draws one rectangle per BOXES entry and lets a finger move or
 * resize them. The activity loads the profile's saved rectangles into LayoutView before it is
 * shown. The view fills in defaults from its size when nothing was loaded, and touches change the
 * rectangles in place. onPause then writes them all back to the "layouts" preferences,
 * comma-joined in BOXES order. A box's index is its position in BOXES, in the stored list and in
 * drawing order.
 */
package com.zalvevik.gt.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Edits the layout of the game screen and the on-screen controls for the profile named by the
 * "profile-name" extra. A drag moves a box; a drag on its lower-right corner resizes it. The
 * layout is saved under the profile's name when the editor is left.
 */
public class LayoutEditor extends Activity {
    /**
     * Index 0 is the game screen; the defaults and the stored list both rely on this order.
     */
    static final String[] BOXES = {"Screen", "D-pad", "A", "B", "L", "R", "Start", "Select"};
    private SharedPreferences layouts;
    private String profile;
    private LayoutView layoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which runs at the end of this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        profile = getIntent().getStringExtra("profile-name");
        layouts = getSharedPreferences("layouts", MODE_PRIVATE);
        layoutView = new LayoutView(this);
        // Null when the profile has no saved layout, and the view's size-based defaults then
        // apply.
        String saved = layouts.getString(profile, null);
        if (saved != null) {
            // Stored as the boxes' flattened rectangles joined by commas.
            String[] rects = saved.split(",");
            for (int i = 0; i < BOXES.length; i++) {
                // flattenToString writes four space-separated numbers with no commas, so splitting
                // on commas yields exactly one rectangle per box.
                layoutView.boxes[i] = Rect.unflattenFromString(rects[i]);
            }
        }
        setContentView(layoutView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // boxes[0] is set either by loading or by onSizeChanged, so null here means every box is
        // still null.
        if (layoutView.boxes[0] == null) {
            return; // never shown, nothing to keep.
        }
        StringBuilder saved = new StringBuilder();
        for (Rect box : layoutView.boxes) {
            saved.append(saved.length() > 0 ? "," : "").append(box.flattenToString());
        }
        // apply lets the pause go on without waiting for the write.
        layouts.edit().putString(profile, saved.toString()).apply();
    }

    static class LayoutView extends View {
        /**
         * Shared with the activity, which fills and saves it; touches change the entries in place.
         */
        final Rect[] boxes = new Rect[BOXES.length];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * 24dp in pixels: the side of the resize corner and half of the smallest allowed box side.
         * At density 2 that is a 48 px corner and a 96 px minimum.
         */
        private final int handle;
        /**
         * Index of the box under the finger, or -1 when none.
         */
        private int dragged = -1;
        private boolean resizing;
        /**
         * Position of the previous event; each move applies the difference from it.
         */
        private int lastX, lastY;

        LayoutView(Context context) {
            super(context);
            handle = (int) (24 * context.getResources().getDisplayMetrics().density);
            paint.setTextAlign(Paint.Align.CENTER);
            // Label size is two thirds of the handle, so 32 px for a 48 px handle.
            paint.setTextSize(handle * 2 / 3);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Fills in only when nothing was loaded, so a later size change never overwrites
            // loaded or edited boxes.
            if (boxes[0] == null) {
                // Default layout: the screen on top, the controls below it.
                boxes[0] = new Rect(w / 8, 0, w * 7 / 8, h / 2);
                boxes[1] = new Rect(0, h / 2, w / 3, h * 5 / 6);
                boxes[2] = new Rect(w * 5 / 6, h * 7 / 12, w, h * 3 / 4);
                boxes[3] = new Rect(w * 2 / 3, h * 2 / 3, w * 5 / 6, h * 5 / 6);
                boxes[4] = new Rect(0, h * 5 / 12, w / 4, h / 2);
                boxes[5] = new Rect(w * 3 / 4, h * 5 / 12, w, h / 2);
                boxes[6] = new Rect(w / 2, h * 11 / 12, w * 2 / 3, h);
                boxes[7] = new Rect(w / 3, h * 11 / 12, w / 2, h);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
            for (int i = 0; i < boxes.length; i++) {
                Rect box = boxes[i];
                // The dragged box is drawn lighter than the rest, the screen box dark grey and the
                // controls blue.
                paint.setColor(i == dragged ? Color.rgb(0x60, 0xA0, 0xFF) : i == 0 ? Color.DKGRAY : Color.rgb(0x30, 0x60, 0xC0));
                canvas.drawRect(box, paint);
                paint.setColor(Color.YELLOW);
                // The yellow square is the same area that onTouchEvent tests to start a resize.
                canvas.drawRect(box.right - handle, box.bottom - handle, box.right, box.bottom, paint);
                paint.setColor(Color.WHITE);
                // The y passed to drawText is the text baseline, so the label sits slightly above
                // the box's centre.
                canvas.drawText(BOXES[i], box.exactCenterX(), box.exactCenterY(), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int) event.getX(), y = (int) event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The topmost box under the finger, drawn last.
                    for (int i = boxes.length - 1; i >= 0; i--) {
                        // A touch outside every box leaves dragged at -1, so the gesture is not
                        // consumed.
                        if (boxes[i].contains(x, y)) {
                            dragged = i;
                            // True within handle px of both the right and the bottom edge: with
                            // right 300, bottom 400 and handle 48, a touch at (260, 360) resizes
                            // and one at (200, 360) moves.
                            resizing = x >= boxes[i].right - handle && y >= boxes[i].bottom - handle;
                            break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragged >= 0) {
                        Rect box = boxes[dragged];
                        if (resizing) {
                            // Width and height can't go below two handles; with left 100 and
                            // handle 48, right stays at least 196, so the corner stays inside the
                            // box.
                            box.right = Math.max(box.left + handle * 2, box.right + x - lastX);
                            box.bottom = Math.max(box.top + handle * 2, box.bottom + y - lastY);
                        } else {
                            // A move shifts all four edges by the finger's motion since the last
                            // event, with no clamping to the view.
                            box.offset(x - lastX, y - lastY);
                        }
                    }
                    break;
                // Up, cancel and any other action, including a second finger going down, end the
                // drag.
                default:
                    dragged = -1;
                    break;
            }
            // Updated on every event, including down, so the first move is measured from the down
            // position.
            lastX = x;
            lastY = y;
            invalidate();
            // Returning true on down is what makes the framework deliver the moves that follow.
            return dragged >= 0;
        }
    }
}
