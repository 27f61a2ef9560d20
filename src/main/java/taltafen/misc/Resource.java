/*
 * Opens named resources from the classpath or the file system.
 */
package taltafen.misc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/*==========================================================================
Finds a resource by name.
****************************************************************************/

public final class Resource
{
	/** Opens a classpath resource of that name, else a file of that path; null if neither exists.
	 **/
	public static InputStream getStream(String name)
	{
		InputStream in= Resource.class.getClassLoader().getResourceAsStream(name);
		if (in!=null) return in;
		try { return new FileInputStream(name); }
		catch (FileNotFoundException e) { return null; }
	}
}
