/*
 * Converts between a Swing tree of category structures and categories and a line-based text form,
 * and can also write HTML tables or SQL record references. Writing walks the tree in preorder:
 * each structure node writes its configuration and then its root category, and each category
 * writes prefix, optional header text found by reflection, one row per question and suffix.
 * Reading works the other way: load reads the structure's configuration up to a marker line, then
 * calls parseCategory over and over, which reads title lines and question rows until a lone
 * backslash line. Each parsed category goes under the node chosen by the bracket marker line
 * before it. Output settings live in fields, so setters or useHtml must run before formatTree, and
 * categoryId keeps counting across calls in SQL mode.
 */
package taltafen.data;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import taltafen.misc.Resource;
import taltafen.misc.TextUtil;
import taltafen.misc.ValueMap;

/*==========================================================================
Parses and formats trees of categories and their category structures.
****************************************************************************/



public final class CategoryTreeIO
{
	// text used to start, separate and end the output, no separators by default
    private String prefix="", suffix="\\\n", rowStart="", rowEnd= "\n", emptyCell;
	// columns to be printed; indexes past the question's categories refer to its extra values
	private int[] columns;
	// separators for the cells and values within the cells
	private String cellSeparator, listSeparator;

	/**
	 * showAttributes adds each category attribute as (key:value) after its cell, includeEmpty
	 * keeps categories that have no rows, and skipBlankRows drops a question row whose cells are
	 * all empty.
	 */
	private boolean showAttributes, includeEmpty, skipBlankRows;
	// flag for unused rows, not read by this class
	private boolean unusedFlag;
	// name of the method called before each category is formatted
	private String beforeCategoryMethod;
	// set to true if html output is needed
	private boolean htmlMode;
	// set to true if output is necessary for an sql relational db
	public boolean sqlMode;
	// id of the next sql category
	private int categoryId;

	// structure currently being formatted
	private CategoryStructure currentStructure;


    /** Sets up plain text output with the default separators and columns.
     */
    public CategoryTreeIO()
	{
		emptyCell="";
		cellSeparator=";"; listSeparator=",";
		// Six columns by default; for a question with four categories, columns 4 and 5 become its
		// extra values 0 and 1.
		columns=new int[] {0, 1, 2, 3, 4, 5};
		showAttributes=true; includeEmpty=true; skipBlankRows=true;
		unusedFlag= false;
		// Looked up by reflection in formatCategory with a (Category, int) signature; an empty
		// string turns the lookup off.
		beforeCategoryMethod ="stringBeforeCat";
		htmlMode= false; sqlMode=false; categoryId=0;
 	}

    /** Change the texts at the start and end of each row.
     *
     * @param rowStart String at the start of each example / question row
     *	@param rowEnd String at the end of each example / question row
     */
	public final void setRowTags(String rowStart, String rowEnd)
	{
		this.rowStart= rowStart; this.rowEnd= rowEnd;
	}

    /** Change the texts written before and after each category.
      *
      **/
	public final void setTableTags(String prefix, String suffix)
	{
		this.prefix= prefix; this.suffix= suffix;
	}

    /** Change the cellSeparator and listSeparator properties.
      *
      **/
	public final void setSeparators(String cellSeparator, String listSeparator)
	{
		this.cellSeparator= cellSeparator;
		this.listSeparator= listSeparator;
	}

    /** Whether to show attributes between brackets after each cell value
      * (default = true)
      *
      **/
	public final void setShowAttributes(boolean show) { showAttributes= show; }

    /** Columns to print.
      *
      **/
	public final void setColumns(int[] columns) { this.columns= columns; }


    // *****************************************************************
    //  Reading and writing question details
    // *****************************************************************


	/** Write db-data in html format.
	 **/
	public final void useHtml()
	{
		// Switches every output setting to table markup at once; attributes are hidden, categories
		// without rows are left out, and htmlMode makes formatStructure write a title header
		// instead of the configuration.
		prefix="<TABLE>"; beforeCategoryMethod="htmlBeforeCat";
		suffix="</TABLE>";	rowStart="<TR><TD>"; rowEnd="</TD></TR>\n";
		emptyCell="<br>"; cellSeparator="</TD><TD>";
		showAttributes= false; includeEmpty= false;
		htmlMode=true;
	}



