/*
 * Each test builds a small category tree in memory with tree(), formats it through CategoryTreeIO
 * as text, HTML or database-backed text, and compares the result with fixed strings such as TEXT.
 * The round-trip tests load that text back through load or loadResource and format it again, so
 * reading and writing must stay in step. The database test stores rows in a named in-memory H2
 * database given as the structure's database value. readLine is checked on its own at the end.
 */
package taltafen.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

/** Tests of CategoryTreeIO, through the library as a caller uses it.
 **/
public class CategoryTreeIOTest
{
	// readLine reads one byte per character
	private static final String LATIN1= "ISO-8859-1";

	// a structure with four categories and two extras, a root category with one row,
	// and categories A (with child A1) and B
	private static DefaultTreeModel tree(String config)
	{
		CategoryStructure cs= new CategoryStructure();
		cs.setProperty("categories", "fr,en,nl,de");
		cs.setProperty("extras", "level,source");
		cs.setProperty("question", "Q");
		// Each line with '=' after its first character adds or overrides a setting; a line with no
		// key, such as the empty string, is skipped.
		for (String line : config.split("\n"))
			if (line.indexOf('=')>0) cs.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=')+1));
		cs.setMaxId(7);
		// A null title leaves the titles empty, which TEXT expects as the bare {cat_title= line of
		// the root block.
		cs.setRootCategory(category(cs, null, new String[] {"root", "r", null, null}));
		DefaultMutableTreeNode top= new DefaultMutableTreeNode(cs);
		DefaultMutableTreeNode a= new DefaultMutableTreeNode(category(cs, "A", new String[] {"chat", null, "kat", "Katze"}));
		a.add(new DefaultMutableTreeNode(category(cs, "A1", new String[] {"\u00e9t\u00e9", "summer", null, null})));
		top.add(a);
		// B has no row, so its text block ends right after its titles and the HTML output gives it
		// no table.
		top.add(new DefaultMutableTreeNode(category(cs, "B", null)));
		return new DefaultTreeModel(top);
	}

	private static Category category(CategoryStructure cs, String title, String[] texts)
	{
		Category c= new PlainTextCategory(cs);
		Properties titles= new Properties();
		if (title!=null) { titles.put("{cat_title", title); titles.put("{cat_title_fr", title+"-fr"); }
		c.setTitles(titles);
		if (texts==null) return c;
		// Each row has four texts, attribute g:m on the first and the extras in the order of the
		// extras setting; for A this becomes chat(g:m);;kat;Katze;2,book, a null text giving an
		// empty cell.
		Question q= new Question(4);
		for (int i=0; i<4; i++) q.setText(texts[i], i);
		q.addAttribute("g", "m", 0);
		q.putExtra("level", "2");
		q.putExtra("source", "book");
		c.addQuestion(q);
		return c;
	}

	private static DefaultTreeModel load(CategoryTreeIO io, String text) throws IOException
	{
		// ISO-8859-1 makes each character one byte, matching readLine; no structure file is
		// passed.
		return io.load(new ByteArrayInputStream(text.getBytes(LATIN1)), null);
	}

	/**
	 * Keys come sorted, then {questions= with six columns: four categories plus two extras. Each
	 * block opens with '[' repeated to its depth, none for the root, and closes with a single
	 * backslash line.
	 */
	private static final String TEXT= "categories=fr,en,nl,de\nextras=level,source\nmaxID=7\nquestion=Q\n{questions=0,1,2,3,4,5\n"
		+ "\n{cat_title=\nroot(g:m);r;;;2,book\n\\\n"
		+ "[\n{cat_title=A\n{cat_title_fr=A-fr\nchat(g:m);;kat;Katze;2,book\n\\\n"
		+ "[[\n{cat_title=A1\n{cat_title_fr=A1-fr\n\u00e9t\u00e9(g:m);summer;;;2,book\n\\\n"
		+ "[\n{cat_title=B\n{cat_title_fr=B-fr\n\\\n";

	@Test
	public void writesTreeAsText()
	{
		assertEquals(TEXT, new CategoryTreeIO().formatTree(tree(""), false));
	}

