/*
 * Extends GmsClient for the phenotype service. The overrides supply a minimum APK version, a start
 * action string and an interface descriptor. a(IBinder) uses that same descriptor to turn a bound
 * binder into an interface object.
 */
package com.google.android.gms.internal.phenotype;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class zze extends GmsClient {
  private static final int MIN_APK_VERSION = 11925000;

  public zze(Context context,
             Looper looper,
             ClientSettings clientSettings,
             GoogleApiClient.ConnectionCallbacks connectionCallbacks,
             GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
    super(context,
          looper,
          51,
          clientSettings,
          connectionCallbacks,
          onConnectionFailedListener);
  }

  @Override
  public final int getMinApkVersion() {
    return MIN_APK_VERSION;
  }

  @Override
  public final String a() {
    return "com.google.android.gms.phenotype.service.START";
  }

  @Override
  public final String b() {
    return "com.google.android.gms.phenotype.internal.IPhenotypeService";
  }

  @Override
  public final IInterface a(IBinder binder) {
    // A null binder gives null rather than a wrapper object.
    if (binder == null) {
      return null;
    }

    // If the binder is in this process and its local interface is a zzb, that object is returned
    // as is. Otherwise, including when no local interface is found, the binder is wrapped in a new
    // zzc.
    IInterface iface = binder.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
    return iface instanceof zzb ? (zzb) iface : new zzc(binder);
  }
}
