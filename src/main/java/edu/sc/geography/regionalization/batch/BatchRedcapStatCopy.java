/*
 * Runs a batch permutation test for spatial clusters of one count variable at a time, measured
 * against a population column, using a shapefile, a contiguity file and a CSV table. setData loads
 * the geometry, IDs and instances and fixes the run parameters. For each variable column it then
 * calls startRegionalization and saveRegionalizationResult. startRegionalization redistributes the
 * cases at random repeatTime times, regionalizes each random set and keeps the largest region
 * likelihood ratio per run; it then regionalizes the observed data and turns each region's ratio
 * into a p-value against those maxima. Most working data passes between the methods through
 * fields, so they must run in this order.
 */
package edu.sc.geography.regionalization.batch;

import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.regionalization.ALKDynamicRegionalization;
import edu.sc.geography.regionalization.CLKDynamicRegionalization;
import edu.sc.geography.regionalization.EmpiricalBayesSmoother;
import edu.sc.geography.regionalization.KernelSmoother;
import edu.sc.geography.regionalization.LLRRegionalization;
import edu.sc.geography.regionalization.MSTDynamicRegionalization;
import edu.sc.geography.regionalization.MSTStaticRegionalization;
import edu.sc.geography.regionalization.MeasureMV_LLR;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.regionalization.TreePartitionFTArtHutest;
import edu.sc.geography.regionalization.TreePartitionNodeFTArtHutest;
import edu.sc.geography.regionalization.WARDRegionalization;
import edu.sc.geography.regionalization.WeightedRandomGenerator;
import edu.sc.geography.regionalization.calNeighbor;
import edu.sc.geography.regionalization.likelihoodRate;
import edu.sc.geography.regionalization.mv.MeasureMV;
import edu.sc.geography.regionalization.mv.MeasureMV_SSD;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.awt.Shape;
import java.awt.geom.Area;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

@SuppressWarnings({"unchecked", "unused"})
public class BatchRedcapStatCopy{
	
	// Output sink handed to every TreePartitionFTArtHutest built in startRegionalization.
	protected SystemOutputNonstatic output = new SystemOutputNonstatic();
	/**
	 * the available regionalization methods
	 * 0 WARDRegionalization
	 * 1 ALKDynamicRegionalization
	 * 2 CLKDynamicRegionalization
	 * 3 MSTDynamicRegionalization
	 * 4 MSTStaticRegionalization
	 * 5 LLRRegionalization
	 */
	private Regionalization regMethods[] = {
			new WARDRegionalization(),
			new ALKDynamicRegionalization(),
	        new CLKDynamicRegionalization(),
	        new MSTDynamicRegionalization(),
	        new MSTStaticRegionalization(),
	        new LLRRegionalization()};
	
	// One Hashtable per instance, filled by RegUtil.readCCMatrix and keyed through shapeIDtoIndex;
	// shared by the neighbor search, the LLR measure and the tree partition.
	private Hashtable[] contiguity;
	private ShapeFile shp;
	private Shape[] shapes;
	// Polygon centroids computed from the Area form of each shape; used by calNeighbor and by the
	// kernel weights.
	private double[][] centroids;
	// Maps the ID in the first CSV column to its row index; the contiguity reader uses it to place
	// neighbors.
	private HashMap<String, Integer> shapeIDtoIndex;
	private String[] shapeIDs;
	private DataSetByInstances datainstances;
	private InstanceData[] instances;
	// Per-unit population from column popID; used in the neighbor search and, as a one-column
	// copy, as the control population of each tree partition.
	private double[] controlpopulation;
	// FOR CANCER
	private int selVar[];
    // Both entries are popID and only index 0 is read, so every dimension uses the same population
    // column.
    private int selNor[];
    // Number of random runs; it sizes permutate_lambda and is the denominator term of each
    // p-value.
    private int repeatTime;
    // CSV column of the current count variable; output file names show it minus 2.
    private int seletedCancer;
    private int popID;
    // Smoothing choice: 1 local empirical Bayes, 2 kernel, anything else raw rates.
    private int smID;
    // 0 scores regions for high rates, 1 for low rates.
    private int hlIdx;
    // Regions whose population is above this percentage of the total population get a ratio of 0.
    private int maxSizePercentage;
    // Observed counts per unit; every one of the sdlen columns holds the same variable.
    private double [][] temp_unit_var;
    private double [][] temp_unit_nor;
    // Totals per dimension, cast to int after each addition, so fractions are dropped step by
    // step.
    private int [] temp_total_var;
    private int [] temp_total_nor;
    // Counts of the current run: the observed counts at first, then a random redistribution each
    // repetition.
    private double [][] unit_var_used;
    private double [][] unit_nor_used;
    private int n;
    // Number of dimensions; 2 here, and both carry the same variable and population.
    private int sdlen;
    // 1 scans the regions of every tree level for the run maximum; 0 scans only the last level.
    private int bottom_flag;
    private double smoothMinPop;
    // One-element array passed to the tree partition as the minimum region population.
    private double[] minpop = {0.0};
    private double[][] region_attri;
    // Passed to the tree partition as the number of regions to build.
    private int maxNumOfRegions;
    // Per unit, the p-value of its region at each level, then a last column with the minimum over
    // levels.
    private double [][] unit_p_value;
    private Regionalization regMethod;
    private float[]selWeight;
   
    // Instances the tree is built from; the smoothed ones when smID > 0, otherwise the same as
    // dataPartitionT.
    protected BasicInstance[] dataBuildT;
    protected BasicInstance[] dataPartitionT;
    protected BasicInstance[] temp_dataused;
    protected BasicInstance[] temp_datausedSmoothed;
    // Row i holds unit i's region index at each level; column j is a level with j+1 regions, as
    // cal_region_attri is called with j+1.
    protected int[][] regionalizationResult;


