/*
 * One question row: a text and optional attributes per category, plus named extra values.
 */
package taltafen.data;

import java.util.Vector;

import taltafen.misc.ValueMap;

/*==========================================================================
A row of category texts with their attributes and extra values.
****************************************************************************/

public class Question
{
	private String[] texts;
	private ValueMap[] attributes;
	// extra values in the order they were put, with their keys
	private Vector extraKeys= new Vector(), extraTexts= new Vector();

	/** A question with one text slot per category.
	 **/
	public Question(int categoryCount)
	{
		texts= new String[categoryCount];
		attributes= new ValueMap[categoryCount];
	}

	public int getCategoryCount() { return texts.length; }

	public String getText(int i) { return texts[i]; }

	public void setText(String text, int i) { texts[i]= text; }

	/** The attributes of category i, or null if it has none.
	 **/
	public ValueMap getAttributes(int i) { return attributes[i]; }

	public void addAttribute(String key, String value, int i)
	{
		if (attributes[i]==null) attributes[i]= new ValueMap();
		attributes[i].put(key, value);
	}

	public void putExtra(String key, String value)
	{
		extraKeys.addElement(key); extraTexts.addElement(value);
	}

	/** The i-th extra value, or null past the end.
	 **/
	public String getExtraText(int i)
	{
		return i<extraTexts.size() ? (String) extraTexts.elementAt(i) : null;
	}

	public String getExtraKey(int i) { return (String) extraKeys.elementAt(i); }

	/** The number of non-empty texts.
	 **/
	public int countTexts()
	{
		int n=0;
		for (int i=0; i<texts.length; i++)
			if (texts[i]!=null && !texts[i].equals("")) n++;
		return n;
	}

	/** Sets the first text.
	 **/
	public void setDefaultText(String text) { texts[0]= text; }
}
