/*
 * Stands in for the Android system around one launch of the Audio598419 screen under Robolectric.
 * The constructor resets process-wide state, sends AsyncTasks to a thread pool whose tasks it
 * counts, and registers each service's binder for the intents the screen binds with. launch then
 * builds the activity and idles. idle repeats looper runs, started-intent delivery and waits for
 * counted tasks until a round finds nothing to do. finish destroys the activity, then the
 * services, and stops the pool.
 */
package com.brameto.laguyovieandnunooffline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the system's part that Robolectric leaves to the caller: creates each service once,
 * answers the screen's binds with that service's binder, delivers started intents in order (those
 * sent PendingIntents start included), and waits for service threads and AsyncTasks.
 */
public final class Host {

    /**
     * These are the actions AudioService is bound with, and only AUDIO_START is also treated as
     * bind-only when it shows up among started intents.
     */
    private static final String AUDIO_START = "com.brameto.laguyovieandnunooffline.audio.action.START";
    private static final String AUDIO_PLAY = "com.brameto.laguyovieandnunooffline.audio.action.PLAY";

    public ActivityController<Audio598419> controller;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * There is one instance per service class, shared by binds and started intents, so both reach
     * the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * This counts AsyncTasks that are queued or running in the pool.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    /**
     * Each delivered intent gets the next id, starting at 1.
     */
    private int startId;

    private Host() {
        // A new process: no cache maps registered, no playlist held by the manager.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio598419_cache.dat", null);
        Audio598419_PlaylistManager.setCurrentPlaylist(null);
        // Every media source reports a duration of 3000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE);
        // The count goes up on the submitting thread before execute, so waitBackground cannot miss
        // a task that has not started yet.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            backgroundTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    // finally keeps the count right when a task throws.
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        // This runs before launch builds the activity, so binds made while the activity is set up
        // already find the binder.
        answerBinds(AudioService.class, AUDIO_START, AUDIO_PLAY);
        // The cast makes the varargs an array holding one null action, which matches the
        // action-less bind intent, instead of passing a null array.
        answerBinds(AudioCacheService.class, (String) null);
    }

    public static Host launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static Host launch(Intent intent) {
        Host host = new Host();
        // setup takes the activity through create, start, resume and visible before the first
        // idle.
        host.controller = Robolectric.buildActivity(Audio598419.class, intent).setup();
        host.idle();
        return host;
    }

    /**
     * Collects the app's local broadcasts of the given actions (category DEFAULT) from now on.
     */
    public static List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches when each category it carries is in the filter, so broadcasts with
        // DEFAULT or with no category are both collected.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The list is filled as LocalBroadcastManager dispatches on the main looper, which happens
        // during idle.
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
        return received;
    }

    public Audio598419 activity() {
        return controller.get();
    }

    private void answerBinds(Class<? extends Service> cls, String... actions) {
        // The binder is taken once from the shared service instance and reused for every action.
        ServiceBinder<?> binder = (ServiceBinder<?>) service(cls).onBind(new Intent(app, cls));
        for (String action : actions) {
            // Each registration covers one action with this component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
        }
    }

    /**
     * The one instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // The first call builds the service and runs its onCreate, and later calls return that
        // same object.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /**
     * bindService records its intent as started too; the intents used only to bind are skipped.
     */
    private static boolean isBindOnly(Intent intent, String className) {
        // Only AUDIO_START for AudioService and action-less intents for AudioCacheService are
        // skipped, so any other action, AUDIO_PLAY included, is delivered.
        return (className.equals(AudioService.class.getName()) && AUDIO_START.equals(intent.getAction()))
                || (className.equals(AudioCacheService.class.getName()) && intent.getAction() == null);
    }

    private boolean deliverStarted() throws ClassNotFoundException {
        boolean delivered = false;
        Intent intent;
        // Intents are taken in the order they were started, and intents started during
        // onStartCommand join the queue and are handled in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            if (!isBindOnly(intent, className)) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
                service(cls).onStartCommand(intent, 0, ++startId);
            }
            // Skipped bind intents also count as activity, so idle runs another round after them.
            delivered = true;
        }
        return delivered;
    }

    private boolean waitBackground() throws InterruptedException {
        boolean waited = false;
        // Loopers other than the main one, such as those of service worker threads, are run here.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                shadowOf(looper).idle();
                waited = true;
            }
        }
        // This polls every 5 ms with no timeout until each counted task has finished.
        while (backgroundTasks.get() > 0) {
            Thread.sleep(5);
            waited = true;
        }
        return waited;
    }

    /**
     * Runs everything that is due until nothing more happens.
     */
    public void idle() {
        try {
            // After 200 rounds the loop returns even if work is still being produced.
            for (int round = 0; round < 200; round++) {
                // The main looper runs before delivery to take posted work, and again afterwards
                // to take results that background work posted back.
                shadowOf(Looper.getMainLooper()).idle();
                boolean busy = deliverStarted();
                busy |= waitBackground();
                shadowOf(Looper.getMainLooper()).idle();
                // idle returns only after a round in which nothing was delivered or waited on and
                // no started intent is pending.
                if (!busy && shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            }
        } catch (ClassNotFoundException | InterruptedException e) {
            // Checked exceptions become an AssertionError, so the calling test fails.
            throw new AssertionError(e);
        }
    }

    public View row(int position) {
        RecyclerView list = activity().findViewById(R.id.recycler);
        // position counts the children of the recycler's first child, not adapter positions.
        return ((ViewGroup) list.getChildAt(0)).getChildAt(position);
    }

    /**
     * Builds the row's context menu as a long press does and selects the entry of the group
     * through the window's callback, then idles; false when the row offers no such entry.
     */
    public boolean contextMenu(int position, int group) {
        boolean found = select(position, group);
        idle();
        return found;
    }

    /**
     * As contextMenu, without idling afterwards.
     */
    public boolean select(int position, int group) {
        // The menu is built directly, which creates it as a long press would without any touch
        // events.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The first item of the group is routed through onMenuItemSelected with
                // FEATURE_CONTEXT_MENU, as the window would route it.
                activity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return true;
            }
        }
        return false;
    }

    public void restart() {
        // Idling between stop and restart lets the work queued by stopping finish first.
        controller.pause().stop();
        idle();
        controller.restart().resume();
        idle();
    }

    public void rotate() {
        // The services stay in the map, so the new activity binds the same instances.
        controller.recreate();
        idle();
    }

    public void finish() {
        controller.pause().stop().destroy();
        idle();
        // The services are destroyed after the activity is gone and its work has drained.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // shutdownNow interrupts any pool task that is still running.
        pool.shutdownNow();
    }
}
