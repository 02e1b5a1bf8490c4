/*
 * Base clipboard handler for web view elements that also supplies their documentation sheet and
 * diagram contents. A paste onto a web project is redirected to that project's web model before
 * the standard paste logic runs. The diagram holds the direct children that match a fixed list of
 * element names, plus top-level pages, and does not show links.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.sheets.WebViewDocSheet;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebProject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractWebViewClipboardHandler extends AbstractWebMLElementClipboardHandler implements ModelDocSheetProvider{

	/**
	 * Union of element names whose matching direct children appear in the diagram; Page is left
	 * out because pages are filtered separately by isTopLevel.
	 */
	static final String DIAGRAM_CHILDREN_XPATH = "Area|Port|Job|HybridModule|OperationModule|ContentModule|OperationGroup|MasterPage|ModulePackage";

    public AbstractWebViewClipboardHandler(
            Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
            Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    protected boolean isTopLevelView(IMFElement element) {
        return true;
    }

	public final Pair<IMFElement, IMFElement> getElementToPaste(
            Element copy,
            ClipboardContext clipboardContext,
            String pathToUnit,
            IMFElement targetElem,
            String parentId,
            IProgressMonitor monitor) {
		IMFElement newTargetElem = targetElem;
		// For example, a paste whose target is the project node goes to the project's web model
		// instead; any other target is passed through unchanged.
		if (targetElem instanceof IWebProject) {
			newTargetElem = ((IWebProject) targetElem).getWebModel();
		}
		Pair<IMFElement, IMFElement> res = super.getElementToPaste(copy,
				clipboardContext, pathToUnit, newTargetElem, parentId, monitor);
		return res;
	}

	public ModelDocSheet createModelDocSheet(IMFElement model, String id,
			IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		// Only the standard sheet kind is supported; any other kind yields null.
		if (!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return null;
		}
		ModelDocSheet webMLDocSheet = new WebViewDocSheet(model, id,
				modelDocContext);
		return webMLDocSheet;
	}

	public final boolean canContainOtherMainModel() {
		return true;
	}

	public final Collection<? extends IMFElement> getDiagramChildren(
			IMFElement diagramElem, IMFElement elem) {
		// Children are read from elem, while diagramElem is only null-checked. The result is an
		// empty unmodifiable set if either argument is null, and its iteration order is not
		// defined.
		Set<IMFElement> set = new HashSet<IMFElement>();
		if (diagramElem != null && elem != null) {
			set.addAll(elem.selectElements(DIAGRAM_CHILDREN_XPATH));
			for (IMFElement page : elem.selectElements("Page")) {
				// Each element matched by Page is cast to IPage, so all of them must implement it.
				if (((IPage) page).isTopLevel()) {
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
