/*
 * A category that keeps its questions in memory.
 */
package taltafen.data;

import java.util.Enumeration;
import java.util.Vector;

/*==========================================================================
Category whose rows are held in a Vector.
****************************************************************************/

public class PlainTextCategory extends Category
{
	private Vector questions= new Vector();

	public PlainTextCategory(CategoryStructure structure) { super(structure); }

	public Enumeration questions() { return questions.elements(); }

	public void addQuestion(Question q) { questions.addElement(q); }

	public int getRowCount() { return questions.size(); }
}
