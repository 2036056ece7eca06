// Stand-in for the Android support library's LocalBroadcastManager: in-process broadcasts,
// matched with IntentFilter and delivered asynchronously on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class LocalBroadcastManager {

    private static final String TAG = "LocalBroadcastManager";

    private static final Map<Context, LocalBroadcastManager> INSTANCES = new WeakHashMap<>();

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Returns the one manager of the context's application. */
    public static LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // This stub keeps one manager per application context in a weak map, unlike the support
        // library, which holds a single process-wide instance made from the first caller's
        // application context; a null application context falls back to the given context here.
        synchronized (INSTANCES) {
            LocalBroadcastManager manager = INSTANCES.get(appContext);
            if (manager == null) {
                manager = new LocalBroadcastManager(appContext);
                INSTANCES.put(appContext, manager);
            }
            return manager;
        }
    }

    /** Registers the receiver for intents that match the filter. */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /** Unregisters every registration of the receiver; broadcasts not yet delivered skip it. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration registration = it.next();
                if (registration.receiver == receiver) {
                    registration.active = false;
                    it.remove();
                }
            }
        }
    }

    /**
     * Posts the intent to every receiver whose filter matches it; they receive it on the main
     * thread. Returns whether any receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                int match = registration.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), TAG);
                if (match >= 0) {
                    targets.add(registration);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : targets) {
                    boolean active;
                    synchronized (registrations) {
                        active = registration.active;
                    }
                    if (active) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean active = true;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
