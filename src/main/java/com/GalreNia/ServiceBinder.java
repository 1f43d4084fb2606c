/*
 * A Binder that carries only a weak reference to the service.
 */
package com.GalreNia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so a client that keeps the binder does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
