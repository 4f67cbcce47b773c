package edu.sc.geography.SOM;

import jh9gpz.ai.neural.som_lvq.MtEntries;

/**
 * The weighted, normalised values of the data cells as SOM training entries.
 */
public class DataEntries extends MtEntries {

	public DataEntries() {
	}

	/**
	 * The array is kept, not copied: row i is the vector of data cell i.
	 */
	public void setVectors(float[][] v) {
		vectors = v;
	}
}
