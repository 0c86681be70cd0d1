package com.zalrerix.util;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;

import java.util.List;

/**
 * A running process or service with its uid, process name and package.
 */
public final class ProcessInfo {
	public static final class ProcessState {
		public static final int BASIC = 0;
		public static final int DETAILED = 1;
	}

	public int uid;
	public String processName;
	public String packageName;

	public ProcessInfo(ActivityManager.RunningAppProcessInfo info) {
		this.uid = info.uid;
		this.processName = info.processName;
		this.packageName = (info.pkgList != null && info.pkgList.length > 0) ? info.pkgList[0] : info.processName;
	}

	public ProcessInfo(ActivityManager.RunningServiceInfo info) {
		this.uid = info.uid;
		this.processName = info.process;
		this.packageName = info.service != null ? info.service.getPackageName() : info.process;
	}

	/**
	 * The package is the installed one running under uid, else the process name.
	 */
	public ProcessInfo(int uid, String processName, List<PackageInfo> packages) {
		this.uid = uid;
		this.processName = processName;
		this.packageName = processName;
		if (packages != null) {
			for (PackageInfo p : packages) {
				if (p.applicationInfo != null && p.applicationInfo.uid == uid) {
					this.packageName = p.packageName;
					break;
				}
			}
		}
	}
}
