package edu.sc.geography.util;

import java.awt.Color;

/**
 * Colours shared by the views.
 */
public class ColorSetting {

	/**
	 * Background of lists.
	 */
	public static Color background = new Color(250, 250, 240);

	/**
	 * Text of lists and labels.
	 */
	public static Color labelcolor = new Color(20, 40, 100);
}
