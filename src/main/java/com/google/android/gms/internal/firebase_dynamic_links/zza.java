package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A base class that provides a default implementation of {@link IInterface} for use in
 * generated remote stubs.
 */
public class zza extends Binder implements IInterface {

  private static zzc a;

  /**
   * Constructs an {@link IBinder} for the given {@code descriptor}.
   *
   * @param descriptor the remote descriptor for this binder stub.
   */
  protected zza(String descriptor) {
    // Registering this object under the descriptor lets an in-process queryLocalInterface with the
    // same descriptor return it directly instead of a proxy.
    this.attachInterface(this, descriptor);
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    boolean result = false;
    // See {@link android.os.IBinder}.
    if (code > IBinder.LAST_CALL_TRANSACTION) {
      result = super.onTransact(code, data, reply, flags);
    } else {
      // Throws if the caller's interface token differs from this stub's descriptor, before any
      // payload is read.
      data.enforceInterface(getInterfaceDescriptor());
    }
    if (result) {
      return true;
    } else {
      // Codes the superclass did not handle also reach here, and a() reports whether the code is
      // supported.
      return a(code, data);
    }
  }

  /**
   * Handles the call and executes the code that corresponds to the given {@code code}.
   *
   * @param code the code of the transaction to be executed.
   * @param data the payload of the transaction.
   * @return {@code true} if the code is supported, {@code false} otherwise.
   */
  protected boolean a(int code, Parcel data) {
    return false;
  }

  @Override
  public IBinder asBinder() {
    return this;
  }
}
