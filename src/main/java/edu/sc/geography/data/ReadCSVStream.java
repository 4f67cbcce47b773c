package edu.sc.geography.data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a comma separated file one row at a time, so a large file need not be
 * held in memory.
 * <p>
 * The first line is the header row; it is read on opening and gives the number
 * of columns. Cells are split at every comma and are not trimmed.
 */
public class ReadCSVStream {

	/** Number of columns, counted on the header row. */
	public int colCount;

	private BufferedReader reader;

	/**
	 * Open the file and read its header row.
	 * 
	 * @param path
	 *            the CSV file
	 * @throws IOException
	 *             if the file cannot be opened or read
	 */
	public ReadCSVStream(String path) throws IOException {
		reader = new BufferedReader(new FileReader(path));
		String header = reader.readLine();
		if (header != null)
			colCount = header.split(",", -1).length;
	}

	/**
	 * Fill values with the cells of the next row. Cells beyond values.length are
	 * dropped; slots beyond the row's last cell are set to null.
	 * 
	 * @param values
	 *            array to fill
	 * @return true at the end of the file (nothing was read), false when a row
	 *         was read
	 * @throws IOException
	 *             on a read error
	 */
	public boolean getNextRow(String[] values) throws IOException {
		String line = reader.readLine();
		if (line == null)
			return true;

		String[] cells = line.split(",", -1);
		for (int i = 0; i < values.length; i++) {
			values[i] = i < cells.length ? cells[i] : null;
		}
		return false;
	}

	/**
	 * Close the file.
	 * 
	 * @throws IOException
	 *             on a close error
	 */
	public void close() throws IOException {
		reader.close();
	}
}
