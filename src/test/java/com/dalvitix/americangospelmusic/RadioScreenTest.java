package com.dalvitix.americangospelmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    @Test
    public void explore() {
        ActivityController<Radio257170> c = Host.launch(Radio257170.class, null);
        Radio257170 a = c.get();
        RecyclerView list = a.findViewById(R.id.recycler);
        System.out.println("adapter " + list.getAdapter() + " count " + (list.getAdapter() == null ? -1 : list.getAdapter().getItemCount()));
        System.out.println("children " + list.getChildCount() + " h " + list.getHeight() + " touch " + list.isInTouchMode());
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            System.out.println(" row " + ((TextView) r.findViewById(android.R.id.text1)).getText() + " top " + r.getTop() + " b " + r.getBottom());
        }
        System.out.println("status " + Radio257170_PlaylistManager.getStatus(a) + " file " + a.getFileStreamPath("Radio257170_playlist.json").exists());
        Menu m = shadowOf(a).getOptionsMenu();
        System.out.println("menu " + m + (m == null ? "" : " refresh " + m.findItem(R.id.refresh)));
    }
}
