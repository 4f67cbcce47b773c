/*
 * Stand-in for com.jgoodies.looks.demo.Settings, the settings class of the JGoodies Looks demo
 * sources, which is not in the looks jar. The look and feel itself is the real JGoodies Looks
 * jar; this class only holds the choices the programs read in main, taken from the Looks
 * defaults.
 */
package com.jgoodies.looks.demo;

import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticTheme;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;

import javax.swing.LookAndFeel;

/**
 * Look-and-feel choices: the look and feel, the Plastic theme and tab style, and a few global
 * Looks options.
 */
public class Settings {

	private LookAndFeel selectedLookAndFeel;
	private PlasticTheme selectedTheme;
	private String plasticTabStyle;
	private boolean plasticHighContrastFocusEnabled;
	private Boolean popupDropShadowEnabled;
	private boolean tabIconsEnabled;
	private boolean useNarrowButtons;

	private Settings() {
	}

	/**
	 * The Plastic XP look and feel with the Looks defaults for the theme and options.
	 */
	public static Settings createDefault() {
		Settings s = new Settings();
		s.selectedLookAndFeel = new PlasticXPLookAndFeel();
		s.selectedTheme = PlasticLookAndFeel.createMyDefaultTheme();
		s.plasticTabStyle = PlasticLookAndFeel.getTabStyle();
		s.plasticHighContrastFocusEnabled = PlasticLookAndFeel.getHighContrastFocusColorsEnabled();
		s.popupDropShadowEnabled = Boolean.valueOf(Options.isPopupDropShadowEnabled());
		s.tabIconsEnabled = Options.isTabIconsEnabled();
		s.useNarrowButtons = Options.getUseNarrowButtons();
		return s;
	}

	public LookAndFeel getSelectedLookAndFeel() {
		return selectedLookAndFeel;
	}

	/**
	 * Chooses the look and feel by its class name. A class that cannot be made leaves the choice
	 * as it was.
	 */
	public void setSelectedLookAndFeel(String className) {
		try {
			selectedLookAndFeel = (LookAndFeel) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PlasticTheme getSelectedTheme() {
		return selectedTheme;
	}

	public String getPlasticTabStyle() {
		return plasticTabStyle;
	}

	public boolean isPlasticHighContrastFocusEnabled() {
		return plasticHighContrastFocusEnabled;
	}

	public Boolean isPopupDropShadowEnabled() {
		return popupDropShadowEnabled;
	}

	public boolean isTabIconsEnabled() {
		return tabIconsEnabled;
	}

	public boolean isUseNarrowButtons() {
		return useNarrowButtons;
	}
}