    // Levels 1..L written to the result CSV, one column each.
    private Integer[] selectedLevels;
	
	protected MeasureMV measure;
	 
	protected double [] area;
	
	protected double [] perimeter;
	
	 // Largest region ratio found in each random run; the null distribution for the p-values.
	 protected double permutate_lambda [];
	 
	 private KernelSmoother ks;
	 
	// Neighbor lists from calNeighbor, used by both smoothers.
	private int[][] neighbor;
	// True until the first random run ends; the measure object is created and given area,
	// perimeter and contiguity only while this holds, and later runs reuse it.
	private boolean firstLoop;
	// Integer populations indexed [dimension][unit], used as sampling weights for random cases.
	int[][] weight;
	double[][] unit_attri_used;
	// Indexed [dimension][unit]; holds the weights of each rate dimension, null rows for other
	// dimensions.
	double[][] rateDenominatorColRow;
	BasicCell[] cells;
	BasicInstance[] data_cells;
	BasicInstance[] SmoothedDataCells;
	
	float[][] values; 
	float[][] originalvals;
	float[][] smoothedValues;
	float[][] smoothedOriginalvals;
	double[][] cancer;
	double[][] population;
	double[][] tempvalues;
	double[][] tempOrigValues;
	double[][] originalSmoothRate;
	double[][] normalizedSmoothRate;
	double[][] temp_region_attri;
    private int[] temp_whole_cancer_id;
    private int[] temp_cancer;
    double [][] cumu_weight;
    // Population minus cases per unit, filled and used only by random option 3.
    double [][] unit_no_cancer;
    private int measureIdx;
    private String filename;
    // Values handed to the measure, indexed [unit][dimension].
    double [][] dataRowCol;

	public BatchRedcapStatCopy() {
	    super();
	}
	
