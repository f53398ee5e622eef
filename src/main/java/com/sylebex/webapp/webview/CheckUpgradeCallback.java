/*
 * Delivers the current version, the newest version and whether an upgrade is possible.
 */
package com.sylebex.webapp.webview;

public interface CheckUpgradeCallback
{
	public void run(String current, String newest, boolean upgrade);
}
