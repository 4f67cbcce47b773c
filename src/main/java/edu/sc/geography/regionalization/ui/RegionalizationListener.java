/*
 * Callback for code that must react when a regionalization result is ready.
 */
package edu.sc.geography.regionalization.ui;

public interface RegionalizationListener {
	public void regionalizationReady(RegionalizationEvent e);
}
