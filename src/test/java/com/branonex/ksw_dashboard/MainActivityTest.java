/*
 * Drives MainActivity end to end under Robolectric against the event-center service returned by
 * DashboardHost. Settings are written through SysVarClient before each start to choose layouts and
 * options. Frames pushed by code and broadcasts are then checked against texts, icons, drawables
 * and gauge fields. Time moves only when idle advances the paused main looper, which runs both the
 * gauges' 50 ms easing loops and the activity's own delayed work. Settings written in one start
 * remain for later starts within the same test.
 */
package com.branonex.ksw_dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.branonex.eventcenter.EventCenterService;
import com.branonex.headunit.DashboardHost;
import com.branonex.ksw_dashboard.view.MyQAnalogClock2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private EventCenterService service;
    private SysVarClient settings;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        service = DashboardHost.install();
        settings = new SysVarClient(RuntimeEnvironment.getApplication());
        // These statics are shared by every activity and gauge. Without the reset, a gauge would
        // start easing from the previous test's value.
        MainActivity.speedValue = 0;
        MainActivity.rpmValue = 0;
    }

    /**
     * Arguments alternate key and value; an odd count throws at keyValues[i + 1]. controller
     * always points at the latest start.
     */
    private MainActivity start(String... keyValues) throws Exception {
        for (int i = 0; i < keyValues.length; i += 2) {
            settings.putString(keyValues[i], keyValues[i + 1]);
        }
        controller = DashboardHost.start(service);
        return controller.get();
    }

    private void idle(long ms) {
        // Advances the virtual clock and runs every task that falls due, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void push(int event, byte[] data) throws Exception {
        service.push(event, data);
        // idle(0) runs whatever the push posted to the main thread, so the assertions that follow
        // see its effect.
        idle(0);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean fullscreen(MainActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** A 20-byte trip frame (23 with mileage3) with the given fields. */
    static byte[] trip(int mileage, int speed, int rpm, int temp, int units, int... mileage3) {
        byte[] f = new byte[20 + mileage3.length];
        int[][] fields = {{5, mileage}, {9, 56}, {11, speed}, {13, rpm}, {15, 35}, {17, temp}};
        for (int[] field : fields) {
            f[field[0]] = (byte) (field[1] >> 8);
            f[field[0] + 1] = (byte) field[1];
        }
        f[19] = (byte) units;
        for (int i = 0; i < mileage3.length; i++) {
            f[20 + i] = (byte) mileage3[i];
        }
        return f;
    }

    @Test
    public void startOpensTheLayoutItsSettingsChoose() throws Exception {
        MainActivity a = start();
        assertNotNull(a.findViewById(R.id.myClockSpeed));
        assertTrue(text(a, R.id.TvCurTime).matches("\\d\\d:\\d\\d"));
        assertFalse(fullscreen(a));

        a = start("KSW_FACTORY_SET_CLIENT", "ALS", "KSW_DASHBOARD_SELECT", "1");
        assertNotNull(a.findViewById(R.id.RotateDialScale0));
        assertFalse(fullscreen(a));

        // The client is still ALS from the previous start, so only the select value changes here.
        a = start("KSW_DASHBOARD_SELECT", "2");
        assertNotNull(a.findViewById(R.id.MViewpaper));
        assertTrue(fullscreen(a));

        // An empty client value replaces ALS so that the mode setting alone picks the layout.
        a = start("KSW_FACTORY_SET_CLIENT", "", "KESAIWEI_SYS_MODE_SELECTION", "13");
        assertNotNull(a.findViewById(R.id.myClockSpeed));
        assertTrue(fullscreen(a));

        a = start("KESAIWEI_SYS_MODE_SELECTION", "0", "Set_User_UI_Type", "101");
        assertNotNull(a.findViewById(R.id.myClockSpeed));
        assertTrue(fullscreen(a));
    }

    @Test
    public void eventCenterLinkPollsSendsStartCommandsAndLetsGo() throws Exception {
        MainActivity a = start();
        assertNotNull(service.getCallback());
        // The resume flag is written as "1" while the activity is started and "0" after stop, as
        // checked below.
        assertEquals("1", settings.getString("ZXW_DASHBOARD_IS_RESUME"));
        idle(500);
        // The first 500 ms bring exactly these four commands, in this order. The next 500 ms add
        // one more, which is the repeating poll.
        assertEquals(Arrays.asList("applyBytes 0xf2 0x00 0x68 0x02 0x05 0x00 ",
                "writeBytes 0x2e 0x89 0x01 0x10 0x65 ",
                "writeBytes 0x2e 0x8a 0x01 0x10 0x64 ",
                "writeBytes 0x2e 0x90 0x02 0x24 0x00 0x49 "), service.sent);
        idle(500);
        assertEquals(5, service.sent.size());

        controller.pause().stop();
        assertEquals("0", settings.getString("ZXW_DASHBOARD_IS_RESUME"));
        // After stop, two further seconds send nothing, so polling is tied to the started state.
        idle(2000);
        assertEquals(5, service.sent.size());
        controller.destroy();
        assertNull(service.getCallback());
        // Destroy both clears the service's callback and unregisters the time-tick receiver.
        assertFalse(shadowOf(a.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));
    }

    @Test
    public void tripFrameReachesTextsAndGauges() throws Exception {
        MainActivity a = start();
        push(90, trip(420, 88, 2500, 235, 0));
        assertEquals("420km", text(a, R.id.tvXuShiLiCheng));
        assertEquals("56km/h", text(a, R.id.tvPinJunSuDu));
        assertEquals("35L", text(a, R.id.tvYouLiang));
        assertEquals("23.5\u2103", text(a, R.id.tvWenDu));
        // Mileage, average speed, fuel and temperature texts are set directly. Speed and rpm texts
        // come from the easing gauges, so enough time must pass for them to arrive. 2500 rpm is
        // shown in thousands as 2.5.
        idle(3000);
        assertEquals("88", text(a, R.id.tvShunShiSuDu));
        assertEquals("2.5", text(a, R.id.tvFaDongJiZhuanSu));

        // A 19-byte frame is ignored, so the earlier mileage remains; a trip frame needs at least
        // 20 bytes.
        push(90, Arrays.copyOf(trip(1, 1, 1, 1, 0), 19));
        assertEquals("420km", text(a, R.id.tvXuShiLiCheng));
    }

    @Test
    public void tripFrameUnitsSignClampAndMileageBytes() throws Exception {
        MainActivity a = start("KSW_FACTORY_SET_CLIENT", "XinCheng", "KESAIWEI_SYS_MODE_SELECTION", "1");
        // With this client and mode, the raw temperature is read as signed tenths. -45 gives -4.5
        // and 217 gives 21.7. The raw values 32768 and 1024 come out as -40.0 and 77.5, and 65535
        // as --.
        String[][] cases = {{"-45", "-4.5\u2103"}, {"217", "21.7\u2103"}, {"32768", "-40.0\u2103"},
                {"1024", "77.5\u2103"}, {"65535", "--"}};
        for (String[] c : cases) {
            push(90, trip(420, 0, 0, Integer.parseInt(c[0]), 0));
            assertEquals(c[0], c[1], text(a, R.id.tvWenDu));
        }
        // Units byte 0x0C switches to whole Fahrenheit degrees and miles.
        push(90, trip(420, 0, 0, 90, 0x0C));
        assertEquals("90F", text(a, R.id.tvWenDu));
        assertEquals("420mile", text(a, R.id.tvXuShiLiCheng));
        // Three extra bytes override the 16-bit mileage: 1 × 65536 + 2 × 256 + 3 = 66051.
        push(90, trip(420, 0, 0, 90, 0, 1, 2, 3));
        assertEquals((65536 + 2 * 256 + 3) + "km", text(a, R.id.tvXuShiLiCheng));

        a = start("KSW_FACTORY_SET_CLIENT", "", "KESAIWEI_SYS_MODE_SELECTION", "0");
        // Under mode 0 with no client, the extra bytes are ignored. 65535 then reads as -1 tenth,
        // -0.1℃, rather than --.
        push(90, trip(420, 0, 0, 65535, 0, 1, 2, 3));
        assertEquals("420km", text(a, R.id.tvXuShiLiCheng));
        assertEquals("-0.1\u2103", text(a, R.id.tvWenDu));
    }

    @Test
    public void parkBrakeAndSeatBeltFollowTheProvider() throws Exception {
        MainActivity a = start("KESAIWEI_RECORD_PARK", "1", "KESAIWEI_RECORD_BELT", "0");
        // The provider changes after start; event 91 with no data is what makes the activity read
        // both values again.
        settings.putString("KESAIWEI_RECORD_PARK", "0");
        settings.putString("KESAIWEI_RECORD_BELT", "1");
        push(91, new byte[0]);
        assertEquals(a.getString(R.string.lb_Hand_brake_release), text(a, R.id.tvShouSha));
        assertEquals(a.getString(R.string.lb_Seat_belt_Yes), text(a, R.id.tvAnQuanDai));
        assertFalse(((CheckBox) a.findViewById(R.id.cbShouSha)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.cbAnQuanDai)).isChecked());
    }

    /** The doors shown, as front left, front right, rear left, rear right, top, bottom. */
    private static String doors(MainActivity a) {
        int[] ids = {R.id.door_zuoshang, R.id.door_youshang, R.id.door_zuoxia, R.id.door_youxia, R.id.door_shang, R.id.door_xia};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(a.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return shown.toString();
    }

    private static byte[] doorFrame(int bits) {
        // Only byte 5 carries door bits.
        return new byte[]{0, 0, 0, 0, 0, (byte) bits};
    }

    @Test
    public void doorBitsShowTheirIcons() throws Exception {
        MainActivity a = start();
        // These three bits light exactly front left, rear right and bottom.
        push(93, doorFrame(0x10 | 0x80 | 0x04));
        assertEquals("100101", doors(a));
        // A 5-byte frame lacks byte 5 and leaves the icons as they were.
        push(93, new byte[]{0, 0, 0, 0, (byte) 0xFF});
        assertEquals("100101", doors(a));
    }

    @Test
    public void doorSettingsMapAndKeepRearDoors() throws Exception {
        MainActivity a = start("SYS_DOOR_SET_VALUE_INDEX_KEY", "1");
        // With door setting 1, these bits map to front left, rear left and rear right.
        push(93, doorFrame(0x20 | 0x40 | 0x08));
        assertEquals("100110", doors(a));

        a = start("SYS_DOOR_DISPLAYSET_VALUE_INDEX_KEY", "1");
        // Display setting 1 shows only front and rear doors with every bit set; setting 2 shows
        // none.
        push(93, doorFrame(0xFF));
        assertEquals("110011", doors(a));

        a = start("SYS_DOOR_DISPLAYSET_VALUE_INDEX_KEY", "2");
        push(93, doorFrame(0xFF));
        assertEquals("000000", doors(a));
    }

    @Test
    public void broadcastsUpdateSpeedRpmBeltAndClock() throws Exception {
        MainActivity a = start();
        service.broadcast("ZXW_CAN_SPEED_EVT", 72);
        service.broadcast("ZXW_CAN_ROTATING_SPEED_EVT", 2700);
        service.broadcast("ZXW_CAN_SEATBELT_EVT", 1);
        ((TextView) a.findViewById(R.id.TvCurTime)).setText("");
        a.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(3000);
        assertEquals("72", text(a, R.id.tvShunShiSuDu));
        // Speed is stored in twentieths: 72 km/h becomes 1440, which the speedometer eases toward
        // before its text reads 72.
        assertEquals(72 * 20, MainActivity.speedValue);
        assertEquals("2.7", text(a, R.id.tvFaDongJiZhuanSu));
        assertEquals(a.getString(R.string.lb_Seat_belt_Yes), text(a, R.id.tvAnQuanDai));
        assertTrue(((CheckBox) a.findViewById(R.id.cbAnQuanDai)).isChecked());
        assertTrue(text(a, R.id.TvCurTime).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void maxSpeedSettingReachesTheSpeedometer() throws Exception {
        String[] shown = {"240", "260", "280"};
        for (int max = 0; max < 3; max++) {
            MainActivity a = start("SYS_MAX_SPEED_SET_VALUE_INDEX_KEY", "" + max);
            // A 280 km/h frame is clamped to 240 and 260 for indexes 0 and 1, and shown in full
            // for index 2.
            push(90, trip(0, 280, 0, 0, 0));
            idle(3000);
            assertEquals(shown[max], text(a, R.id.tvShunShiSuDu));
        }
    }

    private static int field(Object view, String name) {
        // Reads a private int field by name, for drawable ids the views keep to themselves.
        return ReflectionHelpers.getField(view, name);
    }

    private static boolean checked(MainActivity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    @Test
    public void driveModePanelShowsPicksSavesAndHides() throws Exception {
        MainActivity a = start("KSW_FACTORY_SET_CLIENT", "ALS", "KSW_DASHBOARD_SELECT", "1");
        View panel = a.findViewById(R.id.RlDashoardSelect);
        View speedDial = a.findViewById(R.id.RotateDialScale0);
        // Clicking the speed dial opens the mode panel; picking Sport closes it, saves "2" and
        // swaps the background and both dial drawables.
        speedDial.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        a.findViewById(R.id.RbSport).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("2", settings.getString("SYS_DASHBOADR_MODE_SELECT"));
        assertEquals(R.drawable.kesaiwei_als_bk_hongdi, shadowOf(a.findViewById(R.id.IvBk).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.kesaiwei_als_shisubiaopan_hong_d, field(speedDial, "processCurResId"));
        assertEquals(R.drawable.kesaiwei_als_zhuansubiaopan_hong_n, field(a.findViewById(R.id.RotateDialScale1), "processNormalResId"));

        // The return button and a click on the panel itself each close it.
        for (int id : new int[]{R.id.btnReturn, R.id.RlDashoardSelect}) {
            speedDial.performClick();
            a.findViewById(id).performClick();
            assertEquals(View.GONE, panel.getVisibility());
        }
        speedDial.performClick();
        // The first back press while the panel is open only closes it and reports unhandled. The
        // second back press reports handled.
        assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void eachSavedDriveModeIsRestoredWithItsArt() throws Exception {
        int[][] art = {{R.id.RbECO, R.drawable.kesaiwei_als_bk_landi, R.drawable.kesaiwei_als_zhuansubiaopan_lan_d},
                {R.id.RbComfort, R.drawable.kesaiwei_als_bk_baidi, R.drawable.kesaiwei_als_zhuansubiaopan_bai_d},
                {R.id.RbSport, R.drawable.kesaiwei_als_bk_hongdi, R.drawable.kesaiwei_als_zhuansubiaopan_hong_d}};
        settings.putString("KSW_FACTORY_SET_CLIENT", "ALS");
        settings.putString("KSW_DASHBOARD_SELECT", "1");
        for (int mode = 0; mode < 3; mode++) {
            // Mode 1 is started with the setting empty, which proves that an empty value falls
            // back to Comfort.
            MainActivity a = mode == 1 ? start() : start("SYS_DASHBOADR_MODE_SELECT", "" + mode);
            assertEquals(art[mode][0], ((RadioGroup) a.findViewById(R.id.RgModeSelect)).getCheckedRadioButtonId());
            assertEquals(art[mode][1], shadowOf(a.findViewById(R.id.IvBk).getBackground()).getCreatedFromResId());
            assertEquals(art[mode][2], field(a.findViewById(R.id.RotateDialScale1), "processCurResId"));
            // Clearing the setting keeps one round's mode from leaking into the next start.
            settings.putString("SYS_DASHBOADR_MODE_SELECT", "");
        }
    }

    @Test
    public void dataPagesTurnByIndicatorAndComeBackAtTheNextStart() throws Exception {
        MainActivity a = start("KSW_FACTORY_SET_CLIENT", "ALS", "KSW_DASHBOARD_SELECT", "2");
        ViewPager pager = (ViewPager) a.findViewById(R.id.MViewpaper);
        assertEquals(3, pager.getAdapter().getCount());
        // The first page of three has this dark red background, and the red indicator starts
        // checked.
        assertEquals(0xFF3A0A0A, ((ColorDrawable) pager.getChildAt(0).getBackground()).getColor());
        assertTrue(checked(a, R.id.cb_hong));
        // Checking the white indicator turns to page 2 and saves the position.
        a.findViewById(R.id.cb_bai).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("2", settings.getString("SYS_VIEWPAGER_PAGE_SELECTED_POSITION"));
        View carInfo = a.findViewById(R.id.rl_carinfo);
        assertEquals(View.GONE, carInfo.getVisibility());
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // The car-info view becomes visible only after the window has been drawn over about a
        // second of 16 ms frames.
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            a.getWindow().getDecorView().draw(screen);
        }
        assertEquals(View.VISIBLE, carInfo.getVisibility());
        assertTrue(checked(a, R.id.cb_bai));
        assertFalse(checked(a, R.id.cb_hong));

        // The next start reads the saved position and opens again on page 2 with the white
        // indicator checked.
        a = start();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.MViewpaper)).getCurrentItem());
        assertTrue(checked(a, R.id.cb_bai));
    }

    @Test
    public void eachMaxSpeedInflatesItsPages() throws Exception {
        int[] dials = {R.drawable.ksw_1280x480_shisu_biaopan, R.drawable.ksw_1280x480_shisu_biaopan_260, R.drawable.ksw_1280x480_shisu_biaopan_300};
        ViewGroup page = null;
        for (int max = 0; max < 3; max++) {
            MainActivity a = start("KSW_FACTORY_SET_CLIENT", "ALS", "KSW_DASHBOARD_SELECT", "2", "SYS_MAX_SPEED_SET_VALUE_INDEX_KEY", "" + max);
            page = (ViewGroup) ((ViewPager) a.findViewById(R.id.MViewpaper)).getChildAt(0);
            // Each index inflates pages with its own dial art, and MainActivity has set the static
            // maximum to 240, 260 or 300 by then.
            assertEquals(dials[max], field(page.getChildAt(0), "dialDrawableId"));
            assertEquals(new int[]{240, 260, 300}[max], (int) ReflectionHelpers.getStaticField(MyQAnalogClock2.class, "maxSpeed"));
        }
        controller.destroy();
        Handler ticks = ReflectionHelpers.getField(page.getChildAt(0), "handler");
        // Destroying the activity detaches the last page's speedometer, which removes its pending
        // tick.
        assertFalse(ticks.hasCallbacks(ReflectionHelpers.getField(page.getChildAt(0), "tickRunnable")));
    }
}
