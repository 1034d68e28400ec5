package com.valsabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.valsabex.driver.ValsaBexDriverApp;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.CollectionPaymentState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone's system server, for the app running under Robolectric (its host). Robolectric only records
 * the activities and services that the app asks for; this class starts them as the phone would: one activity stack
 * (CLEAR_TOP, SINGLE_TOP and REORDER_TO_FRONT), started and stopped services, finished activities destroyed, and the
 * main looper turned in real time while the app's threads and sockets work. The phone turns to the orientation that the
 * top activity asks for (the activity is told of the new configuration, not recreated).
 */
public class Host {
    static {
        // A spinner tells its listener of a selection after its layout, as on a phone (Robolectric's shortcut calls
        // the listener at once, before the spinner shows the selected item).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The intents of other apps' screens that the app opened, in order. */
    public final List<Intent> otherApps = new ArrayList<>();
    /** The other app's screen on top of the app, or null. */
    private Intent otherApp;
    private boolean inBackground;
    private Location lastFix;
    private int startId;

    /** Starts the manifest's launcher activity, as a tap on the app's icon does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        inBackground = false;
        otherApp = null;
        startActivity(intent);
        pump(100);
        return top();
    }

    /**
     * The phone ends the app's process and starts it again: activities and services end, the app's memory starts
     * afresh, the stored settings stay, and the application is created again as in a new process.
     */
    public void restart() throws ReflectiveOperationException {
        shutdown();
        otherApp = null;
        freshMemory();
        app.onCreate();
        pump(100);
    }

    /** The app's static state as a new process has it (it outlives Robolectric's reset of Android's state). */
    public static void freshMemory() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[] {AppSetting.class, CollectionPaymentState.class}) {
            Field current = type.getDeclaredField("_current");
            current.setAccessible(true);
            current.set(null, null);
        }
        ValsaBexDriverApp.setCurrentActivity(null);
        ValsaBexDriverApp.setCurrentMapBaseActivity(null);
    }

    /** The activity on top of the stack, or null when the stack is empty. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The Home key: the top activity is paused and stopped; the app keeps running in the background. */
    public void home() {
        pump(100);
        if (!inBackground && !stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        inBackground = true;
        otherApp = null;
    }

    /** The Back key: another app's screen on top closes and the app resumes; else a dialog takes it first. */
    public void back() {
        Dialog dialog = dialog();
        if (otherApp != null) {
            otherApp = null;
            inBackground = false;
            stack.get(stack.size() - 1).restart().start().resume().visible();
        } else if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        pump(200);
    }

    /** A GCM message as Play services hands it to the app's service for com.google.android.c2dm.intent.RECEIVE. */
    public void push(String bookingNo, String event) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        ResolveInfo receiver = app.getPackageManager().queryIntentServices(intent, 0).get(0);
        intent.setClassName(app.getPackageName(), receiver.serviceInfo.name);
        // the topic that RegistrationIntentService subscribed to
        intent.putExtra("from", "/topics/booking-" + AppSetting.getCurrent().DriverId);
        intent.putExtra("BookingNo", bookingNo);
        if (event != null) {
            intent.putExtra("Event", event);
        }
        app.startService(intent);
    }

    /** The phone's position now: a GPS fix, or a network fix while GPS is off. */
    public void fix(double lat, double lng) {
        fix(locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER, lat, lng, System.currentTimeMillis(), SystemClock.elapsedRealtimeNanos());
    }

    /** Switches the phone's GPS on or off; the phone goes on giving its last position, by GPS or by the network. */
    public void gps(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        if (lastFix != null) {
            fix(lastFix.getLatitude(), lastFix.getLongitude());
        }
    }

    /** A fix of the phone's location service, accurate and at a driving speed (utils.isGoodLocation's range). */
    public void fix(String provider, double lat, double lng, long time, long elapsedRealtimeNanos) {
        Location location = new Location(provider);
        lastFix = location;
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setSpeed(10);
        location.setTime(time);
        location.setElapsedRealtimeNanos(elapsedRealtimeNanos);
        shadowOf(locationManager()).simulateLocation(location);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The dialog showing over the top activity, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == top() ? dialog : null;
    }

    /** Turns the main looper for ms milliseconds of real time, starting what the app asked for on the way. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds; false when it did not within timeoutMs. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** Pumps until an activity of this class is on top, and returns it. */
    public <T extends Activity> T waitForActivity(Class<T> type, long timeoutMs) {
        if (!waitFor(() -> type.isInstance(top()), timeoutMs)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + top());
        }
        return type.cast(top());
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : controller.get();
    }

    /** Destroys every activity and service, as the phone does when the app's process ends. */
    public void shutdown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            destroy(stack.get(i));
        }
        stack.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        ShadowLooper.idleMainLooper();
    }

    private void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        Intent intent;
        List<Intent> started = new ArrayList<>();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Robolectric hands out the latest start first; the phone starts them in the order asked.
            started.add(0, intent);
        }
        for (Intent next : started) {
            startActivity(next);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopService(intent.getComponent().getClassName());
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                stopService(entry.getKey().getName());
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                destroy(stack.remove(i));
                if (wasTop && !stack.isEmpty() && !inBackground) {
                    stack.get(stack.size() - 1).restart().start().resume().visible();
                }
            }
        }
        if (!stack.isEmpty()) {
            turn(stack.get(stack.size() - 1));
        }
    }

    /** Turns the phone to landscape while the top activity asks for it, and back to portrait, its natural one. */
    private void turn(ActivityController<? extends Activity> top) {
        boolean landscape = top.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (landscape != (app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
            // 0: no change that the activity must be recreated for; it gets onConfigurationChanged and a new layout.
            top.configurationChange(app.getResources().getConfiguration(), app.getResources().getDisplayMetrics(), 0);
        }
    }

    private void startActivity(Intent intent) {
        if (intent.getComponent() == null) {
            // Another app's screen (the dialer of an ACTION_CALL...) comes on top: the app goes to the background.
            otherApps.add(intent);
            otherApp = intent;
            pauseTop(inBackground);
            inBackground = true;
            return;
        }
        Class<? extends Activity> type = load(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int flags = intent.getFlags();
        int found = -1;
        for (int i = stack.size() - 1; i >= 0 && found < 0; i--) {
            if (stack.get(i).get().getClass() == type) {
                found = i;
            }
        }
        boolean wasInBackground = inBackground;
        inBackground = false;
        otherApp = null;
        if (found >= 0 && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            ActivityController<? extends Activity> controller = stack.remove(found);
            pauseTop(wasInBackground);
            stack.add(controller);
            controller.newIntent(intent).restart().start().resume().visible();
            return;
        }
        if (found >= 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.size() > found + 1) {
                destroy(stack.remove(stack.size() - 1));
            }
            ActivityController<? extends Activity> controller = stack.get(found);
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                if (isResumed(controller)) {
                    controller.pause().newIntent(intent).resume();
                } else {
                    controller.newIntent(intent).restart().start().resume().visible();
                }
                return;
            }
            destroy(stack.remove(found));
        } else {
            pauseTop(wasInBackground);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            // finish() in onCreate: the phone destroys the activity without starting it, and shows the one below
            // again unless the activity started another.
            controller.destroy();
            if (shadowOf(app).peekNextStartedActivity() == null && !stack.isEmpty() && !wasInBackground) {
                stack.get(stack.size() - 1).restart().start().resume().visible();
            }
            return;
        }
        stack.add(controller.start().postCreate(null).resume().visible());
    }

    private boolean isResumed(ActivityController<? extends Activity> controller) {
        return controller.get().isResumed();
    }

    private void pauseTop(boolean wasInBackground) {
        if (!stack.isEmpty() && !wasInBackground) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (isResumed(top)) {
                top.pause().stop();
            }
        }
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        if (isResumed(controller)) {
            controller.pause();
        }
        controller.stop().destroy();
    }

    private void startService(Intent intent) {
        Class<?> type = load(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
            services.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(String className) {
        ServiceController<? extends Service> controller = services.remove(load(className));
        if (controller != null) {
            controller.destroy();
        }
    }

    private Class<?> load(String className) {
        try {
            return Class.forName(className, true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The texts on the screen: another app's screen on top (its action and data), the top activity's views, then a
     * showing dialog's. An image button shows its description in brackets; a map lists its markers (index, title,
     * position) and its polylines (points, first and last).
     */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        if (otherApp != null) {
            text.append("[another app] ").append(otherApp.getAction()).append(' ').append(otherApp.getDataString())
                    .append('\n');
        }
        if (top() != null) {
            text.append("[").append(top().getClass().getSimpleName()).append("] ")
                    .append(top().getTitle()).append('\n');
            collect(top().getWindow().getDecorView(), text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /** The text a view shows: a line for each visible text view that is not empty. */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View root, StringBuilder text) {
        for (View view : shown(root)) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                CharSequence shown = textView.getText();
                if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                    shown = "\u2022".repeat(shown.length());
                }
                if (shown.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                    shown = "(" + textView.getHint() + ")";
                }
                if (shown.length() > 0) {
                    text.append(shown).append('\n');
                }
            }
            if (view instanceof ImageButton && view.getContentDescription() != null) {
                text.append('[').append(view.getContentDescription()).append("]\n");
            }
            if (view.getTag() instanceof GoogleMap) {
                GoogleMap map = (GoogleMap) view.getTag();
                for (int i = 0; i < map.getMarkers().size(); i++) {
                    Marker marker = map.getMarkers().get(i);
                    text.append("marker ").append(i).append(": ").append(marker.getTitle()).append(' ')
                            .append(point(marker.getPosition())).append('\n');
                }
                for (Polyline line : map.getPolylines()) {
                    List<LatLng> points = line.getPoints();
                    text.append("polyline: ").append(points.size()).append(" points");
                    if (!points.isEmpty()) {
                        text.append(", ").append(point(points.get(0))).append(" to ")
                                .append(point(points.get(points.size() - 1)));
                    }
                    text.append('\n');
                }
            }
        }
    }

    private static String point(LatLng point) {
        return String.format(Locale.US, "(%.5f, %.5f)", point.latitude, point.longitude);
    }

    /** The views shown under root (itself included), in the order of the view tree; of a ViewPager, its page shown. */
    public static List<View> shown(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            views.add(root);
            if (root instanceof ViewPager && page((ViewPager) root) != null) {
                views.addAll(shown(page((ViewPager) root)));
            } else if (root instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) root;
                for (int i = 0; i < group.getChildCount(); i++) {
                    views.addAll(shown(group.getChildAt(i)));
                }
            }
        }
        return views;
    }

    /** The page that a ViewPager shows (its current item, where its layout puts it), or null before its layout. */
    public static View page(ViewPager pager) {
        int left = pager.getPaddingLeft() + pager.getCurrentItem() * (pager.getWidth() + pager.getPageMargin());
        for (int i = 0; i < pager.getChildCount() && pager.getWidth() > 0; i++) {
            if (pager.getChildAt(i).getLeft() == left) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The map of the screen, or null. */
    public GoogleMap map() {
        for (View view : shown(top().getWindow().getDecorView())) {
            if (view.getTag() instanceof GoogleMap) {
                return (GoogleMap) view.getTag();
            }
        }
        return null;
    }

    /** Writes a PNG of the top activity's window (graphics mode NATIVE draws it). */
    public void screenshot(File png) throws IOException {
        View decor = top().getWindow().getDecorView();
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
