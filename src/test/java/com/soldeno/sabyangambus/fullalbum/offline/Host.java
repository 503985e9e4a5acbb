package com.soldeno.sabyangambus.fullalbum.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Plays Android's part under Robolectric for the tests and the start example: one real instance of
 * each service, bound by whoever binds it and given every intent the app starts (startService,
 * startForegroundService, PendingIntents); the main looper, the services' worker loopers and the
 * AsyncTasks run until the app is idle. Delayed messages (playback, timers) wait for idleFor.
 */
final class Host {
	/**
	 * Keyed by class and cleared in attach, so a service never outlives its test's application.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * A cached pool gives each task its own thread, so tasks do not queue behind each other as on
	 * AsyncTask's serial executor.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Counts tasks submitted but not yet finished; pump keeps looping while it is above zero.
	 */
	private static final AtomicInteger tasks = new AtomicInteger();
	private static Application application;
	/**
	 * Never reset, so every delivered intent gets a new, higher start id.
	 */
	private static int startId;
	/**
	 * Tells start whether a length was set for this application; it falls back to 3000 ms only
	 * when none was.
	 */
	private static boolean mediaSet;

	private Host() {
	}

	/** Tells Robolectric's MediaPlayer that every data source holds this much audio. */
	static void media(int durationMillis) {
		// Calls attach before setting the flag, because a first attach in a new test would reset
		// mediaSet to false.
		attach();
		mediaSet = true;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
	}

	/** The one instance of a service in this test, created on first use. */
	static <T extends Service> T service(Class<T> type) {
		attach();
		Service service = services.get(type);
		if (service == null) {
			// create() runs onCreate but sends no start command.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/** Forgets the services of an earlier test: each test has an application of its own. */
	private static void attach() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new Application, so a different instance means a new test
		// has begun.
		if (app != application) {
			application = app;
			services.clear();
			forgetReceivers();
			mediaSet = false;
			// The finally block lowers the count even when a task throws, so pump never waits on a
			// task that has died.
			ShadowPausedAsyncTask.overrideExecutor(task -> {
				tasks.incrementAndGet();
				pool.execute(() -> {
					try {
						task.run();
					} finally {
						tasks.decrementAndGet();
					}
				});
			});
		}
	}

	/** The one LocalBroadcastManager is static: drop it with the receivers of earlier tests' services. */
	private static void forgetReceivers() {
		try {
			// Nulling the static field makes the next getInstance build a new manager, dropping
			// receivers that services of earlier tests registered.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the intent's activity as the launcher would, with the screen's services bindable. */
	@SuppressWarnings("unchecked")
	static <A extends Activity> ActivityController<A> start(Intent launch) throws ClassNotFoundException {
		// Each action gets its own binding matched by intent, and both lead to the same service
		// instance.
		bindable(AudioService.class, "com.soldeno.sabyangambus.fullalbum.offline.audio.action.START",
				"com.soldeno.sabyangambus.fullalbum.offline.audio.action.PLAY");
		bindable(AudioCacheService.class, AudioCacheService.Start);
		if (!mediaSet) {
			media(3000);
		}
		Class<A> type = (Class<A>) Class.forName(launch.getComponent().getClassName());
		ActivityController<A> controller = Robolectric.buildActivity(type, launch).setup();
		pump();
		return controller;
	}

	private static void bindable(Class<? extends Service> type, String... actions) {
		Service service = service(type);
		for (String action : actions) {
			// The intent has the action, no data and an explicit component.
			Intent intent = new Intent(action, null, application, type);
			shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(application, type), service.onBind(intent));
		}
	}

	/** Runs everything that is due until the app is idle (10 s at most). */
	static void pump() {
		// Wall-clock limit: if work never settles, the loop ends after 10 s and pump returns
		// without failing.
		long end = System.currentTimeMillis() + 10000;
		boolean busy = true;
		while (busy && System.currentTimeMillis() < end) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// A delivered intent can start others, so the pass is marked busy and repeated.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				deliver(intent);
				busy = true;
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				ShadowPausedLooper shadow = Shadow.extract(looper);
				// Loopers of dead threads are skipped; idle runs a live worker looper's pending
				// messages on its own thread and waits for them.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadow.isIdle()) {
					shadow.idle();
					busy = true;
				}
			}
			// Tasks run on pool threads, so the loop only sleeps briefly and checks again.
			if (tasks.get() > 0) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				busy = true;
			}
			// Work that workers or tasks posted to the main looper after the idle above keeps the
			// loop going.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
		}
	}

	private static void deliver(Intent intent) {
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Flags are 0; the start id counts up across all deliveries.
			service(type).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
