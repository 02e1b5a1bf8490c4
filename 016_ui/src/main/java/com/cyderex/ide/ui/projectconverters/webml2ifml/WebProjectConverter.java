/*
 * Builds the single conversion input for a web project. It reads one document through
 * DocumentPersisters, collects that document's element info and hands the info to the converter
 * handler, then processes qualified names before wrapping the document in an Input. The handler is
 * cast to AbstractWebML2IFMLProjectConverterHandler without a check, so any other handler type
 * fails with a ClassCastException.
 */
package com.cyderex.ide.ui.projectconverters.webml2ifml;

import com.google.common.collect.Sets;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.model.transform.Input;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLElementsCollectionInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Shell;

public final class WebProjectConverter extends AbstractWebProjectConverter {

	public WebProjectConverter() {
		super("Web Project Converter");
	}

	@Override
	protected Collection<Input> createInputs(IProject project, IProjectConverterHandler converterHandler, Shell shell)
			throws InvocationTargetException, IOException, DocumentException {

		AbstractWebML2IFMLProjectConverterHandler webML2IFMLProjectConverterHandler = (AbstractWebML2IFMLProjectConverterHandler) converterHandler;

		WebML2IFMLElementsCollectionInfo.Builder builder = WebML2IFMLElementsCollectionInfo.builder();
		Set<Input> inputs = Sets.newHashSet();

		Document doc = DocumentPersisters.readInput(project, null, converterHandler, shell);
		// A null document is treated as the user cancelling, and becomes an
		// InvocationTargetException with no target and the message "Cancelled".
		if (doc == null) {
			throw new InvocationTargetException(null, "Cancelled");
		}
		builder.include(doc);
		WebML2IFMLElementsCollectionInfo elementsCollectionInfo = builder.build();
		// The info is set on the handler before processElementQNames runs, so anything that step
		// reads from the handler already sees the collected info.
		webML2IFMLProjectConverterHandler.setElementsCollectionInfo(elementsCollectionInfo);

		DocumentPersisters.processElementQNames(doc, project, elementsCollectionInfo, webML2IFMLProjectConverterHandler,
				shell);
		// The third Input argument is the number of local info entries collected for this
		// document.
		inputs.add(new Input(doc, project, elementsCollectionInfo.getLocalInfo(doc).size()));

		return inputs;
	}
}
