package edu.sc.geography.SOM;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.InstanceData;
import jh9gpz.ai.neural.som_lvq.MtEntries;

/**
 * Panel to set, for each selected variable, a normalizing variable (the value becomes the rate
 * variable/normalizer) and a weight. OK builds the data cells (normalized values times weight) and
 * the SOM entries, and tells the change listeners.
 */
public class DataInstancesToDataEntries extends JPanel {

	private static final long serialVersionUID = 2365126021373573946L;

	private DataSetByInstances datainstances;
	private BasicInstance[] data_cells;
	private DataEntries dataentries;
	// names of the selected variables, "variable/normalizer" for rates
	private String[] attnames;
	// the selected variables (attribute indexes)
	private int[] selectedDims;
	// attribute index of each variable's normalizer, -1 for none
	private int[] normVariable;

	private JTextField[] weightFields;
	private JComboBox[] normVarOptions;

	public DataInstancesToDataEntries() {
		setLayout(new BorderLayout());
	}

	/**
	 * A new data set: names, cells and entries of the previous one are dropped until the next
	 * setSelectedDimensions and OK.
	 */
	public void setDataInstances(DataSetByInstances d) {
		datainstances = d;
		attnames = null;
		data_cells = null;
		dataentries = null;
	}

	/**
	 * Builds one row per selected variable: its name, a normalizer combo (blank = none) and a
	 * weight field. The same variable selected twice shows one row, shared by both dimensions.
	 */
	public void setSelectedDimensions(int[] sd) {
		selectedDims = sd;
		final int sdlen = sd.length;
		String[] names = datainstances.getAttNames();
		// combo item 0 is the blank choice, so item k is attribute k-1
		String[] variables = new String[names.length + 1];
		variables[0] = "     ";
		System.arraycopy(names, 0, variables, 1, names.length);

		JPanel varPanel = new JPanel(new GridLayout(sdlen, 1));
		JPanel normalizerPanel = new JPanel(new GridLayout(sdlen, 1));
		JPanel weightPanel = new JPanel(new GridLayout(sdlen, 1));
		weightPanel.setPreferredSize(new Dimension(50, 25 * sdlen));
		weightFields = new JTextField[sdlen];
		normVarOptions = new JComboBox[sdlen];
		boolean shared = sdlen == 2 && sd[0] == sd[1];
		for (int d = 0; d < (shared ? 1 : sdlen); d++) {
			weightFields[d] = new JTextField("1.0", 3);
			normVarOptions[d] = new JComboBox(variables);
			varPanel.add(new JLabel(names[sd[d]] + " /", JLabel.RIGHT));
			normalizerPanel.add(normVarOptions[d]);
			weightPanel.add(weightFields[d]);
		}
		if (shared) {
			weightFields[1] = weightFields[0];
			normVarOptions[1] = normVarOptions[0];
		}

		JPanel wpanel = new JPanel(new BorderLayout());
		wpanel.add(varPanel, BorderLayout.WEST);
		wpanel.add(normalizerPanel, BorderLayout.CENTER);
		wpanel.add(weightPanel, BorderLayout.EAST);
		JPanel p = new JPanel(new FlowLayout());
		p.add(wpanel);

		JPanel pl = new JPanel(new GridLayout(2, 1));
		pl.add(new JLabel(" SELECTED VARIABLES:"));
		pl.add(new JLabel(" [Variable/Normalizer] * Weight"));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				normVariable = new int[sdlen];
				for (int d = 0; d < sdlen; d++)
					normVariable[d] = normVarOptions[d].getSelectedIndex() - 1;
				// a normalizer is a denominator: every value must be positive
				InstanceData[] instances = datainstances.getInstances();
				for (int d = 0; d < sdlen; d++) {
					if (normVariable[d] == -1)
						continue;
					for (int ins = 0; ins < instances.length; ins++) {
						if (instances[ins].getOriginalElementValue(normVariable[d]) < 1e-7) {
							JOptionPane.showMessageDialog(null, "The numbers of normalizer " + variables[normVariable[d] + 1]
									+ " you selected contain non-positive numbers.\nPlease select again.", "Warning", JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
				}
				weightsSet();
			}
		});

		removeAll();
		add(pl, BorderLayout.NORTH);
		add(new JScrollPane(p), BorderLayout.CENTER);
		add(okButton, BorderLayout.SOUTH);
		validate();
		repaint();
	}

