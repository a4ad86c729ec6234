package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.IBinder;
import android.os.IInterface;

/**
 * A base class that provides the default remote implementation of {@link IInterface}.
 */
public class zzb implements IInterface {
  protected final IBinder a;
  protected final String b;

  /**
   * Holds the remote binder, so asBinder returns it rather than this object.
   */
  protected zzb(IBinder binder, String descriptor) {
    this.a = binder;
    this.b = descriptor;
  }

  @Override
  public IBinder asBinder() {
    return a;
  }
}
