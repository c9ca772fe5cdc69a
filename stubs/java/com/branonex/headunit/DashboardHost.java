/*
 * One JUnit test plays one script; run and drawFrame share the service, activity and screen
 * fields, and screen takes the decor view's size only after start.
 */
package com.branonex.headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.branonex.aidl.EventCallback;
import com.branonex.eventcenter.EventCenterService;
import com.branonex.eventcenter.SysVarProvider;
import com.branonex.ksw_dashboard.MainActivity;
import com.branonex.ksw_dashboard.SysVarClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * Stand-in for the head unit that hosts the dashboard, run under Robolectric by the README's start
 * command (not by mvn test). It registers the event center's provider and service stand-ins,
 * writes the script's leading "set" lines, starts MainActivity on a 1280x480 screen, lets it bind
 * the service, plays the rest of the script (-Dscript), writes a screenshot (-Dscreenshot), then
 * closes the activity and prints what the app sent to the service and the settings rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardHost {
    private EventCenterService service;
    private MainActivity activity;
    private Bitmap screen;

    /** Registers the provider and service stand-ins with the application. */
    public static EventCenterService install() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SysVarProvider.class, SysVarProvider.AUTHORITY);
        EventCenterService service = new EventCenterService(app);
        Intent intent = new Intent(EventCenterService.ACTION).setPackage("com.branonex.eventcenter");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.branonex.eventcenter", EventCenterService.ACTION), service);
        return service;
    }

    /** Starts MainActivity through create, start and resume, and waits until it has handed the service its callback. */
    public static ActivityController<MainActivity> start(EventCenterService service) throws InterruptedException {
        EventCallback before = service.getCallback();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and returns even if the
        // callback never changes.
        for (int i = 0; i < 500 && service.getCallback() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    @Test
    public void play() throws Exception {
        service = install();
        SysVarClient settings = new SysVarClient(RuntimeEnvironment.getApplication());
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")));
        int i = 0;
        // Lines before the first event, broadcast, click, key or wait run before the activity
        // exists, so set belongs there; later set lines write while the app runs.
        for (; i < lines.size() && !lines.get(i).trim().matches("(event|broadcast|click|key|wait) .*"); i++) {
            run(lines.get(i), settings);
        }
        ActivityController<MainActivity> controller = start(service);
        activity = controller.get();
        View root = activity.getWindow().getDecorView();
        screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (; i < lines.size(); i++) {
            run(lines.get(i), settings);
        }
        drawFrame();
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
        for (String command : service.sent) {
            System.out.println(command);
        }
        System.out.println("callback after destroy: " + service.getCallback());
        try (Cursor rows = activity.getContentResolver().query(
                Uri.parse("content://" + SysVarProvider.AUTHORITY + "/SysVar"), null, null, null, null)) {
            while (rows.moveToNext()) {
                System.out.println("setting " + rows.getString(0) + " = " + rows.getString(1));
            }
        }
        System.out.println("screenshot: " + System.getProperty("screenshot"));
    }

    private void run(String line, SysVarClient settings) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        switch (w[0]) {
            case "set":
                settings.putString(w[1], w.length > 2 ? w[2] : "");
                break;
            case "event":
                service.push(Integer.parseInt(w[1]), hex(w.length > 2 ? w[2] : ""));
                break;
            case "broadcast":
                service.broadcast(w[1], Integer.parseInt(w[2]));
                break;
            case "click":
                activity.findViewById(activity.getResources().getIdentifier(w[1], "id", activity.getPackageName())).performClick();
                break;
            case "key":
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString(w[1])));
                break;
            case "wait":
                // The looper runs in frames of 16 ms, each drawn as a display would.
                for (long t = 0; t < Long.parseLong(w[1]); t += 16) {
                    // A wait of 40 idles at t = 0, 16 and 32: three frames, 48 ms.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    drawFrame();
                }
                return;
            default:
                return;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drawFrame() {
        screen.eraseColor(0);
        activity.getWindow().getDecorView().draw(new Canvas(screen));
    }

    private static byte[] hex(String text) {
        String digits = text.replaceAll("[^0-9A-Fa-f]", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