	/** Formats a Question object into a string.
	 *
	 *	@param q the Question object to format
	 **/
	public final String formatQuestion(Question q)
	{
		String temp= null, sep= "";
		StringBuffer r= new StringBuffer();

		if (q==null) return "";
		// count holds the number of non-empty cells, which decides whether the row is skipped as
		// blank.
		int count=0, columnId, qCats= q.getCategoryCount(); ValueMap att;

		r.append(rowStart);
		for (int col=0; col<columns.length; col++)
		{
			// Columns at or past the category count read extra texts: with qCats 4, column 5 reads
			// extra text 1.
			if ( (columnId=columns[col]) >= qCats)   temp= q.getExtraText(columnId-qCats);
			else                 	 temp= q.getText(columnId);

			if (temp==null || temp.equals(""))  r.append(emptyCell);
			else
			{
				count++; r.append(temp);
			}
			// Attributes are written only for category columns, each as (key:value), the form
			// parseQuestion reads back.
			if (showAttributes && columnId<qCats && (att= q.getAttributes(columnId))!=null)
				for( Enumeration e = att.keys(); e.hasMoreElements(); )
				{
					temp=(String)e.nextElement();
					r.append("("+temp+":"+att.getString(temp)+")") ;
				}
			// Extra columns end with listSeparator and category columns with cellSeparator;
			// parseQuestion splits category cells on a literal ';' and extra values on
			// listSeparator.
			if (columns[col]>=qCats)   r.append(sep= listSeparator);
			else 		               r.append(sep= cellSeparator);
		}
		// A row with no text in any column gives an empty string, so it adds nothing to the
		// category.
		if (count==0 && skipBlankRows) return "";

		// Every column added a separator, so TextUtil.delete drops the whole last one before
		// rowEnd; cells a and b with ';' give "a;b;" and then "a;b" plus a newline.
		return TextUtil.delete(r, r.length()-sep.length(), sep.length()).append(rowEnd).toString();
	}

	/** The level line and title lines written before a category in text form.
	 **/
	private String stringBeforeCat(Category category, int level)
	{
		StringBuffer s= new StringBuffer();
		for (int i=0; i<level; i++) s.append('[');
		Properties titles= category.getTitles();
		s.append("\n{cat_title=").append(titles.getProperty("{cat_title", "")).append('\n');
		Vector keys= new Vector(titles.keySet());
		Collections.sort(keys);
		for (Enumeration e= keys.elements(); e.hasMoreElements();)
		{
			String key= (String) e.nextElement();
			if (!key.equals("{cat_title")) s.append(key).append('=').append(titles.getProperty(key)).append('\n');
		}
		return s.toString();
	}

	/** The category's title as the caption of its HTML table.
	 **/
	private String htmlBeforeCat(Category category, int level)
	{
		return "<CAPTION>"+category.getTitles().getProperty("{cat_title", "")+"</CAPTION>\n";
	}

	/** Create a string representation of this category structure.
	 **/
	private String formatStructure(CategoryStructure cs, boolean encode)
	{
		try{

	        if (htmlMode)
			{
				StringBuffer ht=new StringBuffer();
				ht.append("<CENTER><FONT SIZE=2 COLOR=red>").append(cs.getText("title"));
				ht.append("</FONT></CENTER>\n<P>\n");

				if (cs.getText("copyright")!=null && !cs.getText("copyright").equals(""))
					ht.append("<FONT SIZE=3 COLOR=green>Copyright: ")
					  .append(cs.getText("copyright"))
					  .append("</FONT>\n<P>\n");

				return ht.toString() + formatCategory(cs.getRootCategory(),0);
			}
            // maxID is stored so that load can give it back to the structure with setMaxId.
            cs.setProperty("maxID", ""+cs.getMaxId());
        	ByteArrayOutputStream ba= new ByteArrayOutputStream();
        	// The structure writes its configuration and column list into memory first, so they
        	// come before the root category text.
        	cs.write(ba, columns);
        	ba.close();

			// includeEmpty is forced off only for this call and then restored, so a root category
			// with no rows is left out while other categories keep the caller's setting.
			boolean temp=includeEmpty; includeEmpty=false;
			String document=ba.toString()+formatCategory(cs.getRootCategory(),0);
			includeEmpty=temp;

			return document;

		} catch (IOException e) { e.printStackTrace(); }
		// On an IOException the trace is printed and the structure adds nothing to the output.
		return "";
	}

