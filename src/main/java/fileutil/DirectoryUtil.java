package fileutil;

import java.io.File;
import java.io.IOException;

/**
 * Directory helpers for the data writers.
 */
public class DirectoryUtil {

	/**
	 * Deletes the directory with everything below it; throws when a file or folder stays.
	 */
	public static void deleteRecursively(File dir) throws IOException {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteRecursively(child);
				} else if (!child.delete()) {
					throw new IOException("cannot delete " + child);
				}
			}
		}
		if (!dir.delete()) {
			throw new IOException("cannot delete " + dir);
		}
	}
}
