/*
 * Checks small helpers on their own, with no screen or service running: the time text, the blink
 * timer's beat on the main looper's clock, the colours a toolbar theme resolves to, and the
 * request codes handed out in turn. Only the blink timer test moves the looper's clock; the others
 * read values directly.
 */
package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void timeFormatterShowsMinutesAndSecondsThenHours() {
        // 999 ms shows as 0:00, so the part of a second is dropped, not rounded up.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s; once hours show, the minutes take two
        // digits.
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void blinkTimerTicksOnItsBeatFromStartUntilStop() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });
        timer.start();
        // A second start must not add a second beat: three intervals still give exactly three
        // ticks.
        timer.start();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS * 3));
        assertEquals(3, ticks.get());

        timer.stop();
        // After stop, three more intervals add no tick, so the count stays at 3.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS * 3));
        assertEquals(3, ticks.get());
    }

    @Test
    public void toolbarThemeGivesTheControlBarItsLightTextColours() {
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveThemeAttr(app, R.attr.toolbar_theme);
        Context toolbar = ThemeUtils.getThemedContext(app, toolbarTheme);
        assertEquals(0xffffffff, ThemeUtils.getPrimaryColor(toolbar));
        assertEquals(0xb3ffffff, ThemeUtils.getTintColor(toolbar, 0));
        Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material);
        // A theme that lacks the attribute resolves it to 0.
        assertEquals(0, ThemeUtils.resolveThemeAttr(plain, R.attr.toolbar_theme));
    }

    @Test
    public void requestCodesNeverRepeat() {
        // Two calls in a row must give different codes.
        assertNotEquals(RequestCodes.next(), RequestCodes.next());
    }
}
