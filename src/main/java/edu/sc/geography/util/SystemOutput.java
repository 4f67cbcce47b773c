package edu.sc.geography.util;

/**
 * Static message output: every message goes to the console and to the message board of
 * SystemOutputNonstatic, which the programs show in their "System Message" frame.
 */
public class SystemOutput
{
	public static void println(String s)
	{
		System.out.println(s);
		SystemOutputNonstatic.messageBoard.append(s + "\n");
	}

	public static void print(String s)
	{
		System.out.print(s);
		SystemOutputNonstatic.messageBoard.append(s);
	}

	/**
	 * Reports an error; the caller goes on.
	 */
	public static void error(String s)
	{
		System.err.println(s);
		SystemOutputNonstatic.messageBoard.append(s + "\n");
	}

	/**
	 * Same as error(String).
	 */
	public static void err(String s)
	{
		error(s);
	}
}
