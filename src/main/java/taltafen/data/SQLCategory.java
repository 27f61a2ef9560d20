/*
 * A category whose rows are stored in a database table over JDBC, under a record id. The JDBC
 * URL is the structure's config value "database"; the table is made by categories.sql.
 */
package taltafen.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/*==========================================================================
Category whose questions are cells of the category_cells table.
****************************************************************************/

public class SQLCategory extends Category
{
	// the record the rows are stored under, apart from the temporary id
	private int recordId;

	/** A category for that record; create deletes the record's stored rows first.
	 **/
	public SQLCategory(CategoryStructure structure, Properties titles, int recordId, boolean create)
	{
		super(structure);
		setTitles(titles);
		this.recordId= recordId;
		if (create) update("DELETE FROM category_cells WHERE record_id=?", new Object[] {recordId});
	}

	// opens a connection to the structure's database
	private Connection connect() throws SQLException
	{
		return DriverManager.getConnection(getStructure().getConfigValue("database"));
	}

	// runs a statement with its values as parameters
	private void update(String sql, Object[] values)
	{
		try (Connection c= connect(); PreparedStatement ps= c.prepareStatement(sql))
		{
			setValues(ps, values);
			ps.executeUpdate();
		} catch (SQLException e) { throw new IllegalStateException(e); }
	}

	private static void setValues(PreparedStatement ps, Object[] values) throws SQLException
	{
		for (int i=0; i<values.length; i++) ps.setObject(i+1, values[i]);
	}

	// adds one cell of the row to the batch
	private void insert(PreparedStatement ps, int row, int item, int cell, String key, String text) throws SQLException
	{
		setValues(ps, new Object[] {recordId, row, item, cell, key, text});
		ps.addBatch();
	}

	/** Stores the question's texts, attributes and extra values as the next row, over one
	 *	connection.
	 **/
	public void addQuestion(Question q)
	{
		int row= getRowCount(), item=0;
		try (Connection c= connect();
			 PreparedStatement ps= c.prepareStatement("INSERT INTO category_cells (record_id, row_no, item_no, cell_no, cell_key, cell_text) VALUES (?, ?, ?, ?, ?, ?)"))
		{
			for (int i=0; i<q.getCategoryCount(); i++)
			{
				insert(ps, row, item++, i, null, q.getText(i));
				if (q.getAttributes(i)!=null)
					for (Enumeration e= q.getAttributes(i).keys(); e.hasMoreElements();)
					{
						String key= (String) e.nextElement();
						insert(ps, row, item++, i, key, q.getAttributes(i).getString(key));
					}
			}
			for (int j=0; q.getExtraText(j)!=null; j++)
				insert(ps, row, item++, -1, q.getExtraKey(j), q.getExtraText(j));
			ps.executeBatch();
		} catch (SQLException e) { throw new IllegalStateException(e); }
	}

	/** Reads the record's rows back in the order they were added.
	 **/
	public Enumeration questions()
	{
		Vector rows= new Vector();
		try (Connection c= connect();
			 PreparedStatement ps= c.prepareStatement("SELECT row_no, cell_no, cell_key, cell_text FROM category_cells WHERE record_id=? ORDER BY row_no, item_no"))
		{
			ps.setInt(1, recordId);
			ResultSet rs= ps.executeQuery();
			Question q= null; int lastRow=-1;
			while (rs.next())
			{
				if (rs.getInt(1)!=lastRow)
				{
					lastRow= rs.getInt(1);
					rows.addElement(q= new Question(getStructure().getCategoryCount()));
				}
				int cell= rs.getInt(2);
				if (cell==-1)                 q.putExtra(rs.getString(3), rs.getString(4));
				else if (rs.getString(3)==null) q.setText(rs.getString(4), cell);
				else                          q.addAttribute(rs.getString(3), rs.getString(4), cell);
			}
		} catch (SQLException e) { throw new IllegalStateException(e); }
		return rows.elements();
	}

	/** The number of rows stored for the record.
	 **/
	public int getRowCount()
	{
		try (Connection c= connect();
			 PreparedStatement ps= c.prepareStatement("SELECT COUNT(DISTINCT row_no) FROM category_cells WHERE record_id=?"))
		{
			ps.setInt(1, recordId);
			ResultSet rs= ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) { throw new IllegalStateException(e); }
	}
}
