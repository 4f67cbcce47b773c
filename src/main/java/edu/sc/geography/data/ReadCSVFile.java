package edu.sc.geography.data;

import edu.sc.geography.util.SystemOutput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * A comma separated file read into memory. Cells are kept as they are in the file, except that
 * an empty cell is null. Blank lines are skipped.
 */
public class ReadCSVFile
{
	// number of data rows, the header excluded
	public int rowCount;
	// number of columns, the cells of the first line
	public int colCount;
	// the header, null when the file has none
	public String[] colName;
	// values[row][column]
	public String[][] values;

	/**
	 * @param path the file
	 * @param header true if the first line holds the column names
	 * @throws UncheckedIOException if the file cannot be read
	 */
	public ReadCSVFile(String path, boolean header)
	{
		this(new File(path), header);
	}

	public ReadCSVFile(File file, boolean header)
	{
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.trim().length() == 0) continue;
				String[] cells = line.split(",", -1);
				if (rows.isEmpty())
					colCount = cells.length;
				String[] row = new String[colCount];
				for (int c = 0; c < colCount && c < cells.length; c++)
				{
					if (cells[c].length() > 0)
						row[c] = cells[c];
				}
				rows.add(row);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Cannot read " + file, e);
		}
		if (header && !rows.isEmpty())
			colName = rows.remove(0);
		rowCount = rows.size();
		values = rows.toArray(new String[rowCount][]);
	}

	/**
	 * Makes a data set of the table: one instance per row, with id = row index, and one
	 * attribute per column, so that attribute d is column d (column 0, the shape id, included).
	 * A cell that is empty or not a number gives NaN.
	 */
	public DataSetByInstances getDataSetByInstances()
	{
		InstanceData[] instances = new InstanceData[rowCount];
		for (int i = 0; i < rowCount; i++)
		{
			DataElement[] elements = new DataElement[colCount];
			for (int c = 0; c < colCount; c++)
			{
				double v = Double.NaN;
				if (values[i][c] != null)
				{
					try
					{
						v = Double.parseDouble(values[i][c].trim());
					}
					catch (NumberFormatException e)
					{
						// not a number: kept as missing
					}
				}
				elements[c] = new DataElement(v);
			}
			instances[i] = new InstanceData(elements, 0, 0, i);
		}
		String[] names = colName;
		if (names == null)
		{
			names = new String[colCount];
			for (int c = 0; c < colCount; c++)
				names[c] = "col" + c;
		}
		return new DataSetByInstances(instances, names);
	}

	/**
	 * Writes a table as CSV.
	 * 
	 * @param colNames the header, or null for none; with row names, colNames[0] heads the row
	 *            name column
	 * @param rowNames a label put before each row, or null for none
	 * @param data the values
	 * @param file the file to write
	 */
	public static void writeToCSV(String[] colNames, String[] rowNames, double[][] data, String file)
	{
		write(colNames, rowNames, toText(data), file, false);
	}

	public static void writeToCSV(String[] colNames, String[] rowNames, float[][] data, String file)
	{
		write(colNames, rowNames, toText(data), file, false);
	}

	public static void writeToCSV(String[] colNames, String[] rowNames, int[][] data, String file)
	{
		write(colNames, rowNames, toText(data), file, false);
	}

	/**
	 * Null cells are written empty.
	 */
	public static void writeToCSV(String[] colNames, String[] rowNames, String[][] data, String file)
	{
		write(colNames, rowNames, data, file, false);
	}

	/**
	 * Adds rows at the end of a CSV file; the header is written only when the file is new or
	 * empty.
	 */
	public static void appendToCSV(String[] colNames, String[] rowNames, String[][] data, String file)
	{
		write(colNames, rowNames, data, file, true);
	}

	/**
	 * The cells of a table of numbers (double[][], float[][] or int[][]) as text.
	 */
	private static String[][] toText(Object[] data)
	{
		String[][] cells = new String[data.length][];
		for (int i = 0; i < data.length; i++)
		{
			cells[i] = new String[Array.getLength(data[i])];
			for (int j = 0; j < cells[i].length; j++)
				cells[i][j] = String.valueOf(Array.get(data[i], j));
		}
		return cells;
	}

	private static void write(String[] colNames, String[] rowNames, String[][] data, String file, boolean append)
	{
		boolean writeHeader = colNames != null && !(append && new File(file).length() > 0);
		try
		{
			PrintWriter out = new PrintWriter(new FileWriter(file, append));
			if (writeHeader)
				out.println(String.join(",", colNames));
			for (int i = 0; i < data.length; i++)
			{
				StringBuilder line = new StringBuilder();
				if (rowNames != null)
					line.append(rowNames[i]).append(',');
				for (int j = 0; j < data[i].length; j++)
				{
					if (j > 0) line.append(',');
					if (data[i][j] != null) line.append(data[i][j]);
				}
				out.println(line);
			}
			out.close();
		}
		catch (IOException e)
		{
			SystemOutput.error("Cannot write " + file + ": " + e.getMessage());
		}
	}
}
