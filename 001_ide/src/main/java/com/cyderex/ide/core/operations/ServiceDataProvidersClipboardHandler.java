/*
 * Configures clipboard copying for the node that groups service data provider elements, and builds
 * its model documentation sheet. The handler copies no attributes of its own and reports no name
 * attribute. Its registered child types are SMTP servers, cookie storage providers, web service
 * providers, service data providers and XSD providers, and it adds the database type to the public
 * types gathered by the parent handler. For documentation it builds a ServiceDataProvidersDocSheet
 * for the standard sheet kind only, and it declares that the node has no diagram.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.sheets.ServiceDataProvidersDocSheet;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServiceDataProvidersClipboardHandler extends UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {

	public ServiceDataProvidersClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	protected boolean hasNameAttribute() {
		// Tells the base handler that this grouping node carries no name attribute.
		return false;
	}

	/**
	 * Left empty on purpose: none of this node's own attributes go to the clipboard.
	 */
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> l) {
	}

	/**
	 * Each provider class is added to the map through addChildNodeType, so adding a new provider
	 * kind needs a line here.
	 */
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> m) {
		addChildNodeType(m, ISMTPServer.class);
		addChildNodeType(m, ICookieStorageProvider.class);
		addChildNodeType(m, IWebServiceProvider.class);
		addChildNodeType(m, IServiceDataProvider.class);
		addChildNodeType(m, IXsdProvider.class);
	}

	@Override
	protected void fillCustomPublicTypes(
			Set<Class<? extends IMFElement>> customPublicTypes) {
		// The parent's public types are collected first, then the database type is added to them.
		super.fillCustomPublicTypes(customPublicTypes);
		customPublicTypes.add(IDatabase.class);
	}

	public boolean canContainOtherMainModel() {
		return false;
	}

	public ModelDocSheet createModelDocSheet(IMFElement model,
			String nodeName, IModelDocContext modelDocContext,
			DocSheetKind sheetKind) {
		// Any sheet kind other than the standard one gets null, so this node has no sheet of that
		// kind.
		if (!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return null;
		}
		return new ServiceDataProvidersDocSheet(model, nodeName, modelDocContext);
	}

	public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElem,
			IMFElement elem) {
		return null;
	}

	public boolean hasDiagram() {
		return false;
	}

	public boolean showLinksInDiagram(IMFElement node) {
		// This follows hasDiagram, which is false, so links are never shown.
		return hasDiagram();
	}

}