	// Entry point: builds one instance and runs the whole batch through setData.
	public static void main (String args[])
	{
		BatchRedcapStatCopy batchReg  = new BatchRedcapStatCopy();
		
		
		batchReg.setData();
	}
	// Loads the data, sets the parameters, then tests each variable column in turn and writes its
	// results.
	protected void setData()
	{
	    ReadCSVFile csv=null;
	    String csvFile;
		String contiguityFilePath;
	    filename = "C:/_DATA/CancerData/SatScan/NorthEasternUS.shp";
	    contiguityFilePath = "C:/_DATA/CancerData/SatScan/NortheeaternUS_re_contiguity.ctg";
	    csvFile = "C:/_DATA/CancerData/SatScan/own/temp_6000.csv";
		
	    // If the shapefile cannot be read the stack trace is printed and nothing else runs.
	    try {
            this.shp = new ShapeFile(filename);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Polygons are read again through MapUtil and turned into Area objects so their centroids
        // can be computed.
        shapes = MapUtil.createPolygons(filename);
        Area[] shapesAsArea = new Area[shapes.length];
        for (int i=0; i<shapes.length; i++)
            shapesAsArea[i] = new Area(shapes[i]);
       
        this.centroids = MapUtil.getCentroids(shapesAsArea);
        this.area = MapUtil.calculateArea(shp);
        this.perimeter = MapUtil.calculateArea(shp);
        csv = new ReadCSVFile(csvFile, true);
	    System.out.println(csv.rowCount + " rows and "+csv.colCount+" columns");
	    // put row order of CSVFile into Hashtable for retrieval via ID
	    this.shapeIDtoIndex = new HashMap<String, Integer>();
	    this.shapeIDs = new String[csv.rowCount];
	    for (int i=0; i<csv.rowCount; i++) {
		    // A repeated ID ends setData here, so no variable is processed.
		    if (this.shapeIDtoIndex.containsKey(csv.values[i][0])) {
		    	// this ID was found before!
		    	return;
		    } 
		    this.shapeIDtoIndex.put(csv.values[i][0], new Integer(i));
		    shapeIDs[i] = csv.values[i][0];
	    }
	    datainstances = csv.getDataSetByInstances();
	    // The raw string table is not needed once the instance dataset exists.
	    csv.values = null;
	    csv = null;
	    // Sized to the instance count and filled from the contiguity file through the ID-to-row
	    // map.
	    this.contiguity = new Hashtable[this.datainstances.getInstSize()];
	    RegUtil.readCCMatrix( this.contiguity, contiguityFilePath, this.shapeIDtoIndex );
		 n =  datainstances.getInstSize();
		 instances = datainstances.getInstances();
		 controlpopulation = new double[n];
		 // Placeholder values; the loop below replaces each one with the population column.
		 java.util.Arrays.fill(controlpopulation, 1.0d);
		 
		 // Run parameters: population column 1, high-rate clusters, 99 random runs, two identical
		 // dimensions, empirical Bayes smoothing, LLR measure, every level scanned.
		 popID = 1;
		 hlIdx = 0;// 0: high 1: low
		 repeatTime  = 99;
		 sdlen = 2;
		 smID = 1;// 1: empirical bayes 2: kernel smoother other: original data
	     maxSizePercentage = 50;
	     measureIdx = 1; // 0: sum of squared deviations 1: LLR
	     bottom_flag = 1;
	     // Minimum region population of 300000 used by every tree partition.
	     minpop[0] = 300000d;	
	     smoothMinPop = 0;
	     maxNumOfRegions = 100;
		// Index 5 of regMethods is the LLRRegionalization instance.
		regMethod = regMethods[5];
		boolean kFixed = false;
		String kernelFunction = "gaussian";
		// Multiplies each dimension's value and smoothed value when instances are built; originals
		// stay unscaled.
		selWeight = new float[]{1,1};// weight for variables. first is cancer
        
	    temp_unit_var = new double [n][sdlen];
	    temp_unit_nor = new double [n][sdlen];
	    unit_var_used = new double [n][sdlen];
	    unit_nor_used = new double [n][sdlen];
	    permutate_lambda = new double [repeatTime];
	    cumu_weight = new double [n][sdlen];
		unit_no_cancer = new double [n][sdlen];
		 //For Normal 
        selNor =new int[]{popID , popID};
		    for (int i = 0; i < n; i++) {
		    	controlpopulation[i] = instances[i].getOriginalElementValue(selNor[0]);
		       
		    }
		    // Both smoothers need neighbor lists; the kernel smoother also gets kernel weights
		    // from a zero-filled bandwidth array with kFixed false.
		    if (smID == 1)//Local Empirical Bayesian Estimate
		    {
		    	calNeighbor calN = new calNeighbor(controlpopulation, smoothMinPop, contiguity, centroids);
		    	this.neighbor = calN.getNeighbor();
		    } else if (smID == 2) //Kernel smoother
		    {
		    	calNeighbor calN = new calNeighbor(controlpopulation, smoothMinPop, contiguity, centroids);
		    	this.neighbor = calN.getNeighbor();
		    
		    	
		    	ks = new KernelSmoother(neighbor);
		    	double[] bandwidth = new double[neighbor.length];
		    	ks.kernel_weight(bandwidth, kFixed, neighbor,
		    			kernelFunction, centroids);
		    	
		    }
		    //select the required normal value according to the selected population 
	          for (int i = 0; i < n; i++) {
	        	 // Every dimension gets the same population value, so the two columns stay equal.
	        	 for (int dim=0; dim<sdlen; dim++) {
	        		 temp_unit_nor[i][dim] = instances[i].getOriginalElementValue(selNor[0]);
	        	 }
	          }
	          temp_total_nor = new int [sdlen];
	          for (int i = 0; i < n; i++) {
	        	  for (int dim=0; dim<sdlen; dim++) {
	        		  // Because of the int cast, populations 2.5 and 2.5 give (int)2.5 = 2 and
	        		  // then (int)4.5 = 4, not 5.
	        		  temp_total_nor[dim] = (int)(temp_total_nor[dim] + temp_unit_nor[i][dim]);
	        	  }
	          }
	    
	       //select 1 variable at a time 
	    for (int p = 517; p > 481; p--) {//NorthEasternUS.shp
	        seletedCancer = p + 2;
	        {
	            selVar =new int[]{seletedCancer , seletedCancer};
	              //select the ith cancer type variable 
	              for (int i = 0; i < n; i++) {
	            	  for (int dim=0; dim<sdlen; dim++) {
	            		  // Both dimensions again get the same count, the column selVar[0].
	            		  temp_unit_var[i][dim] = instances[i].getOriginalElementValue(selVar[0]);
	            	  }
	              }
	              
	              temp_total_var = new int [sdlen];
	              for (int i = 0; i < n; i++) {
	            	  for (int dim=0; dim<sdlen; dim++) {
	            		  // Total cases of this variable; random option 1 draws exactly this many
	            		  // cases per run.
	            		  temp_total_var[dim] = (int)(temp_total_var[dim] + temp_unit_var[i][dim]);
	            	  }
	              }
	              
	              //this function not suit for all 2 variables. 
	             // only suit for just one cancer cases 
	              startRegionalization();
	              saveRegionalizationResult(regionalizationResult,unit_p_value);
	        }
	    }
	    System.out.println("DONE!!!");
	}
	// Writes the p-value table and the per-level region table for the current variable.
	protected void saveRegionalizationResult(int[][] results, double[][] p_value) {
		String suffix = "_result";
		String so_method = "";
		if (smID==1) {
			so_method = "EBS";
		} else if (smID==2) {
			so_method = "KERNEL";
		} else if (smID==0) {
			so_method = "OO";
		}
		String highString = "";
		if (hlIdx== 0) {
			highString = "high";
		} else if(hlIdx==1) {
			highString = "low";
		}
		
		// For example, p = 517 gives seletedCancer 519, and the name becomes the method's
		// toString, then "_EBS_high_517.csv".
		suffix = regMethod.toString() + "_" + so_method + "_"+ highString + "_"+ new DecimalFormat("#0.#").format(seletedCancer-2) + ".csv";
    	// The first column holds the unit ID and each other column one selected level.
    	String[] colnames = new String[this.selectedLevels.length+1];
    	String[] rownames = new String[results.length];
    	// consider selected levels
    	colnames[0] = "ObjectID";
    	for (int i=1; i<colnames.length; i++)
    		colnames[i] = "regions"+this.selectedLevels[i-1];
        for (int i=0; i<rownames.length; i++)
        	rownames[i] = this.shapeIDs[i] + "";
        int[][] selectedResults = new int[results.length][this.selectedLevels.length];
        for (int i=0; i<results.length; i++) {
        	for (int j=0; j<this.selectedLevels.length; j++) {
        		// Levels are numbered from 1, while result columns start at 0.
        		selectedResults[i][j] = results[i][this.selectedLevels[j]-1];
        	}
        }
        
        String filename = "C:/_DATA/CancerData/SatScan/own/old/temp_6000/"+"LLR/"+suffix;
        
        // The p-value file takes the same base name with "_pvalue" added.
        savePvalue(p_value, filename);
        
        // 46 is the character code of '.'; the suffix already ends in ".csv", so the name stays
        // the same.
        int idx = filename.lastIndexOf(46);
        if (idx==-1)
        	filename += ".csv";
        else
        	filename = filename.substring(0, idx)+".csv";
        ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);
        
	}
	// Writes one row per unit, named by its index, with one column per level and a last "Min"
	// column.
	protected void savePvalue(double[][] results, String filename) {
		// "x.csv" becomes "x_pvalue.csv"; a name with no dot just gets "_pvalue.csv" appended.
		int idx = filename.lastIndexOf(46);
        if (idx==-1)
        	filename += "_pvalue.csv";
        else
        	filename = filename.substring(0, idx)+"_pvalue.csv";
		String[] colnames = new String[results[0].length+1];
		String[] rownames = new String[results.length];
		colnames[0] = "RegionID";
		// With L levels there are L+2 names: RegionID, Reg_1..Reg_L, then Min, set after the loop.
		for (int i=1; i < colnames.length-1; i++)
			colnames[i] = "Reg_"+Integer.toString(i);
		for (int i=0; i<rownames.length; i++)
			rownames[i] = "" + Integer.toString(i);
		colnames[colnames.length-1] = "Min";
		ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
		
	}
	
