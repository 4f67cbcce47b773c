/*
 * Declares FinishEvent, an empty class with no fields or methods.
 */
package edu.sc.geography.regionalization.tgisui;

public class FinishEvent

{

}
