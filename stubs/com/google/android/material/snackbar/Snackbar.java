// Stand-in for Material's Snackbar: a dark horizontal LinearLayout holding the message TextView
// (id = the app's R.id.snackbar_text, looked up by name, so the app's resources must declare
// <item type="id" name="snackbar_text"/>) and a hidden-until-setAction Button, shown at the
// bottom of the nearest FrameLayout at or above the anchor (at the latest the window's
// android.R.id.content). Timing and callbacks: see BaseTransientBottomBar.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds its bar in code instead of inflating Material's layout, so nothing is styled from the
 * theme: background, action text colour, padding and elevation are fixed values here.
 */
public class Snackbar extends BaseTransientBottomBar<Snackbar> {
    public static final int LENGTH_INDEFINITE = BaseTransientBottomBar.LENGTH_INDEFINITE;
    public static final int LENGTH_SHORT = BaseTransientBottomBar.LENGTH_SHORT;
    public static final int LENGTH_LONG = BaseTransientBottomBar.LENGTH_LONG;

    public static class Callback extends BaseCallback<Snackbar> {
        public static final int DISMISS_EVENT_SWIPE = BaseCallback.DISMISS_EVENT_SWIPE;
        public static final int DISMISS_EVENT_ACTION = BaseCallback.DISMISS_EVENT_ACTION;
        public static final int DISMISS_EVENT_TIMEOUT = BaseCallback.DISMISS_EVENT_TIMEOUT;
        public static final int DISMISS_EVENT_MANUAL = BaseCallback.DISMISS_EVENT_MANUAL;
        public static final int DISMISS_EVENT_CONSECUTIVE = BaseCallback.DISMISS_EVENT_CONSECUTIVE;

        @Override
        public void onShown(Snackbar sb) {
        }

        @Override
        public void onDismissed(Snackbar transientBottomBar, int event) {
        }
    }

    private final TextView messageView;
    private final Button actionView;

    private Snackbar(ViewGroup parent, LinearLayout layout, TextView messageView, Button actionView) {
        super(parent, layout);
        this.messageView = messageView;
        this.actionView = actionView;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException(
                    "No suitable parent found from the given view. Please provide a valid view.");
        }
        Context context = parent.getContext();
        int pad = dp(context, 8);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setMinimumHeight(dp(context, 48));
        layout.setPadding(2 * pad, pad, pad, pad);
        layout.setBackgroundColor(0xFF323232);
        layout.setElevation(dp(context, 6));
        layout.setClickable(true);

        TextView message = new TextView(context);
        message.setId(appId(context, "snackbar_text"));
        message.setTextColor(Color.WHITE);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        message.setMaxLines(2);
        message.setEllipsize(TextUtils.TruncateAt.END);
        message.setText(text);
        layout.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button action = new Button(context);
        action.setId(appId(context, "snackbar_action"));
        action.setBackgroundColor(Color.TRANSPARENT);
        action.setTextColor(0xFFFFC107);
        action.setVisibility(View.GONE);
        layout.addView(action, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Snackbar snackbar = new Snackbar(parent, layout, message, action);
        snackbar.setDuration(duration);
        return snackbar;
    }

    public Snackbar setText(CharSequence text) {
        messageView.setText(text);
        return this;
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        if (TextUtils.isEmpty(text) || listener == null) {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
        } else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(text);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    dispatchDismiss(BaseCallback.DISMISS_EVENT_ACTION);
                }
            });
        }
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        actionView.setTextColor(color);
        return this;
    }

    // The anchor itself or its nearest FrameLayout ancestor (the window content view at the latest).
    private static ViewGroup findSuitableParent(View view) {
        View candidate = view;
        while (candidate != null) {
            // Stops at the first FrameLayout on the way up. Material instead returns a
            // CoordinatorLayout at once, prefers the window's content view over inner
            // FrameLayouts, and uses another FrameLayout only as a fallback. So here a nested
            // FrameLayout can host the bar, and a CoordinatorLayout is passed over.
            if (candidate instanceof FrameLayout) {
                return (ViewGroup) candidate;
            }
            ViewParent parent = candidate.getParent();
            candidate = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    // The id of the app's resource of that name, or View.NO_ID when it declares none.
    private static int appId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.NO_ID;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
