package com.dalvitix.americangospelmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String STATION = "http://localhost:8757/station";

    @Before
    public void streams() {
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + i), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    static String text(Radio257170 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Radio257170 a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Radio257170 a, int id) {
        a.findViewById(id).performClick();
        Host.settle();
    }

    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    /** Job 2: a tap or Play plays through the service, and the controls follow it. */
    @Test
    public void playsStationsThroughTheService() {
        Radio257170 a = Host.launch(Radio257170.class, null).get();
        AudioService service = Host.service(AudioService.class);
        RecyclerView list = a.findViewById(R.id.recycler);
        list.getChildAt(2).performClick();
        Host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(STATION + 3, service.getCurrentItem().uri);
        assertEquals("Station Three", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
        assertFalse(shown(a, R.id.play));
        pass(2000);
        assertEquals("0:02", text(a, R.id.time_current));

        click(a, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(a, R.id.play));
        pass(600);
        assertFalse(shown(a, R.id.time_current));
        pass(500);
        assertTrue(shown(a, R.id.time_current));
        click(a, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(2000, service.getPosition());

        click(a, R.id.next);
        assertEquals("Station One", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Station Three", text(a, R.id.track_title));

        click(a, R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
    }
}