	/** Format a category and its questions. In sqlMode only a reference
	 *	to the category's record id is written.
	 **/
	private String formatCategory(Category category, int level)
	{
		// With includeEmpty off, a category with no rows gives an empty string, with no prefix or
		// suffix.
		if (!includeEmpty && category.getRowCount()==0) return "";
		StringBuffer s= new StringBuffer();
        s.append(prefix);

		if (!beforeCategoryMethod.equals(""))
		try{
			// look up the method by name and send the category to it
    		Class[] args= new Class[] {Category.class, Integer.TYPE};
			// getDeclaredMethod finds only methods declared on this class, private ones included;
			// if the name is not found or the call fails, a message is printed and the category is
			// still written without that text.
			Method m= getClass().getDeclaredMethod(beforeCategoryMethod, args);

			s.append((String)m.invoke(this, new Object[] {category,new Integer(level)}));

		} catch (Exception e) { System.err.println("Method "+beforeCategoryMethod+" unknown"); }

		// In SQL mode no questions are written; the block holds only '@' and the running
		// categoryId, which parseCategory reads back as the record id.
		if (sqlMode)
		{
			if (!(category instanceof SQLCategory))
  	 			{
					// A category that is not already an SQLCategory is copied into a new
					// SQLCategory with the current categoryId and all its questions before the id
					// moves on.
					SQLCategory sqlCat= new SQLCategory(category.getStructure(), category.getTitles(), categoryId, true);
					for (Enumeration e= category.questions(); e.hasMoreElements();)
						sqlCat.addQuestion( (Question) e.nextElement());
				}
			// categoryId is raised after use, so successive categories get 0, 1, 2 and so on for
			// the life of this object.
			return s.append("@")
					.append(categoryId++)
					.append("\n")
					.append(suffix).toString();
		}

        for (Enumeration e= category.questions(); e.hasMoreElements();)
	    	s.append(formatQuestion((Question) e.nextElement()));

        // The default suffix is a backslash and a newline, the end marker that parseCategory waits
        // for.
        return s.append(suffix).toString();
	}


    /** Format a tree model to this format, depending on the current format.
     *  @param tree the tree model to format
     *  @param addStructures whether each formatted part is passed through TextUtil.encode
	 **/
	public final String formatTree(DefaultTreeModel tree, boolean addStructures)
    {
        int level;
    	DefaultMutableTreeNode dmt;

		StringBuffer catDocument= new StringBuffer();

		// Preorder visits each parent before its children, so a structure is written before the
		// categories below it.
		for (Enumeration e= ((DefaultMutableTreeNode) tree.getRoot()).preorderEnumeration();
 		 	 e.hasMoreElements();)
		{
			dmt= (DefaultMutableTreeNode) e.nextElement();

			// count how many levels down the structure is
			level= tree.getPathToRoot(dmt).length-1;
			// Nodes whose user object is null or of another type add nothing.
			if (dmt.getUserObject()!=null && dmt.getUserObject() instanceof Category)
			{
				String cat= formatCategory((Category) dmt.getUserObject(), level);
				if (addStructures) catDocument.append( TextUtil.encode(cat) );
				else 						catDocument.append( cat );
			}
			else if (dmt.getUserObject()!=null && dmt.getUserObject() instanceof CategoryStructure)
			{
				// currentStructure is set before formatting so it names the structure being
				// written.
				currentStructure= (CategoryStructure) dmt.getUserObject();
				String cs= formatStructure(currentStructure, true);
				if (addStructures) catDocument.append( TextUtil.encode(cs) );
				else 						catDocument.append( cs );
			}
		}
		return catDocument.toString();
    }


    // *****************************************************************
    //  Reading from external source
    // *****************************************************************

