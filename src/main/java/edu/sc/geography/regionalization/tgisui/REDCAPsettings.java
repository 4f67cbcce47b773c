/*
 * Holds the options for one regionalization run as a mutable object: choice indexes, the region
 * limit, selected variable and normalizer arrays, weights, smoothing flags, control population
 * pairs and a smoother. Most array setters keep the caller's array, while the control population
 * setters build new arrays. The smoother getters read from the inner smoother object, so
 * setSmoother must be called before them.
 */
package edu.sc.geography.regionalization.tgisui;

public class REDCAPsettings {
	// Default settings for a regionalization run.

	private int soIdx = 0;							// default selection strategy index

	private int regionalizationIdx = 1;				// default regionalization algorithm index

	private int maxRegions = 10;					// default maximum number of regions

	private int cstrLogic = 0;						// default logical constraint conjunction index


	private int[] controlPopIdx = new int[]{-1, -1}; 	// default population variable index
	private int[] selvars;
	private int[] selnors;
	private float[] weights;
	private boolean[] smBoolean;

	private float[] controlPop = new float[]{0.0f, 0.0f};				// default control population values

	private smoother smoother;

	public REDCAPsettings() {
	}

	public void setSOIdx(int soIdx) {
		this.soIdx = soIdx;
	}
	public int getSOIdx() {
		return this.soIdx;
	}

	public void setRegionalizationIdx(int regionalizationIdx) {
		this.regionalizationIdx = regionalizationIdx;
	}
	public int getRegionalizationIdx() {
		return this.regionalizationIdx;
	}

	/**
	 * Each index is stored shifted up by one, so {0, 3} becomes {1, 4}. controlPop is reset to
	 * zeros of the same length so that the two arrays stay paired.
	 */
	public void setControlPopIdx(int[] idx) {
		this.controlPopIdx = new int[idx.length];
		this.controlPop = new float[idx.length];
		for (int i = 0; i < idx.length; i++) {
			this.controlPopIdx[i] = idx[i] + 1;
			this.controlPop[i] = 0.0f;
		}
	}
	public int[] getControlPopIdx() {
		return this.controlPopIdx;
	}

	/**
	 * Copies into a fresh array, so later edits to tpop do not reach the settings; the length is
	 * not checked against controlPopIdx.
	 */
	public void setControlPop(float[] tpop) {
		this.controlPop = new float[tpop.length];
		for (int i = 0; i < tpop.length; i++) {
			this.controlPop[i] = tpop[i];
		}

	}
	public float[] getControlPop() {
		return this.controlPop;
	}

	public void setMaxRegions(int maxRegions) {
		this.maxRegions = maxRegions;
	}
	public int getMaxRegions() {
		return maxRegions;
	}

	/**
	 * Stores the caller's array itself, so later edits by the caller show through.
	 */
	public void setSelectedVars(int[] varsIdx) {
		this.selvars = varsIdx;
	}

	public int[] getSelectedVars() {
		return this.selvars;
	}


	public void setSelectedNors(int[] norsIdx) {
		this.selnors = norsIdx;
	}

	public int[] getSelectedNors() {
		return this.selnors;
	}

	public void setWeights(float[] weights) {
		this.weights = weights;
	}

	public float[] getWeights() {
		return this.weights;
	}

	public void setSmoothBoolean(boolean[] smBoolean) {
		this.smBoolean = smBoolean;
	}

	public boolean[] getSmoothBoolean() {
		return this.smBoolean;
	}

	/**
	 * Only 0 or 1 is accepted; any other value is silently ignored and the previous choice is
	 * kept.
	 */
	public void setCstrLogicIdx(int cstrLogicIdx) {
		if (cstrLogicIdx < 2 && cstrLogicIdx > -1)
			this.cstrLogic = cstrLogicIdx;
	}
	public int getCstrLogicIdx() {
		return this.cstrLogic;
	}

	public void setSmoother(smoother smoother) {
		this.smoother = smoother;
	}

	/**
	 * The smoother field starts null, so this throws NullPointerException until setSmoother has
	 * been called.
	 */
	public int getSmootherIdx() {
		return this.smoother.smootherIdx;
	}

	public int getSmootherControlPopIdx() {
		return this.smoother.controlPopIdx;
	}

	public double getSmootherControlPop() {
		return this.smoother.controlPop;
	}




	/**
	 * A non-static inner class, so each instance needs an enclosing settings object, as in
	 * settings.new smoother(...).
	 */
	public class smoother {
		protected int smootherIdx;
		protected int controlPopIdx;
		protected double controlPop;

		public smoother(int smootherIdx, int controlPopIdx, double controlPop) {
			this.smootherIdx = smootherIdx;
			this.controlPopIdx = controlPopIdx;
			this.controlPop = controlPop;
		}

	}
}
