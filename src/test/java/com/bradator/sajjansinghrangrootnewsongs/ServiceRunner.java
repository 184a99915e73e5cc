/*
 * Runs the app's services inside the test the way the system would. offerBinding registers one
 * instance per class, so the app's bindService gets that instance's binder. drain takes what
 * Robolectric recorded as started, skips the bind intents and delivers the rest. It idles the main
 * looper before the first intent and after each one, and repeats until a pass finds nothing
 * started, so work that one service starts in another also runs.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the code under test binds and starts, as the system would: one
 * instance per class, bound through its own onBind, onStartCommand when an intent arrives
 * (CANCELs first, as they overtake queued work), and an IntentService's onHandleIntent on the
 * test's thread in arrival order.
 */
final class ServiceRunner {

	/**
	 * One instance per service class, made on first need by instance.
	 */
	final Map<Class<?>, Service> instances = new HashMap<>();
	/**
	 * Every intent delivered so far, bind intents left out; tests search it for a START action.
	 */
	final List<Intent> started = new ArrayList<>();
	// IntentServices that work on their own thread, as the system runs them, instead of the test's
	final Set<Class<?>> onOwnThread = new HashSet<>();
	// bind intents, which Robolectric also lists among the started services
	private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();

	void put(Service service) {
		instances.put(service.getClass(), service);
	}

	/**
	 * Lets the app bind type with intents of the given actions: the service is created and its
	 * onBind binder handed to the connection. The first action's intent is the app's usual bind,
	 * which is not also delivered to onStartCommand.
	 */
	<T extends Service> T offerBinding(Class<T> type, String... actions) {
		Application app = RuntimeEnvironment.getApplication();
		Service service = instance(type);
		// Only the first action is bind-only; FilterComparison compares action, component and data
		// but not extras, so a started intent with that action is skipped as well.
		bindOnly.add(new Intent.FilterComparison(new Intent(actions[0], null, app, type)));
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			// onBind is called once per action, here at offer time, and its binder is handed to
			// every later bind with that intent.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new android.content.ComponentName(app, type), service.onBind(intent));
		}
		return type.cast(service);
	}

	private Service instance(Class<?> type) {
		Service service = instances.get(type);
		if (service == null) {
			service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
			instances.put(type, service);
		}
		return service;
	}

	/** Runs started services until none is left. */
	void drain() {
		Application app = RuntimeEnvironment.getApplication();
		idle();
		List<Intent> batch = new ArrayList<>();
		// Checked before draining: when nothing was started, nothing is recorded and the method
		// returns without recursing.
		boolean any = shadowOf(app).peekNextStartedService() != null;
		// Empties Robolectric's started list, dropping the bind intents it listed.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			if (!bindOnly.contains(new Intent.FilterComparison(next)))
				batch.add(next);
		}
		if (!any)
			return;
		started.addAll(batch);
		for (Intent intent : batch) {
			// CANCEL intents reach onStartCommand ahead of the batch's other work, then reach the
			// service again, in order, in the loop below.
			if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL"))
				instance(type(intent)).onStartCommand(intent, 0, 1);
		}
		for (Intent intent : batch) {
			Service service = instance(type(intent));
			// IntentServices not listed in onOwnThread go through ManagerAccess.handle on this
			// thread; every other service gets onStartCommand.
			if (service instanceof IntentService && !onOwnThread.contains(service.getClass()))
				ManagerAccess.handle((IntentService) service, intent);
			else
				service.onStartCommand(intent, 0, 1);
			idle();
		}
		// Runs again for anything started while this batch ran, and ends on a pass that finds
		// nothing started.
		drain();
	}

	private static Class<?> type(Intent intent) {
		try {
			// Fails the test if the component's class can't be loaded.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * LocalBroadcastManager keeps one instance in a static field, which outlives each test's
	 * application; a test starts with a new one.
	 */
	static void resetBroadcasts() {
		try {
			java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// With the static field cleared, the next getInstance builds a new manager.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to five seconds for work on other threads (AsyncTask) to show. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 500 tries of 10 ms make the five seconds; each try idles the main looper, so results
		// posted from other threads run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
