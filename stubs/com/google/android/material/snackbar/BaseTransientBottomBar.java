// Stand-in for Material's BaseTransientBottomBar: the timing and callback part of a Snackbar.
// show() adds the view at the bottom of the parent found by Snackbar.make, calls onShown (posted),
// and removes it again after the duration (LENGTH_SHORT 1500 ms, LENGTH_LONG 2750 ms,
// LENGTH_INDEFINITE never, > 0 that many ms), calling onDismissed. One bar shows at a time:
// showing another dismisses the current one with DISMISS_EVENT_CONSECUTIVE. No animation, no swipe.
package com.google.android.material.snackbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTransientBottomBar<B extends BaseTransientBottomBar<B>> {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final int SHORT_DURATION_MS = 1500;
    private static final int LONG_DURATION_MS = 2750;

    // The bar currently on screen (main thread only).
    private static BaseTransientBottomBar<?> current;

    public abstract static class BaseCallback<B> {
        public static final int DISMISS_EVENT_SWIPE = 0;
        public static final int DISMISS_EVENT_ACTION = 1;
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        public static final int DISMISS_EVENT_MANUAL = 3;
        public static final int DISMISS_EVENT_CONSECUTIVE = 4;

        public void onDismissed(B transientBottomBar, int event) {
        }

        public void onShown(B transientBottomBar) {
        }
    }

    private final ViewGroup targetParent;
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BaseCallback<B>> callbacks = new ArrayList<BaseCallback<B>>();
    private int duration;
    private boolean shown;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dispatchDismiss(BaseCallback.DISMISS_EVENT_TIMEOUT);
        }
    };

    private final Runnable shownNotice = new Runnable() {
        @Override
        public void run() {
            if (shown) {
                // Callbacks hear onShown in the order they were added, unlike Material, which
                // calls them from the last added to the first.
                for (BaseCallback<B> callback : new ArrayList<BaseCallback<B>>(callbacks)) {
                    callback.onShown(self());
                }
            }
        }
    };

    protected BaseTransientBottomBar(ViewGroup parent, View view) {
        this.targetParent = parent;
        this.view = view;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B setDuration(int duration) {
        this.duration = duration;
        return self();
    }

    public int getDuration() {
        return duration;
    }

    public B addCallback(BaseCallback<B> callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
        return self();
    }

    public B removeCallback(BaseCallback<B> callback) {
        callbacks.remove(callback);
        return self();
    }

    public View getView() {
        return view;
    }

    public Context getContext() {
        return view.getContext();
    }

    public boolean isShown() {
        return shown;
    }

    public void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
            return;
        }
        if (current != null && current != this) {
            current.dispatchDismiss(BaseCallback.DISMISS_EVENT_CONSECUTIVE);
        }
        current = this;
        if (view.getParent() == null) {
            targetParent.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
        }
        if (!shown) {
            shown = true;
            handler.post(shownNotice);
        }
        handler.removeCallbacks(timeout);
        if (duration != LENGTH_INDEFINITE) {
            int millis = duration > 0 ? duration
                    : duration == LENGTH_SHORT ? SHORT_DURATION_MS : LONG_DURATION_MS;
            handler.postDelayed(timeout, millis);
        }
    }

    public void dismiss() {
        dispatchDismiss(BaseCallback.DISMISS_EVENT_MANUAL);
    }

    protected void dispatchDismiss(int event) {
        if (!shown) {
            return;
        }
        shown = false;
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(shownNotice);
        if (current == this) {
            current = null;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // onDismissed also goes to the first-added callback first, whereas Material walks its
        // callback list from the end back to the start.
        for (BaseCallback<B> callback : new ArrayList<BaseCallback<B>>(callbacks)) {
            callback.onDismissed(self(), event);
        }
    }
}
