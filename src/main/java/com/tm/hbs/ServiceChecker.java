/*
 * Reports whether HBService is declared as a service in the calling app's own package info, which
 * handleControl requires before starting heartbeat mode.
 */
package com.tm.hbs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public final class ServiceChecker
{
  static boolean isServiceRegistered(Context context)
  {
    boolean registered = false;

    String cls = HBService.class.getName();
    String pkg = context.getPackageName();
    PackageManager manager = context.getPackageManager();
    PackageInfo info = null;
    try
    {
      // Without GET_SERVICES info.services stays empty. An unknown package leaves info null, giving
      // false.
      info = manager.getPackageInfo(pkg, PackageManager.GET_SERVICES);
    } catch (PackageManager.NameNotFoundException e) {
    }
    if ((info != null) && (info.services != null) && (info.services.length > 0)) {
      ServiceInfo[] services = info.services;
      int i = 0;
      for (int j = services.length; i < j; i++) {
        ServiceInfo sInfo = services[i];
        // The match is on the fully qualified class name; the first hit ends the loop, and no
        // match leaves false.
        if (sInfo.name.equals(cls)) {
          registered = true;
          break;
        }
      }
    }
    return registered;
  }
}
