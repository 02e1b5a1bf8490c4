/*
 * Writes a key/message map as an XML bundle file, or deletes the file when the map is null. Keys
 * become Entry elements under a Bundle root, sorted case-insensitively. Failures are logged rather
 * than thrown, and execute returns null in every case.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.operations.AbstractMFOperation;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

public class WriteProjectBundleOperation extends AbstractMFOperation {
	
	private IFile file;
	
	private Map<String,String> bundle;

	public WriteProjectBundleOperation(IFile file, Map<String,String> bundle) {
		super("webml");
		this.file = file;
		this.bundle = bundle;
	}

	@Override
	public Object execute() {
		
		if (bundle != null) {
			Document document = DocumentHelper.createDocument();
			Element bundleElem = document.addElement("Bundle");
			
			List<String> orderedKeys = new ArrayList<String>();
			orderedKeys.addAll(bundle.keySet());
			// Example: keys "b", "A", "a2" are written as "A", "a2", "b".
			Collections.sort(orderedKeys, String.CASE_INSENSITIVE_ORDER);
			
			for (String key : orderedKeys) {
				String value = bundle.get(key);
				// Keys whose message is null or empty get no Entry element.
				if(!StringUtils.isEmpty(value)) {
					Element entry = bundleElem.addElement("Entry");
					entry.addAttribute("key", key).setText(value);
				}
			}
			StringWriter stringWriter = new StringWriter();
			OutputFormat outFormat = new OutputFormat();
			outFormat.setIndentSize(2);
			outFormat.setNewlines(true);
			outFormat.setPadText(true);
			outFormat.setEncoding("UTF-8");
			XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
			// Characters above 127 are written as numeric character references, which keeps the
			// serialized text within ASCII before it becomes a stream.
			xmlWriter.setMaximumAllowedCharacter(127);
			try {
				xmlWriter.write(document);
				xmlWriter.flush();
				xmlWriter.close();
				if (!file.isAccessible()) {
					IContainer folder = file.getParent();
					// A missing parent is created first; the cast requires that parent to be a
					// folder.
					if (!folder.isAccessible()) {
						((IFolder) folder).create(true, true,
							null);
					}
					// A new file is created with FORCE and KEEP_HISTORY; an existing file is
					// overwritten with force and keep-history both true.
					file.create(IOUtils
						.toInputStream(stringWriter.toString()), IFile.FORCE
						| IFile.KEEP_HISTORY, null);
				} else {
					file.setContents(IOUtils.toInputStream(stringWriter.toString()),
						true, true, null);
				}
			} catch (IOException e) {
				Logs.logError(e, "Unable to write file " + file, WRUIPlugin.getDefault().getBundle());
			} catch (CoreException e) {
				Logs.logError(e, "Unable to write file " + file, WRUIPlugin.getDefault().getBundle());
			}
		} else if (file.isAccessible()){      	  
			try {
				file.delete(true, null);
			} catch (CoreException e) {
				Logs.logError(e, "Unable to delete file " + file, WRUIPlugin.getDefault().getBundle());
			}
			// Once the parent folder is empty it is removed too; this step runs even if deleting
			// the file failed.
			try {
				if(file.getParent().members().length == 0) {
					file.getParent().delete(true, null);
				}
			} catch (CoreException e) {
				Logs.logError(e, "Unable to delete Config folder " + file.getParent(), WRUIPlugin.getDefault().getBundle());
			}
		}
		return null;
	}

}
