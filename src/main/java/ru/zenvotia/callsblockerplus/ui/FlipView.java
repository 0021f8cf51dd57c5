/*
 * A frame that shows one child at a time and switches between them with a two-step turn about the
 * vertical axis. It turns to 90 degrees, edge-on, swaps the visible child, jumps to -90 and turns
 * back to 0, each step taking 100 ms. The flipped flag is the only state: flip and flipSilently
 * set it, and showFace reads it.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Two-faced icon: the first child is the front (the contact photo), the second the back (shown
 * while the row is selected). Only one face is visible at a time.
 */
public class FlipView extends FrameLayout {

    private static final long HALF_FLIP_MS = 100;

    private boolean flipped = false;

    public FlipView(Context context) {
        super(context);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after inflation so that children declared in XML start with only the face for the
        // current flag visible.
        showFace();
    }

    /**
     * Turns to the back face when flipped is true, to the front otherwise, with a short turn
     * animation. Nothing happens if that face is already shown.
     */
    public void flip(boolean flipped) {
        if (this.flipped == flipped) {
            return;
        }
        this.flipped = flipped;
        // Cancelling stops a half-finished turn from an earlier call, and its end action does not
        // run; the new turn then starts from 0 degrees.
        animate().cancel();
        setRotationY(0f);
        animate().rotationY(90f).setDuration(HALF_FLIP_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Reads the flag when the first half ends, so the most recent state is the one
                // shown.
                showFace();
                setRotationY(-90f);
                animate().rotationY(0f).setDuration(HALF_FLIP_MS);
            }
        });
    }

    /**
     * Shows the face for the given state at once, without animation (used when rows are bound).
     */
    public void flipSilently(boolean flipped) {
        this.flipped = flipped;
        animate().cancel();
        setRotationY(0f);
        showFace();
    }

    private void showFace() {
        // With fewer than two children the first child stays visible even when flipped; with no
        // children the loop does nothing.
        int shown = flipped && getChildCount() > 1 ? 1 : 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == shown ? View.VISIBLE : View.GONE);
        }
    }
}
