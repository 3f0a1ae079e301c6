/*
 * Checks that SettingsActivity, opened through MainActivity's settings menu item, paints its
 * action bar the default grey, repaints it at once when themecolor is set to Blue, and finishes
 * when Home is pressed. The bar's colour is measured by drawing the bar into a bitmap, which needs
 * native graphics mode to produce real pixels.
 */
package com.caltevex.instadprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    private static int barColor(SettingsActivity activity) {
        View bar = activity.findViewById(androidx.appcompat.R.id.action_bar_container);
        // The bar must already be laid out, or createBitmap throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        return bitmap.getPixel(1, 1);
    }

    @Test
    public void settingsColourTheBarWithTheChosenColourAndHomeCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Builds the settings screen from the intent that MainActivity actually started, so the
        // menu's intent is covered too.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.parseColor("#aaaaaa"), barColor(settings));

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference themeColor = fragment.findPreference("themecolor");
        // Checks that index 3 is Blue before its entry value is used.
        assertEquals("Blue", themeColor.getEntries()[3]);
        themeColor.setValue(themeColor.getEntryValues()[3].toString());
        // There is no recreate or looper idle in between, so the new colour must apply as soon as
        // the value is set.
        assertEquals(Color.parseColor("#2196F3"), barColor(settings));

        // android.R.id.home is the action bar's up button.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
