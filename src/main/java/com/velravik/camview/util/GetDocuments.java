package com.velravik.camview.util;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Counts the documents (plain files) in a folder.
 */
public class GetDocuments {

	/**
	 * @return the number of files in the folder, 0 when it is missing or empty
	 */
	public int getDocumentsLength(String path) {
		File[] files = new File(path).listFiles();
		int count = 0;
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Fills names with the folders under path (one a camera serial), sorted.
	 */
	public static void listFolders(String path, List<String> names) {
		names.clear();
		File[] dirs = new File(path).listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir.isDirectory()) {
					names.add(dir.getName());
				}
			}
		}
		Collections.sort(names);
	}
}
