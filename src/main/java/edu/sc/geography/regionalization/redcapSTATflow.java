/*
 * Runs a permutation test for clusters of net flow (in-flow minus out-flow) on a map of areal
 * units. setData loads polygon geometry, a contiguity file and a CSV of unit attributes, fixes the
 * run parameters and computes each unit's expected in- and out-flow from its population share.
 * startRegionalization redistributes the flow totals at random by population many times,
 * regionalizes each synthetic map and keeps the largest region score from each repeat. It then
 * regionalizes the observed data and gives each region at each level a p-value by ranking its
 * score against those maxima. The methods pass results through shared fields, so setData must run
 * first and startRegionalization must finish before saving, because it sets selectedLevels and
 * unit_p_value.
 */
package edu.sc.geography.regionalization;

import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.regionalization.mv.MeasureMV;
import edu.sc.geography.regionalization.mv.MeasureMV_SSD;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.awt.Shape;
import java.awt.geom.Area;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Methods exchange data through fields rather than return values, so each regionalization call
 * overwrites the arrays that the previous call left behind.
 */
public class redcapSTATflow {

	//======================================
	// private variables
	//======================================
    private int n, sdlen,repeatTime, seletedCancer, popID,smID, hlIdx,
    	bottom_flag,maxSizePercentage,measureIdx,maxNumOfRegions;
      
    /**
     * Used to read the polygons; saveRegionalizationResult declares a local of the same name for
     * the output path.
     */
    private String filename;
    
    /**
     * Handed to the tree partition in startRegionalization as its output sink.
     */
    protected SystemOutputNonstatic output = new SystemOutputNonstatic();
    
    // the available regionalization methods
    private Regionalization[] regMethods = {
    		new WARDRegionalization(),
    		new ALKDynamicRegionalization(),
    		new CLKDynamicRegionalization(),
    		new MSTDynamicRegionalization(),
    		new MSTStaticRegionalization(),
    		new LLRRegionalization()
    		};
	// the contiguity matrix of features at each level
	private Hashtable[] contiguity;
	// the set of control point possessed of the polygonal boundary shape file
	private ShapeFile shp;
	/**
	 * Polygons in shapefile order; they are wrapped as Area objects only to compute centroids.
	 */
	private Shape[] shapes;
	/**
	 * One centroid per polygon, used by the neighbor search and the kernel weights when smoothing
	 * is on.
	 */
	private double[][] centroids;
	/**
	 * Maps the CSV's first column to its row index, so readCCMatrix can place contiguity entries
	 * by row.
	 */
	private HashMap<String, Integer> shapeIDtoIndex;
	/**
	 * Row labels for the region-membership CSV, in CSV row order.
	 */
	private String[] shapeIDs;
		
	// the instances generated from the DataSetByInstances
	private DataSetByInstances datainstances;
	/**
	 * Row i of the CSV, aligned with shapeIDs[i] and contiguity[i].
	 */
	private InstanceData[] instances;
	/**
	 * Population per unit, read from column popID; passed to the tree partition as the variable
	 * checked against minpop.
	 */
	private double[] controlpopulation;
	
	// the in-flow and out-flow variables
	private int[] selVar;
	// the population variable used for normalization
	private int[] selNor;
	// the selected regionalization method to use
	private Regionalization regMethod;

	/**
	 * unit_var_used holds the net flow of the current run in both of its columns; unit_nor_used
	 * holds population; region_attri is the latest output of cal_region_attri.
	 */
	private double[][] unit_var_used,unit_nor_used, region_attri, cumu_weight,unit_no_cancer;
	/**
	 * Flow counts per unit for the current run: synthetic during the repeats, observed in the
	 * final pass.
	 */
	private double[] unit_in_used, unit_out_used;
	/**
	 * temp_total_nor is the integer sum of population per dimension and is the denominator of
	 * every expected count.
	 */
	private int[] temp_total_nor, temp_whole_cancer_id, temp_cancer ;
	/**
	 * Integer totals of observed in- and out-flows; each repeat makes exactly this many random
	 * draws for each direction.
	 */
	private int temp_total_in, temp_total_out;
	
	/**
	 * Population threshold for the smoothing neighbor search; it also appears in the output file
	 * name.
	 */
	private double smoothMinPop;
	/**
	 * Minimum region population passed to the tree partition and printed before each run.
	 */
	private double[] minpop; 

	/**
	 * True only while the first repeat runs, so the measure object is created once and then
	 * reused.
	 */
	private boolean  firstLoop;
	/**
	 * Observed values per unit, copied into each of the sdlen columns.
	 */
	private double[][] temp_unit_in, temp_unit_out,temp_unit_nor;
	/**
	 * n rows with one p-value column per hierarchy level, plus a last column holding the unit's
	 * smallest p-value.
	 */
	private double[][] unit_p_value;
	/**
	 * Per-dimension multipliers applied to the rates before the instances are built.
	 */
	private float[] selWeight;
	// the instance generated from the dataset instance
	protected BasicInstance[] dataBuildT; 
	/**
	 * The instances read into the partition matrix; the dataBuildT instances are the ones added to
	 * the cells.
	 */
	protected BasicInstance[] dataPartitionT;
	protected BasicInstance[] temp_dataused;
	/**
	 * Smoothed counterparts of temp_dataused, built in the same order.
	 */
	protected BasicInstance[] temp_datausedSmoothed;
	// the regionalization result
	protected int[][] regionalizationResult;
	
	/**
	 * One-based level numbers to export; set to every level at the end of startRegionalization.
	 */
	private Integer[] selectedLevels;
	
	/**
	 * Created on the first repeat, then given fresh data through setData on each later call.
	 */
	protected MeasureMV measure;
	/**
	 * permutate_lambda holds one maximum region score per repeat, forming the null distribution
	 * for the p-values.
	 */
	protected double[] area, perimeter,permutate_lambda;

