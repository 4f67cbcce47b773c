/*
 * Builds the REDCAP+ menu bar from RMenuBar's shared builders plus a Flows menu and its own Tools
 * menu. The two stability-test items read the ipfpBox and popWtBox check items, held as fields, at
 * the moment a test is chosen. The boxes therefore act as options of those tests and have no
 * actions of their own.
 */
package edu.sc.geography.regionalization.ui;

import static edu.sc.geography.regionalization.ui.RMenuBar.check;
import static edu.sc.geography.regionalization.ui.RMenuBar.item;
import static edu.sc.geography.regionalization.ui.RMenuBar.selected;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * The menu bar of REDCAP+ (and of RegionalizationBlondel, which extends it).
 */
public class RPlusMenuBar {

	private REDCAPlus redcap;

	/** Options of the stability tests. */
	private JCheckBoxMenuItem ipfpBox = new JCheckBoxMenuItem("IPFP in Stability Tests");
	/**
	 * Like ipfpBox, it starts unchecked and has no listener; only the two stability-test items
	 * read it.
	 */
	private JCheckBoxMenuItem popWtBox = new JCheckBoxMenuItem("Population-Weighted Resampling");

	public RPlusMenuBar(REDCAPlus redcap) {
		this.redcap = redcap;
	}

	public JMenuBar buildMenuBar() {
		JMenuBar bar = new JMenuBar();

		bar.add(RMenuBar.fileMenu(e -> redcap.loadData(), e -> redcap.saveRegionalization(),
				e -> redcap.saveAggregation(), e -> redcap.closeProject()));

		JMenu flows = new JMenu("Flows");
		flows.add(item("IPFP Transform...", e -> redcap.IPFPTransform()));
		flows.add(item("Add Noise...", e -> redcap.addNoise()));
		flows.add(item("Recover Original Flows", e -> redcap.recoverOriginalFlowMatrix()));
		flows.addSeparator();
		// isSelected is called inside the lambda, so a test uses the options checked when it is
		// run, not those at build time.
		flows.add(item("Resampling Stability Test", e -> redcap.stabillityTestGeneral(
				RegionalizationPlusUI.RESAMPLING, ipfpBox.isSelected(), popWtBox.isSelected())));
		flows.add(item("Noising Stability Test", e -> redcap.stabillityTestGeneral(
				RegionalizationPlusUI.NOISING, ipfpBox.isSelected(), popWtBox.isSelected())));
		flows.add(ipfpBox);
		flows.add(popWtBox);
		bar.add(flows);

		JMenu tools = new JMenu("Tools");
		tools.add(item("Make Queen Contiguity...", e -> redcap.makeAndSaveContiguity(RegionalizationPlusUI.QUEEN)));
		tools.add(item("Make Rook Contiguity...", e -> redcap.makeAndSaveContiguity(RegionalizationPlusUI.ROOK)));
		tools.addSeparator();
		// These initial states are fixed here rather than read from the frame: Pure Clustering
		// starts off, the other two on.
		tools.add(check("Pure Clustering", false, e -> redcap.setPureClustering(selected(e))));
		tools.add(check("Simplify Shapes", true, e -> redcap.setSimplifyShapes(selected(e))));
		tools.add(check("Unit Boundary", true, e -> redcap.setUnitBoundary(selected(e))));
		bar.add(tools);

		// The System Message item calls makeSystemMessagePanelTop, where the other menu bars call
		// makeOutputPanelTop.
		bar.add(RMenuBar.windowMenu(e -> redcap.makeControlPanelTop(), e -> redcap.makeSOMPanelTop(),
				e -> redcap.makeMapPanelTop(), e -> redcap.makePCPPanelTop(), e -> redcap.makeSystemMessagePanelTop()));

		bar.add(RMenuBar.helpMenu(e -> redcap.openHelpContents(), e -> redcap.about()));
		return bar;
	}
}
