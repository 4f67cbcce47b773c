/*
 * Builds the Swing menu bar of a REDCAPc frame, with each item forwarding to a method of the frame
 * given to the constructor. File, Window and Help come from RMenuBar's static builders. The Tools
 * menu here adds a point-based contiguity item and a Single Tree option to the items the other
 * menu bars share.
 */
package edu.sc.geography.regionalization.tgisui;

import static edu.sc.geography.regionalization.ui.RMenuBar.check;
import static edu.sc.geography.regionalization.ui.RMenuBar.item;
import static edu.sc.geography.regionalization.ui.RMenuBar.selected;

import edu.sc.geography.regionalization.ui.RMenuBar;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * The menu bar of REDCAPc.
 */
public class RcMenuBar {

	private REDCAPc redcap;

	public RcMenuBar(REDCAPc redcap) {
		this.redcap = redcap;
	}

	public JMenuBar buildMenuBar() {
		JMenuBar bar = new JMenuBar();

		// The fourth listener fills the File menu's Exit item, so Exit calls closeProject.
		bar.add(RMenuBar.fileMenu(e -> redcap.loadData(), e -> redcap.saveRegionalization(),
				e -> redcap.saveAggregation(), e -> redcap.closeProject()));

		JMenu tools = new JMenu("Tools");
		tools.add(item("Make Queen Contiguity...", e -> redcap.makeAndSaveContiguity(RegionalizationUIc.QUEEN)));
		tools.add(item("Make Rook Contiguity...", e -> redcap.makeAndSaveContiguity(RegionalizationUIc.ROOK)));
		// Passes the POINTDELAUARY constant of RegionalizationUIc as spelled there.
		tools.add(item("Make Delaunay Contiguity (Points)...",
				e -> redcap.makeAndSaveContiguity(RegionalizationUIc.POINTDELAUARY)));
		tools.addSeparator();
		// Single Tree and Simplify Shapes start from the frame's fields as read at build time;
		// Unit Boundary always starts checked.
		tools.add(check("Single Tree", redcap.singletree, e -> redcap.setSingletree(selected(e))));
		tools.add(check("Simplify Shapes", redcap.simplifyShapes, e -> redcap.setSimplifyShapes(selected(e))));
		tools.add(check("Unit Boundary", true, e -> redcap.setUnitBoundary(selected(e))));
		bar.add(tools);

		bar.add(RMenuBar.windowMenu(e -> redcap.makeControlPanelTop(), e -> redcap.makeSOMPanelTop(),
				e -> redcap.makeMapPanelTop(), e -> redcap.makePCPPanelTop(), e -> redcap.makeOutputPanelTop()));

		bar.add(RMenuBar.helpMenu(e -> redcap.openHelpContents(), e -> redcap.about()));
		return bar;
	}
}