	/**
	 * Set only when smID is 2.
	 */
	private KernelSmoother ks;
	/**
	 * Neighbor lists from calNeighbor, built only when smID is 1 or 2.
	 */
	private int[][] neighbor;

	/**
	 * Attribute column indices of the in-flow and out-flow variables.
	 */
	private int selectedIn, selectedOut;
	/**
	 * When true, hlIdx chooses the high or low ratio, which reads only the net value and
	 * population columns of region_attri.
	 */
	boolean distLLR; // use the Poisson likelihood ratio instead of the LGLR
	/**
	 * Expected flow per unit: its population share multiplied by the flow total.
	 */
	private double[] expectedIn,expectedOut;
	
    public static void main(String[] args)
    {
    	redcapSTATflow regFlow = new redcapSTATflow();
    	regFlow.setData();
    }
  
    
 
	/**
	 * Loads all inputs, sets the fixed parameters, runs the test and saves the output. It returns
	 * without running anything if the shapefile fails to open or the CSV repeats an ID.
	 */
	protected void setData(){
		ReadCSVFile csv = null;

			filename  = "C:/_DATA/migration89_08/COUNTY Migration/SaTScan/inANDout/inANDout.shp";
			String contiguityFilePath ="C:/_DATA/migration89_08/COUNTY Migration/SaTScan/inANDout/inANDout.ctg";
			
			String csvFile ="C:/_DATA/migration89_08/COUNTY Migration/SaTScan/inANDout/inANDout.csv";
				try {
					shp = new ShapeFile(filename);
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				// Reads the same shapefile again, this time by path, to get java.awt shapes.
				shapes = MapUtil.createPolygons(filename);


				// Create a Java Area object for each polygon/shape
				Area[] shapesAsArea = new Area[shapes.length];
				for (int i = 0; i < shapes.length; i++) {
				shapesAsArea[i] = new Area(shapes[i]);
				}

				// Centroids are taken from the Area form of each polygon.
				centroids = MapUtil.getCentroids(shapesAsArea);
				area= MapUtil.calculateArea(shp);
				perimeter=MapUtil.calculateArea(shp);
				csv = new ReadCSVFile(csvFile,true);
				
				System.out.println(csv.rowCount + " rows and " + csv.colCount + " columns");
				// extract the shape IDs to map the input data and 
				// to compare the regionalization results with regions from other software
				shapeIDtoIndex = new HashMap<>();
				shapeIDs = new String[csv.rowCount];
				for (int i = 0; i < csv.rowCount; i++){
				// On a duplicate ID the method returns before the dataset is built, so nothing is
				// regionalized or written.
				if (shapeIDtoIndex.containsKey(csv.values[i][0])){
						// duplicated IDs in the data file: stop here
						return;
					}
					shapeIDtoIndex.put(csv.values[i][0], Integer.valueOf(i));
					shapeIDs[i] = csv.values[i][0];
				}
			

				// IDs were copied into shapeIDs above, so the raw string table can be released
				// once the dataset exists.
				datainstances = csv.getDataSetByInstances();
				csv.values = null;
				csv = null;				
				
				
		// Reads and formats the contiguity matrix
		contiguity = new Hashtable[datainstances.getInstSize()];
		//		 read neighborhood file		
		RegUtil.readCCMatrix(contiguity, contiguityFilePath, shapeIDtoIndex);
			
		
		// assigned the enumeration unit id. The id value is the index.
		n = datainstances.getInstSize();
		// n and instances both come from the dataset, so every per-unit array below has one entry
		// per CSV row.
		instances = datainstances.getInstances();

		// The 1.0 fill is overwritten by the population loop below.
		controlpopulation = new double[n];
		Arrays.fill(controlpopulation, 1.0);
		   // Population attribute index; tempBasicInstanceGenearte uses the same popID as the rate
		   // denominator of every dimension.
		   popID = 6;
		    selNor = new int[]{popID,popID};//the variable to get population
		   
			double[][]tempPOP = new double[n][2];//
			for (int i = 0; i<n; i++) {
				controlpopulation[i] =(double) instances[i].getOriginalElementValue(selNor[0]);	
			
				// set the value of ElementsTemp
				for (int j = 0; j < 2; j++) {
					tempPOP[i][j]= (double) instances[i].getOriginalElementValue(selNor[0]);
				}
		    	
			}	

			//variables used to control the regionalization methods
/*choose the regionalization method			
* 0: WARDRegionalization
* 1: ALKDynamicRegionalization
* 2: CLKDynamicRegionalization
* 3: MSTDynamicRegionalization
* 4: MSTStaticRegionalization
*5: LLRRegionalization
*/
		
			hlIdx = 0;     //Select the high-cluster likelihood ratio calculation
			// With the +1 in the p-value formula, 99 repeats give p-values in steps of 1/100.
			repeatTime = 99;  //select the number of random repeats

			// Two dimensions that hold identical values, so every [n][sdlen] array has two equal
			// columns.
			sdlen = 2;
			smID=0; //smooth method: 0-off; 1-Local Bayes smoothing; 2-Kernel density smoothing
			
			// A region whose population is above this percentage of the total population gets a
			// score of 0.
			maxSizePercentage = 50; //max region size as a percentage of the total population
			
			measureIdx = 0; // MeasureMV_SSD=0, MeasureMV_LLR=1;
				
			
			bottom_flag = 1; // when LLR = 1, final results give us the value of whole levels; when = 0, final results give us the value of maximum result.
			// Minimum population of a region, passed to the tree partition.
			minpop = new double[]{1000000}; 
			smoothMinPop = 1000000;
			maxNumOfRegions = 500; //select the max number of regions
			// whether to use a fixed number of neighbors or not
			boolean kFixed=false;
			String kernelFunction = "gaussian";
			//select the whight of the normalization
			selWeight = new float[]{1f,1f};	
//=========================
// end of variable definitions
//===========================	
			temp_unit_in = new double[n][sdlen];

			temp_unit_out = new double[n][sdlen];

			temp_unit_nor = new double[n][sdlen];
			
			unit_in_used = new double[n]; 
			unit_out_used = new double[n];
			
			unit_var_used = new double[n][sdlen];
			unit_nor_used = new double[n][sdlen];

			permutate_lambda = new double[repeatTime];
 

			// With smID 0, neighbor and ks stay null, and tempBasicInstanceGenearte copies the raw
			// rates instead of smoothing.
			if(smID == 1){
				
				calNeighbor calN = new calNeighbor(controlpopulation, smoothMinPop, contiguity, centroids);
				neighbor = calN.getNeighbor();
				
			} else
			if(smID == 2){
				
				
				calNeighbor calN = new calNeighbor(controlpopulation, smoothMinPop, contiguity, centroids);
				neighbor = calN.getNeighbor();

				ks = new KernelSmoother(neighbor);
				ks.kernel_weight(null, kFixed, neighbor,	kernelFunction, centroids);
			
			}
			

		
			int method = 0; //choose the regionalization method here!!!
			// Index into regMethods, following the numbering in the block comment above.
			regMethod = regMethods[method];

			distLLR = false;
			
			for (int i = 0; i<n; i++){

		    	for(int j=0;j<sdlen;j++){
		    		temp_unit_nor[i][j] = (double)instances[i].getOriginalElementValue(selNor[0]);
		    	}
		    }

			// Compound assignment into an int casts each sum back to int, so fractional parts are
			// dropped.
			temp_total_nor = new int[sdlen];
			
	 		for(int i=0;i<n;i++){
	 			for(int j=0;j<sdlen;j++){
	 				temp_total_nor[j] += temp_unit_nor[i][j];
	 			}
	 		} 	


			// Both flows are read from these attribute columns into both columns of temp_unit_in
			// and temp_unit_out.
			selectedIn=5;//in-flow variable
			selectedOut=8;//out-flow variable
			selVar =  new int[]{selectedIn,selectedOut};

			for (int i = 0; i<n; i++){
		    	for(int j=0;j<sdlen;j++){
		    		temp_unit_in[i][j] = instances[i].getOriginalElementValue(selVar[0]);	
			    	temp_unit_out[i][j] = instances[i].getOriginalElementValue(selVar[1]);
		    	}
		    }

			// Only column 0 is summed because both columns hold the same value; int accumulation
			// truncates any fraction.
			temp_total_in = 0;
			temp_total_out = 0;
			for(int i=0;i<n;i++){

					temp_total_in += temp_unit_in[i][0];
		
					temp_total_out += temp_unit_out[i][0];
			
			}
					
			expectedIn = new double[n];
			expectedOut = new double[n];
			
			for(int i=0;i<n;i++){
				
				// Example: population 10,000 of 1,000,000 with 50,000 total in-flow gives an
				// expected in-flow of 10,000 × 50,000 / 1,000,000 = 500.
				expectedIn[i] = temp_unit_nor[i][0] * (double)temp_total_in / this.temp_total_nor[0];//calculate the expected for each area
				expectedOut[i] = temp_unit_nor[i][0] * (double)temp_total_out / this.temp_total_nor[0];//calculate the expected for each area
			}	
		

			// startRegionalization sets regionalizationResult, unit_p_value and selectedLevels,
			// which the save step then reads.
			startRegionalization();

			saveRegionalizationResult(this.regionalizationResult,unit_p_value);

			
			System.out.println("DONE!!!");
		}







	/**
	 * Writes two CSVs: per-unit p-values, and region memberships with one column per selected
	 * level. Example name: "<method>_1000000_Reg500_new_measure.csv" plus its "_pvalue.csv"
	 * variant.
	 */
	protected void saveRegionalizationResult(int[][] results,double[][] p_value) {
	 
		String suffix = "_result";
		String so_method ="";
	   	if ( smID > 0 ) {
    		so_method = "SO";
    	} else if ( smID == 0 ) {
    		so_method = "OO";
    	}
	   	
    	// The suffix replaces the "_result" default. so_method does not appear in the name.
    	suffix = regMethod.toString() +"_" + Integer.toString((int)smoothMinPop) +
    			"_Reg" + Integer.toString(maxNumOfRegions)+  "_new_measure.csv";

		String[] colnames = new String[selectedLevels.length + 1];
		String[] rownames = new String[results.length];
		colnames[0] = "ObjectID";
		for (int i = 1; i < colnames.length; i++) {
			colnames[i] = new StringBuilder("regions").append(this.selectedLevels[(i - 1)]).toString();
		}
		for (int i = 0; i < rownames.length; i++)
			rownames[i] = new StringBuilder().append(this.shapeIDs[i]).toString();
		
		//don't save the levels thru 1 ... just the selected ones
		int[][] selectedResults = new int[results.length][this.selectedLevels.length];
  	    // Level k is stored in column k-1 of results, so level 1 maps to column 0.
  	    for (int i = 0; i < results.length; i++){
  	      for (int j = 0; j < this.selectedLevels.length; j++)
  	        selectedResults[i][j] = results[i][(this.selectedLevels[j].intValue() - 1)];
  	    }
  	    	

		String filename = "C:/_DATA/migration89_08/COUNTY Migration/SaTScan/inANDout/" + suffix;
	
		// write out p_value
			
		savePvalue(p_value, filename);
		
		//replace the extension with .csv
    	int idx = filename.lastIndexOf('.');
		// The suffix already ends in ".csv", so this replacement leaves the name unchanged.
		if ( idx == -1 ) 
			filename += ".csv";
		else 
			filename = filename.substring(0, idx) + ".csv";
		// Rows are labelled with shape IDs in CSV order, matching the row order of results.
		ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);
	}
	
