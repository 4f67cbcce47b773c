package edu.sc.geography.util;

import java.io.File;

/**
 * Finds the local data folder: the folder "data" in the working directory.
 */
public class findDataFolder
{
	/**
	 * @return the path of the data folder, ending with a separator, or null if there is none
	 */
	public static String find()
	{
		File folder = new File(System.getProperty("user.dir"), "data");
		if (folder.isDirectory())
			return folder.getAbsolutePath() + File.separator;
		return null;
	}
}
