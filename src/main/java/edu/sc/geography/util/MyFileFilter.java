package edu.sc.geography.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and files with one of the given extensions.
 */
public class MyFileFilter extends FileFilter
{
	private String[] extensions;
	private String description;

	/**
	 * @param ext extension without the dot, e.g. "csv"
	 * @param desc description shown in the chooser
	 */
	public MyFileFilter(String ext, String desc)
	{
		extensions = new String[]{ext};
		description = desc;
	}

	/**
	 * @param exts extensions without the dot, e.g. {"shp"}
	 */
	public MyFileFilter(String[] exts)
	{
		extensions = exts;
		description = "";
		for (int i = 0; i < exts.length; i++)
		{
			description += (i == 0 ? "" : ", ") + "*." + exts[i];
		}
	}

	@Override
	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++)
		{
			if (name.endsWith("." + extensions[i].toLowerCase()))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription()
	{
		return description;
	}
}
