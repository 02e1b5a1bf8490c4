package com.cyderex.ide.core.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.ide.core.modeldoc.sheets.ContainerDocSheet;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Clipboard handler for diagram containers: supplies diagram children, model doc sheets and the
 * gr:hide flag.
 */
public abstract class AbstractContainerClipboardHandler extends AbstractInteractionModelElementClipboardHandler implements ModelDocSheetProvider{
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childTypesMap) {
		
	}
	
	@Override
	public Set<IMFClipboardHandlerContributor> getClipboardHandlerContributors() {
		Set<IMFClipboardHandlerContributor> superObject = super.getClipboardHandlerContributors();
		// A new set keeps the superclass's set untouched; the default contributor is always added,
		// with duplicates collapsed.
		Set<IMFClipboardHandlerContributor> res = new HashSet<IMFClipboardHandlerContributor>(); 		
		if(superObject != null && !superObject.isEmpty()){
			res.addAll(superObject);
		}
		res.add(DefaultClipboardHandlerContributor.INSTANCE);
		return res;
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		
	}

	public ModelDocSheet createModelDocSheet(IMFElement model, String targetFieldId, IModelDocContext modelDocContext,
			DocSheetKind sheetKind) {
		// Only the standard sheet kind gets a sheet; every other kind yields null.
		if(!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)){
			return null;
		}
		return new ContainerDocSheet(model, targetFieldId, modelDocContext);
	}

	public AbstractContainerClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	public final boolean canContainOtherMainModel() {
		return true;
	}

	public final Collection<? extends IMFElement> getDiagramChildren(
			IMFElement nodeElem, IMFElement mainModel) {
		Set<IMFElement> kids = new HashSet<IMFElement>();
		// If either argument is null the result is an empty, unmodifiable set.
		if (nodeElem != null && mainModel != null) {
			// two kind of area allows all diagramm childs
			kids.addAll(mainModel.selectElements(AbstractInteractionModelViewClipboardHandler.DIAGRAM_CHILDREN_XPATH));
			// only the area and site view needs top level pages
			if (nodeElem instanceof IArea || nodeElem instanceof ISiteView) {
				// Areas and site views show only top-level pages; other containers also show
				// nested pages, alternatives, view components and operations.
				for (IMFElement page : mainModel.selectElements("Page")) {
					if (((IPage) page).isTopLevel()) {
						kids.add(page);
					}
				}
			} else {
				// view modules
				kids.addAll(mainModel.selectElements("Page"));
				kids.addAll(mainModel.selectElements("Alternative"));
				kids.addAll(mainModel.selectElements("ViewComponents/*"));
				kids.addAll(mainModel.selectElements("Operations/*"));
			}
		}
		return Collections.unmodifiableSet(kids);
	}
	
	public static final String GR_HIDE_ATTRIBUTE_NAME = "gr:hide";
	
	
	public static final IClipboardAttributeDescriptor GR_HIDE_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			GR_HIDE_ATTRIBUTE_NAME, "Hide", ModelDocAttributeType.APPEARANCE,
			MFCommonPropertyGroup.APPEARANCE);
	
	/**
	 * The hide flag is read in the webml namespace, so an unqualified hide attribute is ignored.
	 */
	private static final QName GR_HIDE_ATTRIBUTE_QNAME = MFElementHelper
			.getQName(GR_HIDE_ATTRIBUTE_NAME, "webml");

	public final boolean hasDiagram() {
		return true;
	}
	
	public boolean showLinksInDiagram(IMFElement nodeElem) {
		// by default if the container support a diagram the links must be shown
		return hasDiagram();
	}
	
	/**
	 * Check, by walking up the model tree,
	 * if a parent of the current node has a hidden-children flag. In that case the 
	 * current node itself must be hidden.
	 * <p>
	 * The function stops when the container is the model root element, a {@link IWebModel} element as parent could return true but 
	 * without implying which parts of the model are hidden by the flag.</p>
	 * @param container the node to check.
	 * @param selectedElements the list of elements currently selected.
	 * @return true if the container must be hidden.
	 */
	public static final boolean mustBeHidden(IMFElement container, List<IMFElement> selectedElements) {
		if (container==null || container instanceof IWebModel || container instanceof IMFRootElement) 
			// stop recursion at the first IWebModel or IMFRootElement parent
			return false;
		
		// Assumes the MFElement implementation; another IMFElement would throw ClassCastException.
		Element dom4jElement = ((MFElement)container).getDOMElement();
		
		Document doc = dom4jElement.getDocument();
		// An element detached from a document, or in one with no root, is treated as visible.
		if (doc==null) return false;
		if (doc.getRootElement()==null) return false;
		
		String attrValue = dom4jElement.attributeValue(GR_HIDE_ATTRIBUTE_QNAME);
		// Only the exact value "true" hides; any other value defers to the parent.
		if (attrValue!=null && "true".equals(attrValue)) 
			return true;
		else {
			return mustBeHidden(container.getParentElement(), selectedElements);
		}
	}
	
}