	@Test
	public void readsTextBack() throws IOException
	{
		DefaultTreeModel loaded= load(new CategoryTreeIO(), TEXT);
		assertEquals(TEXT, new CategoryTreeIO().formatTree(loaded, false));
		DefaultMutableTreeNode root= (DefaultMutableTreeNode) loaded.getRoot();
		assertEquals(7, ((CategoryStructure) root.getUserObject()).getMaxId());
		assertEquals(2, root.getChildCount());
		assertEquals(1, root.getChildAt(0).getChildCount());

		File f= File.createTempFile("tree", ".txt");
		f.deleteOnExit();
		try (FileOutputStream out= new FileOutputStream(f)) { out.write(TEXT.getBytes(LATIN1)); }
		// A path that is neither a classpath resource nor a file gives null instead of an
		// exception.
		assertEquals(TEXT, new CategoryTreeIO().formatTree(new CategoryTreeIO().loadResource(f.getPath()), false));
		assertNull(new CategoryTreeIO().loadResource("no/such/tree.txt"));
	}

	@Test
	public void skipsCommentsAndReadsOlderTitles() throws IOException
	{
		// The // and # lines between blocks are skipped; the last block has no {cat_title line, so
		// its first row fr;en becomes the titles and u;v its only row.
		DefaultTreeModel loaded= load(new CategoryTreeIO(), "categories=fr,en\n{questions=0,1\n"
			+ "[\n{cat_title=A\nx(y);y\n\\\n// note\n# note\n[\nfr;en\nu;v\n\\\n");
		DefaultMutableTreeNode root= (DefaultMutableTreeNode) loaded.getRoot();
		assertEquals(2, root.getChildCount());
		Category a= (Category) ((DefaultMutableTreeNode) root.getChildAt(0)).getUserObject();
		// a bracket with no ':' stays in the cell text
		assertEquals("x(y)", ((Question) a.questions().nextElement()).getText(0));
		Category old= (Category) ((DefaultMutableTreeNode) root.getChildAt(1)).getUserObject();
		assertEquals("fr", old.getTitles().getProperty("{cat_title_fr"));
		assertEquals("en", old.getTitles().getProperty("{cat_title"));
		assertEquals("u", ((Question) old.questions().nextElement()).getText(0));
	}

	@Test
	public void startsFromDefaultStructureFile() throws IOException
	{
		File f= File.createTempFile("structure", ".txt");
		f.deleteOnExit();
		try (FileOutputStream out= new FileOutputStream(f)) { out.write("categories=fr,en\ntitle=T\n{questions=0,1\n".getBytes()); }
		// The file supplies categories and title and the stream adds extras; the test expects no
		// child from a block left without its closing backslash line.
		DefaultTreeModel loaded= new CategoryTreeIO().load(new ByteArrayInputStream("extras=x\n{questions=0,1\n[\n{cat_title=A\n".getBytes()), f.getPath());
		CategoryStructure cs= (CategoryStructure) ((DefaultMutableTreeNode) loaded.getRoot()).getUserObject();
		assertEquals(2, cs.getCategoryCount());
		assertEquals("T", cs.getText("title"));
		assertEquals("x", cs.getExtraCategory(0));
		assertEquals(0, cs.getRootCategory().getRowCount());
		assertEquals(0, ((DefaultMutableTreeNode) loaded.getRoot()).getChildCount());
	}

	@Test
	public void writesTreeAsHtml()
	{
		CategoryTreeIO io= new CategoryTreeIO();
		io.useHtml();
		// A null text is written as <br>, and both extras share one cell joined by a comma.
		String row= "<TD><br></TD><TD>2,book</TD></TR>\n";
		assertEquals("<CENTER><FONT SIZE=2 COLOR=red>Words</FONT></CENTER>\n<P>\n"
			+ "<FONT SIZE=3 COLOR=green>Copyright: me</FONT>\n<P>\n"
			+ "<TABLE><CAPTION></CAPTION>\n<TR><TD>root</TD><TD>r</TD><TD><br></TD>"+row+"</TABLE>"
			+ "<TABLE><CAPTION>A</CAPTION>\n<TR><TD>chat</TD><TD><br></TD><TD>kat</TD><TD>Katze</TD><TD>2,book</TD></TR>\n</TABLE>"
			+ "<TABLE><CAPTION>A1</CAPTION>\n<TR><TD>\u00e9t\u00e9</TD><TD>summer</TD><TD><br></TD>"+row+"</TABLE>",
			io.formatTree(tree("title=Words\ncopyright=me"), false));
		assertFalse(new CategoryTreeIO().formatTree(tree("title=Words\ncopyright="), false).contains("Copyright"));
	}

