/*
 * Exercises ReadCSVFile in a JUnit temporary directory. It reads a headed file into string cells
 * and then into a DataSetByInstances, expects an exception for a missing file, and writes and then
 * appends rows to a CSV.
 */
package edu.sc.geography.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadCSVFileTest
{
	@TempDir
	Path dir;

	@Test
	void headerEmptyCellsAndAttributes() throws Exception
	{
		File f = dir.resolve("units.csv").toFile();
		// The blank line between A and B is not counted as a row, and the trailing comma makes A's
		// third cell empty.
		Files.writeString(f.toPath(), "ID,pop,cases\nA, 100,\n\nB,200,7\n");

		ReadCSVFile csv = new ReadCSVFile(f.getPath(), true);
		assertEquals(2, csv.rowCount);
		assertEquals(3, csv.colCount);
		assertArrayEquals(new String[]{"ID", "pop", "cases"}, csv.colName);
		assertEquals(" 100", csv.values[0][1]);
		// Cells are kept as raw text, so " 100" keeps its space, and an empty cell is null rather
		// than "".
		assertNull(csv.values[0][2]);

		// attribute d is column d; an empty or non-numeric cell is NaN
		DataSetByInstances data = csv.getDataSetByInstances();
		assertEquals(3, data.getDimSize());
		// Numeric conversion accepts " 100", while the non-numeric ID "B" becomes NaN.
		assertEquals(100, data.getInstance(0).getOriginalElementValue(1));
		assertTrue(Double.isNaN(data.getInstance(0).getOriginalElementValue(2)));
		assertTrue(Double.isNaN(data.getInstance(1).getOriginalElementValue(0)));
		// getElement is the standardized value: pop 100 and 200 have mean 150 and sd 50, so B
		// gives 1.
		assertEquals(1, data.getInstance(1).getElement(1), 1e-9);
		// The instance id is the row index, not the text in the ID column.
		assertEquals(1, data.getInstance(1).getId());
	}

	@Test
	void unreadableFileThrows()
	{
		assertThrows(RuntimeException.class, () -> new ReadCSVFile(new File(dir.toFile(), "none.csv"), true));
	}

	@Test
	void writeWithRowNamesAndAppend() throws Exception
	{
		String f = dir.resolve("out.csv").toString();
		ReadCSVFile.writeToCSV(new String[]{"ObjectID", "regions1", "regions2"}, new String[]{"a", "b"},
				new int[][]{{0, 0}, {0, 1}}, f);
		// Null row names mean the string rows are written as given. The header is passed again but
		// appears once in the expected file, and a null cell becomes an empty field.
		ReadCSVFile.appendToCSV(new String[]{"ObjectID", "regions1", "regions2"}, null,
				new String[][]{{"c", "0", null}}, f);

		// Carriage returns are removed so the expected text holds under either line separator.
		assertEquals("ObjectID,regions1,regions2\na,0,0\nb,0,1\nc,0,\n",
				Files.readString(dir.resolve("out.csv")).replace("\r", ""));
	}
}
