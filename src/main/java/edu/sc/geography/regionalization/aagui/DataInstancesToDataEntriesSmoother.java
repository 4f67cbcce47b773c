/*
 * Builds a Swing panel where the user picks a normalizer and a smoother for one selected variable,
 * then turns the dataset's instances into rate data for clustering. setDataInstances must run
 * first to store the dataset, contiguity tables and centroid distances. setSelectedDimensions then
 * builds the controls, and its OK button checks the choices and calls weightsSet. weightsSet
 * computes variable/normalizer rates, gets smoothed rates from the SmootherUI, drops instances
 * with missing values, and stores plain and smoothed BasicInstance rows plus a DataEntries of the
 * weighted values. Registered ChangeListeners are told once these results are ready.
 */
package edu.sc.geography.regionalization.aagui;

import edu.sc.geography.SOM.DataEntries;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.regionalization.SmootherUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jh9gpz.ai.neural.som_lvq.MtEntries;

public class DataInstancesToDataEntriesSmoother extends JPanel {
	
	private static final long serialVersionUID = -6781584112258066242L;
	public boolean debug = false;

	//For data
	public DataSetByInstances datainstances;
	/**
	 * One row per kept instance, built in weightsSet from the weighted values and unsmoothed
	 * original rates; rows with a missing value are left out.
	 */
	public  BasicInstance[] data_cells;
	public  DataEntries dataentries;
	/**
	 * Display names per selected dimension; weightsSet sets each to "variable/normalizer" when a
	 * normalizer is chosen.
	 */
	public  String[] attnames;
	//all attributes in the layer of map
	public  String[] allOrigAttNames;
	// the original values of the attnames
	public String[] origAttNames;
	// the selected dimensions to be clustered
	private int[] selectedDims;
	// dimension of the normalizing numbers
	private int[] normVariable;
	// value of data, it may be normalized data 
	public  float[][] values;
	// original data
	public  float[][] originalvals;
	// weights for selected dimensions
	private float[] weights;
	
	//The following is for smoothed data
	public  float[][] smoothedValues;
	/**
	 * Unweighted smoothed rates per kept instance, laid out [row][dimension] like originalvals.
	 */
	public  float[][] smoothedOriginalvals;
	protected int[][] neighbor;
	/**
	 * Per dimension, true when a normalizer turns the value into a rate; set again for every
	 * instance in weightsSet.
	 */
	public  boolean[] ratetype;
	/**
	 * Filled per instance in weightsSet, so afterwards it holds the normalizer values of the last
	 * instance processed.
	 */
	public  float[] rateDenominator;

	//For Contiguity Matrix
	private JTextField ctgPath;
	/**
	 * Contiguity tables given by setDataInstances; weightsSet refuses to run while this is null
	 * and passes it to the smoother.
	 */
	protected Hashtable[] contiguity;
	
	// The following is for EBS smoother
	protected double EBSminPop;
	private JTextField minpopfield;
	protected String contiguityFilename;
	/**
	 * Raw variable values, [instance][dimension], handed with population to the smoother's rate
	 * calculation.
	 */
	protected double cancer[][];
	/**
	 * Raw normalizer values matching cancer; these are the rate denominators.
	 */
	protected double population[][];
	public  BasicInstance[] SmoothedDataCells;
	protected double[][] localEBSRate;
	protected double[][] globalEBSRate;
	/**
	 * Smoothed rates laid out [dimension][instance], the reverse of the value arrays, so
	 * weightsSet indexes them as [dim][ins].
	 */
	public  double[][] originalSmoothRate;
	public  double[][] normalizedSmoothRate;
	/**
	 * Copy-on-write list: add and remove swap in a fresh clone, so a fire in progress keeps
	 * iterating the old Vector.
	 */
	private transient Vector changeListeners;
	private JTextField[] weightFields = null;
	/**
	 * One combo box per dimension; entry 0 is a blank, so entry i stands for attribute i-1.
	 */
	private JComboBox[] normVarOptions;
	private JComboBox smOption;
	/**
	 * Set true when new data arrive and false once the controls have been rebuilt for them.
	 */
	private boolean filechanged = false;
	HashMap<String, Integer> shapeIDtoIndex;	
	protected double[][] cen_distance;
	/**
	 * Number of selected dimensions; the only selection accepted has two, so this is 2 after a
	 * successful setSelectedDimensions.
	 */
	protected int sdlen;
	protected SmootherUI smPanel;
	private JPanel mainPanel=new JPanel();
	
