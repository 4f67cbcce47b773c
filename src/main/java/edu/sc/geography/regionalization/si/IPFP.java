package edu.sc.geography.regionalization.si;

import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.util.MyFileFilter;
import edu.sc.geography.util.findDataFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * >IPFP<br>
 * ----------<br>
 * This class is used to adjust the flows of a flow matrix
 * so that the sum of each row and column equals certain target
 * (i.e., 1000) through calling the static method
 * <code>standardizeMatrix(int[] ids, float[][] matrix_, float[] rowTotalTarget, float[] colTotalTarget, float t)</code>.
 * (Note) This class mainly favors the cases when the target row/colum total is too different
 * to the actual total (i.e., the actual total is much smaller than the target total, etc.) :
 * (a) when the actual total of a row/column == 0 and target total != 0
 * --> a flow of 0 for every cell in this row/column is left for ALL flow transformations;
 * (b) when the actual total of a row/column is smaller than the target total
 * --> a flow for every cell in this row/column is augmented proportional to the flow;
 * (c) when the actual total of a row/column is greater than the target total
 * --> a flow for every cell in this row/column also becomes zero for ALL flow
 * transformations if the target total == 0.
 * 
 * ----------<br>
 * Notes about using this static class: <br>
 *     (1). it is better to exclude rows/columns whose total == zero but target total != zero
 *     (2). this method will not convergence if some of the marginal totals == 0
 *          (this can happen if for each row i, flow(i, j) is originally zero for any j)
 * 		e.g., <br>
 *            0 0 0 <br>
 * 		0 0 5 <br>
 * 		0 0 3 <br>
 */

public class IPFP {
	//Below the debug option is used when calling main();
	static boolean debug = false; //This debug is used by the main only.
	static boolean removeSmall = true;
	private static int maxCycles = 1000; //could be changed if needed
	
