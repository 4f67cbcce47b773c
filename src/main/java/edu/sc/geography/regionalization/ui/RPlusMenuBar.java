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
	private JCheckBoxMenuItem popWtBox = new JCheckBoxMenuItem("Population-Weighted Resampling");

	public RPlusMenuBar(REDCAPlus redcap) {
		this.redcap = redcap;
	}

	public JMenuBar buildMenuBar() {
		JMenuBar bar = new JMenuBar();

		JMenu file = new JMenu("File");
		file.add(item("Load Data...", e -> redcap.loadData()));
		file.add(item("Save Regionalization...", e -> redcap.saveRegionalization()));
		file.add(item("Save Aggregation...", e -> redcap.saveAggregation()));
		file.addSeparator();
		file.add(item("Exit", e -> redcap.closeProject()));
		bar.add(file);

		JMenu flows = new JMenu("Flows");
		flows.add(item("IPFP Transform...", e -> redcap.IPFPTransform()));
		flows.add(item("Add Noise...", e -> redcap.addNoise()));
		flows.add(item("Recover Original Flows", e -> redcap.recoverOriginalFlowMatrix()));
		flows.addSeparator();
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
		tools.add(check("Pure Clustering", false, e -> redcap.setPureClustering(selected(e))));
		tools.add(check("Simplify Shapes", true, e -> redcap.setSimplifyShapes(selected(e))));
		tools.add(check("Unit Boundary", true, e -> redcap.setUnitBoundary(selected(e))));
		bar.add(tools);

		JMenu window = new JMenu("Window");
		window.add(item("Control", e -> redcap.makeControlPanelTop()));
		window.add(item("SOM", e -> redcap.makeSOMPanelTop()));
		window.add(item("Map", e -> redcap.makeMapPanelTop()));
		window.add(item("PCP", e -> redcap.makePCPPanelTop()));
		window.add(item("System Message", e -> redcap.makeSystemMessagePanelTop()));
		bar.add(window);

		bar.add(RMenuBar.helpMenu(e -> redcap.openHelpContents(), e -> redcap.about()));
		return bar;
	}
}
