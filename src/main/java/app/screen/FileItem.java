/*
 * A list row for SimpleAdapter that answers lookups for the make, model and filepath keys from its
 * three fields, not from stored map entries, so the map itself stays empty.
 */
package app.screen;

import java.util.HashMap;

public class FileItem extends HashMap<String, String> 
{
	public static String MAKE_KEY = "make";
	public static String MODEL_KEY = "model";
	public static String FILEPATH_KEY = "filepath";
	public static String RESSOURCE_ID_KEY = "ressource_id";

	public String make;
	public String model;
	public String filepath;
	public FileItem(String m, String mo, String f)
	{
		super();
		make = m; model = mo; filepath = f;
	}

	@Override
	public String get(Object key)
	{
		// Any other key yields null, and a key that is not a String fails the cast.
		if (MAKE_KEY.equals((String)key))
			return make;
		else if (MODEL_KEY.equals((String)key))
			return model;
		else if (FILEPATH_KEY.equals((String)key))
			return filepath;
		else 
			return null;
	}
}
