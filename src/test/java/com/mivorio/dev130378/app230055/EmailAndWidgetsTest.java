/*
 * Robolectric tests of small pieces driven through an Activity. Email6463 starts a SENDTO intent
 * built from string resources, and the three scrim layouts paint their insetForeground colour over
 * the inset bands only. ScrollingTextView stays focused after losing window focus, and
 * DetachingRecyclerView drops its adapter when removed from the window.
 */
package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailAndWidgetsTest {

    @Test
    public void emailIntentCarriesAddressSubjectAndTextFromResources() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Email6463().runIntent(activity);
        Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The address is the scheme-specific part of the intent's data URI, and the subject and
        // text travel as the standard extras.
        assertEquals(activity.getString(R.string.Email6463_address), sent.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.Email6463_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email6463_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scrimLayoutsPaintTheirDrawableOverTheInsetsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // insetForeground is given as opaque red, so painted pixels compare equal to Color.RED.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        View[] layouts = {
                new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs) };
        for (View layout : layouts) {
            layout.layout(0, 0, 100, 200);
            // Insets of 20 px at the top and 30 px at the bottom of a 100 x 200 layout, with none
            // at the sides.
            Rect insets = new Rect(0, 20, 0, 30);
            // Each layout is cast to its own type to call fitSystemWindows, and each must return
            // true for these insets.
            if (layout instanceof ScrimInsetsFrameLayout) {
                assertTrue(((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets));
            } else if (layout instanceof ScrimInsetsLinearLayout) {
                assertTrue(((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets));
            } else {
                assertTrue(((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets));
            }
            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // y 10 lies in the top band (0 to 20) and y 185 in the bottom band (170 to 200). y 100
            // is between them and must stay fully transparent, 0.
            assertEquals(Color.RED, bitmap.getPixel(50, 10));
            assertEquals(Color.RED, bitmap.getPixel(50, 185));
            assertEquals(0, bitmap.getPixel(50, 100));
        }
    }

    @Test
    public void scrollingTextViewKeepsFocusForItsMarquee() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView view = new ScrollingTextView(activity);
        // After losing window focus the view still reports focus, which keeps its marquee running.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void detachingRecyclerViewLetsItsAdapterGoWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter whose holders are blank views; its content does not matter, only
        // whether the list keeps it.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        // Removing the list from its attached parent takes it out of the window, and it then has
        // no adapter.
        assertNull(list.getAdapter());
    }
}
