/*
 * Swing panel that collects settings for a Blondel-style regionalization, runs
 * BlondelTreePartition on a flow matrix and contiguity, and passes the result to the display
 * component re. setData stores the inputs on each call, but it builds the controls only on the
 * first call. The Run and Load buttons set tasktype and start the inherited thread t. The
 * no-argument startRegionalization reads the maximum region count, control variable and threshold
 * from the fields, then calls the overload with the chosen Regionalization. That overload builds
 * the partition, copies its results into inherited fields, saves them, hands them to re and fires
 * a RegionalizationEvent. The stopping-rule and hierarchy settings live in static fields of the
 * node classes, so they are shared by every partition built afterwards.
 */
package edu.sc.geography.regionalization.ui;

import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.map.Map;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.regionalization.art.BlondelTreePartition;
import edu.sc.geography.regionalization.art.BlondelTreePartitionNode;
import edu.sc.geography.regionalization.art.TreePartitionNodeFTArt;
import edu.sc.geography.regionalization.si.ExpectationSI;
import edu.sc.geography.regionalization.si.ExpectationSI_FLOW;
import edu.sc.geography.regionalization.si.ExpectationSI_FLOW_Adjusted;
import edu.sc.geography.regionalization.si.ExpectationSI_POP;
import edu.sc.geography.regionalization.si.MeasureSI;
import edu.sc.geography.regionalization.si.MeasureSI_EDGERATIO;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY_MIN;
import edu.sc.geography.regionalization.si.MeasureSI_RAW;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class RegionalizationUIBlondel extends RegionalizationPlusUI{
	
	public RegionalizationUIBlondel(REDCAPlus parent){
		super(parent);
	}
	
	/**
	 * Each call replaces the data references, but the controls are built only while firsttime is
	 * true, so later calls swap data without rebuilding the panel. A null flow matrix or null data
	 * returns before anything changes.
	 */
	@Override
	public void setData(float[][] flowMatrix, DataSetByInstances dataOriginal, Map mM, Shape[] shapes, float[] Population, String[] shapeIDs,HashMap<String, Integer> shapeIDtoIndex ){
		if(flowMatrix==null || dataOriginal==null) return ;
		this.flowmatrix = flowMatrix;
		this.dataoriginal = dataOriginal;
		this.map = mM;
		this.shapes = shapes;
		this.shapeIDs = shapeIDs;
		this.shapeIDtoIndex = shapeIDtoIndex;
		
		this.population = Population;
		
		if(firsttime){
			// The array gets one entry per flow-matrix row, and startRegionalization later reads
			// dataoriginal instances over the same range, so the data needs at least as many
			// instances as the matrix has rows.
			controlpopulation = new double[flowmatrix.length];
			Arrays.fill(controlpopulation, 1.0);//default:use # of shapes
	
			ctgPath = new JTextField("Need a contiguity file -->");
			ctgPath.setEditable(false);
			ctgPath.setPreferredSize(new Dimension(160, 20));
			JButton ctgButton = new JButton("<html><font color=red>Load Congtiguity File</font></html>");
			ctgButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Clears the result display first; loadContiguity returns a path to show, or
					// null, which restores the prompt text.
					re.removeAll();
					String temp=loadContiguity();	
					if(temp!=null) ctgPath.setText(temp);
					else ctgPath.setText("Need a contiguity file -->");
				}
			});
			
			regOptions = new JComboBox ( regMethods);
			regOptions.setSelectedIndex(0);
			
			// Flow Expectation models
			if (population == null) exMeasures = new ExpectationSI[]{new ExpectationSI_FLOW_Adjusted(),new ExpectationSI_FLOW()};
			else exMeasures = new ExpectationSI[]{new ExpectationSI_FLOW_Adjusted(),new ExpectationSI_FLOW(),new ExpectationSI_POP()};
			exOptions = new JComboBox ( exMeasures );
			exOptions.setSelectedIndex(0);
			
			// Slot 0 means "count features", and slots 1..n hold the attribute names, so combo
			// index i picks attribute i-1; with attributes A and B, index 2 selects B.
			String[] variables = new String[dataOriginal.getDimSize()+1]; variables[0]=" # of features";
			System.arraycopy(dataOriginal.getAttNames(), 0, variables, 1, variables.length-1);
			
			popOptions = new JComboBox (variables);
			popOptions.setSelectedIndex(0);
			minpopfield=new JTextField("0");
			JLabel minpoplabel = new JLabel(" Control Threshold (incl.): ");
			
			JComboBox measureOptions = new JComboBox (new MeasureSI[]{
				new MeasureSI_MODULARITY(),new MeasureSI_RAW(),
				new MeasureSI_EDGERATIO(),new MeasureSI_MODULARITY_MIN()
			});
			// The index is set before the listener is attached, so this default selection does not
			// call changeMeasure; only later user choices do.
			measureOptions.setSelectedIndex(0);//the first choice as modularity cut
			measureOptions.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					JComboBox cb = (JComboBox)e.getSource();
					MeasureSI meaure = (MeasureSI)cb.getSelectedItem();
					changeMeasure(meaure);
				}
			});
			
			// Starts with the current inherited maxNumOfRegions value; startRegionalization parses
			// it back when a run begins.
			maxkfield=new JTextField(maxNumOfRegions+"");
			JLabel maxklabel = new JLabel(" Max # of Regions: ");
			
			okButton = new JButton("Run...");
			okButton.setForeground(Color.red);
			okButton.setFont(new Font("Times New Roman",Font.BOLD,14));
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The shared thread is started only when it is not running, so a second click
					// during a run only shows a message.
					if(t.isAlive()) {JOptionPane.showMessageDialog(null, "One thread is running. Please wait."); return; }
					SystemOutputNonstatic.messageBoard.setText("");
					redcaplus.makeSystemMessagePanelTop();
					output.println("Expectation: "+ exOptions.getSelectedItem());
					output.println("Measure: "+ measure);
					output.println("Using Tabu: "+ tabuBox.isSelected());
					output.println("Using Hierarchical Expectation: "+ applyTrueHierarchy);
					output.println();
					// tasktype tells the shared thread which job to run: REGIONALIZATION here,
					// LOADREGION for the Load button.
					tasktype = REGIONALIZATION;
					// The progress dialog is built and sized here but not made visible in this
					// handler.
					progressDlg =new JDialog(redcaplus, "Aggregating shapes...");
					progressBar =new JProgressBar(0,100);
					progressBar.setIndeterminate(true);
					progressDlg.add(progressBar);
					progressDlg.setBounds(300,300,400,60);
					t.start();
				}
			});
			
			saveButton = new JButton("Save...");
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveRegionalization(); 
				}
			});

			loadButton = new JButton("Load...");
			loadButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(t.isAlive()) {JOptionPane.showMessageDialog(null, "One thread is running. Please wait."); return; }
					// Same guard and progress setup as Run, but the thread is told to load a saved
					// regionalization instead.
					tasktype = LOADREGION;
					progressDlg =new JDialog(redcaplus, "Aggregating shapes...");
					progressBar =new JProgressBar(0,100);
					progressBar.setIndeterminate(true);
					progressDlg.add(progressBar);
					progressDlg.setBounds(300,300,400,60);
					t.start();
				}
			});
			
			// stopping rule 1 with tabu, 2 without
			BlondelTreePartitionNode.stoppingRule = 1;
			// The inherited stability test runs the TreePartitionFTArt engine, which needs a rule too.
			TreePartitionNodeFTArt.stoppingRule = 1;
			// The checkbox switches only BlondelTreePartitionNode between rule 1 (tabu) and rule
			// 2; the TreePartitionNodeFTArt rule stays at 1.
			tabuBox = new JCheckBox("Tabu");
			tabuBox.setSelected(true);
			tabuBox.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean b = ((JCheckBox)e.getSource()).isSelected();
					if(b) BlondelTreePartitionNode.stoppingRule = 1;
					else BlondelTreePartitionNode.stoppingRule = 2;
				}
			});
			
			// In pure clustering mode the box is disabled, so the stopping rule remains at the
			// rule 1 set above.
			if(redcaplus.pureClustering) tabuBox.setEnabled(false);
			
			trueHierarchyBox = new JCheckBox("Hierarchical Expectation");
			trueHierarchyBox.setSelected(true);
			// Kept in step with the checkbox default, so a run before any click uses hierarchical
			// expectation.
			applyTrueHierarchy = true;
			trueHierarchyBox.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					applyTrueHierarchy = ((JCheckBox)e.getSource()).isSelected();
					System.out.println("Using Hierarchical Expectation: "+applyTrueHierarchy);
				}
			});
			
			if(redcaplus.pureClustering) trueHierarchyBox.setEnabled(false);
			
			JPanel panelUpper = new JPanel(); panelUpper.setLayout(new GridLayout(1,2));
			panelUpper.add(ctgPath); panelUpper.add(ctgButton);
			
			// Seven rows of two give 14 cells: six label/control pairs fill twelve, and the two
			// checkboxes share the last row.
			JPanel panelMid = new JPanel(); panelMid.setLayout(new GridLayout(7,2));
			panelMid.add(new JLabel(" Constrained Clustering:"));	panelMid.add(regOptions);
			panelMid.add(new JLabel(" Flow Expectation Model:"));	panelMid.add(exOptions);
			panelMid.add(new JLabel(" Optimization Measure:"));		panelMid.add(measureOptions);
			panelMid.add(new JLabel(" Control Variable: "));				panelMid.add(popOptions);
			panelMid.add(minpoplabel);	panelMid.add(minpopfield);
			panelMid.add(maxklabel);	panelMid.add(maxkfield);
			panelMid.add(tabuBox);
			panelMid.add(trueHierarchyBox);
			
			JPanel panelMider = new JPanel(); panelMider.setLayout(new BorderLayout()); panelMider.add(panelMid, BorderLayout.CENTER);
			JScrollPane scrollMid = new JScrollPane(panelMider);
			
			JPanel panelLower = new JPanel(); panelLower.setLayout(new GridLayout(1,3));
			panelLower.add(okButton);		panelLower.add(saveButton);		panelLower.add(loadButton);
			
			JPanel panel=new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(panelUpper, BorderLayout.NORTH); panel.add(scrollMid, BorderLayout.CENTER); panel.add(panelLower,BorderLayout.SOUTH);
			
			setLayout(new BorderLayout()); add(panel, BorderLayout.CENTER);
			this.validate();
			firsttime = false;
		}// first time ends
	}

	/**
	 * A non-numeric maximum falls back to 30 regions. A value of 1 or less stops here, because
	 * there is nothing to split.
	 */
	@Override
	protected void startRegionalization(){
		try{
			this.maxNumOfRegions = Integer.valueOf(this.maxkfield.getText());	
		}catch(Exception ee){	this.maxNumOfRegions = 30;	}
		
		if(this.maxNumOfRegions<=1){
			JOptionPane.showMessageDialog(this, "# of regions < 2. Not need to partition :) ", "Warning",JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		int n = dataoriginal.getInstSize();
		String timeWarning = " several seconds ";
		// Above 3000 instances the dialog warns of minutes rather than seconds; this changes only
		// the message.
		if(n>3000) timeWarning = " several minutes or more ";
		
		int ok = JOptionPane.showConfirmDialog(this, "Regionalization is about to begin. \nIt may take"+timeWarning+".\nDo you want to continue?", "Confirmation", JOptionPane.YES_NO_OPTION);
		// showConfirmDialog returns 0 for Yes, so No or closing the dialog cancels the run.
		if(ok!=0)	return;
		
		// The previous result display is emptied and detached before a new result is computed.
		re.removeAll(); this.remove(re);

		this.popIdx = this.popOptions.getSelectedIndex();
		// Index 0 gives every feature a weight of 1. Any other index copies that attribute for every
		// instance.
		if(this.popIdx>0){
			// Copies the chosen attribute for each instance; with popIdx 3, the value at attribute
			// index 2 becomes each feature's control weight.
			for(int i=0; i<this.controlpopulation.length;i++){
				this.controlpopulation[i] = dataoriginal.getInstance(i).getOriginalElementValue(popIdx-1);
			}
		}
		else Arrays.fill(this.controlpopulation, 1.0);
		
		try{
			// A threshold that does not parse becomes 0, which the label marks as inclusive.
			this.minpop = Float.valueOf(this.minpopfield.getText());
		}catch(Exception ee){	this.minpop=0;	}
		
		regMethod = (Regionalization)regOptions.getSelectedItem();
		
		startRegionalization(this.regMethod);
	}
		
	@Override
	protected void startRegionalization(Regionalization reg){
		this.regFinished = false;
		
		System.out.println("region pop > "+this.minpop+"\n\tpop of the first 5 features:");
		for(int i=0;i<5 && i<this.controlpopulation.length;i++){
			System.out.println("\t"+this.controlpopulation[i]);
		}
		
		// Copied into the static field before the partition is built, so this run uses the current
		// checkbox value.
		BlondelTreePartitionNode.trueHierarchy = this.applyTrueHierarchy;
		BlondelTreePartition tr = new BlondelTreePartition(
				this.flowmatrix,this.contiguity,reg,measure,
				controlpopulation, this.minpop, this.maxNumOfRegions, false, 222,true,output);
		
		this.regionalizationResult = tr.getResult();
		this.measureReduction = tr.getMeasureReduction();
		this.modularities = tr.getTotalMeasure();
		this.regFinished = true;
		
		// One level number per column of the first result row, starting at 1; three columns give
		// {1, 2, 3}.
		re.selectedLevels = new Integer[this.regionalizationResult[0].length];
		for(int i=0;i<this.regionalizationResult[0].length;i++){
			re.selectedLevels[i] = i+1;
		}
		
		// The result is saved before the shapes are aggregated, so a failure during display does
		// not lose it.
		saveRegionalizationResult(this.regionalizationResult);
		
		output.println("Regionalization algorithm finished.\nAggregating unit shapes into region shapes...");
		re.setData(map, shapes, regionalizationResult,flowmatrix,dataoriginal,false,output);
		
		// Listeners are notified only after re has received the new data.
		this.fireRegionalizationEvent(new RegionalizationEvent());
		output.println("Done!");	
	}

	
}
