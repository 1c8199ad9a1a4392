/*
 * Sets up a login screen's username and password fields for D-pad and soft-keyboard input and
 * keeps the focused field scrolled into view. install looks views up by resource name, adjusts
 * window and input flags, wires an explicit focus chain and hands every listener to one
 * Controller. The Controller posts its own run() after layouts, focus gains, clicks, handled D-pad
 * moves and editor actions, and run() asks the system to show the focused field with a margin. A
 * hidden tagged marker view in the content root blocks a second install, and its attach and detach
 * callbacks add and remove the global layout listener.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public final class LoginKeyboard359 {
    private static final String TAG = "dorvera.login.keyboard359";

    private LoginKeyboard359() {}

    private static View id(Activity activity, String name) {
        // Views are found by resource name at runtime; install treats a null result as absent.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    public static void install(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        // The tagged marker is present after the first install, so later calls on the same content
        // root return at once.
        if (root == null || root.findViewWithTag(TAG) != null) return;
        EditText username = (EditText) id(activity, "etUsername");
        EditText password = (EditText) id(activity, "etPassword");
        View submit = id(activity, "btnLogin");
        View toggle = id(activity, "btnTogglePassword");
        View activate = id(activity, "btnActivate");
        // Only the two fields and the login button are required; the visibility toggle and the
        // activation button are wired only when present.
        if (username == null || password == null || submit == null) return;
        Window window = activity.getWindow();
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the window take the soft keyboard, and clearing
        // fullscreen lets ADJUST_RESIZE shrink the layout when the keyboard opens. The keyboard
        // itself starts hidden.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View decor = window.getDecorView();
        // Clearing the layout-fullscreen and hide-navigation flags, and on API 30+ fitting the
        // decor to system windows, keeps the content inside the system bars so the resize has an
        // effect.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(true);
        }
        // The visible-password variation with no suggestions keeps the keyboard from correcting or
        // suggesting usernames. Only the username's input type is changed.
        int text = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        username.setInputType(text);
        username.setSingleLine(true);
        password.setSingleLine(true);
        // The no-extract and no-fullscreen flags stop the keyboard from covering the screen with
        // its own edit box. NEXT and DONE are the actions onEditorAction handles.
        username.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        // D-pad focus order: username, password (with the visibility toggle beside it), login, then activation.
        username.setNextFocusDownId(password.getId());
        username.setNextFocusForwardId(password.getId());
        password.setNextFocusUpId(username.getId());
        password.setNextFocusDownId(submit.getId());
        password.setNextFocusForwardId(submit.getId());
        submit.setNextFocusUpId(password.getId());
        if (toggle != null) {
            password.setNextFocusRightId(toggle.getId());
            toggle.setNextFocusLeftId(password.getId());
            toggle.setNextFocusUpId(username.getId());
            toggle.setNextFocusDownId(submit.getId());
            toggle.setNextFocusForwardId(submit.getId());
            // Gives the icon-only toggle a spoken label for accessibility services.
            toggle.setContentDescription("Mostrar u ocultar contrase\u00f1a");
        }
        if (activate != null) {
            submit.setNextFocusDownId(activate.getId());
            submit.setNextFocusForwardId(activate.getId());
            activate.setNextFocusUpId(submit.getId());
        }
        Controller controller = new Controller(activity, root, username, password, submit);
        // The marker has zero size and is GONE, so it affects nothing visible; its only role is to
        // carry the tag and report attach and detach.
        View marker = new View(activity);
        marker.setTag(TAG);
        marker.setVisibility(View.GONE);
        ((ViewGroup) root).addView(marker, new ViewGroup.LayoutParams(0, 0));
        marker.addOnAttachStateChangeListener(controller);
        username.setOnFocusChangeListener(controller);
        password.setOnFocusChangeListener(controller);
        username.setOnEditorActionListener(controller);
        password.setOnEditorActionListener(controller);
        username.setOnClickListener(controller);
        password.setOnClickListener(controller);
        username.setOnKeyListener(controller);
        password.setOnKeyListener(controller);
        // attach() is also called directly because the content root may already be attached, in
        // which case the marker callback may not fire. The attached flag makes the second call
        // harmless.
        controller.attach();
    }

    /**
     * A single object serves every listener and is itself the posted Runnable, so schedule() can
     * remove and re-post it, collapsing bursts of events into one run.
     */
    private static final class Controller implements
            ViewTreeObserver.OnGlobalLayoutListener,
            View.OnAttachStateChangeListener,
            View.OnFocusChangeListener,
            TextView.OnEditorActionListener,
            View.OnClickListener,
            View.OnKeyListener,
            Runnable {
        final Activity activity;
        final View root;
        final EditText user;
        final EditText password;
        final View submit;
        /**
         * Read through reflection from DeviceManager.INSTANCE.isTv; any failure leaves it false,
         * which turns off the custom D-pad handling in onKey.
         */
        final boolean tv;
        /**
         * The observer is stored so that removal uses the same instance that registered the
         * listener.
         */
        ViewTreeObserver observer;
        boolean attached;
        /**
         * Key code of the arrow whose press this controller already handled, or -1 for none.
         */
        int pendingDirection = -1;

        Controller(Activity activity, View root, EditText user, EditText password, View submit) {
            this.activity = activity;
            this.root = root;
            this.user = user;
            this.password = password;
            this.submit = submit;
            boolean televisionDevice = false;
            try {
                Class<?> type = Class.forName("com.dorvera.tv.utils.DeviceManager");
                Object instance = type.getField("INSTANCE").get(null);
                televisionDevice = (Boolean) type.getMethod("isTv", Context.class).invoke(instance, activity);
            } catch (Exception ignored) {
            }
            this.tv = televisionDevice;
        }

        void attach() {
            if (attached) return;
            attached = true;
            observer = root.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(this);
        }

        void schedule() {
            root.removeCallbacks(this);
            root.post(this);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            attach();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Pending runs and the layout listener are dropped, and attached is reset so a later
            // reattach registers again.
            root.removeCallbacks(this);
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(this);
            }
            attached = false;
        }

        @Override
        public void onGlobalLayout() {
            schedule();
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) schedule();
        }

        @Override
        public void onClick(View v) {
            // Clicking an enabled field focuses it and requests the keyboard, so a D-pad select on
            // a field opens it.
            if (!v.isEnabled()) return;
            v.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            schedule();
        }

        /**
         * API 30+ reads IME visibility from window insets. Otherwise the keyboard height is
         * estimated as the root view's bottom on screen minus the visible frame's bottom. For
         * example, a root at y 0 with height 1080 and a visible bottom of 700 gives 380 px, which
         * is above the 240 px threshold at density 2, so the keyboard counts as shown.
         */
        boolean keyboardVisible() {
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsets insets = root.getRootWindowInsets();
                if (insets != null) {
                    return insets.isVisible(WindowInsets.Type.ime());
                }
            }
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int[] rootLocation = new int[2];
            root.getRootView().getLocationOnScreen(rootLocation);
            int keyboardHeight = rootLocation[1] + root.getRootView().getHeight() - visible.bottom;
            int threshold = Math.round(120f * root.getResources().getDisplayMetrics().density);
            return keyboardHeight > threshold;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only up and down arrows on TV devices are handled; everything else falls through to
            // the default focus search.
            if (!tv || (keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_UP)) {
                return false;
            }
            // The key-up of a press that already moved focus is consumed so it is not delivered
            // again to the newly focused view.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (pendingDirection == keyCode) {
                    pendingDirection = -1;
                    return true;
                }
                return false;
            }
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // A fresh press clears the pending state, while held repeats of an arrow that already
            // moved focus are consumed, so focus does not keep jumping.
            if (event.getRepeatCount() == 0) {
                pendingDirection = -1;
            } else if (pendingDirection == keyCode) {
                return true;
            }
            // While the keyboard is up, arrows are left to the default handling.
            if (keyboardVisible()) return false;
            // Username down goes to password, password up goes to username and password down goes
            // to the login button; every other case gets null and falls through.
            View target = v == user && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    ? password
                    : v == password
                    ? keyCode == KeyEvent.KEYCODE_DPAD_UP
                    ? user
                    : submit
                    : null;
            // The direction is recorded only when focus actually moved.
            if (target != null && target.isEnabled() && target.requestFocus()) {
                pendingDirection = keyCode;
                schedule();
                return true;
            }
            return false;
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // A hardware Enter counts like the NEXT and DONE actions.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE && !enter) {
                return false;
            }
            // The key-down of Enter is consumed and the work runs on key-up, so one press acts
            // once.
            if (enter && event.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }
            if (view == user) {
                if (password.isEnabled()) {
                    password.requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);
                    schedule();
                }
                return true;
            }
            // From the password field, an empty username or password sends focus to that field.
            // Only when both are filled is the keyboard hidden and the login button clicked, and
            // nothing happens while the button is disabled.
            if (view == password) {
                if (!submit.isEnabled()) return true;
                if (user.length() == 0) {
                    user.requestFocus();
                    schedule();
                    return true;
                }
                if (password.length() == 0) {
                    password.requestFocus();
                    schedule();
                    return true;
                }
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                submit.performClick();
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            // A run posted before the screen finished or detached does nothing.
            if (activity.isFinishing() || activity.isDestroyed() || !root.isAttachedToWindow()) return;
            View focused = activity.getCurrentFocus();
            // Only the two fields and the login button are scrolled into view.
            if (focused != user && focused != password && focused != submit) return;
            int margin = Math.round(20f * root.getResources().getDisplayMetrics().density);
            // The rectangle extends 20 dp above and below the focused view, and immediate=true
            // makes parents scroll it on screen without animation.
            Rect rect = new Rect(0, -margin, focused.getWidth(), focused.getHeight() + margin);
            focused.requestRectangleOnScreen(rect, true);
        }
    }
}
