/*
 * Runs the main screen: a ViewPager of history tabs, with the storage permission requested at
 * start and every attached HistoryFragment told to load again once the user answers. History comes
 * from the "History" shared preferences, whose entries map a saved file's path to its size. The
 * menu opens the settings screen. Each time the activity stops, it starts floatingservice again.
 */
package com.caltevex.instadprofile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.history.HistoryFragment;
import app.history.HistoryTabAdapter;

import java.util.Map;

public class MainActivity extends AppCompatActivity implements HistoryFragment.OnHistoryInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = findViewById(R.id.pager);
        // The tab fragments come from the support fragment manager, so they are the fragments that
        // onRequestPermissionsResult later walks through.
        viewPager.setAdapter(new HistoryTabAdapter(getSupportFragmentManager(), 0, this));

        // Asks only when the permission is not yet held; the answer comes back in
        // onRequestPermissionsResult with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and results are not checked: every attached HistoryFragment is told to
        // retry, and loadHistoryIfPermitted acts on the outcome.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HistoryFragment) {
                ((HistoryFragment) fragment).loadHistoryIfPermitted(this);
            }
        }
    }

    /** The "History" preferences: each key a saved file's path, each value its size. */
    @SuppressWarnings("unchecked")
    public Map<String, Long> getHistory() {
        // A mode of 0 is MODE_PRIVATE. The cast is unchecked, so a value stored as anything other
        // than a Long fails only where it is read as one.
        return (Map<String, Long>) getSharedPreferences("History", 0).getAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Every stop starts the service again; FloatingServiceTest relies on each start restarting
        // its two-minute stop timer.
        super.onStop();
        // watch the clipboard while the user copies a link in another app
        startService(new Intent(this, floatingservice.class));
    }
}
