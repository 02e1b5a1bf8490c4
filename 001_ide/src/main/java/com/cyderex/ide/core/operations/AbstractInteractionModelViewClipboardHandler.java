/*
 * Clipboard, documentation and diagram handler base for interaction model views. Pastes aimed at
 * the project or at a definitions bag are redirected to the project's web model. The class
 * supplies a web-view sheet for the standard documentation kind only. For diagrams, it reports the
 * direct children found by a fixed XPath union plus the top-level pages.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.sheets.WebViewDocSheet;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractInteractionModelViewClipboardHandler extends
		AbstractInteractionModelElementClipboardHandler implements
		ModelDocSheetProvider {

	public AbstractInteractionModelViewClipboardHandler(
			final Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			final Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * The default treats every element as a top-level view; subclasses may narrow this.
	 */
	protected boolean isTopLevelView(IMFElement element) {
		return true;
	}

	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(
			Element copy, ClipboardContext clipboardContext, String pathToUnit,
			IMFElement targetElem, String parentId, IProgressMonitor monitor) {
		IMFElement newTargetElem = targetElem;
		// A project or definitions-bag target is replaced by the web model of its project; every
		// other target passes through unchanged.
		if (targetElem instanceof IWebProject || targetElem instanceof IDefinitionsBag) {
			newTargetElem = ((IWebMLElement)targetElem).getWebProject().getWebModel();
		}
		return super.getElementToPaste(copy, clipboardContext, pathToUnit, newTargetElem, parentId, monitor);
	}

	public ModelDocSheet createModelDocSheet(
			IMFElement model, String id,
			IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		// Any sheet kind other than the standard one gets no sheet.
		if (!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return null;
		}
		return new WebViewDocSheet(model, id, modelDocContext);
	}

	final public boolean canContainOtherMainModel() {
		return true;
	}
	
	/**
	 * The names are joined with pipes into one XPath union, Area|ServicePort|…|ModulePackage, so a
	 * single select finds all of these children.
	 */
	final static String DIAGRAM_CHILDREN_XPATH = Joiner.on('|').join("Area",
			"ServicePort", "Job", "HybridModuleDefinition", "ActionDefinition", "ContentModuleDefinition", "MasterContainer", "ModulePackage");

	/**
	 * Returns an unmodifiable set, which is empty if either argument is null. Because a set is
	 * used, an element matched more than once appears only once. Pages are added only when they
	 * are top-level.
	 */
	final public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElem, IMFElement elem) {
		Set<IMFElement> set = new HashSet<IMFElement>();
		if (diagramElem != null && elem != null) {
			set.addAll(elem.selectElements(DIAGRAM_CHILDREN_XPATH));

			for (IMFElement page : elem.selectElements("Page")) {
				if (((IPage)page).isTopLevel()) {
					set.add(page);
				}
			}
		}
		return Collections.unmodifiableSet(set);
	}

	public boolean hasDiagram() {
		return true;
	}

	public boolean showLinksInDiagram(IMFElement element) {
		return false;
	}

}
