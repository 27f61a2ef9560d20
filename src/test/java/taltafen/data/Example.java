package taltafen.data;

import javax.swing.tree.DefaultTreeModel;

/** Loads FILE and prints it in MODE: text (default), html, or sql (stores the rows, then reads
 *	them back and prints the tree as text).
 **/
public class Example
{
	public static void main(String[] args) throws Exception
	{
		String mode= args.length>1 ? args[1] : "text";
		CategoryTreeIO io= new CategoryTreeIO();
		DefaultTreeModel tree= io.loadResource(args[0]);
		if (mode.equals("html")) io.useHtml();
		io.sqlMode= mode.equals("sql");
		String text= io.formatTree(tree, false);
		System.out.print(text);
		if (io.sqlMode)
			System.out.print(new CategoryTreeIO().formatTree(new CategoryTreeIO().load(new java.io.ByteArrayInputStream(text.getBytes("ISO-8859-1")), null), false));
	}
}
