/*
 * Drives the app from text lines. main runs the single test under JUnit and exits with 0 on
 * success and 1 on failure. run starts the stub servers and the Host, then for each line it calls
 * command, turns the main looper for 1.5 seconds of real time and prints the screen. A command
 * that throws prints an error, and the loop goes on. The line quit or the end of input stops it,
 * and shutdown runs in any case.
 */
package com.valsabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.valsabex.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): runs the app under Robolectric, its host, from its launcher, with the stand-in servers
 * of stubs/. It prints the texts on the screen and writes a PNG of it (target/screen.png), then reads lines from the
 * standard input, each listed in the README: the driver's hand, the phone's and Play services' events, and the
 * coordinator stand-in's commands (see StubServers). A view id is looked up in the dialog, then in the page that a
 * ViewPager shows, then in the rest of the screen. A toast shows once, on the screen after the line that caused it.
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

    private static int toastsShown;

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
                } catch (RuntimeException | ReflectiveOperationException | PendingIntent.CanceledException e) {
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

    private static void command(Host host, String line)
            throws PendingIntent.CanceledException, ReflectiveOperationException {
        // words keeps everything after the second word as one piece, so typed text may hold
        // spaces; numbers splits on every space, for the commands that take several numbers.
        String[] words = line.split("\\s+", 3);
        String[] numbers = line.split("\\s+");
        switch (words[0]) {
            case "":
                break;
            case "type":
                TextView field = words[1].startsWith("#") ? field(host, Integer.parseInt(words[1].substring(1)))
                        : (TextView) view(host, words[1]);
                field.setText(words.length > 2 ? words[2] : "");
                break;
            case "tap":
                view(host, words[1]).performClick();
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) view(host, words[1]);
                int position = Integer.parseInt(words[2]);
                if (list instanceof Spinner) {
                    list.setSelection(position);
                } else {
                    list.performItemClick(list.getAdapter().getView(position, null, list), position,
                            list.getItemIdAtPosition(position));
                }
                break;
            case "tab":
                host.top().getActionBar().setSelectedNavigationItem(Integer.parseInt(words[1]));
                break;
            case "date":
                ((DatePickerDialog) host.dialog()).updateDate(Integer.parseInt(numbers[3]),
                        Integer.parseInt(numbers[2]) - 1, Integer.parseInt(numbers[1]));
                break;
            case "time":
                ((TimePickerDialog) host.dialog()).updateTime(Integer.parseInt(numbers[1]), Integer.parseInt(numbers[2]));
                break;
            case "marker":
                GoogleMap map = host.map();
                map.performMarkerClick(map.getMarkers().get(Integer.parseInt(words[1])));
                break;
            case "longpress":
                host.map().performMapLongClick(new LatLng(Double.parseDouble(numbers[1]), Double.parseDouble(numbers[2])));
                break;
            case "gps":
                host.gps(words[1].equals("on"));
                break;
            case "restart":
                host.restart();
                host.launch();
                break;
            case "boot":
                host.restart();
                host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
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
                host.fix(Double.parseDouble(numbers[1]), Double.parseDouble(numbers[2]));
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
        View screen = host.top().getWindow().getDecorView();
        View[] places = {host.dialog() == null ? null : host.dialog().getWindow().getDecorView(), shownPage(screen), screen};
        for (View place : places) {
            View view = id == 0 || place == null ? null : place.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on this screen");
    }

    /** The page that a ViewPager of the screen shows now, or null. */
    private static View shownPage(View screen) {
        for (View view : Host.shown(screen)) {
            if (view instanceof ViewPager) {
                return Host.page((ViewPager) view);
            }
        }
        return null;
    }

    /** The text field number n (from 0) of the dialog, or of the screen when no dialog shows. */
    private static EditText field(Host host, int n) {
        List<EditText> fields = new ArrayList<>();
        View place = (host.dialog() != null ? host.dialog().getWindow() : host.top().getWindow()).getDecorView();
        for (View view : Host.shown(place)) {
            if (view instanceof EditText) {
                fields.add((EditText) view);
            }
        }
        return fields.get(n);
    }

    private static void show(Host host) throws Exception {
        File png = new File("target/screen.png");
        if (host.top() != null) {
            // Drawing also moves what scrolls (a ViewPager turning to its page), so it comes before the text.
            host.screenshot(png);
        }
        System.out.println("----- screen -----");
        System.out.print(host.screenText());
        // toastsShown is static and only rises, so a toast counted once is not printed again on
        // later screens.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        if (host.top() != null) {
            System.out.println("----- " + png + " written");
        }
    }
}
