package edu.sc.geography.map.data;

import java.util.ArrayList;

/**
 * A run of boundary segments that polygon nbID1 shares with one neighbour nbID2 (-1 when the run
 * is on the outer edge of the study area). The vertices are kept in boundary order.
 */
public class LineComponent {
	/** The component id, its index in the list of all components. */
	public int id;
	/** The polygon whose boundary the run was found on. */
	public int nbID1;
	/** The neighbour on the other side, -1 outside. */
	public int nbID2;
	/** The sum of the segment lengths. */
	public float length;
	public ArrayList<Coordinate> points = new ArrayList<Coordinate>();

	public LineComponent(int id, int nbID1, int nbID2) {
		this.id = id;
		this.nbID1 = nbID1;
		this.nbID2 = nbID2;
	}

	/** Appends the next vertex of the run. */
	public void addPoint(float x, float y) {
		points.add(new Coordinate(x, y));
	}
}
