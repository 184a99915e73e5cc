/*
 * A client reads serviceRef.get(), which returns null once the service has been garbage collected,
 * so callers must check it.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process. The reference is weak so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
