/*
 * Drives the tachometer, arc dial and speedometer views directly, with no activity around them.
 * Each tick advances the main looper by 50 ms, which runs one step of a view's easing loop.
 * Progress is read through public fields, private fields via reflection and the shared TextView
 * each view writes.
 */
package com.branonex.ksw_dashboard.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.branonex.eventcenter.SysVarProvider;
import com.branonex.ksw_dashboard.MainActivity;
import com.branonex.ksw_dashboard.SysVarClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GaugesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TextView text = new TextView(context);

    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void tachometerEasesTowardRpmAndClampsWhenDrawn() {
        // This static is set before construction so that the tachometer follows rpmValue.
        MyQAnalogClock.setbIsRotatingSpeed(true);
        MyQAnalogClock clock = new MyQAnalogClock(context, null);
        clock.setmTvCur(text);
        MainActivity.rpmValue = 1000;
        // Toward 1000 from 0, the steps are 1000 / 5 = 200 and then 200 + 800 / 5 = 360. 360 rpm
        // is shown in thousands as 0.4.
        float[] up = {200, 360};
        for (float expected : up) {
            tick();
            assertEquals(expected, clock.currentValue, 0);
        }
        assertEquals("0.4", text.getText().toString());
        clock.currentValue = 3;
        MainActivity.rpmValue = 0;
        // From 3 down to 0, the same rules as the speedometer give 2, then 1 and 0.5 by halving,
        // then 0 by snapping.
        float[] down = {2, 1, 0.5f, 0};
        for (float expected : down) {
            tick();
            assertEquals(expected, clock.currentValue, 0);
        }
        // Stopping the ticker first means only draw can change the value, which it clamps from
        // 9000 to 8000.
        clock.stopTicker();
        clock.currentValue = 9000;
        clock.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(8000, clock.currentValue, 0);

        // setMaxSpeed on the tachometer also writes to the provider, so the provider must be
        // registered before it is called.
        Robolectric.setupContentProvider(SysVarProvider.class, SysVarProvider.AUTHORITY);
        MyQAnalogClock.setMaxSpeed(260);
        assertEquals(260, new SysVarClient(context).getInt("maxSpeed", 0));
    }

    @Test
    public void arcDialClampsItsTargetEasesAndWritesItsText() {
        RotateDialScale dial = new RotateDialScale(context, null);
        dial.setmTvCur(text);
        // Targets are clamped to 260 degrees, and NaN becomes 0.
        dial.setScaleValue(500);
        assertEquals(260f, (float) ReflectionHelpers.getField(dial, "targetDegree"), 0);
        dial.setScaleValue(Float.NaN);
        assertEquals(0f, (float) ReflectionHelpers.getField(dial, "targetDegree"), 0);
        dial.setScaleValue(100);
        tick();
        // One tick toward 100 puts the arc at 236 degrees and the text at 7.3.
        assertEquals(236f, (float) ReflectionHelpers.getField(dial, "scaleDegree"), 0);
        assertEquals("7.3", text.getText().toString());
        dial.setDirection(0);
        dial.setScaleValue(-5);
        tick();
        assertEquals("188", text.getText().toString());
        // The dial reaches a fractional target exactly within a second.
        dial.setScaleValue(190.25f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(190.25f, (float) ReflectionHelpers.getField(dial, "scaleDegree"), 0);

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.get().setContentView(dial);
        // Destroying the activity detaches the dial, which removes its pending refresh task.
        screen.destroy();
        Handler handler = ReflectionHelpers.getField(dial, "handler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(dial, "refreshTask")));
    }

    @Test
    public void speedometerShowsKmPerHourUpToItsMaximum() {
        MyQAnalogClock2.setMaxSpeed(240);
        MyQAnalogClock2 clock = new MyQAnalogClock2(context, null);
        clock.setmTvCur(text);
        MainActivity.speedValue = 88 * 20;
        tick();
        // One 50 ms tick moves the needle from 0 to 352 twentieths, which is shown as round(17.6)
        // = 18.
        assertEquals("18", text.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("88", text.getText().toString());
        MainActivity.speedValue = 250 * 20;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 250 km/h is clamped to the maximum of 240 set above.
        assertEquals("240", text.getText().toString());
        clock.release();
        MainActivity.speedValue = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After release no tick runs, so the text keeps 240 while the speed drops to 0.
        assertEquals("240", text.getText().toString());
    }
}
