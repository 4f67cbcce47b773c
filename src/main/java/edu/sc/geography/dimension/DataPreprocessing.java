package edu.sc.geography.dimension;

import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.dimension.hypertree.SubspaceChooserEvent;
import edu.sc.geography.dimension.hypertree.SubspaceChooserListener;
import edu.sc.geography.util.ColorSetting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Variable chooser: lists the attributes of the data set. Each pick or drop of a variable (click,
 * Ctrl+click, Shift+click) tells the SubspaceChooserListeners through subspaceSelected. With
 * "Choose one variable twice" checked, a single chosen variable v is given as the pair {v, v}
 * (one variable used for both dimensions).
 */
public class DataPreprocessing extends JPanel {
	private static final long serialVersionUID = 1L;

	private JList varList = new JList();

	/**
	 * True while a new data set is put in the list, so that clearing the old choice fires nothing.
	 */
	private boolean loading = false;

	private JCheckBox twiceBox = new JCheckBox("Choose one variable twice");

	public DataPreprocessing() {
		setLayout(new BorderLayout());
		JPanel top = new JPanel(new GridLayout(2, 1));
		top.add(new JLabel("Variables"));
		top.add(twiceBox);
		add(top, BorderLayout.NORTH);
		varList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		varList.setBackground(ColorSetting.background);
		varList.setForeground(ColorSetting.labelcolor);
		varList.setToolTipText("Click a variable to choose it; Ctrl+click to add or drop one");
		varList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting() && !loading) {
					fireSubspaceSelected(new SubspaceChooserEvent(DataPreprocessing.this));
				}
			}
		});
		twiceBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (varList.getSelectedIndices().length == 1)
					fireSubspaceSelected(new SubspaceChooserEvent(DataPreprocessing.this));
			}
		});
		JScrollPane scroll = new JScrollPane(varList);
		scroll.setPreferredSize(new Dimension(150, 200));
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * Shows the attributes of a data set, none chosen.
	 */
	public void setData(DataSetByInstances d) {
		loading = true;
		varList.setListData(d.getAttNames());
		loading = false;
	}

	/**
	 * @return indexes of the chosen attributes, ascending; empty if none; {v, v} for a single
	 *         variable v when "Choose one variable twice" is checked
	 */
	public int[] getSelectedVariableIdx() {
		int[] chosen = varList.getSelectedIndices();
		if (twiceBox.isSelected() && chosen.length == 1)
			return new int[] { chosen[0], chosen[0] };
		return chosen;
	}

	public void addSubspaceChooserListener(SubspaceChooserListener l) {
		listenerList.add(SubspaceChooserListener.class, l);
	}

	protected void fireSubspaceSelected(SubspaceChooserEvent e) {
		SubspaceChooserListener[] listeners = listenerList.getListeners(SubspaceChooserListener.class);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].subspaceSelected(e);
		}
	}
}
