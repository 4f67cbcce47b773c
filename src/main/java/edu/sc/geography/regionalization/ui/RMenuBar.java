/*
 * Builds REDCAP's menu bar and provides the static builders that the other programs' menu bars
 * reuse. buildMenuBar adds File, Tools, Window and Help in that order. fileMenu, windowMenu and
 * helpMenu take one listener per item, in the order the items appear. item and check attach a
 * single listener to a new menu item, and the listeners of check items read the new state through
 * selected.
 */
package edu.sc.geography.regionalization.ui;

import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The menu bar of REDCAP. Each item calls the frame method of the same job.
 * The static item builders are shared by the menu bars of the other programs.
 */
public class RMenuBar {

	private REDCAP redcap;

	public RMenuBar(REDCAP redcap) {
		this.redcap = redcap;
	}

	public JMenuBar buildMenuBar() {
		JMenuBar bar = new JMenuBar();

		bar.add(fileMenu(e -> redcap.loadData(), e -> redcap.saveRegionalization(),
				e -> redcap.saveAggregation(), e -> redcap.closeProject()));

		JMenu tools = new JMenu("Tools");
		tools.add(item("Make Queen Contiguity...", e -> redcap.makeAndSaveContiguity(RegionalizationUI.QUEEN)));
		tools.add(item("Make Rook Contiguity...", e -> redcap.makeAndSaveContiguity(RegionalizationUI.ROOK)));
		tools.addSeparator();
		tools.add(check("Simplify Shapes", redcap.simplifyShapes, e -> redcap.setSimplifyShapes(selected(e))));
		tools.add(check("Unit Boundary", true, e -> redcap.setUnitBoundary(selected(e))));
		bar.add(tools);

		bar.add(windowMenu(e -> redcap.makeControlPanelTop(), e -> redcap.makeSOMPanelTop(),
				e -> redcap.makeMapPanelTop(), e -> redcap.makePCPPanelTop(), e -> redcap.makeOutputPanelTop()));

		bar.add(helpMenu(e -> redcap.openHelpContents(), e -> redcap.about()));
		return bar;
	}

	/**
	 * The listeners fill Load Data, Save Regionalization, Save Aggregation and Exit in argument
	 * order, with a separator before Exit. Each call builds a new menu, so two bars never share
	 * menu objects.
	 */
	public static JMenu fileMenu(ActionListener load, ActionListener saveRegionalization,
			ActionListener saveAggregation, ActionListener exit) {
		JMenu file = new JMenu("File");
		file.add(item("Load Data...", load));
		file.add(item("Save Regionalization...", saveRegionalization));
		file.add(item("Save Aggregation...", saveAggregation));
		file.addSeparator();
		file.add(item("Exit", exit));
		return file;
	}

	/**
	 * The items that bring the internal frames to the front.
	 */
	public static JMenu windowMenu(ActionListener control, ActionListener som, ActionListener map,
			ActionListener pcp, ActionListener message) {
		// Argument order is item order, so the System Message listener must come last;
		// RPlusMenuBar passes a different frame method there than the other bars do.
		JMenu window = new JMenu("Window");
		window.add(item("Control", control));
		window.add(item("SOM", som));
		window.add(item("Map", map));
		window.add(item("PCP", pcp));
		window.add(item("System Message", message));
		return window;
	}

	public static JMenuItem item(String text, ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(action);
		return item;
	}

	/**
	 * The initial state is set by the constructor before the listener is attached, so building the
	 * item fires no action.
	 */
	public static JCheckBoxMenuItem check(String text, boolean selected, ActionListener action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, selected);
		item.addActionListener(action);
		return item;
	}

	/**
	 * The state of the check box item that fired the event.
	 */
	public static boolean selected(java.awt.event.ActionEvent e) {
		// Swing toggles a check box item before firing its action, so this returns the new state.
		// The cast throws ClassCastException for an event from any other source, so use it only in
		// listeners given to check.
		return ((JCheckBoxMenuItem) e.getSource()).isSelected();
	}

	public static JMenu helpMenu(ActionListener contents, ActionListener about) {
		JMenu help = new JMenu("Help");
		help.add(item("Help Contents", contents));
		help.add(item("About", about));
		return help;
	}
}
