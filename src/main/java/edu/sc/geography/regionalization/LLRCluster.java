package edu.sc.geography.regionalization;

import edu.sc.geography.ordering.GenericOrderableInstance;

/**
 * A candidate region for likelihood-ratio regionalization. Its rate is numerator/denominator, and
 * llr is recomputed from the study-wide totals each time a cluster is built.
 */
class LLRCluster implements GenericOrderableInstance {
	private int ID;
	protected int n; // the number of members in the cluster
	protected double numerator; // the numerator of the rate
	protected double denominator; // the denominator of the rate
	protected double totalNumerator;// the sum of numerators of all the cases
	protected double totalDenominator;
	protected double llr;// the likelihood ratio of the cluster
	protected double area;// area of the cluster
	protected double perimeter;// perimeter of the cluster
	protected double compactness;//compactness of the cluster
	boolean highLow;// find the High rate or Low rate? true represents High rate

	private int ordering;
	private Object infoobj; // for adding other information dynamically needed
	private double encoding;

	/**
	 * Builds a single-member cluster (n = 1) from one data instance.
	 */
	public LLRCluster(int id, double numerator, double denominator,
			double totalNumerator, double totalDenominator,boolean highLow, double area,double perimeter) {
		ID = id;
		n = 1;
		this.numerator = numerator;
		this.denominator = denominator;
		this.totalDenominator = totalDenominator;
		this.totalNumerator = totalNumerator;
		this.highLow = highLow;
		this.area = area;
		this.perimeter = perimeter;
		// Compactness depends on area and perimeter, so both must be set before this line.
		this.compactness = this.calculateCompactness(this.area, this.perimeter);
		likelihoodRate calLLR = new likelihoodRate(this.totalNumerator, this.totalDenominator);
		this.llr = calLLR.cal_poisson_likelihood_ratio(this.numerator, this.denominator, this.highLow);
	}

	/**
	 * The merged cluster keeps c1's id, so the first argument's id becomes the representative. If
	 * either argument is null, the constructor returns with every field left at its default.
	 */
	public LLRCluster(LLRCluster c1, LLRCluster c2, double sharedPerimeter) {
		if (c1 == null || c2 == null) {
			return;
		}
		ID = c1.getId();
		n = c1.n + c2.n;
		this.numerator = c1.numerator + c2.numerator;
		this.denominator = c1.denominator + c2.denominator;
		this.totalDenominator = c1.totalDenominator;
		this.totalNumerator = c1.totalNumerator;
		this.highLow = c1.highLow;
		this.area = c1.area + c2.area;
		// The shared boundary is counted in both perimeters and becomes interior after the merge,
		// so it is subtracted twice, e.g. 10 + 8 - 2*3 = 12.
		this.perimeter = c1.perimeter + c2.perimeter - 2*sharedPerimeter;
		this.compactness = this.calculateCompactness(this.area, this.perimeter);
		likelihoodRate calLLR = new likelihoodRate(this.totalNumerator, this.totalDenominator);
		this.llr = calLLR.cal_poisson_likelihood_ratio(this.numerator, this.denominator, this.highLow);
		// Takes c1's info object, so the merged cluster resolves to the same chain as c1.
		setInfoObject(c1.getInfoObject());
	}
	
	/**
	 * Returns 4πA/P², which is 1 for a circle and smaller for elongated shapes, e.g. area π and
	 * perimeter 2π give 4π·π/(4π²) = 1. A zero perimeter divides by zero and gives Infinity or
	 * NaN.
	 */
	public double calculateCompactness(double area, double perimeter){
		double temp=(4*Math.PI*area)/Math.pow(perimeter, 2);
		return temp;
	}

	public int getSize() {
		return n;
	}

	public double getEncoding() {
		return encoding;
	}

	public int getId() {
		return ID;
	}

	public Object getInfoObject() {
		return infoobj;
	}

	public int getOrdering() {
		return ordering;
	}

	public void setEncoding(double coding) {
		encoding = coding;
	}

	public void setInfoObject(Object obj) {
		infoobj = obj;
	}

	public void setOrdering(int order) {
		ordering = order;
	}
}
