/*
 * Shows the preference screen from root_preferences in the settings container and paints the
 * action bar with the color stored under "themecolor", or "#aaaaaa" if none is stored. onCreate
 * registers the activity as a shared-preference listener, so each later preference change repaints
 * the bar. The Up arrow closes the screen.
 */
package com.caltevex.instadprofile;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add keeps a single SettingsFragment in the container, though a fresh
        // one is created on every onCreate.
        fragmentTransaction.replace(R.id.settings, new SettingsFragment(), null);
        fragmentTransaction.commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        String theme = sharedPreferences.getString("themecolor", "#aaaaaa");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(theme)));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onCreate. Finishing drops this screen from
        // the back stack instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(getSupportActionBar() != null){

            // Reads the string stored under whichever key changed, not "themecolor" by name, and
            // uses "#FFEB3B" when that key has no value.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceManager.getDefaultSharedPreferences(this).getString(key, "#FFEB3B"))));
        }
    }

}
