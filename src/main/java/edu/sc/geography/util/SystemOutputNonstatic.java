package edu.sc.geography.util;

import javax.swing.JTextArea;

/**
 * Message output held as a field by the user interfaces. All instances write to the one
 * message board, which the programs put in their "System Message" frame.
 */
public class SystemOutputNonstatic
{
	public static JTextArea messageBoard = new JTextArea();

	public void println(String s)
	{
		SystemOutput.println(s);
	}

	public void println()
	{
		SystemOutput.println("");
	}

	public void print(String s)
	{
		SystemOutput.print(s);
	}

	public void err(String s)
	{
		SystemOutput.error(s);
	}
}