    /** Divides a String into a Question (with categories)
     *	@param entry the line to parse
     *	@param cs the category structure the question belongs to
     **/
	private Question parseQuestion(String entry, CategoryStructure cs)
	{
		String catTitle;
		int cats= cs.getCategoryCount();
		Question question= new Question(cats);
		int catIndex=0, start=0, newPos=0;

		// Splits on a literal ';' until every category slot is filled or no ';' is left; with
		// three categories, "cat;;dog(g:m);x" gives slot 0 "cat", skips slot 1, gives slot 2 "dog"
		// with attribute g=m, and leaves newPos at the ';' before x.
		while (newPos !=-1 && catIndex<cats)
		{
			catTitle= null;
			// With no ';' left, the rest of the line is the last field and newPos becomes -1,
			// which ends the loop after this field.
			if ((newPos=entry.indexOf(';',start))==-1)  catTitle= entry.substring(start);
			else
			{
				if (start == newPos)         // skip to next index
				{	catIndex++; start=newPos+1; continue; }
				else                        //   get the text & change start
				{	catTitle= entry.substring(start, newPos);
					start= newPos+1;          }
			}

			int parenPos;
			if ( (parenPos=catTitle.indexOf('(',0)) ==-1 )
				question.setText(catTitle, catIndex);
			else
			{
				question.setText(catTitle.substring(0, parenPos), catIndex);
				while (  parenPos != -1)
				{
					int valuePos = catTitle.indexOf(':', parenPos);
					int endPos   = catTitle.indexOf(')', parenPos);

					// A '(' with no ':' before the next ')' makes the whole field, brackets
					// included, the cell text.
					if (valuePos<=parenPos || valuePos>=endPos)
					   question.setText(catTitle, catIndex);
					else
					   question.addAttribute(catTitle.substring(parenPos+1, valuePos),
								  catTitle.substring(valuePos+1, endPos), catIndex);
					parenPos = catTitle.indexOf('(',parenPos+1);
				}
			}
			catIndex++;
		}

		// book-keeping variables for answers
		String cat; int attPos, index=0;
		// The text after the last ';' used above holds the question's own attributes and extra
		// values.
		String leftOverCat= entry.substring(newPos+1);
		// attributes of the question itself
  		for (attPos=leftOverCat.indexOf('(',0);  attPos != -1; attPos= leftOverCat.indexOf('(', attPos+1) )
		{
			int valuePos = leftOverCat.indexOf(':', attPos);
			int endPos   = leftOverCat.indexOf(')', attPos);

			if (valuePos>attPos && valuePos<endPos)
				question.putExtra(leftOverCat.substring(attPos+1, valuePos),
					  		  leftOverCat.substring(valuePos+1, endPos));
			else break;
		}
		// Extra values start after the first ')'; with no ')', indexOf gives -1, so listStart is
		// 0.
		int listPos=0, listStart= leftOverCat.indexOf(')',0)+1;

		// if category structure has left over categories (saved to sql)
 		while (listPos != -1 && index < cs.getExtraCategories().length)
		{
			cat= null;
			// add leftover cat
  			if ((listPos=leftOverCat.indexOf(listSeparator, listStart))==-1)
				cat = leftOverCat.substring(listStart);
			else
  			{
		   		if (start == newPos)
	   			{ index++; listStart=listPos+1; continue; }
			   	else
	   			{
		    		cat = leftOverCat.substring(listStart, listPos);
					listStart= listPos+1;
	   			}
  			}
			question.putExtra( cs.getExtraCategory(index++), cat);
		}

		// fall back on questiontitle if no categories present
		if (question.countTexts() <=0)  question.setDefaultText( cs.getQuestionTitle() );
		return question;
	}