	/**
	 * Derives the output name by replacing the extension with "_pvalue.csv"; for example "a/b.csv"
	 * becomes "a/b_pvalue.csv".
	 */
	protected void savePvalue(double[][] results, String filename) {

		int idx = filename.lastIndexOf('.');
		if ( idx == -1 ) 
			filename += "_pvalue.csv";
		else 
			filename = filename.substring(0, idx) + "_pvalue.csv";
		
		
		// results has one column per level plus the minimum, so the header needs one extra cell
		// for the row label.
		String[] colnames = new String[results[0].length + 1];
		String[] rownames = new String[results.length];
		colnames[0] = "RegionID";
		
		// For L levels this fills Reg_1 to Reg_L, and the last header cell becomes "Min".
		for (int i = 1; i < colnames.length-1; i++) {
			colnames[i] = new StringBuilder("Reg_").append(Integer.toString(i)).toString();
		}
		for (int i = 0; i < rownames.length; i++)
			rownames[i] =  new StringBuilder().append(Integer.toString(i)).toString();
		
		colnames[colnames.length-1] = "Min";

		ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
	}
    


	/**
	 * Builds the null distribution from repeatTime randomized maps, then scores the observed
	 * regionalization level by level. It fills unit_p_value, permutate_lambda and selectedLevels.
	 */
	protected void startRegionalization(){
		    	

		   boolean t_flag = true;;

		   
		    this.firstLoop = t_flag;
		    
		    for (int i = 0; i < n; i++) {
				for (int j = 0; j<sdlen; j++)
					unit_nor_used[i][j] = temp_unit_nor[i][j]; //use for estimate expectation
				}
		    
			// Only the value 1 triggers the population-weighted redistribution below.
			int random_option = 1;//1: redistribute the flows at random, weighted by population; other values: no randomization
			int[] region_id = new int[n];
			likelihoodRate LLR = new likelihoodRate();

			// population weights for the random redistribution
			weight = new int[temp_unit_in[0].length][n];
	        // weight[i][j] is the integer population of unit j in dimension i, with fractions
	        // truncated.
	        if(random_option != -1){
	        	
	    		if (random_option == 1){
	    			for (int j = 0; j<n; j++){

	    				for (int i = 0; i<sdlen; i++)
	    					weight[i][j] = (int)temp_unit_nor[j][i]; //use for estimate expectation
	    			}
				
				}
	        
	        }

	        // A single generator drawn from dimension 0's weights serves both the in-flow and
	        // out-flow draws in every repeat.
	        WeightedRandomGenerator x = new WeightedRandomGenerator(weight[0]);
	        
			// do repeat times regionalization
			for(int rep=0;rep<repeatTime;rep++) {
				System.out.println("\n============================");
				System.out.println("Repeat #" + Integer.toString(rep+1));
				System.out.println("============================\n");

	        	//multinomial distribution of the flows over the units
		        if(random_option != -1){
	        	
	        	if (random_option == 1){
	        		
				int[] temp_cancer = new int[n];
				// Each of the temp_total_in flows goes to one unit drawn with probability
				// proportional to population, which gives a multinomial sample with the observed
				// total.
				for (int j = 0; j < temp_total_in; j++) {
				    temp_cancer[x.getNext()]++;
				  }
				 
				for(int j=0;j<temp_cancer.length;j++){
					unit_in_used[j]= temp_cancer[j];
				}
				 
				temp_cancer = new int[n];
				for (int j = 0; j < temp_total_out; j++) {
					temp_cancer[x.getNext()]++;
				  }

				  
				for(int j=0;j<temp_cancer.length;j++){
					unit_out_used[j]= temp_cancer[j];
				}

				for(int j=0;j<n;j++){
		    		// The synthetic net flow fills both dimensions, matching the two equal columns
		    		// of the observed data.
		    		unit_var_used[j][0] = unit_in_used[j] - unit_out_used[j];
		    		unit_var_used[j][1] = unit_var_used[j][0];
		    	}
				
	        	}        	
	        }	
	    	// Column 0 is net flow and column 1 is population; cal_region_attri sums them into
	    	// attribute columns 0 and 5.
	    	unit_attri_used = new double[n][2];
	    	

	    	for(int j=0;j<n;j++){
	    		unit_attri_used[j][0] = unit_var_used[j][0];
	    		unit_attri_used[j][1] = unit_nor_used[j][0];
	    	}		
	    	
	    	
			// Rates (net / population) are built into instances first, because the regionalization
			// reads temp_dataused and temp_datausedSmoothed.
			tempBasicInstanceGenearte(this.unit_var_used, this.unit_nor_used, selWeight);
	        // finally build the regionalization object
			regionalizationResult= startRegionalization(regMethod, temp_dataused, temp_datausedSmoothed);

/////////////////////////////////////
			//calculate lambda for each cluster
			//count how many have larger lambda and 
/////////////////////////////////////
			double temp_max_lambda=0.0;
			 // Scores only the last hierarchy level, treating its column as having reg region IDs
			 // from 0 to reg-1.
			 if ( this.bottom_flag == 0 ) {
			 	  int reg = regionalizationResult[0].length;
			      for (int j = 0; j < n; j++) {
			        region_id[j] = this.regionalizationResult[j][(reg - 1)];
			      }
			      region_attri = cal_region_attri(unit_attri_used,unit_in_used, unit_out_used,expectedIn, expectedOut,region_id, reg);

			      //compute log-likelihood-ratio for the partition
			      double[] temp_lambda = new double[region_attri.length];
					if(distLLR){
			    	 if ( this.hlIdx == 0) {
							temp_lambda = LLR.per_region_high_likelihood_ratio(region_attri, temp_total_in, 
									this.temp_total_nor[0]);
					 } else if ( this.hlIdx == 1) {
			    	 	temp_lambda = LLR.per_region_low_likelihood_ratio(region_attri, temp_total_in, 
			    	 			this.temp_total_nor[0]);
			    	 	}
			         }else{//only calculate the LGLR here				        	 
			        	temp_lambda = calLGLR(region_attri,temp_total_in, temp_total_out);	
					}
					
					//find out the max lambda but should be smaller than the maximum percentage
					for(int j=0;j<temp_lambda.length;j++){
						// The long cast keeps the percentage product from overflowing int.
						// Example: a total of 1,000,001 gives a threshold of 50 × 1,000,001 / 100
						// = 500,000 after integer division.
						if(region_attri[j][5] > this.maxSizePercentage*(long)this.temp_total_nor[0]/100){
							temp_lambda[j] = 0;
						}
					}
					for(int j=0;j<temp_lambda.length;j++){

						// The maximum starts at 0.0, so a stored maximum is never negative.
						if(temp_lambda[j] >= temp_max_lambda){
							temp_max_lambda = temp_lambda[j];
						}
					}
			 }		  
			   // Scores every level; column reg is treated as holding reg+1 regions. The maximum
			   // is taken over all levels together.
			   if ( this.bottom_flag == 1) {
			      for (int reg = 0; reg < regionalizationResult[0].length; reg++) {
				      for (int j = 0; j < n; j++) {
					        region_id[j] = this.regionalizationResult[j][reg];
					      }					  				   					  
						 region_attri = cal_region_attri(unit_attri_used,unit_in_used, unit_out_used,expectedIn, expectedOut,region_id, reg+1);	
	
						   //compute log-likelihood-ratio for the partition
					      double[] temp_lambda = new double[region_attri.length];
							if(distLLR){		    	  
					    	 if ( this.hlIdx == 0) {
									temp_lambda = LLR.per_region_high_likelihood_ratio(region_attri, temp_total_in, 
											this.temp_total_nor[0]);
							 } else if ( this.hlIdx == 1) {
					    	 	temp_lambda = LLR.per_region_low_likelihood_ratio(region_attri, temp_total_in, 
					    	 			this.temp_total_nor[0]);
					    	 	}
					         }else{//only calculate the LGLR here					        	 	
					        	temp_lambda = calLGLR(region_attri,temp_total_in, temp_total_out);	
							}
							
							//find out the max lambda but should be smaller than the maximum percentage
							for(int j=0;j<temp_lambda.length;j++){
								if(region_attri[j][5] > this.maxSizePercentage*(long)this.temp_total_nor[0]/100){
									temp_lambda[j] = 0;
								}
							}
							for(int j=0;j<temp_lambda.length;j++){
								if(temp_lambda[j] >= temp_max_lambda){
									temp_max_lambda = temp_lambda[j];
								}
							}
	
			      }	  
			   }

			   //save the max lambda!!!!	
			  permutate_lambda[rep]=temp_max_lambda;

			   // After the first repeat the existing measure object is reused.
			   t_flag = false;
			   this.firstLoop = t_flag;
		}//repeat end	
		
		//calculate the p_value for each region
		for (int j = 0; j < n; j++) {
			// Restores the observed counts so the final regionalization uses the real data.
			unit_var_used[j][0] = temp_unit_in[j][0] - temp_unit_out[j][0];
			unit_in_used[j]= temp_unit_in[j][0];
			unit_out_used[j] = temp_unit_out[j][0];
			unit_var_used[j][1] = unit_var_used[j][0];
		} 	   	
		
    	unit_attri_used = new double[n][2];
    	for(int j=0;j<n;j++){
    		unit_attri_used[j][0] = unit_var_used[j][0];
    		unit_attri_used[j][1] = temp_unit_nor[j][0];
    	}
		// The observed pass uses the original population array, which has the same values as
		// unit_nor_used.
		tempBasicInstanceGenearte(this.unit_var_used, this.temp_unit_nor, selWeight);			
		regionalizationResult = startRegionalization(regMethod, temp_dataused, temp_datausedSmoothed);	
		
		
		int region_length =this.regionalizationResult[0].length;
		// One column per level plus a final column for each unit's smallest p-value.
		unit_p_value = new double[n][region_length+1];
		 double[] region_lambda;

		// Level i has i+1 regions, numbered from 0 to i.
		for(int i=0;i<region_length;i++){
			for (int k = 0; k < n; k++) {
				region_id[k] = this.regionalizationResult[k][i];
			}
			region_attri = cal_region_attri(unit_attri_used,unit_in_used, unit_out_used,expectedIn, expectedOut,region_id,i+1);
			region_lambda = new double[i+1];
			for(int j=0;j<region_lambda.length;j++){

				if(distLLR){
					if ( this.hlIdx == 0) {
						region_lambda[j] = LLR.cal_poisson_likelihood_ratio(region_attri[j][0], temp_total_in,
								region_attri[j][1], this.temp_total_nor[0]);
					} else if ( this.hlIdx == 1) {
						region_lambda[j] = LLR.cal_low_poisson_likelihood_ratio(region_attri[j][0], temp_total_in,
								region_attri[j][1], this.temp_total_nor[0]);
					}
				}else{
					region_lambda = calLGLR(region_attri,temp_total_in, temp_total_out);
				}
				
			}	
			//regions larger than the maximum percentage get no lambda
			for(int j=0;j<region_lambda.length;j++){
				// The same size cap as in the repeats, so observed and permuted scores are
				// comparable.
				if(region_attri[j][5] > this.maxSizePercentage*(long)this.temp_total_nor[0]/100){
					region_lambda[j] = 0;
				}
			}			
			System.out.println("==================================");
			System.out.println(Integer.toString(i) + " region_lambda:");
			for(int j=0;j<region_lambda.length;j++){
			
				System.out.println(region_lambda[j]);
	
			}
			
			System.out.println("==================================");
			
			// For each region, the number of permuted maxima that are at least its score.
			int[] region_lambda_count = new int[region_lambda.length];
			for(int u=0; u<region_lambda.length;u++ ){
				
				for(int v=0;v<this.permutate_lambda.length;v++){
					
					// Permuted maxima equal to or above the observed lambda count.
					if(region_lambda[u]<=this.permutate_lambda[v]){
						region_lambda_count[u] = region_lambda_count[u] + 1;
				
					}
					
				}

			}
			
				double[] p_value = new double[region_lambda.length];
			
				for(int u=0;u<region_lambda.length;u++){
					
					// The +1 counts the observed run itself. Example: with 99 repeats and 4 such
					// maxima, p = 5/100 = 0.05. The smallest possible value is 1/100.
					p_value[u]	= ((double)region_lambda_count[u]+1.0d)/((double)repeatTime+1.0d);			
					
				}
			//assign each unit the p_value of its region
				for(int j=0;j<n;j++){

					int temp_value = region_id[j];

					// Region IDs index p_value directly, so they must lie between 0 and i.
					unit_p_value[j][i] = p_value[temp_value];

				}
		

		}//end of i
		
		
		System.out.println("==================================");
		System.out.println("permutate_lambda:");
		for(int j=0;j<permutate_lambda.length;j++){
		
			System.out.println(permutate_lambda[j]);

			
		}
		
		System.out.println("==================================");
		//find out the min level p_value for each node

		for(int i=0;i<n;i++){
			// Starting at 1.0 is enough because a p-value is (count+1)/(repeatTime+1), and count
			// never exceeds repeatTime.
			double temp_min = 1.0d;
			for(int j=0;j<region_length;j++){
				if(unit_p_value[i][j]<temp_min){	
					temp_min = unit_p_value[i][j];
				}				
			}
			unit_p_value[i][region_length] = temp_min;
		}
		
		 // Every level is exported, numbered from 1.
		 this.selectedLevels = new Integer[this.regionalizationResult[0].length];
		 for (int i = 0; i < this.regionalizationResult[0].length; i++)
		      this.selectedLevels[i] = Integer.valueOf(i + 1);
		  
		
	}//end of p_value for output
	
	
	
	
	
