package com.caltevex.instadprofile;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import b.b.k.n;
import b.k.a.s;

/**
 * Every preference change recolors the bar through onSharedPreferenceChanged, so each stored value
 * must be a color string.
 */
public class SettingsActivity extends n implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        s fragmentTransaction = h().a();
        fragmentTransaction.a(R.id.settings, new SettingsFragment(), null, 2);
        fragmentTransaction.a();
        b.b.k.a_2 actionBar = m();
        if (actionBar != null) {
            actionBar.c(true);
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Color.parseColor throws on anything it cannot parse; "#aaaaaa" applies only while
        // themecolor is unset.
        String theme = sharedPreferences.getString("themecolor", "#aaaaaa");
        m().a(new ColorDrawable(Color.parseColor(theme)));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button closes settings instead of navigating up.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends b.q.f {

    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(m() != null){

            // Whatever key changed is read as the color; "#FFEB3B" applies when it was removed.
            m().a(new ColorDrawable(Color.parseColor(PreferenceManager.getDefaultSharedPreferences(this).getString(key, "#FFEB3B"))));
        }
    }

}
