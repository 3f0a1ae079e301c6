package app.history;

import b.k.a.j;
import b.k.a.r;

import com.caltevex.instadprofile.MainActivity;

public class HistoryTabAdapter extends r {
    public int position;
    public MainActivity activity;

    /**
     * pos and activity are stored as given and are not checked here.
     */
    public HistoryTabAdapter(j fm, int pos, MainActivity activity) {
        // behavior 1: only the current fragment is resumed
        super(fm, 1);
        this.position = pos;
        this.activity = activity;
    }
}
