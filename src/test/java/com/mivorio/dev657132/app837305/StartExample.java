/*
 * Builds a ScreenHost, launches one screen through it, then binds every adapter row by hand and
 * prints it, followed by the player's track, times, button state and playlist modes.
 */
package com.mivorio.dev657132.app837305;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (not a test): launches the screen named by -Dscreen (default Audio502140) as
 * the system does and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        final ScreenHost host = new ScreenHost();
        final Activity screen = host.launch(System.getProperty("screen", "Audio502140")).get();
        System.out.println("Title: " + screen.getTitle());
        final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        final RecyclerView.Adapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound straight from the adapter, so every item prints whether or
            // not it is laid out.
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            final View row = holder.itemView;
            // Activated rows get a "> " prefix, others two spaces.
            System.out.println((row.isActivated() ? "> " : "  ") + text(row, R.id.title_text) + " - " + text(row, R.id.description_text));
        }
        // When this is null, the shuffle and repeat part is left out.
        final Playlist playing = host.player.getPlaylist();
        System.out.println("Track: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
                + " / " + text(screen, R.id.time_total) + "  ["
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play") + "]"
                + (playing == null ? "" : "  shuffle " + playing.shuffleMode + ", repeat " + playing.repeatMode));
        // Frees port 8000 so the next run can bind it.
        host.close();
    }

    private static String text(Object parent, int id) {
        // The search root may be an activity or a view.
        final View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return String.valueOf(((TextView) view).getText());
    }
}
