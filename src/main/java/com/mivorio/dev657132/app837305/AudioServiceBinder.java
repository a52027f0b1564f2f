package com.mivorio.dev657132.app837305;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public AudioServiceBinder(T service) {
        // Weak, so a client holding the binder does not keep a destroyed service in memory; get()
        // may then return null.
        this.service = new WeakReference<T>(service);
    }
}