	/**
	 * <  Static method on adjusting the flows.
	 * @param ids Numeric IDs of units. null means continuous indices.  
	 * @param matrix_ the flow matrix; overwritten with the standardized flows once converged
	 * @param rowTotalTarget the target total of each row (may be adjusted)
	 * @param colTotalTarget the target total of each column (may be adjusted)
	 * @param t the tolerance factor
	 * @return whether the standardization converged
	 */
	public static boolean standardizeMatrix(int[] ids, 
						float[][] matrix_, 
						float[] rowTotalTarget, 
						float[] colTotalTarget,
						float t)// t is the tolerance factor, relative to the mean target total
	{
		// With null ids every index 0..matrix_.length-1 takes part, so row and column loops cover
		// the whole matrix.
		if (ids == null){
			ids = new int[matrix_.length];
			for (int i = 0; i < ids.length; i++){
				ids[i] = i;
			}
		} else if (ids.length > matrix_.length){
			System.err.println(
				"The count of IDs is larger than the size of matrix. IPFP cannot be performed.");
			return false;
		}
		
		// Work on a double precision copy of the matrix
		double[][] matrix = new double[matrix_.length][matrix_[0].length];	
		for (int i = 0; i < matrix.length; i++){
			for (int j = 0; j < matrix[0].length; j++){
				matrix[i][j] = matrix_[i][j];
			}
		}
		
		boolean converged = false;
		
		double row_adjTotal = 0;
		double col_adjTotal = 0; 	//> Considering the NOTE 0, as follows:
				//NOTE 0: if some row/column total == zero but target total != zero
				//then: for all iterations of transformation, this zero-flow is left there.
				//We cannot adjust other cells (including other row/column) to do this.
		
		double[] rowTotalActual = new double[rowTotalTarget.length]; 
		double[] colTotalActual = new double[colTotalTarget.length];
		
		// Double.MIN_VALUE is the smallest positive double. An absolute value below it can only be
		// exactly zero, so every "< smallnumber" test in this method is an exact zero test.
		double smallnumber = Double.MIN_VALUE;
		
		////////////////////////////////
		// Check if the matrix is already an IPFP matrix
		////////////////////////////////
		for (int i = 0; i < ids.length; i++){
			// Rows and columns whose index is not listed in ids are left out of all totals and
			// scaling. They are still copied back unchanged once converged.
			int row = ids[i];
			for (int j = 0; j < ids.length; j++){
				int col = ids[j];
				rowTotalActual[row] += matrix[row][col];
			}
			
			if( Math.abs(rowTotalActual[row] - rowTotalTarget[row]) < smallnumber ){
				continue; //means it is equal to the target
			} else {
				converged = false;
			}
			
			//> Remove row:
			if( Math.abs(rowTotalActual[row]) < smallnumber 
				&& Math.abs(rowTotalTarget[row]) > smallnumber ){
				//NOTE 0: 
				//then: for all iterations of transformation, this zero-flow is left there.
				row_adjTotal += rowTotalTarget[row];
				// This writes into the caller's array, so the caller sees the zeroed target after
				// the call returns.
				rowTotalTarget[row] = 0;
				System.out.println("NOTE: " + (row+1) 
					+ "th row: ACTUAL total = zero but TARGET total != zero. " 
					+ "This TARGET total is forced to be zero."); 
			}
			
		} //for (int i = 0; i < ids.length; i++)
		
		if (converged){
			System.out.println("The matrix is already am IPFP matrix");
			return converged;
		}
		////////////////////////////////
		
		for (int i = 0; i < ids.length; i++){
			int col = ids[i];
			for (int j = 0; j < ids.length; j++){
				int row = ids[j];
				colTotalActual[col] += matrix[row][col];
			}
			
			//> Remove column:
			if( Math.abs(colTotalActual[col]) < smallnumber
				&& Math.abs(colTotalTarget[col]) > smallnumber){
				//NOTE 0: 
				//then: for all iterations of transformation, this zero-flow is left there.
				
				col_adjTotal += colTotalTarget[col];
				// The target is zeroed because a column whose cells are all zero cannot be scaled
				// up to any nonzero total.
				colTotalTarget[col] = 0;
				System.out.println("NOTE: "+ (col+1) 
					+ "th column: ACTUAL total = zero but TARGET total != zero." +
						"This TARGET total is forced to be zero."); 
			}		
		} //for (int i = 0; i < ids.length; i++)
		
		double sumRowTotalTarget = 0; //could be different from sumColTotalTarget
		double sumColTotalTarget = 0; 
		for ( int i = 0; i < ids.length; i++){
			sumRowTotalTarget += rowTotalTarget[ids[i]];
			sumColTotalTarget += colTotalTarget[ids[i]];
		}
		
		// Check if we have to adjust target marginal totals, if there is mismatch between 
		// sums of row total and column total
		
		if (row_adjTotal != 0 || col_adjTotal != 0){
// when some rows/cols are given zero-totals, we need to adjust the target totals.
			if (row_adjTotal > col_adjTotal) {
				double diff = row_adjTotal - col_adjTotal; 
				for (int i = 0; i < ids.length; i++){
					if (colTotalTarget[ids[i]] == 0){
						continue;
					} 
					// The removed surplus is spread over the remaining column targets in
					// proportion to their size. Example: four column targets of 1000 and one
					// zeroed row target of 1000 give diff 1000 and sum 4000. Each column becomes
					// 1000 - 1000*1000/4000 = 750, so the columns sum to 3000 like the remaining
					// rows.
					colTotalTarget[ids[i]] = (float) (colTotalTarget[ids[i]] - diff*colTotalTarget[ids[i]]/sumColTotalTarget);
				}
			}
			else if (row_adjTotal < col_adjTotal) {
				double diff = col_adjTotal - row_adjTotal; 
				for (int i = 0; i < ids.length; i++){
					if (rowTotalTarget[ids[i]] == 0){
						continue;
					} 
					// This mirrors the column case, taking the surplus off the nonzero row targets
					// proportionally.
					rowTotalTarget[ids[i]] = (float) (rowTotalTarget[ids[i]] - diff*rowTotalTarget[ids[i]]/sumRowTotalTarget);
				}
			}
			//The above is to make the row sum and col sum be equal.
			
			sumRowTotalTarget = 0; //could still be different from each other
			sumColTotalTarget = 0;
			for ( int i = 0; i < ids.length; i++){
				sumRowTotalTarget += rowTotalTarget[ids[i]];
				sumColTotalTarget += colTotalTarget[ids[i]];
			}
			
			 // This uses the same threshold as the convergence tolerance. Example: t = 0.1 with
			 // four targets of 1000 gives 0.1*4000/4 = 100.
			 if (Math.abs(sumRowTotalTarget - sumColTotalTarget) > t*sumRowTotalTarget/ids.length){
				 System.out.println("Please note the difference of " 
				 	+"the target totals of rows and columns:" + (sumRowTotalTarget - sumColTotalTarget));
			 }
			
			System.out.println("The TARGETS for ROWS (could have been adjusted):");
			String line = new String();		
			for (int i = 0; i < rowTotalTarget.length; i++){					
				line += "\t" + rowTotalTarget[i];
			}
			System.out.println(line);
			
			System.out.println("The TARGETS for COLUMNS (could have been adjusted):");
			line = new String();		
			for (int i = 0; i < colTotalTarget.length; i++){
				line += "\t" + colTotalTarget[i];
			}
			System.out.println(line);
		} //if (row_adjTotal != 0 || col_adjTotal != 0)
		
		int cycles = 0;
		// The tolerance is computed from the row targets after any adjustment above, so it is an
		// absolute flow amount rather than a ratio.
		double tolerance = t*sumRowTotalTarget/ids.length;
			//The tolerance is relative to the mean row target total.
		while ( converged == false && cycles < maxCycles){
			
			// Each cycle scales rows and then columns, recomputing totals in between. In the first
			// cycle, rowTotalActual and colTotalActual still hold the totals computed before the
			// loop.
			for (int i = 0; i < ids.length; i++) {
				int row = ids[i];
				//this will force the row to have the target total: only row gets the adjustment:
				//if it was zero for a row/column, we do not do it for this row/column:
				if(Math.abs(rowTotalActual[row]) < smallnumber) {
					continue;
				}
				
				for (int j = 0; j < ids.length; j++){
					int col = ids[j];
					// Cells in an all-zero column are not scaled, so that column stays zero and
					// the column pass below never has to divide by zero.
					if(Math.abs(colTotalActual[col]) < smallnumber){ 
						continue;
					}
					// Example: a row with actual total 5 and target 1000 multiplies each cell by
					// 200, so a cell of 2 becomes 400.
					matrix[row][col] = matrix[row][col] / rowTotalActual[row] * rowTotalTarget[row];
				}
			} //for (int i = 0; i < ids.length; i++)
			
			//Reset to all zeros:
			Arrays.fill(rowTotalActual, 0);
			Arrays.fill(colTotalActual, 0);
			
			//update the rowTotalActual and colTotalActual:
			for (int i = 0; i<ids.length; i++){
				for (int j = 0; j < ids.length; j++){
					int row = ids[i];
					int col = ids[j];
				
					rowTotalActual[row] += matrix[row][col];
					colTotalActual[col] += matrix[row][col];
				}
			} //for (int i = 0; i<ids.length; i++)	
			
			//now we work on the columns:
			for (int j = 0; j < ids.length; j++) {
				int col = ids[j];
				
				//this will force the column to have the targeted total:
				if(Math.abs(colTotalActual[col]) < smallnumber) {
					continue;
				}
				
				for (int i = 0; i < ids.length; i++){
					int row = ids[i];
					if(Math.abs(rowTotalActual[row]) < smallnumber){ 
						continue; //NOTE 0
					}
					matrix[row][col] = matrix[row][col] / colTotalActual[col] * colTotalTarget[col];
				}
			} //for (int i = 0; i < ids.length; i++)
			
			//Reset to all zeros:
			Arrays.fill(rowTotalActual, 0);
			Arrays.fill(colTotalActual, 0);
			
			//update the rowTotalActual and colTotalActual:
			for (int i = 0; i<ids.length; i++){
				for (int j = 0; j <ids.length; j++){
					int row = ids[i];
					int col = ids[j];
					
					rowTotalActual[row] += matrix[row][col];
					colTotalActual[col] += matrix[row][col];
				}
			} //for (int i = 0; i<ids.length; i++)
			
			// Convergence is assumed, and any listed unit whose row or column total is off by more
			// than the tolerance clears it.
			converged = true;//test to check if diff between row/col sum totals equal or not
			for (int i = 0; i<ids.length; i++) { 
				if(rowTotalTarget[ids[i]] != 0){
					
					if (Math.abs(rowTotalActual[ids[i]] - rowTotalTarget[ids[i]]) > tolerance) {
						converged = false;
					}
				}//if(rowTotalTarget[i] != 0)
				if(colTotalActual[ids[i]]!= 0){
					if (Math.abs(colTotalActual[ids[i]] - colTotalTarget[ids[i]]) > tolerance){
						converged = false;
					}
				}//if(colTotalActual[i]!= 0)
			}//for (int i = 0; i<ids.length; i++)
		
			cycles++;
			System.out.print(cycles + ", ");
			
			// matrix_ is written only on convergence. If maxCycles is reached first, the caller's
			// matrix is left exactly as passed in.
			if (converged){
				//Copy from 'matrix' to 'matrix_'
				for (int i = 0; i < matrix.length; i++){
					for (int j = 0; j < matrix[0].length; j++){
						// The double working values are narrowed back to float here.
						matrix_[i][j] = (float)matrix[i][j];
					}
				}
			}
			
		}//while
	
		System.out.println( "\n" + "IPFP matrix standardization: "+ cycles + " cycles; " 
						+ "converged: " + converged + "; " 
						+ "with a tolerance of: " + (tolerance) );
		
		return converged;
	} //standardizeMatrix
	