		  /**
		   * Two-part log-likelihood ratio, with an in-flow term and an out-flow term. Each term
		   * compares a region's observed count with its expected count and the rest of the map
		   * with its remainder. A term with a zero count contributes 0. It reads
		   * columns 1 to 4 of cal_region_attri.
		   */
		  private double[] calLGLR(double[][] temp_region_attri,	
				  	double totoalIn, double totalOut) {
			
			
			// One score per row of region_attri, in region-ID order.
			double[] tempLGLR = new double[temp_region_attri.length];

    		for(int i=0;i<temp_region_attri.length;i++){

    			double in=temp_region_attri[i][1];
    			double expectedIn=temp_region_attri[i][2];
    			double out=temp_region_attri[i][3];
    			double expectedOut=temp_region_attri[i][4];

					// Example: 600 observed against 500 expected contributes 600 × ln(1.2) ≈ 109.4
					// to the score. The remainder terms do the same for the rest of the map.
					tempLGLR[i] =  		
							xLogRatio(in, expectedIn) +
							xLogRatio(totoalIn - in, totoalIn - expectedIn)+
							xLogRatio(out, expectedOut)+
							xLogRatio(totalOut - out, totalOut - expectedOut);	
    		
    		}
    		    
  				
  				
  			return tempLGLR;
		}

