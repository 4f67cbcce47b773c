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

		JMenu file = new JMenu("File");
		file.add(item("Load Data...", e -> redcap.loadData()));
		file.add(item("Save Regionalization...", e -> redcap.saveRegionalization()));
		file.add(item("Save Aggregation...", e -> redcap.saveAggregation()));
		file.addSeparator();
		file.add(item("Exit", e -> redcap.closeProject()));
		bar.add(file);

		JMenu tools = new JMenu("Tools");
		tools.add(item("Make Queen Contiguity...", e -> redcap.makeAndSaveContiguity(RegionalizationUIc.QUEEN)));
		tools.add(item("Make Rook Contiguity...", e -> redcap.makeAndSaveContiguity(RegionalizationUIc.ROOK)));
		tools.add(item("Make Delaunay Contiguity (Points)...",
				e -> redcap.makeAndSaveContiguity(RegionalizationUIc.POINTDELAUARY)));
		tools.addSeparator();
		tools.add(check("Single Tree", redcap.singletree, e -> redcap.setSingletree(selected(e))));
		tools.add(check("Simplify Shapes", redcap.simplifyShapes, e -> redcap.setSimplifyShapes(selected(e))));
		tools.add(check("Unit Boundary", true, e -> redcap.setUnitBoundary(selected(e))));
		bar.add(tools);

		JMenu window = new JMenu("Window");
		window.add(item("Control", e -> redcap.makeControlPanelTop()));
		window.add(item("SOM", e -> redcap.makeSOMPanelTop()));
		window.add(item("Map", e -> redcap.makeMapPanelTop()));
		window.add(item("PCP", e -> redcap.makePCPPanelTop()));
		window.add(item("System Message", e -> redcap.makeOutputPanelTop()));
		bar.add(window);

		bar.add(RMenuBar.helpMenu(e -> redcap.openHelpContents(), e -> redcap.about()));
		return bar;
	}
}
