/*
 * Wraps a service in a weak reference; a client reads it through serviceRef.get(), which returns
 * null once the service has been garbage collected.
 */
package com.mivorio.dev614087.app989456;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns: it holds the service weakly, so a binder kept by a client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