		  /**
		   * Returns x·ln(x/e), taking 0 when x is 0 in line with the limit of x·ln x. With e = 0
		   * and x > 0 the result is infinite.
		   */
		  private static double xLogRatio(double x, double e) {
			  if (x == 0) {
				  return 0.0;
			  }
			  return x * (Math.log(x) - Math.log(e));
		  }


		
		/**
		 * Packs the instances into cells and a data matrix, configures the measure and the method,
		 * and runs the tree partition. The result has one column per level; it returns null for an
		 * unknown measureIdx.
		 */
		protected int[][] startRegionalization(Regionalization reg, BasicInstance[] temp_dataused, BasicInstance[] temp_datausedSmoothed) {
		
			// With smoothing, the cells get the smoothed instances while the partition matrix
			// keeps the unsmoothed ones.
			if(smID>0){
				//if smoothing was done
				dataBuildT = temp_datausedSmoothed; // smoothed data
				dataPartitionT = temp_dataused; //temp_dataused;
			} else{
				//if smoothing was not done
				dataBuildT =  temp_dataused;
				dataPartitionT =temp_dataused;
			}
			System.out.println("region pop > " + minpop[0] + "\n\tpop of the first 5 features:");
		      // This print loop requires at least five units.
		      for (int i = 0; i < 5; i++) {
		        System.out.println("\t" + this.controlpopulation[i]);
		      }
			
			cells = new BasicCell[dataPartitionT.length];
			// Dimension count and rate flags come from the first instance, and every instance must
			// share them.
			int[] dims = new int[dataPartitionT[0].getNumOfDimensions()];
			boolean[] rateData = new boolean[dims.length];
			for (int i = 0; i < dims.length; i++) {
			  dims[i] = i;
			  if (dataPartitionT[0].isRate(i))
			    rateData[i] = true;
			  else {
			    rateData[i] = false;
			  }
			}


			dataRowCol = new double[cells.length][dims.length];
			rateDenominatorColRow = new double[dims.length][];

			//this is the CORE for regionalize and buildtree
			for (int i = 0; i < dataPartitionT.length; i++) {
			  cells[i] = new BasicCell(i, dims, null, true);
			  for (int k = 0; k < dims.length; k++) {
			    dataRowCol[i][k] = dataPartitionT[i].getElement(k);
			  }

			  // Each cell holds exactly one instance, with cell id i equal to the unit index.
			  cells[i].addInstance(dataBuildT[i], false);
			}

			for (int d = 0; d < dims.length; d++) {
			  // Only rate dimensions get a denominator row, read from each instance's weight; the
			  // other rows stay null.
			  if (rateData[d]) {
			    rateDenominatorColRow[d] = new double[temp_dataused.length];
			    for (int i = 0; i < temp_dataused.length; i++)
			      rateDenominatorColRow[d][i] = temp_dataused[i].getWeight(d);
			  }
			}
			// measureIdx 0 uses the sum-of-squared-differences measure; 1 uses the likelihood
			// measure.
			switch (measureIdx) {
			  case 0:
			    if (this.firstLoop) {
			      this.measure = new MeasureMV_SSD();
			    }

 			    this.measure.setData(dataRowCol, null, rateDenominatorColRow);
			    this.measure.setHighLowLLR(hlIdx);
			    break;
			  case 1:
			    if (this.firstLoop) {
			      this.measure = new MeasureMV_LLR();
			    }
			    for (int i = 0; i <  dataPartitionT.length; i++) {
					  for (int k = 0; k < dims.length; k++) {
					    if (rateData[k]) {
					      // Multiplying the original rate by dimension 0's denominator and
					      // rounding turns rates back into counts.
					      dataRowCol[i][k] = (Math.round(this.dataPartitionT[i].getOriginalElementValue(k) * 
					      		rateDenominatorColRow[0][i]));
					    }
					  }
					}
			    this.measure.setData(dataRowCol, null, rateDenominatorColRow);
			    
			    this.measure.setHighLowLLR(hlIdx);
			    this.measure.setMaxSize(this.maxSizePercentage);
			    	if (this.firstLoop){
			    		MeasureMV_LLR llrMeasure = (MeasureMV_LLR)this.measure;
			    		llrMeasure.setArea(this.area);
			    		llrMeasure.setPerimeter(this.perimeter);
			    		llrMeasure.initialContiguityGraph(this.contiguity);
					}
					break;
			  default:
			    return null;
				}

			// The LLR method also needs the cluster direction and the unit geometry.
			if(reg.toString().trim()== "LLR"){

				LLRRegionalization llrReg = (LLRRegionalization)reg;
				
				boolean highLow = true;
				if(this.hlIdx ==1){
					highLow = false;
				}
				llrReg.setHighLow(highLow);			
				llrReg.setArea(this.area);
				llrReg.setPerimeter(this.perimeter);	
			}

			// The population is passed as a single-column matrix, one row per unit.
			double[][] tcontrolpopulation = 
				new double[this.controlpopulation.length][1];
				for (int i = 0; i < this.controlpopulation.length; i++) {
				tcontrolpopulation[i][0] = this.controlpopulation[i];
			}
			  // This is a static field, so the setting applies to every tree partition built
			  // afterwards.
			  TreePartitionNodeFTArtHutest.stoppingRule = 
				1;
				//the xyData parameter is not needed, so null is passed in its place
			TreePartitionFTArtHutest tr = new TreePartitionFTArtHutest(
			      cells, null, this.contiguity, 
			      reg, this.measure,
			      tcontrolpopulation, minpop, 0, maxNumOfRegions, false, 0, true, this.output, true);
		
			// The field is also set, so callers can read either the field or the return value.
			this.regionalizationResult = tr.getResult();

				return this.regionalizationResult;

		}
		
		
		/**
		 * Converts per-unit counts and populations into rate instances (raw and smoothed) and
		 * stores them in temp_dataused and temp_datausedSmoothed.
		 */
		public void tempBasicInstanceGenearte(double[][] temp_cancer, double[][] temp_pop, float[] selWeight){

			
				this.values = new float[n][sdlen];
				this.originalvals = new float[n][sdlen];
				this.smoothedValues = new float[n][sdlen];
				this.smoothedOriginalvals = new float[n][sdlen];
		    
				this.cancer=new double[n][sdlen];
				this.population=new double[n][sdlen];
		
			    // Each array is allocated per dimension only when that dimension is a rate.
			    this.tempvalues=new double[sdlen][];// used for rate dimensions only
			    this.tempOrigValues=new double[sdlen][];// used for rate dimensions only
			    double[] tempStdDev = new double[sdlen];
			    
			    double rate;
			    double v1, v2;

				
			    /* calculate the rate and store it in tempValues */
			    int[] normVariable = new int[sdlen];
			    for (int d=0; d<sdlen; d++){
			    	
			    	
			    	// With popID set to 6 in setData, every dimension takes the rate branch.
			    	normVariable[d] = popID;
			    
			    	
			    		if (normVariable[d]!=-1){
			    		
				    	    tempvalues[d]=new double[n];
				    	    for (int ins=0; ins<n; ins++){
				    	    	v1= (double) temp_cancer[ins][d];
				    	    	v2= (double) temp_pop[ins][d];

				    			cancer[ins][d]= v1;
				    			population[ins][d]= v2;
				    			

				    	        if (Double.isNaN(v1) || Double.isNaN(v2))
				    	          rate=Double.NaN;
				    	        else{
				    	        // Example: a net flow of -200 over a population of 10,000 gives
				    	        // -0.02; a population of 0 gives 0 instead of dividing.
				    	        if (Double.compare(v2,0.0)==0)
				    	          rate=0.0;
				    	        else
				    	          rate=v1/v2;
				    	        }
				    	        tempvalues[d][ins]=rate;
				    	    }

				    	    /* save a copy of original rate values */    	    
				    	    tempOrigValues[d]=new double[n];    	    
				    	    // Keeps the rates as computed, whatever normalizingData does to
				    	    // tempvalues.
				    	    System.arraycopy(tempvalues[d], 0, tempOrigValues[d], 0, n);

				    	    double[] normalizingStdDev =datainstances.normalizingData(tempvalues[d]);

				    	    // Returns without building instances, so temp_dataused keeps whatever
				    	    // it held before.
				    	    if(normalizingStdDev == null){
				    	    	return;
				    	    }else{
				    	    	tempStdDev[d]=normalizingStdDev[1];		
				    	    }
			    		}
			   }
		
		    

			this.data_cells = new BasicInstance[n]; 
	       	this. SmoothedDataCells = new BasicInstance[n];

			
			// smID 1 uses empirical Bayes smoothing and smID 2 uses kernel smoothing; any other
			// value copies the raw rates unchanged.
			if (smID==1){ //for Local Bayesian smoothing
				
				EmpiricalBayesSmoother LBS = new EmpiricalBayesSmoother(cancer, population, neighbor);
				this.originalSmoothRate = LBS.getOriginalLEBSRate();
				this.normalizedSmoothRate = LBS.getNormalizedEBSRate();
				
			}  else
				
			if (smID==2){ //for Kernel smoothing
				ks.kernelRate(cancer, population);

				this.originalSmoothRate = ks.getOriginalKR();
				this.normalizedSmoothRate = ks.getNormalizedKR();
			}
			else{
				
				this.originalSmoothRate = new double[sdlen][n]; 
				this.normalizedSmoothRate = new double[sdlen][n]; 
				for(int dim=0;dim<sdlen;dim++){
					System.arraycopy(tempvalues[dim],0, this.normalizedSmoothRate[dim],0, n);
					System.arraycopy(tempOrigValues[dim],0, this.originalSmoothRate[dim],0, n);
				}				 
			}

			int count = 0;
			boolean nullvalue = false;
			boolean[] ratetype = new boolean[sdlen];
			float[] rateDenominator = new float[sdlen];

			boolean[] smoothedratetype = new boolean[sdlen];
			float[] smoothedRateDenominator = new float[sdlen];
			
			 double v, originalv ,vs,  originalvs;
			try{
				for (int ins=0; ins<n; ins++){


					nullvalue=false;
					for (int dim=0; dim<sdlen;dim++){
					    if (normVariable[dim]!=-1){
			
					    		ratetype[dim] = true; // rate
						    	// Smoothed instances are built with no rate flags, so
						    	// startRegionalization finds no denominators for them.
						    	smoothedratetype[dim] = false; // smoothed values are not flagged as rates

					    		v =tempvalues[dim][ins];
					    		originalv = tempOrigValues[dim][ins];
					    		vs= this.normalizedSmoothRate[dim][ins];
					    		originalvs = this.originalSmoothRate[dim][ins];
						    	rateDenominator[dim] = (float) instances[ins].getOriginalElementValue(normVariable[dim]);
			
					    }else{
						    	ratetype[dim] = false; // non rate
						    	smoothedratetype[dim] = false; // non rate

							   	v= temp_cancer[ins][dim];// non rate
						   		originalv =temp_cancer[ins][dim];
					    		vs = v; 
					    		originalvs = originalv;

					    }
						
					    // A unit with a NaN original value is skipped entirely; later units move
					    // up to fill its place.
					    if (Double.isNaN(originalv)){
					    	nullvalue=true;
					    	break;
					    }
				    	
				    	// Only the values used for partitioning are scaled by selWeight; the
				    	// original values stay unscaled.
				    	values[count][dim]=(float) (v*selWeight[dim]); 
				    	originalvals[count][dim]=(float) (originalv); 
				    	
				    	smoothedValues[count][dim]= (float) (vs*selWeight[dim]); 
				    	smoothedOriginalvals[count][dim]=(float) (originalvs); 
				    	
				    	
					}         
				    if(nullvalue) continue;
				    else{

				    // count trails ins when units are skipped, so the last slots of the arrays can
				    // stay null.
				    this.data_cells[count] = new BasicInstance (n-1,instances[ins].getId(), values[count],originalvals[count], ratetype, rateDenominator);
				    SmoothedDataCells[count] = new BasicInstance(n-1,instances[ins].getId(), smoothedValues[count],smoothedOriginalvals[count], smoothedratetype, rateDenominator);
				    count++;  
				    }
				    
				    
				    }
				}
			catch(Exception e){
				// On an exception, temp_dataused is not replaced.
				e.printStackTrace();
				return;
			}
			// Both arrays have length n even when some units were skipped.
			this.temp_dataused = this.data_cells;
		    this.temp_datausedSmoothed = this.SmoothedDataCells;
		    
		  }

