package com.mivorio.dev661033.app734710;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It holds only a weak
 * reference to its service, so a client that keeps the binder does not keep a destroyed service
 * alive; serviceRef.get() is null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
