package com.velravik.camview.util;

import java.io.File;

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
}
