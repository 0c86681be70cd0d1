/*
 * Asks NetworkUtils whether the app holds android.permission.READ_LOGS.
 */
package com.tm.config;

import com.zalrerix.util.NetworkUtils;

public final class PermissionChecker {
	private PermissionChecker() {
	}

	public static boolean hasLogsPermission() {
		return NetworkUtils.hasPermission("android.permission.READ_LOGS");
	}
}
