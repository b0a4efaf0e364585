package com.mivorio.dev622020.app1016058;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder of a local service: hands the bound client the service itself. */
public class ServiceBinder<T> extends Binder {

    /** Weak, so a binder kept by a client does not keep a destroyed service alive. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
