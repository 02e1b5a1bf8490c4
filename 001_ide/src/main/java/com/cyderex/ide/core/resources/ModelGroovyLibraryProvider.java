/*
 * Supplies Groovy library source from a model set through setGroovyModel. The library is looked up
 * by name and its source file's contents are returned as a stream. It returns null when no model
 * is set, when the name is unknown, or when reading fails, and a read failure is also logged.
 */
package com.cyderex.ide.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.ide.core.WRCorePlugin;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;

public class ModelGroovyLibraryProvider implements IGroovyLibraryProvider {

    private IGroovyModel groovyModel = null;
	
	public void setGroovyModel(IGroovyModel groovyModel) {
		this.groovyModel = groovyModel;
	}
	
	@Override
	public InputStream getLibrarySource(String libraryName) {
		if(groovyModel != null) {
			ICodeUnit library = groovyModel.getLibrary(libraryName);
			if(library != null) {
				try {
					return library.getSourceFile().getContents();
				} catch (CoreException e) {
					Logs.logError(e, "Cannot provide library contents", WRCorePlugin.getDefault().getBundle());
					return null;
				}
			}
		}
		return null;
	}

}
