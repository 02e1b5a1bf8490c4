/*
 * Maps debug elements to source for the debug framework's source lookup. The director registers
 * one participant, which resolves a WebDebugElement to its model file and every other object to no
 * source.
 */
package com.cyderex.ide.debug.core.sourcelookup;

import com.cyderex.ide.debug.core.model.WebDebugElement;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

public class WebSourceLookupDirector extends AbstractSourceLookupDirector {

	@Override
	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant[] {new WebSourceLookupParticipant()});
	}

	
	public static final class WebSourceLookupParticipant extends AbstractSourceLookupParticipant {
		private static final Object[] EMPTY = new Object[0];

		/**
		 * A WebDebugElement yields a one-element array with its model file; anything else gets the
		 * shared empty array instead of null.
		 */
		public Object[] findSourceElements(Object object) throws CoreException {
			if(object instanceof WebDebugElement) {
				WebDebugElement model = (WebDebugElement) object;
				return new Object[] { model.getModelFile() };
			}
			return EMPTY;
		}

		/**
		 * False lets the director stop at the first match rather than gather duplicates.
		 */
		public boolean isFindDuplicates() {
			return false;
		}

		public String getSourceName(Object object) throws CoreException {
			if(object instanceof WebDebugElement) {
				WebDebugElement model = (WebDebugElement) object;
				// Concatenating with "" gives the string "null" if the model file is null, rather
				// than null.
				return model.getModelFile() + "";
			}
			return null;
		}
	}
}