	/**
      *	The file format must be coded here, otherwise there won't be a way
      *	to make sure the parsing corresponds with the formatting of the
      *	categories.
      **/
	private Category parseCategory(InputStream jb, CategoryStructure cs, int id)
	{
		// Holds the first raw line so an IOException report can show it.
		String errorLine= "< file problem>";
		try{
 		Properties catText = new Properties();
			// read the category title lines
		int keyPos; String entry;
		
		entry= readLine(jb);
		errorLine= entry;
		entry= TextUtil.clean(entry);
  		// Title lines look like {cat_title...=text and are stored with the part before '=' as the
  		// key.
  		while (entry.startsWith("{cat_title")) 
		{
			keyPos= entry.indexOf('=');
			catText.put(entry.substring(0,keyPos),
  						entry.substring(keyPos+1));
  			entry= readLine(jb);
		} 
  		if (catText.isEmpty())
  		{ 
  			// older format: the titles are given as a question line
  			Question q=null;
  			// If the line cannot be parsed as a question, the whole line becomes both the default
  			// and the fr title; q then stays null, so the next block throws and its exception is
  			// swallowed, leaving those two titles.
  			try { q= parseQuestion(entry, cs); }
  			catch (Exception e2){ catText.put("{cat_title", entry);
								  catText.put("{cat_title_fr", entry); }
  			// Question cells 0 to 5 map in order to the fr, default, sp, nl, de and it titles; a
  			// failure part way keeps the titles set so far.
  			try { catText.put("{cat_title_fr", q.getText(0));
  				  catText.put("{cat_title", q.getText(1));
  				  catText.put("{cat_title_sp", q.getText(2));
  				  catText.put("{cat_title_nl", q.getText(3));
  				  catText.put("{cat_title_de", q.getText(4));
  				  catText.put("{cat_title_it", q.getText(5)); }
  			catch (Exception e2){} 
  			entry= readLine(jb);
  		}
		
		// look for sql tag
		entry= TextUtil.clean(entry);
		// A line "@n", as written by formatCategory in SQL mode, gives record id n; the category
		// is built from the titles alone and the following suffix line is read and thrown away.
		if (entry.startsWith("@"))
		{
			// save the record id and any category/title properties
			int sqlID= Integer.parseInt(entry.substring(1));
			SQLCategory sqlcat= new SQLCategory(cs, catText, sqlID, false);
			// set temporary id (must be unique)
			sqlcat.setId(id);
			// read excessive tag
			entry= readLine(jb);
			return sqlcat;
		}
		
	    // Plain categories hold their questions in memory, read from the rows below.
	    Category category= new PlainTextCategory(cs);
		// set temporary id (must be unique)
		category.setId(id);		
		category.setTitles(catText);
			// continue till the '\' on an otherwise empty line is found
   		while (!entry.equals("\\"))
    	{
			try {
	    		// send current row to parsing and format method
				category.addQuestion( parseQuestion(entry, cs) );
			} catch (NullPointerException npe) {
				System.err.println("Error nullPE: "+entry);
			} catch (Exception e) { e.printStackTrace();
									System.err.println("Error: "+entry); }
	    	// go to next row in the parse document
   			entry= TextUtil.clean( readLine(jb) );
    	}
        return category;
		} catch (IOException e)
	  	{  System.err.println("Error while parsing line: "+errorLine);
		   e.printStackTrace();
		   return null; }
	}
	
	/**    Probably non-standard method, but works for all lines, even if they're
    	   longer than the normal maximum
    	**/
	public static String readLine(InputStream jb) throws IOException
	{
		if (jb == null) return null;
		StringBuffer s= new StringBuffer();
		char[] line= new char[100];
		int c, ci=0;
		// null comes back only when the stream is already at its end; an empty line gives an empty
		// string.
		if ( (c=jb.read())==-1) return null;

		// Each byte is cast straight to a char, so no character set decoding takes place.
		while (c != '\n' && c != -1 && c != '\r') 
		{
			line[ci]=(char)c;
			c=jb.read();
			// The 100-char buffer is flushed whenever it fills, so a 250-char line is added as
			// 100, 100 and then the last 50 after the loop.
			if (++ci == line.length) {s.append(line); ci=0;}
		}
		// A carriage return is taken as the first half of a CR LF pair, and one more byte is
		// consumed.
		if (c=='\r') jb.read();

		s.append(line, 0, ci);

		return s.toString();
	}

