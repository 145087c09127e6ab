/*
 * Part of the start command's host: stands for the phone's service manager, for the app's own
 * services. Each is created once, when first started or bound; each start reaches onStartCommand;
 * each bind is answered, on the main looper, with the binder the real service's onBind gave for that
 * intent; a service is destroyed when it is stopped and nothing is bound to it, or when the last
 * binding goes while nothing started it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Services {

    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<Intent.FilterComparison, IBinder>();
        boolean started;
        int startId;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    private static final Map<ComponentName, Running> RUNNING = new HashMap<ComponentName, Running>();
    private static final Map<ServiceConnection, ComponentName> BOUND = new HashMap<ServiceConnection, ComponentName>();

    private Services() {
    }

    /** Starts and stops the services the app asked to; says whether it asked for any. */
    public static boolean step(Application app) {
        ShadowApplication system = shadowOf(app);
        boolean moved = false;
        for (Intent intent = system.getNextStartedService(); intent != null; intent = system.getNextStartedService()) {
            moved = true;
            ComponentName name = component(intent);
            if (name == null) {
                StartApp.say("service outside the app: " + intent);
                continue;
            }
            Running r = running(name, intent);
            r.started = true;
            r.controller.withIntent(intent).startCommand(0, ++r.startId);
        }
        for (Intent intent = system.getNextStoppedService(); intent != null; intent = system.getNextStoppedService()) {
            moved = true;
            stopped(component(intent));
        }
        for (Map.Entry<ComponentName, Running> e : new HashMap<ComponentName, Running>(RUNNING).entrySet()) {
            if (e.getValue().started && shadowOf(e.getValue().controller.get()).isStoppedBySelf()) {
                moved = true;
                stopped(e.getKey());
            }
        }
        return moved;
    }

    private static void stopped(ComponentName name) {
        Running r = name == null ? null : RUNNING.get(name);
        if (r != null) {
            r.started = false;
            if (!BOUND.containsValue(name)) {
                destroy(name);
            }
        }
    }

    /** The app's own service the intent names, or null. */
    private static ComponentName component(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
        if (found == null || found.serviceInfo == null || !app.getPackageName().equals(found.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
    }

    private static Running running(ComponentName name, Intent intent) {
        Running r = RUNNING.get(name);
        if (r == null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(name.getClassName(), true, Services.class.getClassLoader()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no class for service " + name.getClassName(), e);
            }
            r = new Running(Robolectric.buildService(type, intent));
            RUNNING.put(name, r);
            StartApp.say("+ service " + name.getClassName());
            r.controller.create();
        }
        return r;
    }

    private static void destroy(ComponentName name) {
        Running r = RUNNING.remove(name);
        r.controller.destroy();
        StartApp.say("- service " + name.getClassName());
    }

    /** For a test: lets ms go by on the app's clock and the real one (the camera's threads), as the phone does. */
    public static void pass(Application app, long ms) {
        for (long t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            step(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Ends every running service and drops every binding, as when the phone stops the app (a test's end). */
    public static void reset() {
        BOUND.clear();
        for (ComponentName name : new ArrayList<ComponentName>(RUNNING.keySet())) {
            destroy(name);
        }
    }

    static boolean bind(Intent intent, final ServiceConnection connection) {
        final ComponentName name = component(intent);
        if (name == null) {
            return false;
        }
        BOUND.put(connection, name);
        final Intent bindIntent = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!name.equals(BOUND.get(connection))) {
                    return;
                }
                Running r = running(name, bindIntent);
                Intent.FilterComparison key = new Intent.FilterComparison(bindIntent);
                if (!r.binders.containsKey(key)) {
                    r.binders.put(key, r.controller.get().onBind(bindIntent));
                }
                IBinder binder = r.binders.get(key);
                if (binder != null) {
                    connection.onServiceConnected(name, binder);
                } else {
                    connection.onNullBinding(name);
                }
            }
        });
        return true;
    }

    static boolean unbind(ServiceConnection connection) {
        final ComponentName name = BOUND.remove(connection);
        if (name == null) {
            return false;
        }
        if (!BOUND.containsValue(name)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Running r = RUNNING.get(name);
                    if (r == null || BOUND.containsValue(name)) {
                        return;
                    }
                    for (Iterator<Intent.FilterComparison> i = r.binders.keySet().iterator(); i.hasNext(); ) {
                        r.controller.get().onUnbind(i.next().getIntent());
                        i.remove();
                    }
                    if (!r.started) {
                        destroy(name);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Robolectric's bindService hands a binder set before the bind and counts the bind as a start;
     * this shadow of the app's contexts binds the app's own services as above instead, and leaves
     * other services to Robolectric.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {
        @Override
        @Implementation
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            return Services.bind(service, conn) || super.bindService(service, conn, flags);
        }

        @Override
        @Implementation
        protected void unbindService(ServiceConnection conn) {
            if (!Services.unbind(conn)) {
                super.unbindService(conn);
            }
        }
    }
}
