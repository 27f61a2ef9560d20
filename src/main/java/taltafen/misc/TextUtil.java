/*
 * Small string helpers used when category trees are written and read.
 */
package taltafen.misc;

/*==========================================================================
Deletes, encodes and cleans text.
****************************************************************************/

public final class TextUtil
{
	/** Deletes length characters from index and returns the same buffer.
	 **/
	public static StringBuffer delete(StringBuffer s, int index, int length)
	{
		return s.delete(index, index+length);
	}

	/** Writes each character above 127 as a decimal &#n; entity.
	 **/
	public static String encode(String s)
	{
		StringBuffer r= new StringBuffer();
		for (int i=0; i<s.length(); i++)
		{
			char c= s.charAt(i);
			if (c>127) r.append("&#").append((int)c).append(';');
			else       r.append(c);
		}
		return r.toString();
	}

	/** Trims the text; null stays null.
	 **/
	public static String clean(String s)
	{
		return s==null ? null : s.trim();
	}
}