	////////////////////////////////////////////////
	private void testRealData(){
		JFrame frame = new JFrame();
		MyFileFilter filter = new MyFileFilter(new String[]{"csv"});
		JFileChooser fileChooser = new JFileChooser();
		String f = findDataFolder.find();
		if (f != null){
			fileChooser.setCurrentDirectory(new File(f));
		}		
		fileChooser.setFileFilter(filter);
		fileChooser.setDialogTitle("Open Flow File (.csv)");
		
		int fopen = fileChooser.showOpenDialog(frame); 
		if (fopen == JFileChooser.APPROVE_OPTION) { 	
			String flowFileName = fileChooser.getSelectedFile().getAbsolutePath();
			File temp = new File(flowFileName);
			if (flowFileName == null || !temp.isFile()){
				JOptionPane.showMessageDialog(null, "The file name is invalid. Pleaset restart.");
				return;
			}			
		} else {
			return;
		}
		String flowFileName = fileChooser.getSelectedFile().getAbsolutePath(); 
		
		ReadCSVFile flowCSV = new ReadCSVFile(flowFileName, true);
		
		Hashtable<String,Integer> shpIDHash = new Hashtable<String,Integer>();
		Hashtable<String,Integer> shpIDPairHash = new Hashtable<String,Integer>();
		
		String[] shapeIDs = new String[10000]; //should be large enough for several thousands of units. 
		int cnt = 0; //for shapeIDs
		int pCnt = 0;
		for (int i = 0; i < flowCSV.rowCount; i++){
			
			String pairedID = flowCSV.values[i][0].trim() + "_" + flowCSV.values[i][1].trim(); //remove the possible blank  
			if (shpIDHash.isEmpty() || shpIDHash.containsKey(pairedID) == false) {
				shpIDPairHash.put(pairedID, i);
			}
			
			// Origin IDs get matrix indices in order of first appearance. Destination IDs not yet
			// seen are numbered after all origins in the loop below.
			if (shpIDHash.isEmpty() || shpIDHash.containsKey(flowCSV.values[i][0]) == false) {
				shpIDHash.put(flowCSV.values[i][0], cnt);
				shapeIDs[cnt++] = flowCSV.values[i][0];
			}		
		}
		for (int i = 0; i < flowCSV.rowCount; i++){
			if (shpIDHash.isEmpty() || shpIDHash.containsKey(flowCSV.values[i][1]) == false) {
				shpIDHash.put(flowCSV.values[i][1], cnt);
				shapeIDs[cnt++] = flowCSV.values[i][1];
			}//The above line cannot be changed to simply i instead of cnt, 
			//because there could be a case where [i][1] is equal to the [i][0] of a previous case.  
		}
		
		String[] shapeIDs_s = new String[cnt];
		System.arraycopy(shapeIDs, 0, shapeIDs_s, 0, cnt);
		
		/////////////
		float[][] flowMatrix = new float[cnt][cnt];  
		for (int i = 0; i < flowCSV.rowCount; i++){
			int fromIdx = shpIDHash.get(flowCSV.values[i][0]);
			int toIdx = shpIDHash.get(flowCSV.values[i][1]);
			// If a pair appears on several lines, the last line's flow wins.
			flowMatrix[fromIdx][toIdx] = Float.parseFloat(flowCSV.values[i][2]);
		}	
		//std.
		float[] rowTotalTarget = new float[cnt];
		float[] colTotalTarget = new float[cnt];
		// Every row and column target is set to 1000. The nested loop only repeats the same
		// assignment.
		for ( int i = 0; i < cnt; i++){
			for ( int j = 0; j < cnt; j++){
				rowTotalTarget[i] = 1000;
				colTotalTarget[j] = 1000;
			}
		}
		// If standardization does not converge, flowMatrix keeps the raw flows, so nothing is
		// written out.
		if (!standardizeMatrix(null, flowMatrix, rowTotalTarget, colTotalTarget,0.1f)) {
			JOptionPane.showMessageDialog(null, "IPFP standardization did not converge. No file is written.");
			return;
		}
		
		// Counting the nonzero cells first sizes newList exactly, since it holds one output line
		// per nonzero flow.
		int rowIdx = 0;
		for (int i = 0; i < flowMatrix.length; i++){
			for (int j = 0; j < flowMatrix[0].length; j++){
				if (flowMatrix[i][j] != 0){
					++rowIdx;
				}
			}
		}
		
		String[][] newList = new String[rowIdx][3];
		rowIdx = 0;
		for (int i = 0; i < flowMatrix.length; i++){
			for (int j = 0; j < flowMatrix[0].length; j++){
				String fromID = shapeIDs[i].trim(); //remove possible blank
				String toID = shapeIDs[j].trim();
				String paired = fromID + "_" + toID;
				
				if (flowMatrix[i][j] != 0){
					newList[rowIdx][0] = fromID;
					newList[rowIdx][1] = toID;
					// This rounds to two decimals. Example: 12.345 becomes (int)(1234.5 + 0.5) =
					// 1235, then 12.35.
					newList[rowIdx++][2] = Float.toString((int) (flowMatrix[i][j]*100+0.5)/100f);
					// The pair is looked up to compare the result against the input, which reports
					// cells where a zero flow became nonzero or the reverse.
					Integer o = shpIDPairHash.get(paired);
					if (o == null){
						System.out.println("The following paire of ID Is not found" + paired + ") : zero flow becomes nonzero");
					}
					else if (Float.parseFloat(flowCSV.values[o][2])==0){
						System.out.println("IPFP transform conflict (line " + o + ") : zero flow becomes nonzero");
					}
				} else {
					Integer o = shpIDPairHash.get(paired);
					if (o != null){
						if (Float.parseFloat(flowCSV.values[o][2]) != 0){
							System.out.println("IPFP transform conflict (line " + o + ") : nonzero flow becomes zero");
						}
					}
				}
			}		
		}
		String[] colNames = new String[3];
		colNames[0]  = "From ID";
		colNames[1]  = "To ID";
		colNames[2]  = "IPFP";
		
		fileChooser.setDialogTitle("Save IPFP flow file (.csv)");
		MyFileFilter projectFilter = new MyFileFilter("csv", "IPFP as .csv");
		fileChooser.setFileFilter(projectFilter);
			
		int returnVal = fileChooser.showSaveDialog(frame);
		String newFileName = new String();
		if (returnVal == JFileChooser.APPROVE_OPTION) { 
			File file = fileChooser.getSelectedFile();
			newFileName = file.getAbsolutePath();
			// .csv is appended only when the chosen name does not already end with it.
			if(!newFileName.endsWith(".csv")){
				newFileName += ".csv";
				}
		} else {
			return;
		}
	
		ReadCSVFile.writeToCSV(colNames, null, newList, newFileName);
		System.out.println("Finished writing IPFP transformed flow file.");
		
	} //testRealData()

