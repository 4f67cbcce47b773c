/*
 * Tests, by Monte Carlo randomization, whether regions built from contiguous units have unusually
 * high or low case rates. setData reads unit IDs, case and population columns and a contiguity
 * table. For each of 999 runs it reassigns cases among persons, rebuilds raw and locally smoothed
 * rates through weightsSet, partitions the units with startRegionalization, and keeps the largest
 * Poisson and Bernoulli likelihood ratios over the regions. It then partitions the observed data
 * the same way and converts every region's ratios at every level into p-values against those
 * maxima, written per unit. Each startRegionalization call needs weightsSet to have run first and
 * dataused/datausedSmoothed to have been reassigned, because they share the instance fields.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.SOM.DataEntries;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.regionalization.art.TreePartitionFTArt;
import edu.sc.geography.regionalization.art.TreePartitionNodeFTArt;
import edu.sc.geography.regionalization.mv.MeasureMV;
import edu.sc.geography.regionalization.mv.MeasureMV_SSD;
import edu.sc.geography.util.SystemOutput;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import javax.swing.JOptionPane;

public class SpatialScanREDCAP  {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Method handed to startRegionalization; its toString also forms part of every output file
	 * name. setData sets it to regMethods[0].
	 */
	private Regionalization regMethod;


	
	/**
	 * Candidate partitioning methods; setData always takes index 0.
	 */
	protected Regionalization[] regMethods = new Regionalization[] { 

			new WARDRegionalization(), 
			new ALKDynamicRegionalization(),
			new CLKDynamicRegionalization(),
			new MSTDynamicRegionalization(),
			new MSTStaticRegionalization()
	};
			


	/**
	 * One table per unit, indexed by row position and filled by RegUtil.readCCMatrix.
	 * firstOrderContiguityItem parses each key's toString as an int neighbour index and ignores
	 * the values.
	 */
	protected Hashtable[] contiguity;

	/**
	 * Passed to TreePartitionFTArt as the region limit; setData raises it from 10 to 200.
	 */
	protected int maxNumOfRegions = 10;

	/**
	 * Unsmoothed rate instances for the current run, copied from data_cells after each weightsSet
	 * call.
	 */
	protected BasicInstance[] dataused; 
    /**
     * Smoothed-rate counterpart of dataused, copied from SmoothedDataCells.
     */
    protected BasicInstance[] datausedSmoothed;

	/**
	 * Set by startRegionalization from soIdx: these instances are placed into the tree cells.
	 */
	protected BasicInstance[] dataBuildT;
	/**
	 * Set by startRegionalization from soIdx: these supply the values and rate denominators given
	 * to measure.
	 */
	protected BasicInstance[] dataParitionT;

	/**
	 * Minimum region population passed to the partition, and also the population target for each
	 * smoothing neighbourhood in local_EBS. Its integer part appears in output file names.
	 */
	protected float minpop = 0;

	
	/**
	 * Progress output object handed to TreePartitionFTArt.
	 */
	protected SystemOutputNonstatic output = new SystemOutputNonstatic();

	/**
	 * Dissimilarity measure that startRegionalization loads with the partition data before every
	 * tree build.
	 */
	protected MeasureMV measure = new MeasureMV_SSD();

	
	/**
	 * Per-unit amount that the partition compares against minpop. It holds the unit population,
	 * except that every entry is 1 when minpop is 0, so minpop then counts units. It is filled
	 * only when popIdx > 0.
	 */
	protected double[] controlpopulation;

    /**
     * Overwritten on every startRegionalization call from the tree, so it holds only the latest
     * run's values.
     */
    protected double[] measureReduction;
    
    private int popIdx;
    /**
     * Level numbers 1..k for the k result columns, set by saveRegionalizationResult and used to
     * name and select its columns.
     */
    public Integer[] selectedLevels;
    
    /**
     * First-column IDs in row order; saveRegionalizationResult writes them as row names.
     */
    protected String[] shapeIDs;

	private String filename;
	


	/**
	 * Maps each first-column ID to its row index, so readCCMatrix can place contiguity entries by
	 * row.
	 */
	HashMap<String, Integer> shapeIDtoIndex;


	//DataSet
	public DataSetByInstances datainstances;
	public String[] origAttNames;
	public String[] attnames;
	public float[][] values; //values[number of instances][selected dimensions]
	public float[][] originalvals;//original (unnormalized) values of the selected dimensions
	
    /**
     * Per-unit smoothed rate from local_EBS. weightsSet keeps a raw copy and then passes this
     * array to normalizingData.
     */
    protected double[] localEBSRate;
    protected double[] globalEBSRate;
    public double[][] originalLocalEBSRate;

    
	/**
	 * Both columns hold the same normalized smoothed rate, because weightsSet writes
	 * localEBSRate[ins] into every dimension.
	 */
	public float[][] smoothedValues; 
	/**
	 * Raw smoothed rates, repeated across both columns; column 0 is the SmoothedRate written by
	 * saveRegionalizationResult.
	 */
	public float[][] smoothedOriginalvals; 


	/**
	 * True for each dimension built as cases divided by population, which is every dimension while
	 * popID is not 0.
	 */
	public boolean[] ratetype;
	public float[] rateDenominator;
	
	/**
	 * Case counts copied by weightsSet from its attribute matrix; local_EBS reads them as
	 * numerators.
	 */
	protected double[] cancer;
	
	/**
	 * Population copied by weightsSet. local_EBS replaces a zero entry with 1e-5 in place when
	 * that unit also has zero cases.
	 */
	protected double[] population;
    public BasicInstance[] SmoothedDataCells;
	private int[] norVarIdx;
	public BasicInstance[] data_cells;
	public DataEntries dataentries;
	
	/**
	 * Dataset column read as population in setData. weightsSet uses popID - 1 as the normalizing
	 * attribute index, so -1 means no normalization.
	 */
	public int popID;
	/**
	 * Dataset column holding case counts. Output names use selectedCancer - 1, so 28 appears as
	 * "cancer27".
	 */
	public int selectedCancer;
	
	/**
	 * Selects the data pairing in startRegionalization: 0 builds on smoothed and partitions on
	 * raw, 1 uses smoothed for both, 2 uses raw for both. Output names show them as SO, SS and OO;
	 * any other value makes startRegionalization return null.
	 */
	public int soIdx;
	

	
	public String folderPath;

	/**
	 * Writes one row per unit: its raw smoothed rate, then its region id at each level. The name
	 * is soMethod_method_minpop_cancerN.csv, so soIdx 0, minpop 10000 and selectedCancer 28 give
	 * "SO_<method>_10000_cancer27.csv". results needs at least one row, and datausedSmoothed needs
	 * at least as many entries as results has rows.
	 */
	protected void saveRegionalizationResult(int[][] results)
	{

		String suffix = "_result";
		String soMethod = "";

		if (this.soIdx == 0)
			soMethod = "SO";
		else if (this.soIdx == 1)
			soMethod = "SS";
		else if (this.soIdx == 2)
			soMethod = "OO";
		
		int cancerID = selectedCancer - 1;
		int st_minpop = (int)minpop;
		// This overwrites the "_result" value assigned above.
		suffix = soMethod + "_"+ regMethod.toString()+ "_"+  Integer.toString(st_minpop) +"_cancer" + cancerID +".csv";

		File file = new File(this.folderPath+ suffix);

		// With k result columns this yields 1..k, so column "regionsJ" holds results[i][J-1].
		selectedLevels = new Integer[results[0].length];


		for (int i = 0; i < results[0].length; i++) {
			selectedLevels[i] = i+1;
		}

		String[] colnames = new String[selectedLevels.length + 2];
		String[] rownames = new String[results.length];
		
		colnames[0] = "ObjectID";
		colnames[1] = "SmoothedRate";

		for (int i = 2; i < colnames.length; i++) {
			colnames[i] = "regions" + selectedLevels[i - 2];
		}
		for (int i = 0; i < rownames.length; i++) {
			rownames[i] = "" + shapeIDs[i];
		}


		double[][] selectedResults = new double[results.length][selectedLevels.length+1]; //+1 for the smoothed rate
		
		for (int i = 0; i < results.length; i++){
			// Dimension 0 of the smoothed instance holds the raw local EB rate, written before the
			// region columns.
			selectedResults[i][0] = this.datausedSmoothed[i].getOriginalElementValue(0);
		}

		for (int i = 0; i < results.length; i++) {

			for (int j = 0; j < selectedLevels.length; j++) {
				selectedResults[i][j+1] = results[i][selectedLevels[j]-1];
			}
		}

		String filename = file.getAbsolutePath();
		// Any extension after the last dot is replaced with .csv, and .csv is added when there is
		// none.
		int idx = filename.lastIndexOf('.');

		if (idx == -1)
			filename = filename + ".csv";
		else
			filename = filename.substring(0, idx) + ".csv";

		ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);
		
	}

	
	
	/**
	 * Writes the per-unit p-value matrix from setData. The name puts the method before soMethod,
	 * which is the reverse of saveRegionalizationResult's order. Rows are labelled by row index
	 * 0..n-1 rather than by shape ID.
	 */
	protected void savePvalue(double[][] results)
	{

		
		String soMethod = "";

		if (this.soIdx == 0)
			soMethod = "SO";
		else if (this.soIdx == 1)
			soMethod = "SS";
		else if (this.soIdx == 2)
			soMethod = "OO";
		
		int cancerID = selectedCancer - 1;
		
		int st_minpop = (int)minpop;
		String suffix = regMethod.toString() + "_" + soMethod  + "_"+  Integer.toString(st_minpop) + "_cancer" +cancerID +"_pvalue.csv";

		File file = new File(this.folderPath+  suffix);

		String filename = file.getAbsolutePath() ;

		
		String[] colnames = new String[results[0].length+1];
		String[] rownames = new String[results.length];
		
		colnames[0] = "RegionID";
		
		// With 4 columns per level, the suffix counts down so that it names the result column the
		// block came from. With 3 levels, columns 1–4 get _3 because setData fills block 0 from
		// the last result column, columns 5–8 get _2, and columns 9–12 get _1. Any other width
		// gets plain numeric headers.
		if (results[0].length % 4 ==0 )
		{
			int temp_value = results[0].length/4;
			
			for (int i =0; i < temp_value;i++)
			{
				colnames[i*4+1] = "Poisson_high_" + Integer.toString(temp_value - i);
				colnames[i*4+2] = "Poisson_low_" + Integer.toString(temp_value - i);
				colnames[i*4+3] = "Bernoulli_high_" + Integer.toString(temp_value - i);
				colnames[i*4+4] = "Bernoulli_low_" + Integer.toString(temp_value - i);
			}
				
		}
		else
		{
		
			for (int i =1;i<colnames.length;i++)
				colnames[i] = Integer.toString(i);
		}
		
		for (int i =0; i < rownames.length;i++)
			rownames[i] = Integer.toString(i);
		
		
		
		ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
		
	}
	
	
	/**
	 * Writes a real-valued matrix with generic COL_i headers and row-index labels. temp_suffix
	 * must include its own extension, because nothing is appended.
	 */
	protected void saveCSV(double[][] results, String temp_suffix)
	{

		
		String soMethod = "";

		if (this.soIdx == 0)
			soMethod = "SO";
		else if (this.soIdx == 1)
			soMethod = "SS";
		else if (this.soIdx == 2)
			soMethod = "OO";
		
		int cancerID = selectedCancer - 1;
		
		int st_minpop = (int)minpop;
		String suffix = regMethod.toString() + "_" + soMethod  + "_"+  Integer.toString(st_minpop)  + "_cancer" +cancerID +"_"+temp_suffix ;

		File file = new File(this.folderPath + suffix);

		String filename = file.getAbsolutePath() ;

		
		String[] colnames = new String[results[0].length+1];
		String[] rownames = new String[results.length];
		
		colnames[0] = "RegionID";
		
			for (int i =1;i<colnames.length;i++)
				colnames[i] = "COL_" + Integer.toString(i);
		
		for (int i =0; i < rownames.length;i++)
			rownames[i] = Integer.toString(i);
		
		
		
		ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
		
	}
	
	/**
	 * Integer overload of the same naming and header scheme, used for the per-run unit tables.
	 */
	protected void saveCSV(int[][] results, String temp_suffix)
	{

		
		String soMethod = "";

		if (this.soIdx == 0)
			soMethod = "SO";
		else if (this.soIdx == 1)
			soMethod = "SS";
		else if (this.soIdx == 2)
			soMethod = "OO";
		
		int cancerID = selectedCancer - 1;
		
		int st_minpop = (int)minpop;
		String suffix = regMethod.toString() + "_" + soMethod  + "_"+  Integer.toString(st_minpop)  + "_cancer" +cancerID +"_"+temp_suffix ;

		File file = new File(this.folderPath + suffix);

		String filename = file.getAbsolutePath() ;

		
		String[] colnames = new String[results[0].length+1];
		String[] rownames = new String[results.length];
		
		colnames[0] = "RegionID";
		
			for (int i =1;i<colnames.length;i++)
				colnames[i] = "COL_" + Integer.toString(i);
		
		for (int i =0; i < rownames.length;i++)
			rownames[i] = Integer.toString(i);
		
		
		
		ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
		
	}
	
	public static void main(String[] args) {
		
		// The whole computation runs inside setData; main only starts it.
		SpatialScanREDCAP reg = new SpatialScanREDCAP(); //create an instance

		reg.setData();
		
		
		
	}
	
	
	/**
	 * Runs the full pipeline: load, read contiguity, randomize and regionalize repeatedly, then
	 * regionalize the observed data and write p-values. Any load or contiguity failure returns
	 * silently, and no output is written.
	 */
	protected void setData() 
	{
		
		String temp_suffix = "";
		

		ReadCSVFile csv = null;
		
		filename = "C:/_DATA/CancerData/test/Mar21/cancer1000_16_pop_20000.csv";
		
		String contiguityFilePath = "C:/_DATA/CancerData/test/Jan15/TP1000_1m_reduced_contiguity.ctg";
		
		folderPath = "C:/_DATA/CancerData/test/Mar21/pvalue/16_4polygon/hierarchy/";

		try {
			// Forces a .csv extension. A name with no dot makes lastIndexOf return -1, substring
			// throws, and the catch below returns.
			filename = filename.substring(0, filename.lastIndexOf(".")) + ".csv";
	    		
		    		csv = new ReadCSVFile(filename, true);
		    		
		    		SystemOutput.println(csv.rowCount + " rows and " + csv.colCount
		    		        + " columns");
	    		
			
			// Inputs with more than 50000 rows are abandoned without output.
			if (csv.rowCount > 50000) {
				return;
			}

			
			shapeIDtoIndex = new HashMap<String, Integer>();
			this.shapeIDs = new String[csv.rowCount];

			for (int i = 0; i < csv.rowCount; i++) {
				// A repeated first-column ID stops the load, because shapeIDtoIndex must map every
				// ID to a single row.
				if (shapeIDtoIndex.containsKey(csv.values[i][0])) {
					// the first column must be a unique ID
					return;
				} else {

					shapeIDtoIndex.put(csv.values[i][0], i);
					this.shapeIDs[i] = csv.values[i][0];
				}
			}
			
			datainstances = csv.getDataSetByInstances();
			// Releases the parsed string table once the instances have been built.
			csv.values = null;
			csv = null;
			
		} catch (Exception e1) {
			return;
		}
		
		// One contiguity table slot per instance, indexed in the same row order as shapeIDs.
		contiguity = new Hashtable[datainstances.getInstSize()];
		
		try {
			RegUtil.readCCMatrix(contiguity, contiguityFilePath ,shapeIDtoIndex);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}	
		
		
		
		this.soIdx = 0; //0,1,2
		
		this.regMethod = this.regMethods[0] ;


		// These run settings override the field defaults: 200 regions at most, and each region and
		// smoothing neighbourhood must reach a population of 10000.
		this.maxNumOfRegions = 200;


		minpop = 10000;
		selectedCancer = 28;
		
		popIdx = 1;
		
		popID = 1;

		int n = datainstances.getInstSize();
		
		InstanceData [] instances = datainstances.getInstances();
		

		
		// Observed data per unit: column 0 holds cases and column 1 population. Randomizations
		// write into unit_attri_used instead, so these stay the observed values for the final
		// pass.
		double[][] temp_unit_attri = new double[n][2];
		
		
		for (int i =0; i < n; i++ )
		{
		
			temp_unit_attri[i][0] = instances[i].getOriginalElementValue(selectedCancer);
			temp_unit_attri[i][1] = instances[i].getOriginalElementValue(popID);
		}
		
		// Totals are cast to int after every addition, so a fractional count is truncated at each
		// step.
		int temp_total_caner = 0;
		int temp_total_pop = 0;
        
        for (int i =0; i < n; i++ )
        {
	        temp_total_caner = (int)(temp_total_caner + temp_unit_attri[i][0]);
        	temp_total_pop = (int)(temp_total_pop + temp_unit_attri[i][1]);
        }
        
        
        // Working copy that every randomization overwrites; it starts as the observed data.
        double[][] unit_attri_used = new double[n][2];
        
        for (int i =0; i < n; i++ )
        {
	        unit_attri_used[i][0] = temp_unit_attri[i][0];
	        unit_attri_used[i][1] = temp_unit_attri[i][1];
        }
        
	     
        this.controlpopulation = new double[n];
		if(this.popIdx > 0){
			for (int i = 0; i < this.controlpopulation.length; i++)
				if (minpop == 0)
					this.controlpopulation[i] = 1;
				else
					this.controlpopulation[i] = unit_attri_used[i][1];
		}

        int[] region_id = new int[n];
        // 999 randomizations make the p-value denominator 1000 further down.
        int repeat = 999;
        
        
        
		int random_option = 3;
		
		// randomization of the case counts:
		// 0: permute units
		// 1: multinomial by population
		// 2: Bernoulli draw per person
		// 3: swap cases with non-cases
		
		ArrayList<Integer> temp_list = new ArrayList<Integer>();
		
		// Precomputed inputs for the chosen option: integer population weights for option 1,
		// cumulative population for option 2, and non-case counts per unit for option 3.
		int[] weight = new int[temp_unit_attri.length];
		double[] cumu_weight = new double[temp_unit_attri.length];
		double[] unit_no_cancer =  new double[temp_unit_attri.length];
		
		if (random_option == 0)
		{
			
			for (int i=0; i<n;i++)
				temp_list.add(i);
						
		}
		else if (random_option == 1)
		{
			
			for (int i=0; i< weight.length;i++)
				weight[i] = (int) temp_unit_attri[i][1];
			
		}
		else if (random_option == 2)
		{
			double temp_weight = 0;
			
			for (int i=0; i< weight.length;i++)
			{
				temp_weight = temp_weight + temp_unit_attri[i][1];
				cumu_weight[i] = temp_weight;
			}
			
		}
		else if (random_option == 3)
		{
			
			for (int i=0; i< weight.length;i++)
				unit_no_cancer[i] = temp_unit_attri[i][1] - temp_unit_attri[i][0];
			
		}
		
		// Overall case proportion, used by option 2 as each person's case probability. For
		// example, 50 cases in 20000 people give 0.0025.
		double total_rate = (temp_total_caner+0.0)/(temp_total_pop);
		
		// Row i holds run i's largest ratio across regions, in the column order Poisson high,
		// Poisson low, Bernoulli high, Bernoulli low.
		double[][] permutate_lambda = new double[repeat][4];
		
		double temp_sum = 0.0;
		
        for (int i =0; i< repeat; i++)
        {
        	if (random_option == 0)
    		{
        		
        		// Moves whole (cases, population) pairs to random positions. Population moves with
        		// the cases, so controlpopulation is rebuilt afterwards.
        		Collections.shuffle(temp_list);
        		
        		for (int k=0;k < temp_list.size();k++)
        		{
        			int value = temp_list.get(k);
        			unit_attri_used[k][0] = temp_unit_attri[value][0];
        			unit_attri_used[k][1] = temp_unit_attri[value][1];
        		}
        		
        		
        		if(this.popIdx > 0){
        			for (int k = 0; k < this.controlpopulation.length; k++)
        				if (minpop == 0)
        					this.controlpopulation[k] = 1;
        				else
        					this.controlpopulation[k] = unit_attri_used[k][1];
        		}
        		
    		}
        	else if (random_option == 1)
    		{
        		
        		// Assigns each of the temp_total_caner cases to the unit index returned by a
        		// generator built from integer populations; the population column is left
        		// unchanged.
        		int[] temp_cancer = new int[temp_unit_attri.length];
        	
        		WeightedRandomGenerator generator = new WeightedRandomGenerator(weight);
        		
        		for (int k=0;k<temp_total_caner;k++)
        		{
        			int temp = generator.getNext();
        			temp_cancer[temp]++;
        			
        		}
        		
        		for (int k=0;k<temp_cancer.length;k++)
        		{
        			unit_attri_used[k][0] = temp_cancer[k];
        		}
    		}
        	else if (random_option == 2)
    		{
        		
        		int[] temp_cancer = new int[temp_unit_attri.length];
        		
        		// Each person independently becomes a case with probability total_rate. The case
        		// total therefore varies, so it is recomputed and used by this run's ratios.
        		Random rand = new Random();
        	
        		for (int k=0;k< temp_unit_attri.length;k++)
        		{
        			for (int p = 0; p < temp_unit_attri[k][1];p++)
        			{
        				double temp_value = rand.nextDouble();
        				if (temp_value < total_rate)
        					temp_cancer[k]++;
        				
        			}
        			
        		}
        		
        		for (int k=0;k<temp_cancer.length;k++)
        		{
        			unit_attri_used[k][0] = temp_cancer[k];
        		}
        		
        		temp_sum = 0.0;
        		
        		for (int k=0;k<temp_cancer.length;k++)
        			temp_sum = temp_sum + temp_cancer[k];
        		
        		temp_total_caner = (int)temp_sum;
        		
    		}
        	else if (random_option == 3)
    		{
        		
        		
        		// Builds one slot per person: case slots and non-case slots, each holding its unit
        		// index. This requires integral counts with cases no more than population in every
        		// unit, and at least one non-case overall, since rand.nextInt needs a positive
        		// bound.
        		int[] temp_cancer_id = new int[temp_total_caner];
        		int[] temp_no_caner_id = new int[temp_total_pop - temp_total_caner];
        		
        		int id = 0;
        		for (int k=0;k < temp_unit_attri.length;k++)
        		{
        			for (int p = 0; p < temp_unit_attri[k][0];p++)
        			{
        				temp_cancer_id[id] = k;
        				id++;
        			}
        		}
        		
        		id = 0;
        		for (int k=0;k < temp_unit_attri.length;k++)
        		{
        			for (int p = 0; p < unit_no_cancer[k];p++)
        			{
        				temp_no_caner_id[id] = k;
        				id++;
        			}
        		}
        		
        		Random rand = new Random();
    		
        		// 3 × total random swaps between the case and non-case slot lists. Each unit keeps
        		// its population and the case total stays fixed. For example, unit 0 with 2 cases
        		// of 5 and unit 1 with 0 of 5 give cases [0,0]; swapping case slot 1 with a unit-1
        		// non-case slot leaves each unit with 1 case.
        		for (int k=0;k < temp_total_caner * 3;k++)
        		{
        			
        			int random_a = rand.nextInt(temp_total_caner);
        			int random_b = rand.nextInt(temp_total_pop - temp_total_caner);
        			
        			int temp_value = temp_cancer_id[random_a];
        			temp_cancer_id[random_a] = temp_no_caner_id[random_b];
        			temp_no_caner_id[random_b] = temp_value;
        			
        			
        		}
        			
        		int[] temp_cancer = new int[temp_unit_attri.length];
        		
        		for (int k=0;k<temp_cancer_id.length;k++)
        		{
        			temp_cancer[temp_cancer_id[k]]++;
        		}
        		
        		for (int k=0;k<temp_cancer.length;k++)
        		{
        			unit_attri_used[k][0] = temp_cancer[k];

        		}
        	}
        	
        	
        	
        	// Rebuilds data_cells, SmoothedDataCells and the smoothed rates from the randomized
        	// counts. It must precede the two assignments below, which would otherwise pass the
        	// previous run's cells to the partition.
        	weightsSet(unit_attri_used);
        	
		    this.dataused  = this.data_cells;
		    this.datausedSmoothed = this.SmoothedDataCells;
		    
        	// The partition is rebuilt on every run, so each randomized maximum also reflects how
        	// the regions were formed.
        	int[][] regionalizationResult = startRegionalization(this.regMethod);
    		
    		// The last result column gives each unit's region id. cal_region_attri allocates
    		// region_length rows, so those ids must lie in [0, region_length).
    		int region_length = regionalizationResult[0].length;
    		
    		region_id = new int[n];
    		
    		for (int j =0;j<n;j++)
    		{
    			region_id[j] = regionalizationResult[j][region_length -1];
    			
    		}
    		
    		int[][] temp_save_result = new int[n][3];
    		
    		for (int j =0; j<n;j++)
    		{
    			temp_save_result[j][0] = region_id[j];
    			temp_save_result[j][1] = (int) unit_attri_used[j][0];
    			temp_save_result[j][2] = (int) unit_attri_used[j][1];
    			
    		}

    		double[][] region_attri = cal_region_attri(unit_attri_used,region_id,region_length);
    		
    		double[][] temp_lambda = per_region_likelihood_ration(region_attri,temp_total_caner,temp_total_pop);
    		
    		// Only the first 20 runs write their unit table and per-region ratios, which keeps the
    		// file count bounded.
    		if (i < 20)
    		{
    		
	    		temp_suffix = "random"+ Integer.toString(i+1) + "_unit.csv";
	    		saveCSV(temp_save_result,temp_suffix);
	    		
	    		temp_suffix = "random"+ Integer.toString(i+1) + "_LLR.csv";
	    		saveCSV(temp_lambda,temp_suffix);
    		
    		}
    		
    		// Maxima start at 0. Each ratio function returns 0 when its direction condition fails,
    		// so no recorded maximum is negative.
    		double[] temp_max_lambda = new double[4];
    		
    		for (int j=0;j<temp_lambda.length;j++)
    		{
    			
    			if (temp_lambda[j][0] > temp_max_lambda[0])
    			{
    				temp_max_lambda[0] = temp_lambda[j][0];
    			}
    			
    			if (temp_lambda[j][1] > temp_max_lambda[1])
    			{
    				temp_max_lambda[1] = temp_lambda[j][1];
    			}
    			
    			if (temp_lambda[j][2] > temp_max_lambda[2])
    			{
    				temp_max_lambda[2] = temp_lambda[j][2];
    			}
    			
    			if (temp_lambda[j][3] > temp_max_lambda[3])
    			{
    				temp_max_lambda[3] = temp_lambda[j][3];
    			}
    			
    		}
        
    		permutate_lambda[i][0] = temp_max_lambda[0];
    		permutate_lambda[i][1] = temp_max_lambda[1];
    		permutate_lambda[i][2] = temp_max_lambda[2];
    		permutate_lambda[i][3] = temp_max_lambda[3];
    		
    		
    			
        } 
        
        
        
        // Observed data last: this rebuilds the shared cells from the unchanged counts before the
        // partition that is reported.
        weightsSet(temp_unit_attri);
    	
	    this.dataused  = this.data_cells;
	    this.datausedSmoothed = this.SmoothedDataCells;
	    
    	int[][] regionalizationResult = startRegionalization(this.regMethod);
		
		saveRegionalizationResult(regionalizationResult);
		
		
		int region_length = regionalizationResult[0].length;
		
		// Four p-values per level, in the same column order as region_lambda.
		double[][] unit_p_value = new double[n][4 * region_length];
	
		for (int level = 0; level <region_length; level++)
		{
			
			for (int i=0;i<n;i++)
			{
				// Level 0 reads the last result column and level k reads column region_length-1-k.
				// Ids that no unit uses get zero cases and zero population and a ratio of 0.
				region_id[i] = regionalizationResult[i][region_length-1-level];
			}
			double[][] region_attri = cal_region_attri(temp_unit_attri,region_id,region_length);
	        
	        double[][] region_lambda = new double[region_length][4]; //0: Poisson high, 1: Poisson low, 2: Bernoulli high, 3: Bernoulli low
	        
	        for (int i = 0; i < region_lambda.length; i++)
	        {
	            // Every observed region is scored against the observed totals with the same four
	            // functions used in the randomized runs.
	            region_lambda[i][0] = cal_poisson_likelihood_ratio((int)region_attri[i][0],temp_total_caner,(int)region_attri[i][1],temp_total_pop);
	            region_lambda[i][1] = cal_low_poisson_likelihood_ratio((int)region_attri[i][0],temp_total_caner,(int)region_attri[i][1],temp_total_pop);
	            region_lambda[i][2] = cal_bernoulli_likelihood_ratio((int)region_attri[i][0],temp_total_caner,(int)region_attri[i][1],temp_total_pop);
	            region_lambda[i][3] = cal_low_bernoulli_likelihood_ratio((int)region_attri[i][0],temp_total_caner,(int)region_attri[i][1],temp_total_pop);
	        }
	        
	        int[][] region_lambda_count = new int[region_lambda.length][4];
	        
	        for (int i=0;i<region_lambda.length;i++)
	        { 
	        	
	        	for (int j=0;j<permutate_lambda.length;j++)
	        	{
	        		// A randomized maximum equal to or above the observed ratio adds to the
	        		// count.
	        		if (region_lambda[i][0] <= permutate_lambda[j][0])
	        			region_lambda_count[i][0]++;
	        		
	        		if (region_lambda[i][1] <= permutate_lambda[j][1])
	        			region_lambda_count[i][1]++;
	        		
	        		if (region_lambda[i][2] <= permutate_lambda[j][2])
	        			region_lambda_count[i][2]++;
	        		
	        		if (region_lambda[i][3] <= permutate_lambda[j][3])
	        			region_lambda_count[i][3]++;
	        		
	        	}
	        		
	        	
	        }
	        
	        double[][] p_value = new double[region_lambda.length][4];
	        
	        for (int i=0;i<region_lambda.length;i++)
	        {
	        	// The observed ratio is counted together with the randomized maxima that reach it,
	        	// and divided by repeat + 1. For example, 49 such maxima give 50 / 1000 = 0.05. The
	        	// smallest possible value is 1 / 1000.
	        	p_value[i][0] = (region_lambda_count[i][0]+1.0)/(repeat+1);
	        	p_value[i][1] = (region_lambda_count[i][1]+1.0)/(repeat+1);
	        	p_value[i][2] = (region_lambda_count[i][2]+1.0)/(repeat+1);
	        	p_value[i][3] = (region_lambda_count[i][3]+1.0)/(repeat+1);
	        			
	        	
	        }
	        
	        // Copies the p-values of each unit's region into that unit's block for this level, so
	        // all units in a region share them.
	        for (int i=0;i<n;i++)
	        {
	        	int temp_value = region_id[i];
	        	for (int j=0;j<4;j++)
	        	{
	        		unit_p_value[i][level*4+j] = p_value[temp_value][j];
	        	}
	        	
	        }
		}
		savePvalue(unit_p_value);
		
		
	    temp_suffix = "permutate_lambda.csv";
		
		// The 999 × 4 matrix of randomized maxima is saved as well.
		saveCSV(permutate_lambda, temp_suffix);
		
		System.out.println("Done!");
		
	}
	
	/**
	 * Reads cancer and population as filled by weightsSet, so it must run after them. A
	 * zero-population unit that has cases makes local_EBS print the ID and return null here.
	 */
	public void EmpiricalBayesSmoother(){
		
		this.localEBSRate = local_EBS(cancer,population, contiguity, minpop);
		
		
	}
	
	/**
	 * Global empirical Bayes: u is the total cases divided by total population, and sigma is the
	 * population-weighted variance of rates minus u over the mean population. Each rate is pulled
	 * toward u with weight sigma/(sigma+u/pop). For example, sigma = 1e-6, u = 0.002 and pop =
	 * 1000 give weight 1/3, and a rate of 0.005 becomes 0.003. When sigma ≤ 0 every unit gets u.
	 */
	private double[] global_EBS(double[] numerator, double[] denominator){
		double sumPop = 0, sumCancer = 0;
		double[] globalEBSR = new double[denominator.length];
		for(int i = 0; i < denominator.length; i++){
			sumPop +=  denominator[i];
			sumCancer += numerator[i];
			
			if(denominator[i] == 0 && numerator[i] == 0) {
				// A 0/0 unit gets a tiny population in the caller's array, so its rate later reads
				// 0 instead of NaN. The sums above already included its original 0.
				denominator[i] = 1e-5;
			}else if(denominator[i] == 0 && numerator[i] != 0) {
				System.out.print("ID:" + i + "has a zero population but a non-zero cancer" + numerator[i]);
				return null;
			}
		}
		
		double avePop = sumPop / denominator.length;
		double u = sumCancer / sumPop;
		double sigma = 0;
		for(int i = 0; i < denominator.length; i++){
			sigma += denominator[i] * (numerator[i]/denominator[i] - u) * (numerator[i]/denominator[i] - u);
		}
		sigma = sigma /sumPop - u/avePop;
		
		for(int i = 0; i < denominator.length; i++){
			double temp = 0;
			if(sigma > 0){
				double weight = 0;
				weight = sigma / (sigma + u/denominator[i]);					
	            temp = weight * numerator[i]/denominator[i] + (1 - weight) * u;
			}else{
				temp = u;
			}
			globalEBSR[i] = temp;
		}
		
		return globalEBSR;
		
	}
	
	
	/**
	 * Returns the unit followed by the keys of its contiguity table parsed as ints, in the table's
	 * enumeration order, which is not sorted. contiguityH[ID] must not be null.
	 */
	private int[] firstOrderContiguityItem(int ID,Hashtable[] contiguityH){
		int[]contiguityItem = null;
    	Enumeration k = null;
    	
    		contiguityItem = new int[contiguityH[ID].size()+1];
			contiguityItem[0] = ID;
			int i = 1;
			k =contiguityH[ID].keys();
			while (k.hasMoreElements()) {
				contiguityItem[i] = Integer.parseInt(k.nextElement()
						.toString().trim());
				i++;
			}
		
		return contiguityItem;
	}
	
	
	/**
	 * Public copy of the first-order lookup: the unit at index 0, then its direct neighbours.
	 */
	public int[] contiguityItem(int ID,Hashtable[] contiguityH){
		int[]contiguityItem = null;
    	Enumeration k = null;
    	
    		contiguityItem = new int[contiguityH[ID].size()+1];
			contiguityItem[0] = ID;
			int i = 1;
			k =contiguityH[ID].keys();
			while (k.hasMoreElements()) {
				contiguityItem[i] = Integer.parseInt(k.nextElement()
						.toString().trim());
				i++;
			}
		
		return contiguityItem;
	}
	
	
	/**
	 * The unit comes first, followed by its first-order neighbours. If their summed denominator
	 * falls short of temp_minpop, the set grows one neighbour order at a time until it reaches
	 * temp_minpop. The method returns once that sum is reached or no further units can be reached.
	 */
	public int[] contiguityItem(int ID,Hashtable[] contiguityH,double[] denominator,double temp_minpop){
		boolean find_more = true;
		double temp_sum = 0;
		
		// The first-order set already includes the unit itself, so a unit whose own population
		// reaches the target is returned with just its direct neighbours.
		int[] temp_contiguityItem = firstOrderContiguityItem(ID,contiguityH);
		
		for (int j =0; j <temp_contiguityItem.length; j++)
			temp_sum = temp_sum + denominator[temp_contiguityItem[j]];
		
		if (temp_sum >= temp_minpop)
		{
			return temp_contiguityItem;
		}
		else
		{
			ArrayList<Integer> contiguity_list = new ArrayList<Integer>();
			ArrayList<Integer> temp_list = new ArrayList<Integer>();
			
			for (int j =0; j < temp_contiguityItem.length; j++)
				{
					contiguity_list.add(temp_contiguityItem[j]);
					temp_list.add(temp_contiguityItem[j]);
				}
			
			// expand by neighbour orders until the population reaches temp_minpop or no new units are found
			while(find_more)
			{
				// Collects units first reached in this round; only these are expanded in the next
				// round, so each order is visited once. contains is a linear scan, so each check
				// costs the current set size.
				ArrayList<Integer> temp_temp_list = new ArrayList<Integer>();
				for (int k=0; k<temp_list.size();k++)
				{
					int value = temp_list.get(k);
					temp_contiguityItem = firstOrderContiguityItem(value,contiguityH);
					for (int j =0; j< temp_contiguityItem.length; j++)
					{
						if (!contiguity_list.contains(temp_contiguityItem[j]))
						{
							temp_temp_list.add((Integer)temp_contiguityItem[j]);
							contiguity_list.add(temp_contiguityItem[j]);
						}
					}
					
				}
				
				// The sum is recomputed over the whole set every round. For example, with a target
				// of 10000, a unit of 3000 with neighbours of 2000 and 2000 reaches 7000 and grows
				// one more order.
				temp_sum = 0;
				
				for (int p =0; p < contiguity_list.size(); p++)
				{
					int temp_value = contiguity_list.get(p);
					temp_sum = temp_sum +denominator[temp_value];
					
				}
				
				// When no new unit is found, the connected area is exhausted, and the set is
				// returned even though it is below the target.
				if (temp_sum >= temp_minpop || temp_temp_list.isEmpty())
				{
					find_more = false;
					
					int[] contiguityItem = new int[contiguity_list.size()];
					for (int p =0; p < contiguity_list.size(); p++)
					{
						int temp_value = contiguity_list.get(p);
						contiguityItem[p] = temp_value;
					}
					return contiguityItem;
				}
				else
				{
					temp_list.clear();
					
					for (int k=0; k< temp_temp_list.size();k++)
					{
							int value = temp_temp_list.get(k);
							temp_list.add(value);
					}
				}
				
			}
		}
		return temp_contiguityItem;
	}
	
	
	/**
	 * Local empirical Bayes. Each unit's neighbourhood is its contiguity ring, grown until it
	 * reaches temp_minpop. mu is the neighbourhood case rate, and sigma is the population-weighted
	 * spread of member rates about each member's own mu, minus mu[i] over the mean neighbourhood
	 * population. A negative sigma gives mu; otherwise the raw rate is shrunk toward mu.
	 */
	private double[] local_EBS(double[] numerator, double[] denominator,Hashtable[] contiguityH,double temp_minpop){
		int length = denominator.length;

		double[] localEBSR = new double[length]; 
		double[] sigma = new double[length]; Arrays.fill(sigma, 1.0);
		double[] mu = new double[length]; Arrays.fill(mu, 1.0);
		double[] congSumPop = new double[length]; Arrays.fill(congSumPop, 1.0);
		
		for(int i = 0; i < denominator.length; i++){
	
				// Zero-population units without cases are given 1e-5 in place, so that their rates
				// become 0. Replacement happens as the loop reaches each unit, so earlier
				// neighbourhoods still add that unit's population as 0.
				if(denominator[i] == 0 && numerator[i] == 0) {
					denominator[i] = 1e-5;
				}else if(denominator[i] == 0 && numerator[i] != 0) {
					System.out.print("ID:" + i + "has a zero population but a non-zero cancer" + numerator[i]);
					return null;
				}
			
			int[] conItem = contiguityItem(i,contiguityH,denominator,temp_minpop);
			
			double tempCancer = 0;
			double tempPop = 0;
			int tempID = 0;
			
			for (int j = 0; j < conItem.length; j++){
				tempID = conItem[j];
				tempCancer += numerator[tempID];
				tempPop += denominator[tempID];
			}
		
			// Neighbourhood rate, whose population is kept for the variance step. Neighbourhoods
			// are recomputed in the second pass rather than stored.
			mu[i] = tempCancer/tempPop;
			congSumPop[i] = tempPop;
		}
		
		for(int i = 0; i < denominator.length; i++){
			
			int[] conItem =  contiguityItem(i,contiguityH,denominator,temp_minpop);
			
			double tempSigma =0;
			int tempID = 0;
			for(int j = 0; j < conItem.length; j++){
				tempID = conItem[j];
				// Deviation from the neighbour's own local mean, mu[tempID], not from mu[i]. A NaN
				// deviation prints the loop position j and is still added.
				double val = numerator[tempID]/denominator[tempID] - mu[tempID];
				if (Double.isNaN(val)) System.out.print(j);
				tempSigma += denominator[tempID] * val * val;			
			}
	
			// mu[i] × count / congSumPop equals mu[i] divided by the neighbourhood's mean
			// population, the Poisson noise term removed from the observed variance.
			tempSigma = tempSigma/congSumPop[i]- mu[i] * conItem.length / congSumPop[i];
			sigma[i] = tempSigma;
		}
			
		for (int i = 0; i < denominator.length; i++) { 
			double temp = 0;
			if(sigma[i] < 0.0){
				temp =  mu[i];
			}else{
				double tempWeight = 0;
				// For example, sigma = 1e-6, mu = 0.002 and a population of 1000 give weight
				// 1e-6/(1e-6+2e-6) = 1/3, so a raw rate of 0.005 becomes 0.003. A sigma of exactly
				// 0 gives weight 0, which yields mu.
				tempWeight = sigma[i] / (sigma[i] + mu[i]/denominator[i]);
				temp = tempWeight * numerator[i]/denominator[i] + (1 - tempWeight) * mu[i];		
			}
			localEBSR[i] = temp;
		}
	
		return localEBSR;
		
	}
	
	
	
	/**
	 * Rebuilds the rate instances from a (cases, population) matrix. Both dimensions come from the
	 * same case column, so each unit gets its rate in two identical columns, raw and normalized.
	 * It fills cancer and population, runs the local smoother, and builds data_cells and
	 * SmoothedDataCells. Units whose raw rate is NaN are left out.
	 */
	public void weightsSet(double[][] temp_unit_attri) {		
	    
		int n = this.datainstances.getInstSize();
		int sdlen = 2;
		int actuald = -1;
		InstanceData [] instances = this.datainstances.getInstances();
			
		int [] sd = new int[2];
		sd[0] = this.selectedCancer;
		sd[1] = this.selectedCancer; 
		
		
		this.origAttNames = new String[sd.length];
		this.attnames    = new String [sd.length];
		String [] names = this.datainstances.getAttNames();	
		for(int i = 0; i < sdlen; i++){
			actuald = sd[i];
			this.origAttNames[i] = names[actuald];
		}		
		this.values = new float[n][sdlen];
		this.originalvals = new float[n][sdlen];	
		
		this.smoothedValues = new float[n][sdlen]; 
		this.smoothedOriginalvals = new float[n][sdlen]; 
		
		
		cancer = new double[n];
		population = new double[n];
		double tempvalues[][] = new double[sdlen][];	
		double tempOrigValues[][] = new double[sdlen][];
								
		double [] tempStdDev       =  new double [sdlen];	
		int[]normVariable = new int[sdlen];
		this.norVarIdx = new int[this.datainstances.getDimSize()];
		
		for (int d = 0; d < sdlen; d++){
			this.attnames[d] = this.origAttNames[d];
			normVariable[d] = this.popID-1;
			this.norVarIdx[sd[d]] = this.popID;
			// popID - 1 is -1 only when popID is 0, so popID = 1 always takes the rate branch.
			if(normVariable[d] != -1){ //have selected population variable for normalize
				this.attnames[d] = this.origAttNames[d] + "/" + this.datainstances.getAttNames()[normVariable[d]];	
				System.out.println(this.attnames[d]);
				tempvalues[d] = new double[n];
				
				
				for(int ins = 0; ins < n; ins++){
					double v1 = temp_unit_attri[ins][0];
					double v2 = temp_unit_attri[ins][1];
					cancer[ins] = v1;
					population[ins] = v2;
					double rate;
					// A NaN input yields a NaN rate, which later drops the unit; zero population
					// yields rate 0 instead of a division by zero.
					if((Double.isNaN(v1) || Double.isNaN(v2))){
						rate = Double.NaN;
					}else{
						if(Double.compare(v2, 0) == 0){
							rate = 0;								    				  
						}else 
							rate=v1/v2;
					}
					tempvalues[d][ins] = rate;
					
				}

				tempOrigValues[d] = new double[n];
				// The copy is kept as the raw rate, and tempvalues is read below as the normalized
				// value after normalizingData.
				System.arraycopy(tempvalues[d], 0, tempOrigValues[d], 0, n);								
				double []normalizingStdDev = this.datainstances.normalizingData(tempvalues[d]);
	    		// A null result shows an error dialog and returns before data_cells is rebuilt, so
	    		// the cells from any earlier call stay in place.
	    		if(normalizingStdDev == null){
					JOptionPane.showMessageDialog(null, "One of more set of normalized values should not be all equal. \nPlease reselect normalizing variables or reselect variables to normalize.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
	    		}
				tempStdDev[d] = normalizingStdDev[1];
			}				
		}

		this.data_cells = new BasicInstance[n];
		this.SmoothedDataCells = new BasicInstance[n];
				
		// Must follow the loop above, which fills the cancer and population arrays the smoother
		// reads.
		EmpiricalBayesSmoother();
        
        // Raw smoothed rates are copied before localEBSRate is passed to normalizingData. The copy
        // is read as the original values and localEBSRate as the normalized ones.
        double[] originalLocalEBSRate = new double[localEBSRate.length];
		System.arraycopy(localEBSRate, 0,originalLocalEBSRate , 0, localEBSRate.length); 
		datainstances.normalizingData(localEBSRate);
	
		int count = 0;
		boolean nullvalue = false;
	    this.ratetype = new boolean[sdlen];
	    this.rateDenominator = new float[sdlen];
	    boolean[] smoothedratetype = new boolean[sdlen];
	    float[] smoothedRateDenominator = new float[sdlen];
		// count advances only for rows with no NaN raw value, so kept rows are packed to the front
		// in input order.
		for(int ins = 0; ins < n; ins++){
			nullvalue = false;
			for(int dim = 0; dim < sdlen; dim++){
				double v ;
				double originalv ;			
				if(normVariable[dim] != -1){
					ratetype[dim] = true;
					smoothedratetype[dim] = false;
					v = tempvalues[dim][ins];
					originalv = tempOrigValues[dim][ins];
					this.rateDenominator[dim] = (float) temp_unit_attri[ins][1];
				}else{
					ratetype[dim] = false;
					smoothedratetype[dim] = false;
					actuald = sd[dim];
					v = instances[ins].getElement(actuald);//get normalized value
					originalv = instances[ins].getOriginalElementValue(actuald);//get raw value
				}
				if(Double.isNaN(originalv)){
					nullvalue = true;				
					break;
				}else {
					this.values[count][dim] = (float) v;
					this.originalvals[count][dim] = (float) originalv;					
				}				
				
					this.smoothedValues[count][dim] = (float) localEBSRate[ins];
					this.smoothedOriginalvals[count][dim] = (float) originalLocalEBSRate[ins];					

			}	
			if (!nullvalue){
				this.data_cells[count] = new BasicInstance(n-1, instances[ins].getId(), values[count], originalvals[count], this.ratetype, this.rateDenominator);
				//for smooth display
				this.SmoothedDataCells[count] = new BasicInstance(n-1, instances[ins].getId(), smoothedValues[count], smoothedOriginalvals[count], smoothedratetype, smoothedRateDenominator);
				count ++;}

		}
		
		
		// When rows were dropped, values and data_cells are trimmed to count entries.
		if(count < n){
			float temp [][] = new float[count][sdlen];
			System.arraycopy(this.values, 0, temp, 0, count);
			this.values = temp;	
			BasicInstance[] cells = new BasicInstance[count];
			System.arraycopy(this.data_cells, 0, cells, 0, count);
			this.data_cells = cells;		
		}		
		
	    this.dataentries = new DataEntries();
		this.dataentries.setVectors(values);
		
	}


	/**
	 * High-rate Poisson log likelihood ratio for a region with c cases and p people, out of C and
	 * P in total. When the inside rate exceeds the outside rate it is c·ln(c/p) +
	 * (C−c)·ln((C−c)/(P−p)) − C·ln(C/P), and 0 otherwise. For example, c = 30, p = 10000, C = 100,
	 * P = 100000 give about 15.4. An empty region yields 0/0 = NaN, the comparison fails, and 0 is
	 * returned.
	 */
	protected double cal_poisson_likelihood_ratio(int iObZ,int iObT,int iPopZ,int iPopT)
    {
    	double temp_lambda = 0.0;
    	
    	double temp_z_p = (0.0 + iObZ)/iPopZ;
		double temp_out_p = (0.0 + iObT - iObZ)/(iPopT - iPopZ);
		double temp_t_p = (0.0 + iObT)/iPopT;
		
		if (temp_z_p > temp_out_p)
		{
			temp_lambda = iObZ*Math.log(temp_z_p) + (iObT-iObZ)*Math.log(temp_out_p)- iObT*Math.log(temp_t_p);
		}
		
    	
		return temp_lambda;
    }
    
    /**
     * Low-rate Poisson counterpart, nonzero only when the inside rate is below the outside rate. A
     * region with 0 cases contributes 0 instead of 0·ln 0, which would be NaN.
     */
    protected double cal_low_poisson_likelihood_ratio(int iObZ,int iObT,int iPopZ,int iPopT)
    {
    	double temp_lambda = 0.0;
    	
    	double temp_z_p = (0.0 + iObZ)/iPopZ;
		double temp_out_p = (0.0 + iObT - iObZ)/(iPopT - iPopZ);
		double temp_t_p = (0.0 + iObT)/iPopT;
		
		if (temp_z_p < temp_out_p)
		{
			temp_lambda = (iObZ == 0 ? 0 : iObZ *Math.log(temp_z_p)) + (iObT-iObZ)*Math.log(temp_out_p)- iObT*Math.log(temp_t_p);
		}
		
    	
		return temp_lambda;
    }
    
    /**
     * High-rate Bernoulli log likelihood ratio, which adds the non-case terms (p−c)·ln(1−rate) for
     * inside, outside and total.
     */
    protected double cal_bernoulli_likelihood_ratio(int iObZ,int iObT,int iPopZ,int iPopT)
    {
    	double temp_lambda = 0.0;
    	
    	double temp_z_p = (0.0 + iObZ)/iPopZ;
		double temp_out_p = (0.0 + iObT - iObZ)/(iPopT - iPopZ);
		double temp_t_p = (0.0 + iObT)/iPopT;
		
		// When every person in the region is a case, the inside terms equal 0, so only the outside
		// and total terms are kept; this avoids 0·ln 0. An empty region (c = p = 0) also lands
		// here, and its outside rate equals the total rate, giving 0.
		if (iObZ >= iPopZ)
		{
			temp_lambda = (iObT-iObZ)*Math.log(temp_out_p) + (iPopT - iPopZ-(iObT - iObZ))*Math.log(1-temp_out_p) - iObT*Math.log(temp_t_p) - (iPopT - iObT)*Math.log(1-temp_t_p);
			
			return temp_lambda;
		}
		
		if (temp_z_p > temp_out_p)
		{
			temp_lambda = iObZ*Math.log(temp_z_p) + (iPopZ - iObZ)*Math.log(1-temp_z_p) + (iObT-iObZ)*Math.log(temp_out_p) + (iPopT - iPopZ-(iObT - iObZ))*Math.log(1-temp_out_p) - iObT*Math.log(temp_t_p) - (iPopT - iObT)*Math.log(1-temp_t_p);
			
		}
    	
		return temp_lambda;
    }
	
	
	 /**
	  * Low-rate Bernoulli counterpart, nonzero only when the inside rate is below the outside
	  * rate. Zero inside cases drop the c·ln term, as in the low Poisson case.
	  */
	 protected double cal_low_bernoulli_likelihood_ratio(int iObZ,int iObT,int iPopZ,int iPopT)
	    {
	    	double temp_lambda = 0.0;
	    	
	    	double temp_z_p = (0.0 + iObZ)/iPopZ;
			double temp_out_p = (0.0 + iObT - iObZ)/(iPopT - iPopZ);
			double temp_t_p = (0.0 + iObT)/iPopT;
			
			if (temp_z_p < temp_out_p)
			{
				temp_lambda = (iObZ == 0 ? 0 : iObZ*Math.log(temp_z_p)) + (iPopZ - iObZ)*Math.log(1-temp_z_p) + (iObT-iObZ)*Math.log(temp_out_p) + (iPopT - iPopZ-(iObT - iObZ))*Math.log(1-temp_out_p) - iObT*Math.log(temp_t_p) - (iPopT - iObT)*Math.log(1-temp_t_p);
				
			}
	    	
			return temp_lambda;
	    }
    
    /**
     * Returns the largest high and low Poisson ratios over the region rows, each starting from 0.
     */
    protected double[] max_per_region_likelihood_ration(double[][] temp_region_attri, int temp_total_caner, int temp_total_pop)
    {
    	double[] max_lambda = new double[]{0.0,0.0};
    	
    	double temp_lambda = 0.0;
    	
    	for (int i=0;i<temp_region_attri.length;i++)
    	{
    	    temp_lambda = cal_poisson_likelihood_ratio((int)temp_region_attri[i][0],temp_total_caner,(int)temp_region_attri[i][1],temp_total_pop);
    		
    		if (max_lambda[0] < temp_lambda)
    			max_lambda[0] =  temp_lambda;
    		
    		temp_lambda = cal_low_poisson_likelihood_ratio((int)temp_region_attri[i][0],temp_total_caner,(int)temp_region_attri[i][1],temp_total_pop);
    		
    		if (max_lambda[1] < temp_lambda)
    			max_lambda[1] =  temp_lambda;
 
    	}
    	
    	return max_lambda;
    }
    
    /**
     * Scores each region row with all four ratios in the column order stored in permutate_lambda,
     * so the observed and randomized values line up.
     */
    protected double[][] per_region_likelihood_ration(double[][] temp_region_attri, int temp_total_caner, int temp_total_pop)
    {
    	
    	double[][] temp_lambda = new double[temp_region_attri.length][4];
    	
    	
    	for (int i=0;i<temp_region_attri.length;i++)
    	{
    	    temp_lambda[i][0] = cal_poisson_likelihood_ratio((int)temp_region_attri[i][0],temp_total_caner,(int)temp_region_attri[i][1],temp_total_pop);
    		
    		
    		temp_lambda[i][1] = cal_low_poisson_likelihood_ratio((int)temp_region_attri[i][0],temp_total_caner,(int)temp_region_attri[i][1],temp_total_pop);
    		
    	
    		temp_lambda[i][2] = cal_bernoulli_likelihood_ratio((int)temp_region_attri[i][0],temp_total_caner,(int)temp_region_attri[i][1],temp_total_pop);
    		
    		
    		temp_lambda[i][3] = cal_low_bernoulli_likelihood_ratio((int)temp_region_attri[i][0],temp_total_caner,(int)temp_region_attri[i][1],temp_total_pop);
    		 
    	}
    	
    	return temp_lambda;
    }
	
    /**
     * Sorts the high Poisson ratios in ascending order and returns the 50 largest, largest first.
     * This needs at least 50 region rows, or get throws.
     */
    protected double[] test_per_region_likelihood_ration(double[][] temp_region_attri, int temp_total_caner, int temp_total_pop)
    {
    	
    	double[] max_lambda = new double[50];
    	
    	double temp_lambda = 0.0;
    	ArrayList<Double> temp_list = new ArrayList<Double>();
    	
    	for (int i=0;i<temp_region_attri.length;i++)
    	{
    	    temp_lambda = cal_poisson_likelihood_ratio((int)temp_region_attri[i][0],temp_total_caner,(int)temp_region_attri[i][1],temp_total_pop);
    		
    		temp_list.add(temp_lambda);
    		
    	}
    	
    	Collections.sort(temp_list);
    	
    	for (int i = 0;i < 50; i++)
    	{
    		max_lambda[i] = temp_list.get(temp_list.size() - i - 1);
    		
    	}
    	
    	return max_lambda;
    }
	
	
    /**
     * Sums cases and population per region id. For example, ids [0,1,0] with (2,100), (1,50),
     * (3,200) give region 0 = (5,300) and region 1 = (1,50). Ids must be in [0, num_region_id),
     * and rows for unused ids stay 0.
     */
    protected double[][] cal_region_attri(double[][]temp_unit_attri,int[] temp_region_id,int num_region_id)
    {
    	double[][] temp_region_attri = new double[num_region_id][2];
    	
    	for (int i = 0;i < temp_region_id.length;i++)
    	{
    		temp_region_attri[temp_region_id[i]][0] = temp_region_attri[temp_region_id[i]][0] + temp_unit_attri[i][0];
    		temp_region_attri[temp_region_id[i]][1] = temp_region_attri[temp_region_id[i]][1] + temp_unit_attri[i][1];
    		
    	}
    	
    	return temp_region_attri;
    	
    	
    }
	
	protected int[][] startRegionalization(Regionalization reg) 
	{
		
		//data: check which kind of data to use

		try {
			// soIdx decides which instances shape the tree and which are compared. For example, 0
			// puts smoothed instances in the cells but measures dissimilarity on raw rates.
			if (this.soIdx == 0) {
				this.dataBuildT = this.datausedSmoothed;//SS
				this.dataParitionT = this.dataused;//OO
					
			}
			else if (this.soIdx == 1)
			{

				this.dataBuildT = this.datausedSmoothed;
				this.dataParitionT = this.datausedSmoothed;
			}
			else if(this.soIdx == 2)
			{
				this.dataBuildT = this.dataused;
				this.dataParitionT = this.dataused;
			}
				
			else
				return null;
		} catch (Exception e1) {
			return null;
		}
		
		
		
		System.out.println("region pop > " + this.minpop
				+ "\n\tpop of the first 5 features:");
		
		// Prints the first five control populations, so at least five units are required.
		for (int i = 0; i < 5; i++) {
			System.out.println("\t" + this.controlpopulation[i]);
		}
		
		BasicCell[] cells = new BasicCell[dataParitionT.length];
		
		int[] dims = new int[dataParitionT[0].getNumOfDimensions()];
		
		//for multiple rate data
		boolean[] rateData = new boolean[dims.length];
		
		for (int i = 0; i < dims.length; i++)
		{
			dims [i] = i;
			// Only the first instance is checked; every instance is taken to share its rate
			// dimensions.
			if(this.dataParitionT[0].isRate(i))
				rateData[i] = true;
			else
				rateData[i] = false;
		}

		double[][] dataRowCol = new double[cells.length][dims.length];
		double[][] rateDenominatorColRow = new double[dims.length][];
		
	    for (int i = 0; i < this.dataParitionT.length; i++) {
			cells[i] = new BasicCell(i, dims, null, true);
			for(int k = 0; k < dims.length; k++){
				dataRowCol[i][k] = this.dataParitionT[i].getElement(k);
			}			
			// Each unit gets a cell indexed by its row, holding the build instance, while
			// dataRowCol takes the values from the partition instance.
			cells[i].addInstance(this.dataBuildT[i], false) ;
	    }
	    
	    for (int d = 0; d < dims.length; d++){
    		if(rateData[d]){
    			rateDenominatorColRow[d] = new double[this.dataParitionT.length];
    			for(int i = 0; i <  this.dataParitionT.length; i++){    			
    				// Rate dimensions get their per-unit denominators, so that measure can weight
    				// rates by them; other dimensions stay null.
    				rateDenominatorColRow[d][i] =this.dataParitionT[i].getWeight(d);
    			}
    		}
    	}
		this.measure.setData(dataRowCol, null, rateDenominatorColRow);
        
		// A static setting, so it applies to every tree built afterwards, not just this one.
		TreePartitionNodeFTArt.stoppingRule = 1;

		TreePartitionFTArt tr = new TreePartitionFTArt(cells, 
				null, this.contiguity, reg,
				measure, this.controlpopulation, minpop, this.maxNumOfRegions,
				false, 0, true, output);
		
		// One row per unit and one column per level. setData treats the last column as the region
		// ids and sizes its region arrays by the column count.
		int[][] regionalizationResult = tr.getResult();

		this.measureReduction = tr.getMeasureReduction();

		return regionalizationResult;
	}	
}
