/*
 * Converts the polygons that MapUtil reads from a shapefile into java.awt.geom.Area objects, which
 * support area operations such as union and intersection.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.map.MapUtil;
import edu.sc.geography.util.NormalData;

import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Random;

/**
 * Helpers for creating a synthetic dataset.
 */
public class SyntheticDataGenerator
{
	public static void main(String[] args)
	{
		new Random(12345L);
		new NormalData(1212463L);
	}

	private float[][] generatePopulation(int xmin, int ymin, int xmax, int ymax)
	{
		float[][] population = new float[1000000][3];
		return population;
	}

	/**
	 * Output index i matches shape i, and an empty shape list gives an empty array.
	 */
	Area[] shapefileToArea(String shapefileBasename)
	{
		Shape[] shapes = MapUtil.createPolygons(shapefileBasename);
		Area[] shapesAsArea = new Area[shapes.length];
		for (int i = 0; i < shapes.length; i++)
		{
			shapesAsArea[i] = new Area(shapes[i]);
		}
		return shapesAsArea;
	} // shapefileToArea()
}
