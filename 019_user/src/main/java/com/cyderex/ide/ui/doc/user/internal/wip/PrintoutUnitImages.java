/*
 * Prints an HTML list of image files for each unit in a fixed workspace directory. Projects are
 * visited in sorted order and must contain Units.xml and a Units folder. A unit folder is listed
 * only if it has Component.xml and an Images folder, and each file in Images becomes a sorted list
 * item with a file: URL image and its name.
 */
package com.cyderex.ide.ui.doc.user.internal.wip;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class PrintoutUnitImages {

	public static void main(String[] args) {
		File wsDir = new File("C:\\Workspace7.2.E362");
		List<File> dirs = Lists.newArrayList(wsDir.listFiles());
		Collections.sort(dirs);
		for (File dir : dirs) {
			File file = new File(dir, "Units.xml");
			if(!file.isFile()) {
				continue;
			}
			file = new File(dir,"Units");
			if(!file.isDirectory()) {
				continue;
			}
			for (File unitDir : file.listFiles()) {
				file = new File(unitDir,"Component.xml");
				if(!file.isFile()) {
					continue;
				}
				file = new File(unitDir,"Images");
				if(!file.isDirectory()) {
					continue;
				}
				List<File> imageFiles = Lists.newArrayList(file.listFiles());
				Collections.sort(imageFiles);
				// The heading names the unit and its project folder, two levels up. For example,
				// <workspace>/proj/Units/Foo prints "Foo  (proj)".
				System.out.println("<p>" + unitDir.getName() + "  (" + unitDir.getParentFile().getParentFile().getName()+ ") :</p><ul>");
				for (File imageFile : imageFiles) {
					if(!imageFile.isFile()) {
						continue;
					}
					String src = "file:///"
							+ imageFile.getAbsolutePath().replace("\\", "/");
					System.out.println("<li><img src=\"" + src + "\"/>    " + imageFile.getName() + "</li>");
				}
				System.out.println("</ul>");
			}
		}
	}

}
