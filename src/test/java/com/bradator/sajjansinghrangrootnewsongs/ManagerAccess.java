/*
 * Runs a manager's handler on the caller's thread through reflection, since onHandleIntent is
 * protected.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Method;

/** Calls a manager's protected onHandleIntent on the test's thread, as its worker would. */
final class ManagerAccess {

	/**
	 * getDeclaredMethod looks only at the runtime class itself, so the service must declare
	 * onHandleIntent there; lookup failures and exceptions thrown inside the handler both surface
	 * as AssertionError.
	 */
	static void handle(IntentService service, Intent intent) {
		try {
			Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			method.setAccessible(true);
			method.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
