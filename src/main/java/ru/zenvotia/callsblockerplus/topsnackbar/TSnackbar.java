/*
 * Builds a message bar in code and lets the shared SnackbarQueue decide when it appears. make
 * finds a parent layout and creates the view; show hands the queue callback over, and the queue
 * later calls its show or dismiss. Showing adds the view at the top of the parent and resumes the
 * timeout. Every dismissal, whether from the action button, dismiss() or the queue, tells the
 * queue first and then removes the view, and a detach listener covers a view that leaves the
 * window some other way.
 */
package ru.zenvotia.callsblockerplus.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import ru.zenvotia.callsblockerplus.R;

/**
 * A snackbar shown at the top of its parent: a message (id snackbar_text) and an optional action
 * button (id snackbar_action). SnackbarQueue decides when it shows and ends its timeout.
 */
public final class TSnackbar {

    /** About 2.75 s (SnackbarQueue's default delay). Also -1: short, -2: until dismissed, or ms. */
    public static final int LENGTH_LONG = 0;

    // Dismiss events passed to SnackbarQueue.dismiss.
    private static final int EVENT_ACTION = 1;
    private static final int EVENT_MANUAL = 3;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final TextView messageView;
    private final Button actionView;
    /**
     * Set only in make and read only in show(), so it is the value handed to the queue.
     */
    private int duration;

    /**
     * This one object is the key passed in every queue call for this snackbar; both of its
     * branches only add or remove the view.
     */
    private final SnackbarQueue.Callback queueCallback = new SnackbarQueue.Callback() {
        @Override
        public void show() {
            showView();
        }

        @Override
        public void dismiss(int event) {
            // The event code is ignored: every kind of dismissal takes the same path.
            hideView();
        }
    };

    private TSnackbar(ViewGroup parent) {
        this.parent = parent;
        Context context = parent.getContext();
        // 12 dp in pixels, halved for the vertical and right padding: at density 1.5 it is 18 px,
        // so the halves are 9 px.
        int padding = dp(context, 12);

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(Color.parseColor("#323232"));
        view.setPadding(padding, padding / 2, padding / 2, padding / 2);
        ViewCompat.setElevation(view, dp(context, 6));

        messageView = new TextView(context);
        messageView.setId(R.id.snackbar_text);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setMaxLines(2);
        messageView.setPadding(0, padding / 2, padding, padding / 2);
        // Zero width with weight 1 gives the message all the space the action button leaves.
        view.addView(messageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        actionView = new Button(context, null, android.R.attr.borderlessButtonStyle);
        actionView.setId(R.id.snackbar_action);
        // Starts hidden, so a snackbar without setAction shows only its text.
        actionView.setVisibility(View.GONE);
        view.addView(actionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Ends this snackbar in the queue when its view leaves the window some other way (e.g.
        // the fragment's view is destroyed), so it does not hold the queue. The listener also
        // keeps this object reachable for as long as the view is in place.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                SnackbarQueue queue = SnackbarQueue.getInstance();
                if (queue.isShownOrQueued(queueCallback)) {
                    queue.onDismissed(queueCallback);
                }
            }
        });
    }

    /**
     * Builds a snackbar for view's parent: view itself when it is a CoordinatorLayout,
     * FrameLayout or RelativeLayout, else the nearest CoordinatorLayout or content frame above it.
     */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        // findSuitableParent returns null only when the view is none of the three layouts and has
        // no FrameLayout or CoordinatorLayout above it.
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        TSnackbar snackbar = new TSnackbar(parent);
        snackbar.messageView.setText(text);
        snackbar.duration = duration;
        return snackbar;
    }

    public TSnackbar setAction(int resId, final View.OnClickListener listener) {
        actionView.setText(parent.getContext().getText(resId));
        actionView.setVisibility(View.VISIBLE);
        // The caller's listener runs before the queue is told, so the view is still attached while
        // it runs; a second setAction replaces the earlier click listener.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                SnackbarQueue.getInstance().dismiss(queueCallback, EVENT_ACTION);
            }
        });
        return this;
    }

    public TSnackbar setActionTextColor(int color) {
        actionView.setTextColor(color);
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        // Nothing is added to the window here; the view appears only when the queue calls the
        // callback's show.
        SnackbarQueue.getInstance().show(duration, queueCallback);
    }

    public void dismiss() {
        // Removal is left to the queue's callback rather than done here.
        SnackbarQueue.getInstance().dismiss(queueCallback, EVENT_MANUAL);
    }

    private void showView() {
        // Without this guard a repeated show would call addView on a view that already has a
        // parent, which throws IllegalStateException.
        if (view.getParent() == null) {
            parent.addView(view, topLayoutParams(parent));
        }
        // The queue starts the timeout only once the snackbar is shown.
        SnackbarQueue.getInstance().resumeTimeout(queueCallback);
    }

    private void hideView() {
        // The queue is told first, so the detach listener sees this snackbar as already gone.
        SnackbarQueue.getInstance().onDismissed(queueCallback);
        // The view's current parent is used, not the stored one; if the view is already detached
        // nothing is removed.
        ViewParent viewParent = view.getParent();
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(view);
        }
    }

    /**
     * Returns layout params of the parent's own type so that TOP gravity or the align-top rule
     * takes effect; findSuitableParent yields only these three types, so the last case is always a
     * FrameLayout.
     */
    private static ViewGroup.LayoutParams topLayoutParams(ViewGroup parent) {
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(match, wrap);
            params.gravity = Gravity.TOP;
            return params;
        }
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(match, wrap);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            return params;
        }
        return new FrameLayout.LayoutParams(match, wrap, Gravity.TOP);
    }

    /**
     * Example: for a button inside a LinearLayout inside the frame with id content, the walk
     * passes the button and the LinearLayout and returns the content frame. A FrameLayout with
     * another id is kept as the fallback; a CoordinatorLayout or the content frame higher up wins
     * over it, and when several are passed the highest one seen is kept.
     */
    private static ViewGroup findSuitableParent(View view) {
        if (view instanceof CoordinatorLayout || view instanceof FrameLayout || view instanceof RelativeLayout) {
            return (ViewGroup) view;
        }
        FrameLayout fallback = null;
        while (view != null) {
            if (view instanceof CoordinatorLayout) {
                return (ViewGroup) view;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (FrameLayout) view;
            }
            ViewParent viewParent = view.getParent();
            view = viewParent instanceof View ? (View) viewParent : null;
        }
        return fallback;
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 2.75 is 33 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }
}
