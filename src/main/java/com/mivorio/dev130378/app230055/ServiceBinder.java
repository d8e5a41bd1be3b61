package com.mivorio.dev130378.app230055;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to the screens that bind to them; the
 * screens take the service from serviceRef. The reference is weak, so a bound screen does not
 * keep a destroyed service.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