	public DataInstancesToDataEntriesSmoother() {
		setLayout(new BorderLayout());
		mainPanel.setLayout(new BorderLayout());
	}
	
	/**
	 * Stores the inputs and clears names and entries from the previous dataset, so
	 * setSelectedDimensions must run again before weightsSet.
	 */
	public void setDataInstances(DataSetByInstances data, Hashtable[] contiguity, double[][] cen_distance){
		datainstances = data;
		attnames = null;
		origAttNames = null;
		dataentries = null;
		this.contiguity = contiguity;
		allOrigAttNames = data.getAttNames();
		this.cen_distance = cen_distance;		
		filechanged = true;
	}
	
	/**
	 * Only a pair of identical dimensions is accepted. Any other selection shows a warning and
	 * returns with selectedDims and sdlen of the last accepted selection.
	 */
	public void setSelectedDimensions(int[] sd) {
		// exactly one variable (selected as two identical dimensions) is expected
		if(sd.length==2 && sd[0]==sd[1]){
			selectedDims = sd;
			sdlen=sd.length;
			attnames = new String[sd.length];
			origAttNames = new String[sd.length];
			String[] names = datainstances.getAttNames();
			// For sd = {3, 3}, both origAttNames entries become the name of attribute 3.
			int actuald=-1;
			
			for (int i = 0; i < sdlen; i++) {
				actuald = sd[i];
				origAttNames[i] = names[actuald];
			}
		}else{
			JOptionPane.showMessageDialog(this, "Please select one variable for cancer data.", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}
		//set up panel for weights and normalizing variables
		
		JPanel wpanel = new JPanel();
		wpanel.setLayout(new BorderLayout());
		wpanel.setPreferredSize(new Dimension(250, 20*sdlen));
		JPanel varPanel = new JPanel(new GridLayout(sdlen,1));
		varPanel.setPreferredSize(new Dimension(100, 20*sdlen));
		JPanel normalizerPanel = new JPanel(new GridLayout(sdlen,1));
		JPanel weightPanel = new JPanel(new GridLayout(sdlen,1));
		weightPanel.setPreferredSize(new Dimension(50, 20*sdlen));
		
		weightFields = new JTextField[sdlen];
		
		wpanel.add(varPanel, BorderLayout.WEST);
		wpanel.add(weightPanel, BorderLayout.EAST);
		wpanel.add(normalizerPanel, BorderLayout.CENTER);
		/*******************************/
		String[] varNames = datainstances.getAttNames();// for combo box, there should be 1 more option
		// One extra slot so index 0 can hold a blank "no normalizer" entry ahead of the attribute
		// names.
		String[] variables = new String[varNames.length+1];
		variables[0] = "     ";
		for (int idx = 1; idx < variables.length; idx++)
			variables[idx] = varNames[idx-1];
		/*******************************/
		normVarOptions = new JComboBox[sdlen];
		JLabel label1 = new JLabel(" SELECTED VARIABLES:");
		JLabel label4 = new JLabel(" [Variable (Cancer) /Normalizer (Popluation)]");
		JPanel pl = new JPanel(new GridLayout(2,1));
		pl.add(label1);
		pl.add(label4);
		
		//allow user to enter weights for selected dimensions
		for (int k = 0; k < sdlen; k++) {
			// a single variable selected twice shares one weight field and one normalizer option
			if(sdlen==2&&sd[0]==sd[1]){
				// Only one weight field and one combo box are made; the weight field is not added
				// to the panel (an empty label takes its place), so the weight keeps its initial
				// 1.0.
				weightFields[0] = new JTextField("1.0", 2);
				normVarOptions[0] = new JComboBox(variables);
				varPanel.add(new JLabel(origAttNames[0]+" /", JLabel.RIGHT));
				normalizerPanel.add(normVarOptions[0]);
				weightPanel.add(new JLabel());
				// The second dimension shares the first's controls, so weightsSet reads the same
				// weight and normalizer for both.
				weightFields[1]=weightFields[0];
				normVarOptions[1]=normVarOptions[0];
				break;
			}
			
			weightFields[k] = new JTextField("1.0", 2);
			normVarOptions[k] = new JComboBox(variables);
			varPanel.add(new JLabel(origAttNames[k]+" /", JLabel.RIGHT));
			normalizerPanel.add(normVarOptions[k]);
			weightPanel.add(weightFields[k]);
		}
	    
		//the OK button to submit the information
	    JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				normVariable = new int[sdlen];
				for (int d = 0; d < sdlen; d++) {
					// Subtracting one undoes the blank entry: a blank choice gives -1, and
					// choosing attribute 4 (combo index 5) gives 4.
					normVariable[d] = normVarOptions[d].getSelectedIndex()-1;
					if (normVariable[d] == -1)
					{
						JOptionPane.showMessageDialog(null, "Please set the normalizer.", "Warning", JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
				int smoothID = smPanel.getSmootherType();
				InstanceData[] instances =datainstances.getInstances();
				EBSminPop = smPanel.getEBSminPop();
				
		    	// normalizer values must be positive
				for (int d = 0; d < sdlen; d++) {
					for (int ins = 0; ins < datainstances.getInstSize(); ins++) {
						if (normVariable[d] == -1)
							continue; // if it is a variable without normalizer, skip it
						double tempV = instances[ins].getOriginalElementValue(normVariable[d]);
						// Values below 1e-7, not only zero or negative ones, are rejected, so each
						// rate later has a divisor that is clearly positive.
						if (tempV < 1e-7)
						{
							JOptionPane.showMessageDialog(null, "The numbers of normalizer "+variables[normVariable[d]+1]+" you selected contain non-positive numbers.\nPlease select again.", "Warning", JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
				}
				
				// Smoother type 1 gets extra checks: the variable must be non-negative and a zero
				// minimum population needs confirmation.
				if (smoothID == 1)
				{
					for (int d = 0; d < sdlen; d++) {
						for (int ins = 0; ins < datainstances.getInstSize(); ins++) {
							if (selectedDims[d] == -1)
								continue; // skip a dimension without a selected variable
							double tempV = instances[ins].getOriginalElementValue(selectedDims[d]);
							if (tempV < 0D)
							{
								JOptionPane.showMessageDialog(null, "The numbers of variable "+variables[selectedDims[d]+1]+" you selected contain negative numbers.\nPlease select again OR choose Kernel Smoother.", "Warning", JOptionPane.WARNING_MESSAGE);
								return;
							}
						}
					}
					// The cast truncates, so any minimum population below 1, such as 0.5, counts
					// as zero here.
					if (((int)EBSminPop) == 0) {
						int ok = JOptionPane.showConfirmDialog(null, "Minimum population constraint used for smoothing data is 0.\nWe will only use the neighbors to smooth data.\nDo you want to continue?", "Confirmation", JOptionPane.YES_NO_OPTION);
						if (ok != JOptionPane.YES_OPTION)
							return;
					}
				}
				smPanel.setTabColor(smoothID);
				// Runs only when every check above has passed; any early return leaves earlier
				// results untouched.
				weightsSet();
			}
		});
		mainPanel.removeAll();
		mainPanel.add(wpanel, BorderLayout.CENTER);
		JPanel p = new JPanel(new FlowLayout());
		p.add(mainPanel);
		
		removeAll();
		 //smoother panel
		variables[0] = " # of features(e.g., counties)";
		smPanel = new SmootherUI(variables);
		smPanel.setPreferredSize(new Dimension(320, 70));
		okButton.setPreferredSize(new Dimension(320, 20));
		JPanel p2=new JPanel();
		p2.add(smPanel, BorderLayout.NORTH);
		p2.add(okButton, BorderLayout.SOUTH);
		p2.setPreferredSize(new Dimension(320, 100));
		add(pl, BorderLayout.NORTH); 
		add(p, BorderLayout.CENTER);
		add(p2, BorderLayout.SOUTH);
			
		validate(); 
		repaint();
		filechanged = false;
	}
	
	public int[] getSelectedDimensions() {
		return selectedDims;
	}

	public int[] getNormDimensions() {
		return normVariable;
	}
	
	public float[] getWeights() {
		return weights;
	}
	
	/**
	 * Called by the OK button after validation; it reads weightFields, normVariable and smPanel,
	 * so setSelectedDimensions must have built them first. On any input error it shows a message
	 * and returns before listeners are notified.
	 */
	public void weightsSet() {
		if (contiguity == null) {
			JOptionPane.showMessageDialog(this, "Please load a contiguity matrix first.", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// 1. create normalized data 
		// 2. create smoothed data
		// 3. create smoothed data and normalized data if user specifies
		
		int n = datainstances.getInstSize();		
		int actuald=-1;
		InstanceData[] instances =datainstances.getInstances();
		
		values = new float[n][sdlen];
		originalvals = new float[n][sdlen];

		smoothedValues= new float[n][sdlen];
		smoothedOriginalvals = new float[n][sdlen];
		// The following is for EBS. 
		cancer = new double[n][sdlen];
		population =new double[n][sdlen];
		
		double[][] tempvalues = new double[sdlen][]; 
		double[][] tempOrigValues = new double[sdlen][];
		double[] tempStdDev = new double[sdlen];
		weights = new float[sdlen];
		
		double rate;
		double v1, v2; 
		
		for (int d = 0; d < sdlen; d++) {
			attnames[d] = origAttNames[d];
			try {
				// Double.valueOf accepts forms such as "2" or "1e0"; text that does not parse
				// aborts the whole run with a warning.
				weights[d] = Double.valueOf(weightFields[d].getText()).floatValue();
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(null, "The weight of " + attnames[d] + " is not a number.\nPlease enter it again.",
						"Warning", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// A dimension without a normalizer leaves tempvalues[d] null; the row loop then reads
			// instance elements directly for it.
			if (normVariable[d] == -1)
				continue; // no need to do normalizing
			
			attnames[d]=origAttNames[d]+"/"+datainstances.getAttNames()[normVariable[d]];
			System.out.println(attnames[d]);

			tempvalues[d] = new double[n];
			for (int ins = 0; ins < n; ins++) {
				v1 = instances[ins].getOriginalElementValue(selectedDims[d]);
				v2 = instances[ins].getOriginalElementValue(normVariable[d]);
					
				cancer[ins][d] = v1;
				population[ins][d] = v2;
						
				// Missing input gives NaN, which later drops the instance; a zero denominator
				// gives a rate of 0. For 12 cases over 4000 people the rate is 0.003.
				if (Double.isNaN(v1) || Double.isNaN(v2))
					rate = Double.NaN;
				else if (Double.compare(v2, 0d) == 0)
					rate = 0D;
				//a real zero population though is not desired
				else 
					rate = v1 / v2;
				tempvalues[d][ins] = rate;
			}
			tempOrigValues[d] = new double[n];
			// Unnormalized rates are copied before normalizingData gets the array, so originalvals
			// holds them whatever that call does to tempvalues.
			System.arraycopy(tempvalues[d], 0, tempOrigValues[d], 0, n);
			// normalization
			double[] normalizingStdDev = datainstances.normalizingData(tempvalues[d]);
			// A null result means all rates are equal; index 1 of a non-null result is kept as
			// that dimension's standard deviation.
			if (normalizingStdDev == null) {
				JOptionPane.showMessageDialog(null, "One of more set of normalized values should not be all equal. \nPlease reselect normalizing variables or reselect variables to normalize.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			tempStdDev[d] = normalizingStdDev[1];
		}

		data_cells = new BasicInstance[n];
		SmoothedDataCells = new BasicInstance[n];

		int smoothID = smPanel.getSmootherType();
		// With no smoother, the smoothed arrays copy the unsmoothed rates, so both cell sets have
		// the same values.
		if (smoothID <= 0) // no smoother selected: the smoothed rates are the unsmoothed rates
		{
			originalSmoothRate = new double[sdlen][n];
			normalizedSmoothRate = new double[sdlen][n];
			for (int d = 0; d < sdlen; d++) {
				System.arraycopy(tempvalues[d], 0, normalizedSmoothRate[d], 0, n);
				System.arraycopy(tempOrigValues[d], 0, originalSmoothRate[d], 0, n);
			}
		}
        else
        {
        	// The smoother is given the data first; its rate arrays are read only after
        	// calSmootherRate has filled them.
        	smPanel.setSmoother(datainstances, contiguity, cen_distance);
            smPanel.calSmootherRate(cancer, population);
    		originalSmoothRate = smPanel.getOriginalSmoothedRate();
    		normalizedSmoothRate = smPanel.getNormalizedlSmoothedRate();
        }
		
		// Counts kept instances; it is also the write index, so rows stay packed at the front of
		// the arrays.
		int count = 0;
		boolean nullvalue = false;
		ratetype = new boolean[sdlen];
		rateDenominator = new float[sdlen];
		boolean[] smoothedratetype = new boolean[sdlen];
		float[] smoothedRateDenominator = new float[sdlen];
		for (int d = 0; d < sdlen; d++) 
			System.out.println(selectedDims[d]+": "+attnames[d]+"\t weight = "+weights[d]);
		try {
			for (int ins = 0; ins < n; ins++) {
				nullvalue = false;
				for (int dim = 0; dim < sdlen; dim++) {
					double v;
					double originalv;
					double vs;
					double originalvs;
					
					if (normVariable[dim] != -1) { // a normalizing number is used: the value is a rate
						ratetype[dim] = true;
						smoothedratetype[dim] = false;
						
						v = tempvalues[dim][ins];
						originalv = tempOrigValues[dim][ins]; 
						vs = normalizedSmoothRate[dim][ins];
						originalvs = originalSmoothRate[dim][ins];
						rateDenominator[dim] = (float) instances[ins].getOriginalElementValue(normVariable[dim]);
					}
					else {
						ratetype[dim] = false;
						smoothedratetype[dim] = false;
						actuald = selectedDims[dim];
						v = instances[ins].getElement(actuald);
						originalv = instances[ins].getOriginalElementValue(actuald);
						vs = v;
						originalvs = originalv;
					}
					
					// Only the unnormalized value is checked for NaN; a missing value drops the
					// whole instance.
					if (Double.isNaN(originalv)) {
						nullvalue = true;
						// Leftover numbers in row count are overwritten by the next instance,
						// because count is not advanced.
						break; // no need to continue to the remaining dim for this ins
					} 
					// Weights scale only the normalized and smoothed values used for clustering;
					// the original values stay unweighted.
					values[count][dim] = (float) (v * weights[dim]); 
					originalvals[count][dim] = (float) (originalv);
					smoothedValues[count][dim] = (float) (vs * weights[dim]); 
					smoothedOriginalvals[count][dim] = (float) (originalvs);
				}
				if (!nullvalue) {
					// Both cells share the rateDenominator array, and smoothed cells are always
					// marked as not a rate.
					data_cells[count] = new BasicInstance(n-1, instances[ins].getId(), values[count], originalvals[count], ratetype, rateDenominator);
					SmoothedDataCells[count] = new BasicInstance(n-1, instances[ins].getId(), smoothedValues[count], smoothedOriginalvals[count], smoothedratetype, rateDenominator);

					count++;
				}//end of "if(nullvalue==false)"
				
			}//for ins
		} catch (Exception e1) {e1.printStackTrace();
			return;			
		}		
		
		// drop the unused rows of the value arrays and cells
		// according to the number of rows without null values
		if (count < n) {
			float[][] temp = new float[count][sdlen];
			System.arraycopy(values, 0, temp, 0, count);
			values = temp;
			
			temp = new float[count][sdlen];
			System.arraycopy(originalvals, 0, temp, 0, count);
			originalvals = temp;
			
			temp = new float[count][sdlen];
			System.arraycopy(smoothedValues, 0, temp, 0, count);
			smoothedValues = temp;
			
			temp = new float[count][sdlen];
			System.arraycopy(smoothedOriginalvals, 0, temp, 0, count);
			smoothedOriginalvals = temp;
			
			BasicInstance[] cells = new BasicInstance[count];
			System.arraycopy(data_cells, 0, cells, 0, count);
			data_cells = cells;
			
			cells = new BasicInstance[count];
			System.arraycopy(SmoothedDataCells, 0, cells, 0, count);
			SmoothedDataCells = cells;
		}
		
		dataentries = new DataEntries();
		// Only the weighted unsmoothed values go into the entries; smoothed data are read through
		// getSmoothedDataCells.
		dataentries.setVectors(values);
		fireStateChanged(new ChangeEvent(this));
	}
	
	public DataEntries getDataEntries() {
		return dataentries;
	}
	
	/**
	 * For Smoother 
	 */
	public double getMinPop(){
		return 	EBSminPop;
	}
	
	public int getSmootherType() {
		return smPanel.getSmootherType();
	}
	
	public int[][] getNeighbor() {
		return neighbor;
	}

	public BasicInstance[] getDataCells() {
		return data_cells;
	}
	
	public BasicInstance[] getSmoothedDataCells() {
		return SmoothedDataCells;
	}

	public float[][] getValues() {
		return values;
	}

	public float[][] getOriginalValues() {
		return originalvals;
	}

	public boolean[] getRateType() {
		return ratetype;
	}
	
	public float[] getRateDenominator() {
		return rateDenominator;
	}
		
	public MtEntries getMtEntries() {
		// The same object as getDataEntries, returned as its MtEntries type.
		return dataentries;
	}

	public String[] getAttNames() {
		return attnames;
	}

	public Hashtable[] getcontiguity() {
		return contiguity;
	}

	public String getContiguityFilename() {
		return contiguityFilename;
	}

	/**
	 * Replaces the Vector with a copy that lacks the listener, so a fire already running still
	 * reaches it.
	 */
	public synchronized void removeChangeListener(ChangeListener l) {
		if (changeListeners != null && changeListeners.contains(l)) {
		    Vector v = (Vector) changeListeners.clone();
		    v.removeElement(l);
		    changeListeners = v;
		}
	}
	
	public synchronized void addChangeListener(ChangeListener l) {
		// The clone-then-assign pattern keeps a duplicate listener out and never changes a Vector
		// that may be mid-iteration.
		Vector v = changeListeners == null ? new Vector<Object>(2) : (Vector) changeListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
		    changeListeners = v;
		}
	}
	
	protected void fireStateChanged(ChangeEvent e) {
		 @SuppressWarnings("rawtypes")
		 Vector listeners = changeListeners;
		 if (listeners == null)
			 return;
 		 int count = listeners.size();
		 for (int i = 0; i < count; i++) {
			 ChangeListener p = (ChangeListener) listeners.elementAt(i);
			 p.stateChanged(e);
		 }
	}
	
	/**
	 * Applies saved normalizer choices only when their count matches the dimensions and the
	 * attribute names match the current dataset's by reference or equals; otherwise it silently
	 * does nothing. setSelectedDimensions must have run first.
	 */
	public void setNormalizer(int[] normalizerIdx, String[] attNames_) {
		if (normalizerIdx.length != normVariable.length || attNames_.length != allOrigAttNames.length)
			return; // the given data do not match the current data
		for (int i = 0; i < attNames_.length; i++) {
			if (attNames_[i] != allOrigAttNames[i] && (attNames_[i] == null || !attNames_[i].equals(allOrigAttNames[i])))
				return;
		}
		normVariable = normalizerIdx;
        for (int i = 0; i < selectedDims.length; i++) {
			// normalizerIdx is read by selected dimension; combo index is the attribute index plus one.
			normVarOptions[i].setSelectedIndex(normalizerIdx[i] + 1);
		}			
	}
	
	public int[] getNormalizerInx() {
		return normVariable;
	}

	public SmootherUI getSmoother() {
		return smPanel;
	}
}
