/*
 * Binder a service returns from onBind, so a client in the same process can reach the service
 * object through serviceRef.
 */
package com.dalvitix.americangospelmusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound client gets from a service. It holds the service weakly, so a client that
 * outlives the service gets a reference that yields nothing.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been garbage-collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
