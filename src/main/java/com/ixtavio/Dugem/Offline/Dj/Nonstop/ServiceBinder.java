package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind. Clients reach the service through service.get().
 */
public class ServiceBinder<T> extends Binder {
  /**
   * Weak, so a client holding the binder doesn't keep the service alive. get() may return null.
   */
  public final WeakReference<T> service;

  public ServiceBinder(final T service) {
    this.service = new WeakReference<T>(service);
  }
}
