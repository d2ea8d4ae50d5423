/*
 * Checks the parts meant for outside use without starting the app. The Glide test parses the
 * manifest's module declarations and records the decode format the one module sets on a builder.
 * The scrim test draws each of the three inset layouts into a bitmap after giving it insets and
 * samples pixels inside and between the bands. The last test checks that ScrollingTextView still
 * reports focus after its window loses focus.
 */
package com.dalvitix.americangospelmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The plug-in and view parts that other programs and layouts use. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest {
    @Test
    public void glideFindsTheModuleThatAsksForFullColour() {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads the Glide modules declared in the manifest's meta-data; exactly one
        // is expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        // A one-element array so the anonymous builder can record the value it receives.
        final DecodeFormat[] format = new DecodeFormat[1];
        modules.get(0).applyOptions(context, new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                // Still calls super so the builder behaves as usual while the value is captured.
                return super.setDecodeFormat(decodeFormat);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }

    @Test
    public void scrimLayoutsPaintOnlyTheInsetBands() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every layout gets opaque green as its inset colour.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FF00FF00").build();
        View[] layouts = {
                new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs)};
        for (View layout : layouts) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            // Top inset 10 and bottom 20 on a 100-pixel height give bands at rows 0 to 9 and 80 to
            // 99.
            Rect insets = new Rect(0, 10, 0, 20);
            // Each class is cast to its own type to call fitSystemWindows, which must report that
            // it handled the insets.
            assertTrue(layout instanceof ScrimInsetsFrameLayout ? ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets)
                    : layout instanceof ScrimInsetsLinearLayout ? ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets)
                    : ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets));
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            String name = layout.getClass().getSimpleName();
            // Row 5 lies in the top band and row 90 in the bottom band, while row 50 lies between
            // them and must stay fully transparent (0).
            assertEquals(name, Color.GREEN, bitmap.getPixel(50, 5));
            assertEquals(name, Color.GREEN, bitmap.getPixel(50, 90));
            assertEquals(name, 0, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void scrollingTextKeepsReportingFocus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView text = new ScrollingTextView(activity);
        // A lost window focus is passed in directly, without a real window change.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }
}
