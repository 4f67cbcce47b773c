/*
 * Swing panel that collects two smoothing parameters: a control-population variable chosen from
 * the given names and a minimum population typed as text. The labels and inputs sit in a 2x2 grid
 * placed in the panel's BorderLayout. Callers read the values with getMinPop and
 * getControlPopIndex, and setPara fills both inputs back in.
 */
package edu.sc.geography.regionalization;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EmpiricalBayesSmootherPanel extends JPanel

{
	private static final long serialVersionUID = -6781584112258066242L;
	private JPanel mainPanel = new JPanel();
	private JTextField minpopField;
	private JComboBox popOptions;
	
	public EmpiricalBayesSmootherPanel(String[] variables){

		 this.setLayout(new BorderLayout());
		 mainPanel.setLayout(new BorderLayout());
	     mainPanel = new JPanel (new GridLayout(2, 2));
	     JLabel minpopLabel = new JLabel(" Minimum population: ");
	     minpopField = new JTextField("0");
	     popOptions = new JComboBox(variables);
	     
	     mainPanel.add(new JLabel(" Control population: "));
	     mainPanel.add(popOptions);
	     mainPanel.add(minpopLabel);
	     mainPanel.add(minpopField);
	    
	     // Selecting index 0 throws IllegalArgumentException when variables is empty.
	     popOptions.setSelectedIndex(0);
		 this.add(mainPanel);

	}
	
	public double getMinPop() {

      	// Parsed as a double, so non-numeric text throws NumberFormatException.
      	double minPop = Double.valueOf(minpopField.getText()).doubleValue();
      	return minPop;
		}
	
	
	public int getControlPopIndex(){
		int popIdx = popOptions.getSelectedIndex();
		return popIdx;
	}
	
	/**
	 * ctlIdx must be a valid position in the variables list; ctl is written as text, e.g. 5000
	 * shows as 5000.0.
	 */
	public void setPara(int ctlIdx, double ctl){
		popOptions.setSelectedIndex(ctlIdx);
		minpopField.setText(Double.toString(ctl));
	}

}