	/**
	 * Each variable becomes the normalized value (of the rate variable/normalizer, or of the
	 * variable itself) times its weight; the raw rate or value is kept as the original value.
	 * Rows with a missing raw value are left out.
	 */
	private void weightsSet() {
		int sdlen = selectedDims.length;
		int n = datainstances.getInstSize();
		InstanceData[] instances = datainstances.getInstances();
		String[] names = datainstances.getAttNames();

		attnames = new String[sdlen];
		float[] weights = new float[sdlen];
		// normalized rates [dim][instance] and raw rates, for the variables with a normalizer
		double[][] rates = new double[sdlen][];
		double[][] rawRates = new double[sdlen][];
		for (int d = 0; d < sdlen; d++) {
			attnames[d] = names[selectedDims[d]];
			try {
				weights[d] = Float.parseFloat(weightFields[d].getText().trim());
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(null, "The weight of " + attnames[d] + " is not a number.\nPlease enter it again.",
						"Warning", JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (normVariable[d] == -1)
				continue;
			attnames[d] += "/" + names[normVariable[d]];
			rates[d] = new double[n];
			for (int ins = 0; ins < n; ins++) {
				double v1 = instances[ins].getOriginalElementValue(selectedDims[d]);
				double v2 = instances[ins].getOriginalElementValue(normVariable[d]);
				rates[d][ins] = Double.isNaN(v1) || Double.isNaN(v2) ? Double.NaN : v1 / v2;
			}
			rawRates[d] = rates[d].clone();
			// normalizes in place; null when all rates are equal
			if (datainstances.normalizingData(rates[d]) == null) {
				JOptionPane.showMessageDialog(null, "One of more set of normalized values should not be all equal. \n"
						+ "Please reselect normalizing variables or reselect variables to normalize.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		float[][] values = new float[n][];
		BasicInstance[] cells = new BasicInstance[n];
		int count = 0;
		for (int ins = 0; ins < n; ins++) {
			float[] v = new float[sdlen];
			float[] original = new float[sdlen];
			boolean[] rateType = new boolean[sdlen];
			float[] denominator = new float[sdlen];
			boolean missing = false;
			for (int d = 0; d < sdlen; d++) {
				double value, raw;
				if (normVariable[d] != -1) {
					value = rates[d][ins];
					raw = rawRates[d][ins];
					rateType[d] = true;
					denominator[d] = (float) instances[ins].getOriginalElementValue(normVariable[d]);
				} else {
					value = instances[ins].getElement(selectedDims[d]);
					raw = instances[ins].getOriginalElementValue(selectedDims[d]);
					denominator[d] = 1f;
				}
				if (Double.isNaN(raw)) {
					missing = true;
					break;
				}
				v[d] = (float) (value * weights[d]);
				original[d] = (float) raw;
			}
			if (missing)
				continue;
			values[count] = v;
			cells[count] = new BasicInstance(n - 1, instances[ins].getId(), v, original, rateType, denominator);
			count++;
		}
		if (count < n) {
			float[][] keptValues = new float[count][];
			System.arraycopy(values, 0, keptValues, 0, count);
			values = keptValues;
			BasicInstance[] keptCells = new BasicInstance[count];
			System.arraycopy(cells, 0, keptCells, 0, count);
			cells = keptCells;
		}
		data_cells = cells;
		dataentries = new DataEntries();
		dataentries.setVectors(values);
		fireStateChanged(new ChangeEvent(this));
	}

	public BasicInstance[] getDataCells() {
		return data_cells;
	}

	public MtEntries getMtEntries() {
		return dataentries;
	}

	public String[] getAttNames() {
		return attnames;
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	protected void fireStateChanged(ChangeEvent e) {
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
			l.stateChanged(e);
	}
}
