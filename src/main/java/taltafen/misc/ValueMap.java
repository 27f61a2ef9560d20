/*
 * A table of string keys and values, filled from key=value lines.
 */
package taltafen.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import taltafen.data.CategoryTreeIO;

/*==========================================================================
Holds string values by key.
****************************************************************************/

public class ValueMap extends Hashtable
{
	/** The value of key as a string, or null.
	 **/
	public String getString(String key)
	{
		return (String) get(key);
	}

	/** Stores each key=value line until a line that starts with end or holds no '=',
	 *	and returns that line; null at the end of the stream.
	 **/
	public String readUntil(InputStream in, String end) throws IOException
	{
		String line; int pos;
		while ((line= CategoryTreeIO.readLine(in))!=null)
		{
			if (line.startsWith(end) || (pos= line.indexOf('='))==-1) return line;
			put(line.substring(0, pos), line.substring(pos+1));
		}
		return null;
	}
}
