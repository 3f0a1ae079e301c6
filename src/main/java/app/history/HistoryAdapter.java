/*
 * Shows history entries as RecyclerView rows, each built from the history_row layout with the
 * entry's file name and its size formatted for display. The adapter keeps the caller's list rather
 * than a copy, and every count and bind reads it directly.
 */
package app.history;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltevex.instadprofile.MainActivity;
import com.caltevex.instadprofile.R;

import java.io.File;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    /**
     * Shared with the caller, so the caller's changes to this list reach the rows on the next
     * bind.
     */
    public List<HistoryFragment.HistoryEntry> historyList;
    public Context context;
    public MainActivity activity;

    public HistoryAdapter(List<HistoryFragment.HistoryEntry> historyList, Context context, MainActivity activity) {
        this.historyList = historyList;
        this.context = context;
        this.activity = activity;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView size;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.history_name);
            size = view.findViewById(R.id.history_size);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself; the
        // parent still supplies the row's layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.history_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HistoryFragment.HistoryEntry entry = historyList.get(position);
        // Shows only the last part of the path, so /sdcard/x/clip.mp4 shows as clip.mp4.
        holder.name.setText(new File(entry.path).getName());
        // Formats the byte count for the context's locale, so a size of 300 shows as 300 B.
        holder.size.setText(Formatter.formatFileSize(context, entry.size));
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }
}