	// Runs the permutation test for the current variable, then regionalizes the observed data and
	// derives p-values for every unit and level.
	protected void startRegionalization(){
	     // Set again for each variable, so the first run builds a new measure.
	     firstLoop = true;
	     for (int i = 0; i < n; i++){
    		  for (int dim=0; dim<sdlen; dim++) {
    			  // Start each variable from the observed counts and populations.
    			  unit_var_used [i][dim] = temp_unit_var[i][dim];
    			  unit_nor_used [i][dim] = temp_unit_nor[i][dim];
    			  }
    	  		}
	     // Picks the null model: 0 shuffles units, 1 draws each case at random with weight by unit
	     // population, 2 gives each person a case at the overall rate, 3 swaps case and non-case
	     // labels.
	     int random_option = 1;
	    int[] region_id = new int[n];
	    
	    likelihoodRate LLR = new likelihoodRate();
	    ArrayList<Integer> temp_list = new ArrayList<Integer>();
	    
	    weight = new int [temp_unit_var[0].length][n];
	    cumu_weight = new double [n][temp_unit_var[0].length];
		unit_no_cancer = new double [n][temp_unit_var[0].length];
		
		 if (random_option == 0) {
	    	 for (int i=0; i<n; i++) {
	    		 temp_list.add(i); 
	    	 }
	     } else if (random_option == 1 ) {
	    	 for (int i=0; i<n; i++) {
	    		 for (int dim=0; dim<sdlen; dim++){ 
	    			 // Populations become int weights, so any fractional part is dropped.
	    			 weight[dim][i] = (int) temp_unit_nor[i][dim]; 
	    	}
	     }
	    	 
	     } else if (random_option==2) { 
	    	 double [] temp_weight = new double [temp_unit_var[0].length]; 
	    	 for (int i=0; i<n; i++) { 
	    		for (int dim=0; dim<sdlen; dim++){
	    		 	temp_weight[dim] = temp_weight[dim] + temp_unit_var[i][dim]; 
	    		 	cumu_weight[i][dim]= temp_weight[dim];
	    		 	} 
	    		} 
	    	 } else if (random_option==3) {   
	    	 	for (int i=0; i<n; i++){ 
	    	 		for (int dim=0; dim<sdlen; dim++) {   	    
	    	 			unit_no_cancer[i][dim]= temp_unit_nor[i][dim]-temp_unit_var[i][dim];   
	    	 			}   	  
	    	 		} 
	    		 }   
	    	   	 
	       double [] total_rate = new double [sdlen];
	    	 
	      for (int dim=0; dim<sdlen; dim++){ 
	    	  
	    	  // Overall rate used by option 2; 500 cases in a population of 1,000,000 gives
	    	  // 0.0005.
	    	  total_rate[dim]=(temp_total_var[dim]+0d)/temp_total_nor[dim];} 

	    	 Random rand = new Random();
	    	 // Built from the dimension-0 weights; each getNext result indexes a unit, as the
	    	 // counting below uses it.
	    	 WeightedRandomGenerator x = new WeightedRandomGenerator(weight[0]);
	    	 double temp_sum = 0;
	    	
	    	 // Random counts indexed [unit][run]; filled by options 1 and 3.
	    	 double [][] randomCancer = new double [n][repeatTime];
	    	 for (int rep = 0; rep < repeatTime; rep++) {
	             System.out.println("\n============================");
	             System.out.println("Repeat #" + Integer.toString(rep+1));
	             System.out.println("============================\n");
	             
	            
			
	             if (random_option==0) {
	            	 // Units take the counts and populations of a shuffled unit, so both move
	            	 // together.
	            	 Collections.shuffle(temp_list); 
	            	 for (int k=0; k< temp_list.size(); k++) { 
	            		int value = temp_list.get(k).intValue(); for (int dim=0; dim<sdlen; dim++){
	            			unit_var_used[k][dim]=temp_unit_var[value][dim];
	            			unit_nor_used[k][dim]=temp_unit_nor[value][dim];
	            			
	            		} 
	            	 } 
	            	 } else if (random_option==1) {
	            		 for (int dim=0; dim<1; dim++){ 
	            			 int[] temp_cancer = new int [n]; 
	            			 // Exactly the observed total is drawn, so each random run keeps the
	            			 // observed case total.
	            			 for (int k=0; k<temp_total_var[dim]; k++) {   
	            				 int temp = x.getNext();    
	            				 temp_cancer[temp]++; }
	            			 
	            			 for (int k=0; k<temp_cancer.length; k++)     
	            				{ 
	            				 	unit_var_used[k][dim] = temp_cancer[k]; 
	            				 	randomCancer[k][rep] = (double) temp_cancer[k];
	            				} 
	            			 }
	            		 	for (int k=0; k < n; k++){   
	            		 			// The second dimension mirrors the first, as in the observed
	            		 			// data.
	            		 			unit_var_used[k][1] = unit_var_used[k][0];   
	            		 			}   
	            		 }
	            	 
	             	 else if(random_option==2) {
	            		   for (int dim=0; dim<1; dim++){   
	            			  int[] temp_cancer = new int [n];   
	            			  for (int k=0; k<n; k++) {    
	            				  // One Bernoulli trial per person; the total varies by run, so
	            				  // temp_total_var is replaced with the new sum.
	            				  for (int p=0; p<temp_unit_nor[k][dim]; p++){     
	            					  double temp_value = rand.nextDouble();     
	            					  if (temp_value < total_rate[dim]) temp_cancer[k]++;
	            					  } 
	            				  }   
	            			  for (int k=0; k<temp_cancer.length; k++) { 
	            				  unit_var_used[k][dim] = temp_cancer[k]; 
	            				  }     
	            			  temp_sum = 0;   
	            			  for (int k=0; k<temp_cancer.length; k++) {   
	            				  temp_sum = temp_sum + temp_cancer[k];
	            				  }   
	            			  temp_total_var[dim] = (int)temp_sum; 
	            			  }    
	            		   for (int k=0; k<n; k++) {    
	            			   unit_var_used[k][1] = unit_var_used[k][0]; 
	            			   }  
	            		   temp_total_var[1] = temp_total_var[0];
	            		   
	            		   } else if (random_option==3) { 
	            			   for (int dim=0; dim<1; dim++){
	            				   // Builds one slot per case and one per non-case, each holding
	            				   // its unit index.
	            				   int [] temp_cancer_id = new int [temp_total_var[dim]]; 
	            				   int []temp_no_caner_id = new int [temp_total_nor[dim]-temp_total_var[dim]]; 
	            				   int id = 0;
	            				   for (int k = 0; k<n; k++){  
	            					   for (int p =0; p<temp_unit_var[k][dim]; p++) {    
	            						   temp_cancer_id[id] = k; 
	            						   id++; 
	            						   }  
	            					   } 
	            				   id = 0;   
	            				   for (int k=0;k<n;k++){
	            					   for (int p=0;p < unit_no_cancer[k][dim]; p++){    
	            						   temp_no_caner_id[id]=k;    
	            						   id++;   
	            						   }   
	            					   }   
	            				   // Three swaps per case between a random case slot and a random
	            				   // non-case slot; the case total stays fixed.
	            				   for (int k=0; k<(temp_total_var[dim])*3; k++) {    
	            					   int random_a = (int)(rand.nextDouble()*temp_total_var[dim]);    
	            					   int random_b = (int)(rand.nextDouble()*(temp_total_nor[dim]- temp_total_var[dim]));    
	            					   int temp_value = temp_cancer_id[random_a];    
	            					   temp_cancer_id[random_a] = temp_no_caner_id[random_b];    
	            					   temp_no_caner_id[random_b] = temp_value;   
	            					   } 
	            				   int[] temp_cancer= new int [n];   
	            				   	for (int k=0; k<temp_cancer_id.length; k++){    
	            				   		temp_cancer[temp_cancer_id[k]]++;   }   
	            				   	for (int k=0; k<temp_cancer.length; k++){    
	            				   		unit_var_used[k][dim] = temp_cancer[k]; 
	            				   		randomCancer[k][rep] = (double) temp_cancer[k];   
	            				   		}  
	            				   } 
	            			   for(int k=0;k<n;k++){
	            				   unit_var_used[k][1] = unit_var_used[k][0];   
	            				   } 
	            			   
	            			   }   
	             
	          
	             // Builds temp_dataused and temp_datausedSmoothed from this run's counts; the
	             // regionalization below reads those fields.
	             tempBasicInstanceGenearte(unit_var_used,unit_nor_used,selWeight);
	            regionalizationResult = startRegionalization(regMethod, temp_dataused, temp_datausedSmoothed);

	             
	             // we take out the best from all levels
				double temp_max_lambda  = 0;
				
				// Column 0 holds cases and column 1 population, the layout cal_region_attri and
				// the ratio methods expect.
				unit_attri_used = new double [n][2];
				for (int i=0; i<n; i++) {
					unit_attri_used[i][0]= unit_var_used[i][0]; // the first column is always cancer data
			      	unit_attri_used[i][1]= unit_nor_used[i][0];
		      	}
				if (bottom_flag==0) {
					// Only the last level, which has reg regions, is scored.
					int reg = regionalizationResult[0].length;
					 for (int j=0; j<n; j++) {
			        	region_id[j] = regionalizationResult[j][reg-1];
			         }
					region_attri = cal_region_attri(unit_attri_used, region_id, reg);
					double[] temp_lambda= new double[region_attri.length];
					if (hlIdx == 0) {
						temp_lambda =  LLR.per_region_high_likelihood_ratio(region_attri,
								temp_total_var[0], temp_total_nor[0]);
					} else if(hlIdx == 1){
						temp_lambda =  LLR.per_region_low_likelihood_ratio(region_attri,
								temp_total_var[0], temp_total_nor[0] );
					}
					for (int j=0; j<temp_lambda.length; j++) {
						// do not consider the hottest spot whose population is large than (max_size*total population/100)
						if (region_attri[j][1] > (maxSizePercentage * (long) temp_total_nor[0]/100) ) temp_lambda[j] = 0;
					}
					for (int j=0; j<temp_lambda.length; j++) {
						// Starting at 0 with >= means a run maximum is never below 0.
						if (temp_lambda [j]>= temp_max_lambda) temp_max_lambda = temp_lambda[j];
					}
				}
	             
				if (bottom_flag==1) {
					
					// Level reg holds reg+1 regions, so region indices run from 0 to reg.
					for (int reg=0; reg < regionalizationResult[0].length; reg++) {
			            
			        	 for (int j=0; j<n; j++) {
			        		int index = regionalizationResult[j][reg];
			        		region_id[j] =index;
			        	 }
			        	 region_attri = cal_region_attri(unit_attri_used, region_id, reg+1);
			            double[] temp_lambda= new double[region_attri.length];
			    
			            if (hlIdx == 0) {
			            	temp_lambda = LLR.per_region_high_likelihood_ratio(region_attri,
			                       temp_total_var[0] , temp_total_nor[0] );
			            } else if(hlIdx == 1) {
			               	temp_lambda = LLR.per_region_low_likelihood_ratio(region_attri,
			                        temp_total_var[0], temp_total_nor[0] );
			            }
	
			            for (int j=0; j<temp_lambda.length; j++) {
							// do not consider the hottest spot whose population is large than (max_size*total population/100)
			            	if (region_attri[j][1] > (maxSizePercentage * (long) temp_total_nor[0]/100) ) temp_lambda[j] = 0; }
			            
						 for (int j=0; j<temp_lambda.length; j++) {
			                 if (temp_lambda [j]>= temp_max_lambda) temp_max_lambda = temp_lambda[j];
			            }
			        }
			     }
				
			      // The best ratio over all scanned levels and regions is this run's statistic.
			      permutate_lambda[rep] = temp_max_lambda; 
			      // Later runs and the observed run below reuse the measure made in the first run.
			      firstLoop = false;
	    	}
			  // for p-value
	    	unit_attri_used = new double[n][2];
	    	for (int i = 0; i < n; i++) {
				unit_attri_used[i][0] = temp_unit_var[i][0];
				unit_attri_used[i][1] = temp_unit_nor[i][0];
			}
	    	
	    	// Rebuilds the instances from the observed data before the final regionalization.
	    	tempBasicInstanceGenearte(temp_unit_var, temp_unit_nor, selWeight);
			regionalizationResult = startRegionalization(regMethod, temp_dataused, temp_datausedSmoothed);
			int region_figure=0;
			int region_length = regionalizationResult[0].length;
			
			// Unit level p value of each region.
			unit_p_value = new double[n][region_length+1];
		
			for (region_figure = 0; region_figure < region_length; region_figure++) {
		        for (int i = 0; i < n; i++) {
		            int index = regionalizationResult[i][region_figure];
		            region_id[i] = index;
		         }
        	region_attri = cal_region_attri(unit_attri_used, region_id, region_figure+1);
        	// One ratio per region at this level; the level has region_figure+1 regions.
        	double[] region_lambda= new double[region_figure+1];
            if (hlIdx == 0) {
            	// Each region's ratio uses its cases and population against the study totals.
            	for (int i = 0; i < region_lambda.length; i++)
            		region_lambda[i] = LLR.cal_poisson_likelihood_ratio(region_attri[i][0], temp_total_var[0],
            				region_attri[i][1], temp_total_nor[0]);
            } else if(hlIdx == 1) {
            	for (int i = 0; i < region_lambda.length; i++)
                	region_lambda[i] = LLR.cal_low_poisson_likelihood_ratio(region_attri[i][0], temp_total_var[0],
                				region_attri[i][1], temp_total_nor[0]);
                }
            // do not consider the hottest spot whose population is large than (max_size*total population/100)
            for (int j=0; j<region_lambda.length; j++) {
                if (region_attri[j][1] > maxSizePercentage * (long) temp_total_nor[0]/100) region_lambda[j] = 0;}
			
			// count the permutation runs whose maximum lambda reaches this region's lambda
            int[] region_lambda_count = new int[region_lambda.length];

            for (int i=0; i<region_lambda.length; i++) {
            	for(int j=0; j<permutate_lambda.length; j++) {
            		// Permutation maxima equal to the region's lambda are counted too.
            		if(region_lambda[i] <= permutate_lambda[j]) {
            			region_lambda_count[i]++;
            		}
            	}
            }
            
            double[] p_value = new double[region_lambda.length];
            for(int i=0; i< region_lambda.length; i++) {
            	// The p-value is (count+1)/(repeatTime+1), the observed run counted too. With 99 runs
            	// it runs from 0.01 to 1 in steps of 0.01; for example, 4 such maxima give 0.05.
            	p_value[i] = (region_lambda_count[i] + 1.0)/(repeatTime+1.0);
            	
            }
            // Every unit takes the p-value of its region at this level.
            for (int i = 0 ; i <n ; i++) {
            	int temp_value = region_id[i];
            	unit_p_value[i][region_figure] = p_value[temp_value];
            	
            }
			}// end for each region id; 
            // minimum p value over all levels
            for (int i=0; i<n; i++) {
            	// p-values never exceed 1, so starting at 1 yields the smallest value over all
            	// levels.
            	double temp_min = 1;
            	for (region_figure = 0; region_figure < region_length; region_figure++) {
            		if (unit_p_value[i][region_figure] < temp_min) 
            			temp_min = unit_p_value[i][region_figure];
            	}
            	unit_p_value[i][region_length] = temp_min;
            }
            
        //TODO: output the final selected levels 
			this.selectedLevels = new Integer[this.regionalizationResult[0].length];
			// All levels are kept, numbered 1 to the number of result columns.
			for (int i=0; i<this.regionalizationResult[0].length; i++)
				this.selectedLevels[i] = i+1;
       }
	
