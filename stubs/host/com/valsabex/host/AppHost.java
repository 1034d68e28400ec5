package com.valsabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valsabex.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The start command (README): runs the app under Robolectric, its host, from its launcher, with the stand-in servers
 * of stubs/. It prints the texts on the screen and writes a PNG of it (target/screen.png), then reads lines from the
 * standard input: the coordinator stand-in's commands (see StubServers), and for the driver's hand
 * "type VIEW_ID TEXT", "tap VIEW_ID", "item VIEW_ID POSITION" (a row of a list, grid or drawer), "back", "home",
 * "notification" (opens the newest), "wait SECONDS" and "quit"; "fix LAT LNG" is a GPS fix of the phone's location
 * service, "push BOOKING_NO [EVENT]" a GCM message that Play services hands to the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServers.start();
        Host host = new Host();
        try {
            host.launch();
            show(host);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                try {
                    command(host, line.trim());
                } catch (RuntimeException | PendingIntent.CanceledException e) {
                    System.out.println("error: " + e);
                }
                host.pump(1500);
                show(host);
            }
        } finally {
            host.shutdown();
            StubServers.stop();
        }
    }

    private static void command(Host host, String line) throws PendingIntent.CanceledException {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "":
                break;
            case "type":
                ((TextView) view(host, words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "tap":
                view(host, words[1]).performClick();
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) view(host, words[1]);
                int position = Integer.parseInt(words[2]);
                list.performItemClick(list.getAdapter().getView(position, null, list), position,
                        list.getItemIdAtPosition(position));
                break;
            case "back":
                host.back();
                break;
            case "home":
                host.home();
                break;
            case "notification":
                List<Notification> shown = shadowOf((NotificationManager) host.app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getAllNotifications();
                shown.get(shown.size() - 1).contentIntent.send();
                break;
            case "fix":
                host.fix(LocationManager.GPS_PROVIDER, Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        System.currentTimeMillis(), SystemClock.elapsedRealtimeNanos());
                break;
            case "push":
                host.push(words[1], words.length > 2 ? words[2] : null);
                break;
            case "wait":
                host.pump((long) (Double.parseDouble(words[1]) * 1000));
                break;
            default:
                System.out.println(StubServers.command(line));
        }
    }

    private static View view(Host host, String idName) {
        int id = host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName());
        if (id == 0) {
            // a dialog's buttons: button1 (positive), button2 (negative), button3 (neutral)
            id = host.app.getResources().getIdentifier(idName, "id", "android");
        }
        View view = id == 0 || host.dialog() == null ? null : host.dialog().findViewById(id);
        if (view == null && id != 0) {
            view = host.top().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on this screen");
        }
        return view;
    }

    private static void show(Host host) throws Exception {
        System.out.println("----- screen -----");
        System.out.print(host.screenText());
        if (host.top() != null) {
            File png = new File("target/screen.png");
            host.screenshot(png);
            System.out.println("----- " + png + " written");
        }
    }
}
