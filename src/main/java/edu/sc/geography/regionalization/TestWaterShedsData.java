/*
 * Loads ten attribute columns and a contiguity table for the watershed test areas, standardizes
 * each column, and runs WARD regionalization followed by tree partitioning, printing the elapsed
 * time. Data flows from the CSV into column-major arrays for normalization, back into row-major
 * form, then into one BasicCell per area, which setDataByInstances turns into distance-weighted
 * contiguity edges before regionalizing.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.regionalization.mv.MeasureMV_SSD;
import edu.sc.geography.util.MathUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

/**
 * Runs the WARD regionalization on the watershed test data.
 *
 */

public class TestWaterShedsData {
	
	/**
	 * Passed unchanged to TreePartition, together with minSize below.
	 */
	private int maxK = 30;
	
	private int minSize = 20;
	
	private boolean printresult = false;
	
	public static void main(String args[]){
		TestWaterShedsData test = new TestWaterShedsData();
		test.init();
	}
	
	public void init(){
		/*
		 * The basic information used for the program
		 */

		String folder = "/WORK/DATA/watershedS/";
		
		String cancerFile = folder + "test_pre_sim.csv";
		String contgFile = folder + "test.shp.ctg";

		try{
			ReadCSVFile csv_link = new ReadCSVFile(cancerFile, true);
			System.out.println(csv_link.rowCount + " rows and " + csv_link.colCount + " columns");
			Hashtable[] cc = new Hashtable[csv_link.rowCount];
			RegUtil.readCCMatrix(cc, contgFile, null);
			
			// Columns 1 through 10 are used, so column 0 of the CSV never enters the data.
			int[] colIds = new int[]{1,2,3,4,5,6,7,8,9,10};
			String[] colNames = new String[colIds.length];
			for (int i = 0; i < colIds.length; i++) {
				colNames[i] = csv_link.colName[colIds[i]];
				System.out.println(colNames[i]);
				
			}
			double[][] dataRowCol = new double[csv_link.rowCount][colIds.length];
			// The column-major copy lets each variable be normalized as one array before being
			// transposed into dataRowCol.
			double[][] dataColRow = new double[colIds.length][csv_link.rowCount];
			String[] recordNames = new String[csv_link.rowCount];
			for (int i = 0; i < csv_link.rowCount; i++) {
				recordNames[i] = csv_link.values[i][1];
				for (int d = 0; d < colIds.length; d++) {
					dataColRow[d][i] = Double.valueOf(csv_link.values[i][colIds[d]]);
				}
			}
			
			for (int i = 0; i < dataColRow.length; i++) {
				MathUtil.normalizingMeanStdDev(dataColRow[i], true);
			}
			
			for (int i = 0; i < csv_link.rowCount; i++) {
				for (int d = 0; d < colIds.length; d++) {
					dataRowCol[i][d] = dataColRow[d][i];
				}
			}
			
			//WARD test region
			
			/*
			 * Finally, the clustering method
			 */
			Date date = new Date();
			long start = date.getTime();

			testCLKDynamicRegionalizationNew(cc, dataRowCol);
			
			date = new Date();
			long end = date.getTime();
			// Integer division truncates, so a run of 1,999 ms reports 1 second.
			System.out.println("Time used (seconds): " + ((end-start) / 1000));
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
	/**
	 * Ward for the new structure
	 * 
	 * @param contiguity
	 * @param dataRowCol
	 */
	public void testCLKDynamicRegionalizationNew(Hashtable[] contiguity, double[][] dataRowCol){
			//Do the regionalization
		System.out.println("region pop > " + minSize);
			MeasureMV_SSD measure = new MeasureMV_SSD();
			
			double[] controlpop = new double[dataRowCol.length];
			Arrays.fill(controlpop, 1);
			
			measure.setData( dataRowCol, null, null);
			
			WARDRegionalizationGeneric reg = new WARDRegionalizationGeneric(measure);
			
			// change the data to instances
			BasicCell[] cells = new BasicCell[dataRowCol.length];
			int dims[] = new int[dataRowCol[0].length];
			for (int i = 0; i < dims.length; i++) {
				dims[i] = i;
			}

			//--- Add the instances of data for the cells
			for (int i = 0; i < dataRowCol.length; i++)
			{				
				int id = i;
				// Each cell's id equals its row index, which setDataByInstances relies on because
				// it indexes its data vectors and contiguity tables by getId(); the contiguity
				// array needs a non-null table for every id.
				cells[i] = new BasicCell(id, dims, null, true);
				
				//add instance
				BasicInstance instance = new BasicInstance(dataRowCol.length, id, dataRowCol[i], dataRowCol[i]);					
				cells[i].addInstance(instance, true);

			}
 
			// setDataByInstances ends by calling regionalize(), so the ordering and tree edges are
			// read only after it returns.
			reg.setDataByInstances(cells, contiguity, null);
		
			System.out.println("Tree partitioning... ");

			int optord[] = reg.getOrderingResult();
			GenericEdge[] edges = reg.getTreeEdges();
			
			// hot spot detection
			new TreePartition(optord, edges, maxK, false, reg.toString(), controlpop, minSize, measure);
	}

	
}
