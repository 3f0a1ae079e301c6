/*
 * Shows saved history entries, each a file path with a Long value, in a RecyclerView, with a
 * banner ad above or beside it. Once the write-storage permission is granted, onCreateView or
 * loadHistoryIfPermitted takes the history map from MainActivity. CacheCleanupTask then drops
 * entries whose files are gone, on a background thread. populateHistory sorts what remains by
 * value, largest first, and sets a HistoryAdapter. If the ad fails to load, ConnectivityCheckTask
 * probes the network about once a second and reloads the ad after the first successful probe.
 */
package app.history;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.caltevex.instadprofile.MainActivity;
import com.caltevex.instadprofile.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends Fragment {

    public RecyclerView recyclerView;
    public AdView adView;
    /**
     * Set as soon as a cleanup task has been started, so onCreateView and loadHistoryIfPermitted
     * start at most one per fragment instance.
     */
    public boolean historyLoaded = false;

    public HistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The listener is attached after loadAd is called. On failure it detaches itself and passes
     * false to onConnectivityResult, so a probe runs before the ad is requested again.
     */
    public final void loadAd()
    {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("00717900A4032F1C80907A0B3E4E43AC");
        adRequestBuilder.addTestDevice("D313324DC1E3FFD74CB6B96B990087FF");
        AdRequest adRequest = adRequestBuilder.build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // drop the listener and retry after a connectivity check
                adView.setAdListener(null);
                onConnectivityResult(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history_tab, container, false);
        adView = view.findViewById(R.id.adViewBanner2);

        recyclerView = view.findViewById(R.id.my_recycler_view);
        Context ctx = getActivity();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(null);

        // Without the permission the history stays empty until loadHistoryIfPermitted is called
        // once the permission has been granted.
        if(getActivity() != null && !historyLoaded)
        {
            int hasWriteStoragePermisssion = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            //load old cache
            if(hasWriteStoragePermisssion == PackageManager.PERMISSION_GRANTED) {
                cleanCache(getActivity());
                historyLoaded = true;
            }
        }

        loadAd();

        return view;
    }

    /**
     * size is unboxed from the Long in the constructor, so a null value throws
     * NullPointerException.
     */
    public static class HistoryEntry
    {
        public String path;
        public long size;

        public HistoryEntry(String path, Long size)
        {
            this.path = path;
            this.size = size;
        }
    }

    public static class CacheCleanupTask extends AsyncTask<Map, Void, Map>
    {
        public WeakReference<Context> contextRef;
        public WeakReference<HistoryFragment> fragmentRef;

        public CacheCleanupTask(Context context, HistoryFragment fragment)
        {
            contextRef = new WeakReference<>(context);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Works on maps[0] in place and removes each missing path from both the map and the
         * "History" preferences, then commits on this background thread. Any exception, including
         * a Context that has already been collected, makes the result null. Example: {"/a"=5,
         * "/b"=3} with "/b" absent from disk returns {"/a"=5} and removes "/b" from the
         * preferences.
         */
        @Override
        public Map doInBackground(Map... maps)
        {
            Map<String, Long> map;
            try {

                Context context = contextRef.get();
                SharedPreferences settings = context.getSharedPreferences("History", 0);
                SharedPreferences.Editor editor = settings.edit();


                map = maps[0];
                Iterator it = map.entrySet().iterator();

                // drop history entries whose files no longer exist
                while (it.hasNext()) {
                    Map.Entry<String, Long> entry = (Map.Entry) it.next();
                    File file = new File(entry.getKey());
                    if (!file.exists()) {
                        editor.remove(entry.getKey());
                        // Removing through the iterator keeps the loop free of
                        // ConcurrentModificationException.
                        it.remove();
                    }
                }

                editor.commit();

            } catch (Exception ex) {
                map = null;
            }

            return map;
        }

        @Override
        public void onPostExecute(Map result)
        {
            // Does nothing if the fragment has been collected or if the cleanup returned null.
            if(fragmentRef.get() != null && result != null)
            {
                HistoryFragment.populateHistory(fragmentRef.get(), result);
            }
        }
    }

    /**
     * Runs on the UI thread from onPostExecute and returns early if the fragment is detached. Any
     * exception, such as an activity that is not a MainActivity, leaves the previous adapter in
     * place.
     */
    public static void populateHistory(HistoryFragment fragment, Map result)
    {
        if(fragment.getActivity() == null)
        {
            return;
        }

        try
        {
            Map<String, Long> sortedHistoryMap = sortByValue(result, false);

            List<HistoryEntry> historyList = new ArrayList<>();
            for(Map.Entry<String, Long> entry : sortedHistoryMap.entrySet())
            {
                HistoryEntry historyEntry = new HistoryEntry(entry.getKey(), entry.getValue());
                historyList.add(historyEntry);
            }

            HistoryAdapter adapter = new HistoryAdapter(historyList, fragment.getActivity(), (MainActivity)fragment.getActivity());
            fragment.recyclerView.setAdapter(adapter);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Copies the entries into a list, sorts them by their Long values, and rebuilds them in a
     * LinkedHashMap so that order survives iteration. Example: {a=2, b=7, c=5} with ascending
     * false gives b, c, a. The sort is stable, so equal values keep the input map's order. A null
     * value throws in compareTo.
     */
    public static Map<String, Long> sortByValue(Map<String, Long> map, boolean ascending)
    {
        List<Map.Entry<String, Long>> list = new LinkedList<Map.Entry<String, Long>>(map.entrySet());
        Collections.sort(list, (Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) -> {
            if(ascending)
            {
                return (o1.getValue()).compareTo( o2.getValue() );
            }
            else
            {
                return (o2.getValue()).compareTo( o1.getValue() );
            }
        });

        Map<String, Long> result = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : list)
        {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Returns true only when the probe request answers HTTP 200. Any exception, including the
     * 5-second connect timeout, gives false.
     */
    public static class ConnectivityCheckTask extends AsyncTask<Void, Void, Boolean>
    {
        public WeakReference<HistoryFragment> fragmentRef;

        public ConnectivityCheckTask(HistoryFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Boolean doInBackground(Void... v) {
            Boolean result = false;
            try
            {
                URL url = new URL("https://www.google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(5000);
                urlc.connect();
                result = (urlc.getResponseCode() == 200);
                urlc.disconnect();
            }
            catch (Exception ex)
            {
                result = false;
            }
            return result;
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            // The Handler binds to the UI thread's looper, because onPostExecute runs there. The
            // one-second delay spaces out repeated probes while the device is offline.
            if(fragmentRef.get() != null)
            {
                new Handler().postDelayed(
                        () -> {
                           // the fragment may have been collected during the delay
                           HistoryFragment fragment = fragmentRef.get();
                           if(fragment != null)
                               HistoryFragment.handleConnectivity(fragment, result);
                        },
                        1000);
            }
        }
    }

    public static void handleConnectivity(HistoryFragment fragment, Boolean result)
    {
        fragment.onConnectivityResult(result);
    }

    /**
     * The true branch reloads the ad. The false branch starts another probe, so retries continue
     * until a probe succeeds.
     */
    public final void onConnectivityResult(Boolean isConnected)
    {
        if(isConnected)
        {
            loadAd();
        }
        else
        {
            new ConnectivityCheckTask(this).execute();
        }
    }

    /**
     * ctx must be a MainActivity. Its history map is handed to the task, which edits that map in
     * place.
     */
    public final void cleanCache(Context ctx)
    {
        Map<String, Long> result = ((MainActivity)ctx).getHistory();

        new CacheCleanupTask(ctx, this).execute(result);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Attaching to a context that does not implement OnHistoryInteractionListener fails at
        // once.
        if (!(context instanceof OnHistoryInteractionListener))
        {
            throw new RuntimeException(context.toString() + " must implement OnHistoryInteractionListener");
        }
    }

    public interface OnHistoryInteractionListener
    {
    }

    /**
     * Applies the same permission check as onCreateView, for a caller that runs after the
     * permission has been granted.
     */
    public void loadHistoryIfPermitted(Context ctx)
    {
        if(!historyLoaded)
        {
            int hasWriteStoragePermisssion = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(hasWriteStoragePermisssion == PackageManager.PERMISSION_GRANTED) {
                cleanCache(ctx);
                historyLoaded = true;
            }
        }
    }
}
