package edu.sc.geography.map.data;

/**
 * A vertex of a boundary line.
 */
public class Coordinate {
	public double x;
	public double y;

	public Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
