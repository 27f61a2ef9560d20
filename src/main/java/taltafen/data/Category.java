/*
 * A category of question rows that belongs to a category structure.
 */
package taltafen.data;

import java.util.Enumeration;
import java.util.Properties;

/*==========================================================================
Titles, id and the question rows of one category.
****************************************************************************/

public abstract class Category
{
	private CategoryStructure structure;
	// titles such as {cat_title and {cat_title_fr
	private Properties titles= new Properties();
	private int id;

	public Category(CategoryStructure structure) { this.structure= structure; }

	public CategoryStructure getStructure() { return structure; }

	public Properties getTitles() { return titles; }

	public void setTitles(Properties titles) { this.titles= titles; }

	public void setId(int id) { this.id= id; }

	/** The questions in the order they were added.
	 **/
	public abstract Enumeration questions();

	public abstract void addQuestion(Question q);

	public abstract int getRowCount();
}
