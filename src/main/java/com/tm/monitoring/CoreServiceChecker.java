package com.tm.monitoring;

import android.app.ActivityManager;
import android.content.Context;

import com.tm.corelib.ROContext;

import java.util.List;

/**
 * Checks if there are any services running with package names specified in
 * {@link TMConfig#getBlockingPackages()} that block monitoring. <br/>
 * 
 * @see TMConfig#getBlockingPackages()
 */
abstract public class CoreServiceChecker {

	/**
	 * Checks if blocking {@link android.app.Service}s from predefined list are running. If there aren't any such
	 * services running, it returns <code>true</code>. If such service is found running, it returns <code>false</code>.
	 * 
	 * @return Controlling whether the predefined {@link android.app.Service}s are running. <code>true</code> if no
	 *         predefined services run, <code>false</code> otherwise.
	 */
	public static boolean isMonitoringAllowed() {
		// Returns true when monitoring may go ahead, and false only when a running service belongs
		// to a listed package.
		TMConfig config = Monitor.getConfig();
		// with this flag set, blocking services are not checked
		if (config.readBoolean("core.flag.tmplus", false))
			return true;

		String[] packages = config.getBlockingPackages();

		// A null or empty package list never blocks.
		if (packages != null && packages.length > 0) {
			try {
				ActivityManager mgr = (ActivityManager) ROContext.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
				// Integer.MAX_VALUE asks for every running service, so no cap hides a blocking
				// one.
				List<ActivityManager.RunningServiceInfo> services = mgr.getRunningServices(Integer.MAX_VALUE);
				for (ActivityManager.RunningServiceInfo service : services) {
					for (String pkg : packages) {
						if (pkg.equals(service.service.getPackageName())) {
							return false;
						}
					}
				}
			} catch (Exception e) { // any problem with services allows monitoring
				// Exceptions fall through to true.
				Monitor.handleException(e);
			}
		}
		return true;
	}
}
