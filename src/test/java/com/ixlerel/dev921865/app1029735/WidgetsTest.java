/*
 * Checks the app's view helpers inside plain Robolectric activities. The helpers covered are
 * ColumnGridLayoutManager's span count on tablet and phone screens, DetachingRecyclerView dropping
 * its adapter, CustomCheckboxPreference letting its title wrap, and the manifest-declared Glide
 * module choosing the ARGB_8888 decode format. Each test builds its own activity and adds views to
 * its content frame. Screen size comes from each test's Config qualifiers.
 */
package com.ixlerel.dev921865.app1029735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** A grid 1200 px wide on a 600 px screen, starting from two columns. */
    private int spanCountOfWideGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(recycler, new FrameLayout.LayoutParams(1200, 100));
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(grid);
        // Idling the looper lets the pending layout pass run before the span count is read.
        ShadowLooper.idleMainLooper();
        return grid.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h900dp-mdpi")
    public void gridOnATabletKeepsTheColumnWidthOfTheScreen() {
        // Two columns on a 600 dp screen are 300 dp each; 1200 dp divided by 300 dp gives 4
        // columns.
        assertEquals(4, spanCountOfWideGrid());
    }

    @Test
    @Config(qualifiers = "sw400dp-w400dp-h700dp-mdpi")
    public void gridOnAPhoneKeepsItsSpanCount() {
        // On this screen the span count stays at its starting 2, even though the grid is wider
        // than the screen.
        assertEquals(2, spanCountOfWideGrid());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(recycler);
        // An empty adapter: no item is ever created, so the null view holder is never returned.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return null;
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 0;
            }
        });
        // Removing the view from its parent detaches it from the window, and the adapter must be
        // gone by then.
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Starts as single-line, so a max-lines value above 1 shows that the preference changed
        // it.
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // The holder wraps the row, so the preference finds the title by android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideTakesTheAppsModuleFromTheManifest() throws Exception {
        // ManifestParser reads the GlideModule entries from the app's manifest metadata; exactly
        // one is expected, and it must be the app's GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // The decode format is read by reflection, after setAccessible, from the Glide instance
        // that Glide.get builds.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