		double[][] rateDenominatorColRow;
		/**
		 * Rows are dimensions and columns are units; row 0 feeds the weighted random generator.
		 */
		int[][] weight;
		double[][] unit_attri_used;
		/**
		 * Rows are units and columns are dimensions; this is the matrix handed to the measure.
		 */
		double[][] dataRowCol;
		BasicCell[] cells;
		BasicInstance[] data_cells ;
		BasicInstance[] SmoothedDataCells;
		float[][] values;
		float[][] originalvals;
		float[][] smoothedValues;
		float[][] smoothedOriginalvals;
		double[][] cancer;
		double[][] population;
		double[][] tempvalues;
		double[][] tempOrigValues;
		// smoothed rates
	    double[][] originalSmoothRate;
	    double[][] normalizedSmoothRate;
	    double[][] temp_region_attri;
	
	    /**
	     * Sums the unit values into region rows. The columns are 0 net, 1 in-flow, 2 expected in,
	     * 3 out-flow, 4 expected out and 5 population. Example: units with in-flows 3 and 4 in
	     * region 0 give region_attri[0][1] = 7.
	     */
	    protected double[][] cal_region_attri(double[][] temp_unit_attri,double[] temp_unit_in, double[] temp_unit_out,
	    	double[] temp_expected_in, double[] temp_expected_out ,int[] temp_region_id, int num_region_id) {

	      // A new array is allocated on each call, and each region ID must be below num_region_id.
	      this.temp_region_attri = new double[num_region_id][6];
	      for (int i = 0; i < temp_region_id.length; i++) {
	    	  	this.temp_region_attri[temp_region_id[i]][0] += temp_unit_attri[i][0];
	    	  	this.temp_region_attri[temp_region_id[i]][1] += temp_unit_in[i];
	    	  	this.temp_region_attri[temp_region_id[i]][2] += temp_expected_in[i];
	    	  	this.temp_region_attri[temp_region_id[i]][3] += temp_unit_out[i];
	    	  	this.temp_region_attri[temp_region_id[i]][4] += temp_expected_out[i];       
	    	  	this.temp_region_attri[temp_region_id[i]][5] += temp_unit_attri[i][1];  		  
	      }
	      return this.temp_region_attri;
	    }  

}
