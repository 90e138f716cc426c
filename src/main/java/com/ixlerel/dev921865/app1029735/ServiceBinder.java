/*
 * Binder that carries a weak reference to a service for clients in the same process.
 */
package com.ixlerel.dev921865.app1029735;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in this process. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    /**
     * get() returns null once the service has been collected, so every caller must check before
     * use.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
