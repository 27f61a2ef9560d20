/*
 * A category structure whose configuration is read from a file or classpath resource.
 */
package taltafen.data;

import java.io.IOException;
import java.io.InputStream;

import taltafen.misc.Resource;

/*==========================================================================
Category structure read from key=value lines up to the {questions= line.
****************************************************************************/

public class FileCategoryStructure extends CategoryStructure
{
	public FileCategoryStructure(String file) throws IOException
	{
		InputStream in= Resource.getStream(file);
		getConfig().readUntil(in, "{questions=");
		if (in!=null) in.close();
	}
}