	////////////////////////////////////////////////
	public static void main(String[] args){
		//static method calling from outside this class, as follows.
		// And test here.
		// The original matrix is:
		//0	--> 2	--> 2	--> 1	: 5
		//12	--> 0	--> 7	--> 1	: 20
		//13	--> 66	--> 0	--> 20	: 99
		//21	--> 100 --> 4	--> 0	: 125
		
		//So the row totals are: 5, 20, 99, and 125 (sum of the matrix is 249).
		
		if (debug == true){
			float[] rowTotalTarget = {1000, 1000, 1000, 1000};
			float[] colTotalTarget = {1000, 1000, 1000, 1000};
			
			float[][] matrix =	{{0, 2, 2, 1},
						 {12, 0, 7, 1},
						 {13, 66, 0, 20},
						 {21, 100, 4, 0}
							};
			
			// matrixCopy refers to the same array as matrix, so the printout after the call shows
			// the values written back by standardizeMatrix.
			float[][] matrixCopy = matrix;
			System.out.println("Original matrix: ");
			String line = new String("");
			for (int i = 0; i < matrix.length; i++){
				line = new String ();
				for (int j = 0; j < matrix[0].length; j++){			
					line += "\t" + Math.round(matrix[i][j]); 
				}
			System.out.println(line);
			}
			
			System.out.println("IPFP testing ...");
			int[] ids = {0, 1, 2, 3}; //the list of ids to test
			
			// A tolerance of 0.01 with four targets of 1000 means each total must come within 10
			// of 1000.
			standardizeMatrix(ids, matrixCopy, rowTotalTarget, colTotalTarget, 0.01f);
			
			System.out.println("IPFP testing ...finished. The matrix after IPFP standardization:");
			for (int i = 0; i < matrixCopy.length; i++){
				line = new String ();
				for (int j = 0; j < matrixCopy[0].length; j++){
					line += "\t" + Math.round( matrixCopy[i][j] ); 
				}
			System.out.println( line );
			}
			return;
		}//if
		
		// When debug is false, main goes straight to the interactive file-based run.
		IPFP test = new IPFP();
		test.testRealData();
	}
}
