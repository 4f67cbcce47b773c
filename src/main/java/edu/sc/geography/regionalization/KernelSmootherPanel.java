/*
 * Swing panel that asks for a control-population variable from the given names and a minimum
 * population as text, laid out as a 2x2 grid inside the panel's BorderLayout. getMinPop parses the
 * text, getControlPopIndex returns the chosen list position, and setPara fills both inputs back
 * in.
 */
package edu.sc.geography.regionalization;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class KernelSmootherPanel extends JPanel

{
	private static final long serialVersionUID = -6781584112258066242L;
	private JPanel mainPanel = new JPanel();
	private JTextField paraField;
	private JComboBox popOptions;
	
	public KernelSmootherPanel(String[] variables){

		 this.setLayout(new BorderLayout());
		 mainPanel.setLayout(new BorderLayout());
		 // No selection is set explicitly; a JComboBox built from a non-empty array selects its
		 // first entry by itself.
		 popOptions = new JComboBox(variables);
	     paraField = new JTextField("0");
	     mainPanel = new JPanel (new GridLayout(2, 2));
	    		 mainPanel.add(new JLabel(" Control population: "));
	    		 mainPanel.add(popOptions);
	    		 mainPanel.add(new JLabel(" Minimum population: "));
	    		 mainPanel.add(paraField);
		 
		 this.add(mainPanel);

	}
	
	public double getMinPop() {

      	// Parsed as a double, so non-numeric text throws NumberFormatException.
      	double minPop = Double.valueOf(paraField.getText()).doubleValue();
      	return minPop;
		}
	
	public int getControlPopIndex(){
		int popIdx = popOptions.getSelectedIndex();
		return popIdx;
	}
	
	public void setPara(int ctlIdx, double ctl){
		popOptions.setSelectedIndex(ctlIdx);
		paraField.setText(Double.toString(ctl));
	}

}
