package edu.sc.geography.SOM;

import java.awt.Color;
import java.util.Arrays;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;

/**
 * One node of a trained SOM: its codebook vector and its colour on the map. As a BasicCell it
 * holds one instance whose values are the vector, so the PCP draws it like any other cell.
 */
public class SOMCell extends BasicCell {

	/**
	 * Component i belongs to dimension getDimensions()[i] (here simply i).
	 */
	public float[] vector;

	public Color color;

	public SOMCell(int id, float[] vector, Color color) {
		super(id, allDimensions(vector.length), null, true);
		this.vector = vector;
		this.color = color;
		// not a rate: no denominators, weight 1
		float[] ones = new float[vector.length];
		Arrays.fill(ones, 1f);
		addInstance(new BasicInstance(0, id, vector, vector, new boolean[vector.length], ones), false);
	}

	private static int[] allDimensions(int n) {
		int[] dims = new int[n];
		for (int d = 0; d < n; d++)
			dims[d] = d;
		return dims;
	}
}
