/*
 * Converts file names between visible and hidden forms and copies files for the move into the
 * locker. Both rename methods split the name on dots, join every part but the last without dots,
 * and replace the last part with .plp or .png.
 */
package com.telvatra.photolocker.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

public class FileRenamer
{
	public static String RenameToHide(String imgname) {
		String newName = "";
		// IMG.2020.jpg gives IMG2020.plp. A name without a dot, such as photo, gives just .plp,
		// and an empty name throws from nextToken.
		StringTokenizer tokenizer = new StringTokenizer(imgname, ".");
		do {
			String token = tokenizer.nextToken();
			int count = tokenizer.countTokens();
			if (count < 1)
				newName += ".plp";
			else
				newName += token;
		} while (tokenizer.hasMoreTokens());
		return newName;
	}

	/**
	 * Same rule with .png whatever the file's real type, so a.plp becomes a.png.
	 */
	public static String RenameToShow(String imgname) {
		String newName = "";
		StringTokenizer tokenizer = new StringTokenizer(imgname, ".");
		do {
			String token = tokenizer.nextToken();
			int count = tokenizer.countTokens();
			if (count < 1)
				newName += ".png";
			else
				newName += token;
		} while (tokenizer.hasMoreTokens());
		return newName;
	}

public static boolean copyFile(File sourceFile, File destFile) {
	try {
		// Opening the output stream truncates the target anyway, so an existing file is
		// overwritten.
		if(!destFile.exists()) {
			destFile.createNewFile();
		}

		try (FileInputStream fileInputStream = new FileInputStream(sourceFile);
				FileOutputStream fileOutputStream = new FileOutputStream(destFile)) {
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream. The method returns true only after every byte has
			// been written; both streams are closed on every way out.
			while ((length = fileInputStream.read(buffer)) > 0){
				fileOutputStream.write(buffer, 0, length);
			}
		}

		return true;
	}catch(Exception e) {
		return false;
	}catch(Error e) {
		return false;
	}
}
}