    /** Reads the document and creates a new TreeModel of the category structure.
	 **/
	public final DefaultTreeModel load(InputStream inFile, String defaultFile)
	throws IOException
	{
		Category category= null;
		DefaultMutableTreeNode categoryNode= null;
		int questionID=0;
		CategoryStructure defaultCS=null;

		// readLine reads one byte at a time, so the large buffer spares a call to the underlying
		// stream per byte.
		BufferedInputStream jb= new BufferedInputStream( inFile, 256*1024);
		   // read the structure from the given file if one is named
		   defaultCS= defaultFile==null
					  ? new CategoryStructure()
					  : new FileCategoryStructure(defaultFile);

		   DefaultMutableTreeNode superNode;

		// read category structure
		String endLine= (defaultFile!=null) ? "{questions=" : "[";
		// The configuration is read up to the marker line, '{questions=' when a default file names
		// the structure and '[' otherwise; the line returned decides whether a root category
		// follows.
		String nextLine= defaultCS.getConfig().readUntil(jb, endLine);
		// Restores the highest id that formatStructure saved as maxID; a blank or missing value
		// leaves it as it is.
		if (defaultCS.getConfigValue("maxID")!=null && !defaultCS.getConfigValue("maxID").trim().equals("")) 
		  defaultCS.setMaxId( Integer.parseInt(defaultCS.getConfigValue("maxID")));
		// read the root category text
		if (nextLine.equals("[") || nextLine.startsWith("{questions=") )
			defaultCS.setRootCategory( new PlainTextCategory(defaultCS) );

	    // add first node for this category structure
		  else
		  { defaultCS.setRootCategory( parseCategory( jb, defaultCS, 0));
			// After the root category one more line is read and thrown away.
			readLine(jb);
		  }

		  // make the root node for this treestructure and add as topnode
	    superNode = new DefaultMutableTreeNode( defaultCS );
	    // The structure itself is the tree's root object, so formatTree writes it before its
	    // categories.
	    DefaultTreeModel dtm= new DefaultTreeModel(superNode);

		  // register the tree model with the structure
		  defaultCS.getModels().addModel( dtm );

		// With a default file only the structure and its root category are loaded; no categories
		// are read from this stream.
		if (defaultFile != null)
		{
			jb.close(); return dtm;
		}
  


	    // the number of '['s on a line gives the depth of the next category
	    int levelCounter=0;
	    // An empty starting line gives level 0, so the first category after the marker goes
	    // straight under the root.
	    nextLine= new String();

		// as long as there is still a line to read
	  while( nextLine != null )
	  {
	   // A line starting with // or # is skipped, and the line after it is read without cleaning.
	   if (!nextLine.startsWith("//") && !nextLine.startsWith("#"))
	    {
		  // count the levels
		  levelCounter= nextLine.lastIndexOf('[');
		  // lastIndexOf gives the depth: "[" is 0, "[[" is 1 and "[[[" is 2, so the category goes
		  // under the last child at each of that many levels.
		  if (levelCounter == -1)  levelCounter=0;
		  // read the next category, save it as a new category
		  if ((category=parseCategory(jb, defaultCS, questionID)) != null)
		  {
			// make and store new node
 		    categoryNode= new DefaultMutableTreeNode( category );
		    categoryNode.setAllowsChildren(true);
		    // find the path to this node
		    superNode= (DefaultMutableTreeNode) dtm.getRoot();
		    // getLastChild throws if a level has no child, so a marker may go at most one level
		    // deeper than the category before it.
		    for (int j=0; j< levelCounter; j++)
		 	  superNode= (DefaultMutableTreeNode) superNode.getLastChild();
		  	  superNode.insert(categoryNode, superNode.getChildCount());
			// Ids passed to parseCategory are running row totals: after categories of 3 and 5
			// rows, the next one gets id 8.
			questionID+=category.getRowCount();
  		  }
			 // go to next line (to see if it's a node )
		    nextLine= TextUtil.clean(readLine(jb));
		  } else nextLine=readLine(jb);
		  // A null category ends reading; comment lines leave category as it was.
		  if (category==null) break;
	  }

		jb.close();
		return dtm;
	}

	/* Loads the serialize file into the internal structures
     *	(based on the current format) and returns all the parsed categories.
	 **/
	public final DefaultTreeModel loadResource(String xls)
	{
		// The named resource is read with no default file, so its categories are loaded as well;
		// on an IOException null is returned.
		try{
			InputStream in= Resource.getStream( xls );
			DefaultTreeModel dtm= load(in, null); in.close();
			return dtm;
		} catch (IOException e) { e.printStackTrace(); }
	return null;
	}
};
