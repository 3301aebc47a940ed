/*
 * Holds fixed integer id tables used by menus, race screens and car choice. It also loads two
 * string arrays, of 123 and 72 entries, from resource files, one CR/LF-terminated line per entry.
 */
package com.dalritix.game;

import java.io.IOException;
import java.io.InputStream;

public class TextResources
{
	public static final int[] keyHelpIds=
		{
		9,10,11,12,13,14,15
	};
	public static final int[] winIds=
		{
		19,19,18,18
	};
	public static final int[] loseIds=
		{
		21,21,20,20
	};
	/**
	 * GameController also uses this table's length as the row count of its options menu.
	 */
	public static final int[] menuIds=
		{
		38,39,40,41
	};
	public static final int[] missionListIds=
		{
		46,47
	};
	public static final int[] carStatIds=
		{
		49,50,51,52
	};
	public static final int[] pauseMenuIds=
		{
		45,23,31,41,26
	};
	public static final int[] difficultyIds=
		{
		53,54,55
	};
	public static final int[] raceMessageIds=
		{
		56,57,58,58
	};
	public static final int[] raceRuleIds=
		{
		63,64,65,66
	};
	public static final int[] bestTimeTitleIds=
		{
		67,68
	};
	public static final int[] carNameIds=
		{
		77,78,79,80
	};
	public static final int[] raceNameIds=
		{
		81,85,89,93
	};
	public static final int[] briefingIds=
		{
		97,101
	};
	public static final int[] successIds=
		{
		105,109
	};
	public static final int[] failureIds=
		{
		113,117
	};
	public static final int[] mainMenuIds=
		{
		2,4,3,5,6,7
	};
	public static String[] primaryStrings;
	public static String[] secondaryStrings;
	
	public static void loadPrimaryStrings(final String path)
	{
		primaryStrings=new String[123];
		readStrings(path,primaryStrings,primaryStrings.length);
	}
	
	public static void loadSecondaryStrings(final String path)
	{
		secondaryStrings=new String[72];
		readStrings(path,secondaryStrings,secondaryStrings.length);
	}
	
	private static void readStrings(final String path,final String[] strings,final int count)
	{
		// The resource is looked up through String's class object. An IOException ends the read
		// early and leaves the remaining entries null.
		final InputStream in=path.getClass().getResourceAsStream(path);
		try
		{
			for(int i=0;i<count;++i)
			{
				strings[i]=readLine(in);
			}
			in.close();
		}
		catch(final IOException ex)
		{
		}
	}
	
	// Reads one CR/LF terminated line; the LF after the CR is skipped.
	private static String readLine(final InputStream in) throws IOException
	{
		final StringBuffer buffer=new StringBuffer();
		char c;
		// Each byte read becomes one char, so text is read as single-byte characters.
		while((c=(char)in.read())!=13)
		{
			buffer.append(c);
		}
		in.read();
		return buffer.toString();
	}
}
