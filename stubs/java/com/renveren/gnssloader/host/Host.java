package com.renveren.gnssloader.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.renveren.gnssloader.GpsService;
import com.renveren.gnssloader.app.GnssLoaderApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, which neither runs services nor starts
 * activities by itself: hands each intent the app starts for GpsService to one running service
 * (onStartCommand on the main thread), stops it when it stops itself, launches the activities the
 * app starts, hands their results back, and lets the main looper run.
 */
public class Host {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApplication = shadowOf(application);
    private ServiceController<GpsService> serviceController;
    private int startId = 0;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final List<Intent> serviceIntents = new ArrayList<>();

    /** Sets the handheld model (Build.DISPLAY) and the application the app's statics use. */
    public Host(String display) {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        GnssLoaderApplication.INSTANCE = (GnssLoaderApplication) application;
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(application, activityClass));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    public GpsService service() {
        return serviceController == null ? null : serviceController.get();
    }

    /** One step of the host: due main-looper work, started services and activities, results. */
    @SuppressWarnings("unchecked")
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent;
        while ((intent = shadowApplication.getNextStartedService()) != null) {
            if (!GpsService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            serviceIntents.add(intent);
            if (serviceController == null) {
                serviceController = Robolectric.buildService(GpsService.class, intent).create();
            }
            serviceController.get().onStartCommand(intent, 0, ++startId);
        }
        if (serviceController != null && shadowOf(serviceController.get()).isStoppedBySelf()) {
            serviceController.destroy();
            serviceController = null;
        }
        while ((intent = shadowApplication.getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            try {
                launch((Class<? extends Activity>) Class.forName(component.getClassName()), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && activities.remove(controller)) {
                controller.pause().stop().destroy();
                handBackResult(activity);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finished activity's result goes to the activity below it, which started it. */
    private void handBackResult(Activity finished) {
        if (activities.isEmpty()) {
            return;
        }
        Activity caller = activities.get(activities.size() - 1).get();
        try {
            shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()),
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // the activity was started without asking for a result
        }
    }

    /** Runs the host until the condition holds; false when timeoutMs passed first. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Stops what the app left running, so the port is closed for the next run. */
    public void shutdown() {
        if (serviceController != null) {
            serviceController.destroy();
            serviceController = null;
        }
        com.teltelio.sbas.GNSSJni.closeDevice();
    }
}
