/*
 * Defines the app's custom push-message permission name as a constant.
 */
package com.sylebex.eqx;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE="com.sylebex.eqx.permission.JPUSH_MESSAGE";
	}
}
