package com.brameto.laguyovieandnunooffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Weak, so the binder does not keep the service alive, and get() may return null.
        serviceRef = new WeakReference<>(service);
    }
}
