/*
 * Stands in for the phone's service manager, which Robolectric leaves out: binding to one of the
 * app's services creates it (onCreate, onBind) if it is not running and hands its binder to
 * onServiceConnected on the main thread; binding again while it runs hands back the same binder;
 * when the last connection is unbound the service is unbound and destroyed, as a service that is
 * only bound (never started) is on a phone.
 */
package standin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceHost extends ShadowContextImpl {

    /** A running service: its controller, the intent it was first bound with, its binder and its clients. */
    private static class Running {
        ServiceController<? extends Service> controller;
        Intent intent;
        IBinder binder;
        final List<ServiceConnection> connections = new ArrayList<>();
    }

    private static final Map<ComponentName, Running> sRunning = new HashMap<>();

    /** Switches the phone off: its running services are destroyed. */
    public static void reset() {
        for (Running running : sRunning.values()) {
            running.controller.destroy();
        }
        sRunning.clear();
    }

    /**
     * Flags are ignored here, so the service is always created, whereas Android creates it only
     * when flags include Context.BIND_AUTO_CREATE. The service class is also loaded by name
     * without being checked against the manifest, which Android requires it to be declared in.
     */
    @Implementation
    @Override
    @SuppressWarnings("unchecked")
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        final ComponentName name = intent.getComponent();
        Running running = sRunning.get(name);
        if (running == null) {
            running = new Running();
            try {
                running.controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                return false;
            }
            running.intent = intent;
            sRunning.put(name, running);
        }
        running.connections.add(connection);
        final Running bound = running;
        // onBind and the connection in one turn of the main thread: work the service starts in onBind
        // (a decode) cannot report back before its client is connected
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bound.connections.contains(connection)) {
                if (bound.binder == null) {
                    bound.binder = bound.controller.get().onBind(bound.intent);
                }
                connection.onServiceConnected(name, bound.binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        for (Map.Entry<ComponentName, Running> entry : sRunning.entrySet()) {
            Running running = entry.getValue();
            if (running.connections.remove(connection)) {
                if (running.connections.isEmpty()) {
                    sRunning.remove(entry.getKey());
                    running.controller.get().onUnbind(running.intent);
                    running.controller.destroy();
                }
                return;
            }
        }
        throw new IllegalArgumentException("Service not registered: " + connection);
    }
}
