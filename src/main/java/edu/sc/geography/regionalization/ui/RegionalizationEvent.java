/*
 * Empty event object passed to listeners when a regionalization finishes; it carries no data.
 */
package edu.sc.geography.regionalization.ui;

public class RegionalizationEvent {

}
