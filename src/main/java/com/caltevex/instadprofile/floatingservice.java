/*
 * Watches the clipboard while started and, when plain text containing "instagram.com" is copied,
 * floats a small window over other apps near the bottom of the screen. onStartCommand registers
 * clipListener and arms a two-minute self-stop timer on handler. The listener calls showOverlay,
 * which replaces any earlier window, stores the new one in overlayView and schedules hideOverlay
 * to fade it 3500 ms later. Touching the overlay relaunches the app and stops the service.
 * onDestroy then unregisters the listener, cancels the timer and removes the window.
 */
package com.caltevex.instadprofile;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_OUTSIDE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_PHONE;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Service;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

public class floatingservice extends Service implements View.OnTouchListener{
    public View overlayView;
    /**
     * Elapsed-realtime milliseconds of the last clip change that passed the one-second filter. It
     * starts at 0, so the first change is let through.
     */
    public long lastClipTime;
    /**
     * Carries only the self-stop runnable, so onDestroy can drop it with
     * removeCallbacksAndMessages(null).
     */
    public final Handler handler = new Handler();

    public ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // ignore repeated onPrimaryClipChanged() calls within a second
            if(SystemClock.elapsedRealtime() - lastClipTime < 1000) return;

            lastClipTime = SystemClock.elapsedRealtime();
            // If the first item of a clip has no text, getText() returns null. The
            // NullPointerException this raises is swallowed, so such clips show no overlay.
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The null and MIME checks run before item 0 is read, so a clip that is not plain
                // text is rejected without reading its items.
                if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription() != null
                        && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                        && clipboard.getPrimaryClip() != null
                        && clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("instagram.com")) {
                    showOverlay();
                }
            }catch (NullPointerException ignored){}
        }
    };

    /**
     * Each call removes the previous window and adds a new one, which overlayView refers to and
     * hideOverlay and onDestroy act on.
     */
    public final void showOverlay(){
        // Any failure here, such as the window manager refusing the overlay window, is swallowed
        // and leaves nothing on screen.
        try{
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if(overlayView != null){
                try{
                    wm.removeView(overlayView);
                }catch (Exception ignore){}
            }
            overlayView = View.inflate(this, R.layout.overlay_layout, null);

            int LAYOUT_FLAG;
            // Android 8.0 (API 26) and later require TYPE_APPLICATION_OVERLAY for app overlay
            // windows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG = TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = TYPE_PHONE;
            }
            // Not focusable leaves key input with the app underneath. Not touch-modal lets touches
            // outside the view reach that app. Watch-outside-touch reports those touches to
            // onTouch as ACTION_OUTSIDE.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);

            int marginBottom = 95;
            float density = getResources().getDisplayMetrics().density;
            // For example, 95 dp at density 2.75 is 261.25 + 0.5, truncated to 261 px.
            int marginBottomInPx = (int) (marginBottom * density + 0.5f);
            // With bottom gravity, y counts upward from the bottom edge.
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.y = marginBottomInPx;

            wm.addView(overlayView, layoutParams);

            ImageView overlayImageview = overlayView.findViewById(R.id.fabHead);

            // The image moves only if the layout gives it a starting offset other than 0.
            overlayImageview.animate().setDuration(650).translationY(0);

            // An earlier pending hide is not cancelled. Shows at 0 and 2000 ms make the first
            // hide, at 3500 ms, fade the second window after only 1500 ms.
            new Handler().postDelayed(this::hideOverlay, 3500);
            overlayView.setOnTouchListener(this);
        }catch (Exception ignore){}
    }

    /**
     * This only fades and hides the overlay. The window stays attached until the next showOverlay
     * or onDestroy removes it.
     */
    public final void hideOverlay(){
        if(overlayView != null)
            overlayView.animate()
                    .alpha(0.0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view stays at alpha 0. A later showOverlay inflates a fresh
                            // view, so that one starts fully visible.
                            overlayView.setVisibility(View.GONE);
                        }
                    });
    }

    public void onCreate() {}

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service runs only while started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the pending self-stop runnable from running, or reposting itself, after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if(clipListener != null){
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(clipListener);
        }
        if(overlayView != null){
            overlayView.setOnTouchListener(null);
            // removeView throws if the view was inflated but never added, for instance when
            // addView failed in showOverlay. The exception is ignored.
            try{
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(overlayView);
            }catch (Exception ignore){}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // A repeated start registers the listener once, as onDestroy removes it once.
        clipboard.removePrimaryClipChangedListener(clipListener);
        clipboard.addPrimaryClipChangedListener(clipListener);
        // The service stops itself 120000 ms (2 minutes) after the latest start, which ends
        // clipboard watching through onDestroy, where this timer is dropped.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
                // Reposts the same runnable, so stopSelf is retried every 120000 ms until
                // onDestroy clears handler.
                handler.postDelayed(this, 120000);
            }
        }, 120000);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The overlay disappears at once, without the fade, and its window stays attached until
        // the next show or onDestroy.
        if (motionEvent.getAction() == ACTION_OUTSIDE){
            this.overlayView.setVisibility(View.GONE);
            return true;
        }
        else if(motionEvent.getAction() == ACTION_DOWN){
            view.performClick();
            Toast.makeText(this, "Returning to the app", Toast.LENGTH_SHORT).show();
            // The launch intent is null when the package has no launcher activity. In that case
            // nothing is launched, but the service still stops.
            Intent mainActivityIntent = getPackageManager().getLaunchIntentForPackage("com.caltevex.instadprofile");
            if (mainActivityIntent != null) {
                mainActivityIntent.putExtra("rem", 1);
                startActivity(mainActivityIntent);
            }
            stopSelf();
            return true;
        }
        return false;
    }
}
