/*
 * The configuration shared by a tree of categories: category names, extra value names and
 * other settings, with the root category and the tree models that show it.
 */
package taltafen.data;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

import taltafen.misc.ValueMap;

/*==========================================================================
Configuration, root category and highest id of a category tree.
****************************************************************************/

public class CategoryStructure
{
	private ValueMap config= new ValueMap();
	private Category rootCategory;
	private int maxId;
	private Models models= new Models();

	/** The tree models registered with a structure.
	 **/
	public static class Models extends Vector
	{
		public void addModel(DefaultTreeModel model) { addElement(model); }
	}

	public ValueMap getConfig() { return config; }

	public String getConfigValue(String key) { return config.getString(key); }

	/** The configured text of that key, as getConfigValue.
	 **/
	public String getText(String key) { return getConfigValue(key); }

	public void setProperty(String key, String value) { config.put(key, value); }

	public Category getRootCategory() { return rootCategory; }

	public void setRootCategory(Category rootCategory) { this.rootCategory= rootCategory; }

	public int getMaxId() { return maxId; }

	public void setMaxId(int maxId) { this.maxId= maxId; }

	public Models getModels() { return models; }

	// the comma-separated names of a config value, none when it is missing or empty
	private String[] list(String key)
	{
		String value= getConfigValue(key);
		return value==null || value.equals("") ? new String[0] : value.split(",");
	}

	/** The number of names in the categories value.
	 **/
	public int getCategoryCount() { return list("categories").length; }

	/** The names in the extras value.
	 **/
	public String[] getExtraCategories() { return list("extras"); }

	public String getExtraCategory(int i) { return getExtraCategories()[i]; }

	public String getQuestionTitle() { return getConfigValue("question"); }

	/** Writes each config entry as a key=value line, sorted by key, then the {questions= line
	 *	with the columns.
	 **/
	public void write(OutputStream out, int[] columns) throws IOException
	{
		StringBuffer s= new StringBuffer();
		Vector keys= new Vector(config.keySet());
		Collections.sort(keys);
		for (int i=0; i<keys.size(); i++)
			if (!keys.elementAt(i).equals("{questions"))
				s.append(keys.elementAt(i)).append('=').append(config.get(keys.elementAt(i))).append('\n');
		s.append("{questions=");
		for (int i=0; i<columns.length; i++)
			s.append(i==0 ? "" : ",").append(columns[i]);
		out.write(s.append('\n').toString().getBytes());
	}
}
