package edu.sc.geography.map.data;

/**
 * A straight boundary segment used as a hash key. Two neighbouring polygons walk their shared
 * border in opposite directions, so a segment equals its reverse and has the same hash code.
 */
public class LineSegment {
	private float x1, y1, x2, y2;

	public LineSegment() {
	}

	public LineSegment(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public boolean equals(Object o) {
		if (!(o instanceof LineSegment))
			return false;
		LineSegment s = (LineSegment) o;
		return (same(x1, s.x1) && same(y1, s.y1) && same(x2, s.x2) && same(y2, s.y2))
				|| (same(x1, s.x2) && same(y1, s.y2) && same(x2, s.x1) && same(y2, s.y1));
	}

	/** The sum of the two end point hashes does not depend on the direction. */
	public int hashCode() {
		return 31 * Float.hashCode(x1) + Float.hashCode(y1) + 31 * Float.hashCode(x2) + Float.hashCode(y2);
	}

	private static boolean same(float a, float b) {
		return Float.compare(a, b) == 0;
	}
}