	@Test
	public void storesCategoriesInDatabase() throws IOException
	{
		// The INIT script makes the category_cells table, and DB_CLOSE_DELAY=-1 keeps the named
		// database alive across the separate connection each SQLCategory call opens.
		String db= "database=jdbc:h2:mem:tree;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:taltafen/data/categories.sql'";
		CategoryTreeIO io= new CategoryTreeIO();
		io.sqlMode= true;
		String text= io.formatTree(tree(db), false);
		// In SQL mode each block's rows become an @ line with a record number, 0 to 3 in tree
		// order.
		assertTrue(text.endsWith("\n{cat_title=\n@0\n\\\n[\n{cat_title=A\n{cat_title_fr=A-fr\n@1\n\\\n"
			+ "[[\n{cat_title=A1\n{cat_title_fr=A1-fr\n@2\n\\\n[\n{cat_title=B\n{cat_title_fr=B-fr\n@3\n\\\n"));
		// a second run replaces the stored rows
		io= new CategoryTreeIO();
		io.sqlMode= true;
		io.formatTree(tree(db), false);

		DefaultTreeModel loaded= load(new CategoryTreeIO(), text);
		DefaultMutableTreeNode a= (DefaultMutableTreeNode) ((DefaultMutableTreeNode) loaded.getRoot()).getChildAt(0);
		assertTrue(a.getUserObject() instanceof SQLCategory);
		// The loaded categories read their rows from the database; the database key sorts between
		// categories and extras.
		assertEquals(TEXT.replace("extras", db+"\nextras"), new CategoryTreeIO().formatTree(loaded, false));
	}

	@Test
	public void formatsOneQuestion()
	{
		Question q= new Question(2);
		q.setText("a", 0);
		q.addAttribute("k", "v", 0);
		q.putExtra("level", "x");
		q.putExtra("source", "y");
		CategoryTreeIO io= new CategoryTreeIO();
		io.setRowTags("<", ">\n");
		io.setSeparators("|", "/");
		// Column indexes past the two categories pick the extras: 2 and 3 give level and source,
		// joined by '/' into x/y, while column 1 holds null and gives an empty cell.
		io.setColumns(new int[] {1, 0, 2, 3});
		assertEquals("<|a(k:v)|x/y>\n", io.formatQuestion(q));
		io.setShowAttributes(false);
		io.setSeparators("</TD><TD>", ",");
		io.setColumns(new int[] {0, 1});
		assertEquals("<a</TD><TD>>\n", io.formatQuestion(q));
		// A question with no texts formats to an empty string, not an empty row.
		assertEquals("", io.formatQuestion(new Question(2)));

		io= new CategoryTreeIO();
		io.setTableTags("{", "}\n");
		assertTrue(io.formatTree(tree(""), false).contains("}\n{[\n{cat_title=A\n"));
	}

	@Test
	public void encodesOutput()
	{
		assertEquals(TEXT.replace("\u00e9", "&#233;"), new CategoryTreeIO().formatTree(tree(""), true));
	}

	@Test
	public void readsLinesOfAnyLength() throws IOException
	{
		// 250 characters with a \r\n ending: the \r is dropped, the last line needs no newline,
		// and the stream's end gives null.
		String longLine= new String(new char[250]).replace('\0', 'x');
		ByteArrayInputStream in= new ByteArrayInputStream((longLine+"\r\nb\nc").getBytes());
		assertEquals(longLine, CategoryTreeIO.readLine(in));
		assertEquals("b", CategoryTreeIO.readLine(in));
		assertEquals("c", CategoryTreeIO.readLine(in));
		assertNull(CategoryTreeIO.readLine(in));
	}
}