	// Builds cells and the measure from the given instances and returns the region index of each
	// unit at each tree level, or null for an unknown measureIdx.
	protected int[][] startRegionalization(Regionalization reg, BasicInstance[] temp_dataused,
			BasicInstance[] temp_datausedSmoothed) {
		
		// With smoothing the tree is built on smoothed values but the cells are partitioned on raw
		// ones.
		if (smID > 0) {
			this.dataBuildT = temp_datausedSmoothed;
			this.dataPartitionT = temp_dataused;
		} else {
			this.dataBuildT = temp_dataused;
			this.dataPartitionT = temp_dataused;
		}
		
		
		/*
		 * output the minimum region population and 
		 * the control population of the first 5 features
		 */
		System.out.println("region pop > " + minpop[0] + 
				"\n\tpop of the first 5 features:");
		 // Needs at least five units, or this loop throws.
		 for (int i=0; i<5; i++) 
			 System.out.println("\t"+ controlpopulation[i]);
		
		
		
		/*
		 * create BasicCell (no neighbor) from 
		 * dataToBuild and dataToPartition
		 */
		this.cells = new BasicCell[dataPartitionT.length];
		// The dimensions and which of them are rates come from the first instance.
		int[] dims = new int[dataPartitionT[0].getNumOfDimensions()];
		boolean[] rateData = new boolean[dims.length];
		for (int i=0; i<dims.length; i++) {
			dims[i] = i;
			if (dataPartitionT[0].isRate(i))
				rateData[i] = true;
			else
				rateData[i] = false;
		}
		dataRowCol = new double [cells.length][dims.length];
		this.rateDenominatorColRow = new double[dims.length][];
		for (int i=0; i<dataPartitionT.length; i++) {
			this.cells[i] = new BasicCell(i,dims,null,true);
			for (int k=0; k<dims.length; k++) {
					// Partition values per cell, handed to the measure.
					dataRowCol[i][k] = dataPartitionT[i].getElement(k);
			}
			this.cells[i].addInstance(dataBuildT[i], false);
		}
		for (int d=0; d<dims.length; d++) {
			if (rateData[d]) {
				// Row d holds each instance's weight for dimension d, taken from the temp_dataused
				// parameter.
				rateDenominatorColRow[d] = new double[temp_dataused.length];
				for (int i=0; i<temp_dataused.length; i++)
					rateDenominatorColRow[d][i] = temp_dataused[i].getWeight(d);
			}
		}
	
		/*
		 * select IMeasure implementation
		 * (cancer data implementation)
		 */
		switch (measureIdx) {
		case 0:
			// sum of squared deviations from mean
			if (firstLoop) {
				measure = new MeasureMV_SSD();
			}// else we can reuse the old object
			measure.setData(dataRowCol, null, this.rateDenominatorColRow);
			measure.setHighLowLLR(hlIdx);
			break;
		case 1:
			// log likelihood ratio
			if (firstLoop) {
				// The LLR measure works on counts, so each rate is replaced by a rounded count
				// below.
				measure = new MeasureMV_LLR();
			} 
			for (int i=0; i<dataPartitionT.length; i++) {
				for (int k=0; k<dims.length; k++) {	
					if (rateData[k]) {			
						// A rate of 0.0005 with a dimension-0 weight of 40,000 becomes 20; the
						// dimension-0 row serves every rate dimension.
						dataRowCol[i][k] = 
							Math.round(dataPartitionT[i].getOriginalElementValue(k)*this.rateDenominatorColRow[0][i]);
				
					}
				}
			}
	
			measure.setData(dataRowCol, null, this.rateDenominatorColRow);
			measure.setHighLowLLR(hlIdx);
			measure.setMaxSize(maxSizePercentage);
			// Area, perimeter and contiguity are given only to a newly made measure.
			if (firstLoop) {
				MeasureMV_LLR llrMeasure = (MeasureMV_LLR)measure;
				llrMeasure.setArea(this.area);
				llrMeasure.setPerimeter(this.perimeter);
				llrMeasure.initialContiguityGraph(this.contiguity);
			}
			break;
	
		default:
			return null;
		}
		
		/*
		 * duplicate the control population arrays; 
		 * one array represents one region with few dimensions
		 */
		
		double[][] tcontrolpopulation = new double[this.controlpopulation.length][1];
		for (int i=0; i<this.controlpopulation.length; i++) {
			tcontrolpopulation[i][0] = this.controlpopulation[i];
		}		

		
		if (reg.toString().trim() == "LLR") {
			LLRRegionalization llrReg = (LLRRegionalization) reg;
			// true asks for high-rate regions, false for low, following hlIdx.
			boolean highLow = true;
			if (hlIdx == 1) {
				highLow = false;
			}
			llrReg.setHighLow(highLow);
			llrReg.setArea(this.area);
			llrReg.setPerimeter(this.perimeter);
		}
		
		int stoppingRule = 1;// merge determined by the number of regions
		// A static field, so it holds for every tree built afterwards.
		TreePartitionNodeFTArtHutest.stoppingRule = stoppingRule;
		TreePartitionFTArtHutest tr = new TreePartitionFTArtHutest(
				cells, null, contiguity, reg, measure,
				tcontrolpopulation, minpop, 0, maxNumOfRegions,
				false, 0, true,	output, true);
		
		// Kept in the field too, which the caller and the save step read.
		this.regionalizationResult = tr.getResult();
		return regionalizationResult;
	}
	
	
	// Turns counts and populations into rates, normalizes and smooths them, and leaves raw and
	// smoothed BasicInstance arrays in temp_dataused and temp_datausedSmoothed.
	public void tempBasicInstanceGenearte(double[][] temp_cancer, double[][] temp_pop, 
			float[] selWeight){
		this.values = new float[n][sdlen];
		this.originalvals = new float[n][sdlen];
		this.smoothedValues = new float[n][sdlen];
		this.smoothedOriginalvals = new float[n][sdlen];
		 
		this.cancer = new double [n][sdlen];
		this.population = new double [n][sdlen];
		tempvalues = new double[sdlen][];
		tempOrigValues = new double[sdlen][];
		double[] tempStdDev = new double[sdlen];
		
		int[] normVariable = new int[sdlen];
		for (int d=0; d<sdlen; d++) {
			
			// Every dimension is normalized by popID, so each one is treated as a rate.
			normVariable[d] = popID;
			if (normVariable[d] != -1) {
				this.tempvalues[d] = new double[n];
				for (int ins=0; ins<n; ins++) {
					double v1 = temp_cancer[ins][d];
					double v2 = temp_pop[ins][d];
					cancer[ins][d] = v1;
					population[ins][d] = v2;
					double rate;
					if (Double.isNaN(v1) || Double.isNaN(v2))
						rate = Double.NaN;
					else {
							// Zero population gives a rate of 0; a NaN count or population gives
							// NaN.
							if (Double.compare(v2, 0.0) == 0) {
							     rate =0;
							
						} else
							rate = v1/v2;
					}
					tempvalues[d][ins] = rate;
				}
				this.tempOrigValues[d] = new double[n];
				// Keeps the raw rates before tempvalues goes to normalizingData.
				System.arraycopy(tempvalues[d], 0, tempOrigValues[d], 0, n);
				double []normalizingStdDev = this.datainstances.normalizingData(tempvalues[d]);
				// On null it returns early, leaving the instance fields from the previous call.
				if (normalizingStdDev == null)
					return;
				
				tempStdDev[d] = normalizingStdDev[1];				
			}
		}
		data_cells = new BasicInstance[n];
		SmoothedDataCells = new BasicInstance[n];
		if (smID == 1) {//Local Empirical Bayes
			// Smooths using the neighbor lists; returns both original-scale and normalized
			// smoothed rates.
			EmpiricalBayesSmoother LBS = new EmpiricalBayesSmoother(cancer, population, neighbor);
			this.originalSmoothRate = LBS.getOriginalLEBSRate();
			normalizedSmoothRate = LBS.getNormalizedEBSRate();
			
		} else if (smID == 2) {//Kernel smoother
			ks.kernelRate(cancer, population);
			this.originalSmoothRate = ks.getOriginalKR();
			this.normalizedSmoothRate = ks.getNormalizedKR();
		} else {
			// Without smoothing, the smoothed arrays are plain copies of the raw and normalized
			// rates.
			this.originalSmoothRate = new double[this.sdlen][n];
			this.normalizedSmoothRate = new double[this.sdlen][n];
			for (int d=0; d<this.sdlen; d++) {
				System.arraycopy(this.tempvalues[d], 0, 
						this.normalizedSmoothRate[d], 0, this.n);
				System.arraycopy(this.tempOrigValues[d], 0, 
						this.originalSmoothRate[d], 0, this.n);
			}
		}
		
		int count = 0;
		boolean nullvalue = false;
		boolean[] ratetype = new boolean[this.sdlen];
		float[] rateDenominator = new float[this.sdlen];
		boolean[] smoothedratetype = new boolean[this.sdlen];
		float[] smoothedRateDenominator = new float[this.sdlen];
		try{
			for (int ins=0; ins<n; ins++) {
				nullvalue = false;
				for (int dim=0; dim<this.sdlen; dim++) {
					double v;
					double vs;
					double originalv;
					double originalvs;
					// Raw instances are marked as rates while the smoothed ones are not.
					if (normVariable[dim] != -1) {
						ratetype[dim] = true;
						smoothedratetype[dim] = false;
						v = tempvalues[dim][ins];
						originalv = tempOrigValues[dim][ins];
						vs = this.normalizedSmoothRate[dim][ins];
						originalvs = this.originalSmoothRate[dim][ins];
						// The denominator is read from the loaded instance's population column,
						// not from temp_pop.
						rateDenominator[dim] = (float)instances[ins].getOriginalElementValue(normVariable[dim]);
						
					} else {
						ratetype[dim] = false;
						smoothedratetype[dim] = false;
						v = temp_cancer[ins][dim];
						originalv = temp_cancer[ins][dim];
						vs = v;
						originalvs = originalv;
					}
					
					// A unit with a NaN original value is skipped; count does not advance, so
					// later units move up and the last slots stay null.
					if (Double.isNaN(originalv)) {
						nullvalue = true;
						break;
					}
					// Only the normalized values are scaled by selWeight; the originals are kept
					// as is.
					values[count][dim] = (float)(v*selWeight[dim]);
					originalvals[count][dim] = (float)originalv;
					smoothedValues[count][dim] = (float)(vs*selWeight[dim]);
					smoothedOriginalvals[count][dim] = (float)originalvs;
				}
				if (! nullvalue) {
					data_cells[count] 
					           = new BasicInstance(n-1, instances[ins].getId(),
								  values[count], originalvals[count], ratetype, rateDenominator); 
						SmoothedDataCells[count]
						                  = new BasicInstance(n-1, instances[ins].getId(),
						                		  smoothedValues[count], smoothedOriginalvals[count],
						                		  smoothedratetype, rateDenominator);
					count++;
				}
			} 
		}catch(Exception e1){
			// On any exception the stack trace is printed and the instance fields keep their
			// previous arrays.
			e1.printStackTrace();return;}
			temp_dataused = data_cells;
			temp_datausedSmoothed = SmoothedDataCells;
	}
	/**
	 * Calculate the region's attribute
	 * region_attri[region_id][0] contains the total cancer value of this region; 
	 * region_attri[region_id][1] contains the normal value appeared in this region;
	 * @param temp_unit_attri unit attributes (cancer, normal value)
	 * @param temp_region_id region id of each unit
	 * @param num_region_id number of regions
	 * @return the attributes summed per region
	 */
	 protected double[][] cal_region_attri(double[][] temp_unit_attri, int[] temp_region_id, 
			 int num_region_id) {
		 // Region ids must lie in 0..num_region_id-1; ids {0,1,0}, cases {2,3,4} and populations
		 // {10,20,30} give [[6,40],[3,20]].
		 temp_region_attri = new double[num_region_id][2];
		 for (int i=0; i<temp_region_id.length; i++) {
			 temp_region_attri[temp_region_id[i]][0] += temp_unit_attri[i][0];
			 temp_region_attri[temp_region_id[i]][1] += temp_unit_attri[i][1];
		 }
		 return temp_region_attri;
	 }
	
}
