package com.briralin.presley.songsapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * Weak, so a held binder does not keep the service alive; get() may return null.
	 */
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<T>(service);
	}
}
