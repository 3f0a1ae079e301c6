/*
 * Robolectric tests of floatingservice, the clipboard watcher that MainActivity starts when it
 * stops. Each test starts the service from the intent that the stopped activity actually sent. It
 * then copies text to the clipboard and looks for overlay windows, the floating head, in the
 * shadow window manager. Together the tests pin down which copied text shows a head, when the head
 * hides, what a tap on it does, and the two-minute stop timer, all driven by advancing the main
 * looper's fake clock.
 */
package com.caltevex.instadprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ClipboardManager clipboard;
    private ServiceController<floatingservice> controller;
    private floatingservice service;

    @Before
    public void startAsTheAppDoes() {
        // setup() followed by stop() runs MainActivity through onStop, which records the start of
        // floatingservice.
        Robolectric.buildActivity(MainActivity.class).setup().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(floatingservice.class.getName(), started.getComponent().getClassName());
        // Start id 1 is the first start; a later test sends start id 2 for a second stop of the
        // app.
        controller = Robolectric.buildService(floatingservice.class, started).create().startCommand(0, 1);
        service = controller.get();
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // a phone that has been on for a while
        idleFor(2000);
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due, so the
        // service's delays pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void copy(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    /** The overlay windows; the app's own window stays beside them. */
    private List<View> heads() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> heads = new ArrayList<>();
        for (View view : windows.getViews()) {
            // The list is rebuilt on each call, so a removed head no longer appears in it.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                heads.add(view);
            }
        }
        return heads;
    }

    private static void touch(View view, int action) {
        // Down time, event time, x, y and meta state are all 0; the tests vary only the action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void copiedInstagramLinkShowsTheHeadAndATapReturnsToTheApp() {
        copy("https://www.instagram.com/p/abc/");
        // The head is expected at once, with no looper idle between the copy and this check.
        assertEquals(1, heads().size());
        View head = heads().get(0);
        assertEquals(95, ((WindowManager.LayoutParams) head.getLayoutParams()).y);

        // A single ACTION_DOWN is enough to show the toast, open MainActivity with rem set to 1,
        // and stop the service itself.
        touch(head, MotionEvent.ACTION_DOWN);
        assertEquals("Returning to the app", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("rem", 0));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // After destroy no head remains, and a link copied two seconds later still shows none, so
        // the clipboard listener is gone with the service.
        controller.destroy();
        assertTrue(heads().isEmpty());
        idleFor(2000);
        copy("https://www.instagram.com/p/def/");
        assertTrue(heads().isEmpty());
    }

    @Test
    public void otherTextAndAChangeWithinASecondShowNothing() {
        // Setup already idled 2000 ms, so this first copy comes more than a second after anything
        // else.
        copy("https://example.com/");
        idleFor(500);
        // Comes 500 ms after the previous change, so it is ignored even though it is an Instagram
        // link.
        copy("https://www.instagram.com/p/abc/");
        assertTrue(heads().isEmpty());

        idleFor(1000);
        // Comes 1000 ms after the ignored copy, which is enough to show the head.
        copy("https://www.instagram.com/p/abc/");
        assertEquals(1, heads().size());
    }

    @Test
    public void headHidesOnATouchOutsideOrAfterAWhileAndTheServiceStopsTwoMinutesAfterTheLastStart() {
        copy("https://www.instagram.com/p/abc/");
        // A touch outside sets the head to GONE instead of removing its window.
        touch(service.overlayView, MotionEvent.ACTION_OUTSIDE);
        assertEquals(View.GONE, service.overlayView.getVisibility());

        idleFor(1000);
        copy("https://www.instagram.com/p/def/");
        View second = service.overlayView;
        // Only the new head is attached; the hidden one is no longer among the overlay windows.
        assertEquals(Arrays.asList(second), heads());
        assertEquals(View.VISIBLE, second.getVisibility());
        // Without any touch, the new head is GONE within 4500 ms.
        idleFor(4500);
        assertEquals(View.GONE, second.getVisibility());

        // the app leaves the screen again 100 s after the first start
        idleFor(92500);
        controller.startCommand(0, 2);
        idleFor(60000);
        // At 160 s from the first start, more than two minutes past it, the service still runs, so
        // the second start restarted the timer; it stops by 220 s, 120 s after the second start.
        assertFalse(shadowOf(service).isStoppedBySelf());
        idleFor(60000);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Even after the service stopped itself, destroy removes the clipboard listener, so a new
        // link shows no head.
        controller.destroy();
        copy("https://www.instagram.com/p/ghi/");
        assertTrue(heads().isEmpty());
    }
}
