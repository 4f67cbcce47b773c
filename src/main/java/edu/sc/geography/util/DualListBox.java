package edu.sc.geography.util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Two lists, the available (source) choices and the selected (destination) ones, with buttons that
 * move the chosen elements from one to the other. Both lists show their elements in one fixed
 * order: the order they were given in, or their natural order if the box sorts.
 */
public class DualListBox extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Every element given, in the order both lists show them.
	 */
	private ArrayList<Object> all = new ArrayList<Object>();

	private boolean sorted;

	private DefaultListModel sourceModel = new DefaultListModel();
	private DefaultListModel destModel = new DefaultListModel();
	private JList sourceList = new JList(sourceModel);
	private JList destList = new JList(destModel);
	private JLabel sourceLabel = new JLabel("Available");
	private JLabel destLabel = new JLabel("Selected");

	/**
	 * @param sorted
	 *            show the elements in their natural order (they must be Comparable, e.g. names)
	 *            instead of the order they were given in
	 */
	public DualListBox(boolean sorted) {
		this.sorted = sorted;
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		add(sourceLabel, c);
		c.gridx = 2;
		add(destLabel, c);

		JButton addButton = new JButton(">>");
		addButton.setToolTipText("Add the chosen elements");
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(sourceList, destModel);
			}
		});
		JButton removeButton = new JButton("<<");
		removeButton.setToolTipText("Remove the chosen elements");
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(destList, sourceModel);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(2, 1, 0, 5));
		buttons.add(addButton);
		buttons.add(removeButton);

		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		add(new JScrollPane(sourceList), c);
		c.gridx = 2;
		add(new JScrollPane(destList), c);
		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		add(buttons, c);
	}

	/**
	 * Adds elements to the available list.
	 */
	public void addSourceElements(Object[] o) {
		all.addAll(Arrays.asList(o));
		if (sorted) {
			all.sort(null);
		}
		for (int i = 0; i < o.length; i++) {
			sourceModel.addElement(o[i]);
		}
		order(sourceModel);
	}

	/**
	 * @return the elements of the selected list, in its order; empty if none
	 */
	public Object[] getSelectedElements() {
		return destModel.toArray();
	}

	public void setSourceChoicesTitle(String s) {
		sourceLabel.setText(s);
	}

	public void setDestinationChoicesTitle(String s) {
		destLabel.setText(s);
	}

	public void setListBackground(Color c) {
		sourceList.setBackground(c);
		destList.setBackground(c);
	}

	public void setListForeground(Color c) {
		sourceList.setForeground(c);
		destList.setForeground(c);
	}

	/**
	 * Moves the chosen elements of a list into the other list's model.
	 */
	private void move(JList from, DefaultListModel to) {
		Object[] chosen = from.getSelectedValuesList().toArray();
		DefaultListModel fromModel = (DefaultListModel) from.getModel();
		for (int i = 0; i < chosen.length; i++) {
			fromModel.removeElement(chosen[i]);
			to.addElement(chosen[i]);
		}
		order(to);
	}

	/**
	 * Puts the elements of a model in the order of all elements.
	 */
	private void order(DefaultListModel model) {
		ArrayList<Object> in = new ArrayList<Object>(Arrays.asList(model.toArray()));
		model.removeAllElements();
		for (Object o : all) {
			if (in.contains(o)) {
				model.addElement(o);
			}
		}
	}
}
