/*
 * Checks that ColumnGridLayoutManager keeps its initial span count until its RecyclerView is laid
 * out, then picks a count from the laid-out width. A grid of fixed 1600-pixel width is read before
 * layout, after a frame, and right after being removed and reattached.
 */
package com.zenleren.classic_country_music_app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {
    @Test
    public void theGridPicksTheColumnCountNearestTheExpectedWidthOnceLaidOut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);

        // Attached before its first layout, the grid keeps 3 columns until it is laid out.
        activity.addContentView(grid, new ViewGroup.LayoutParams(1600, 400));
        assertEquals(3, manager.getSpanCount());
        // 100 ms of looper time lets the layout pass run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // Expected width 1080 / 3 = 360: 4 and 5 columns of 1600 are both 40 off, and the smaller count wins.
        assertEquals(1600, grid.getWidth());
        // Further out, 3 columns give about 533 (173 off) and 6 give about 267 (93 off).
        assertEquals(4, manager.getSpanCount());

        // Attached again, it starts again from 3 columns.
        ((ViewGroup) grid.getParent()).removeView(grid);
        activity.addContentView(grid, new ViewGroup.LayoutParams(1600, 400));
        // Read right after reattaching, before any new layout pass has run.
        assertEquals(4, manager.getSpanCount());
    }
}
