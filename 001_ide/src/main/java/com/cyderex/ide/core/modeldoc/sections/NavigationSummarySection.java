/*
 * Summary section for navigation documentation. Keys are sorted by the base method and then by the
 * navigation sheet order. fillSummaryCard renders by key: landmarks as path lists, the three link
 * keys as a Link/Source/Target table, and the units key as plugin components only. Every other key
 * falls back to the base rendering. A configuration flag can hide data flows.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.modeldoc.sheets.AbstractNavigationDocSheet;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;

public final class NavigationSummarySection extends WebMLSummarySection {
	
	public NavigationSummarySection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext,
			ListOrderedMap childrenMap) {
		super(model, ownerModelDocSheet, modelDocContext, childrenMap);
	}
	
	@Override
	protected List<SheetChildrenMapKey> sortKeys(List<SheetChildrenMapKey> input) {
		return AbstractNavigationDocSheet.sortKeys(super.sortKeys(input));
	}
	
	@Override
	protected void fillSummaryCard(AbstractContainer container, SheetChildrenMapKey key, List<ModelDocSheet.ChildInfo> children, 
			IMFElement mainModel) {
		
		// Each landmark gets its own "Node" div holding its path from the main model and its
		// comments.
		if (AbstractNavigationDocSheet.LANDMARKS_KEY.equals(key)) {
			for (ModelDocSheet.ChildInfo child : children) {
				AbstractContainer childContainer = container.addDiv("Node");
				childContainer.addPathElements(child.element, true, mainModel);
				childContainer.addComment(child.comments);
			}
		} else if (AbstractNavigationDocSheet.INCOMING_LINKS_KEY.equals(key)
				|| AbstractNavigationDocSheet.OUTGOING_LINKS_KEY.equals(key)
				|| AbstractNavigationDocSheet.INTERNAL_LINKS_KEY.equals(key)) {
			
			// Spaces are stripped for the card id and name, so a value such as "Outgoing Links"
			// becomes "OutgoingLinks".
			String keyValue = StringUtils.replace(key.value, " ", "");
			Card summaryCard = container.addCard(keyValue, keyValue);
			summaryCard.addColumn("Link");
			summaryCard.addColumn("Source");
			summaryCard.addColumn("Target");
			// The header row is hidden, but the three columns still define the cell slots used by
			// each row.
			summaryCard.setHideCardHeader(true);
			for (ModelDocSheet.ChildInfo child : children) {
				// The cast requires every child under the link keys to be an IParameterFlow; any
				// other element would throw ClassCastException.
				IParameterFlow flow = (IParameterFlow) child.element;
				Card.Row row = summaryCard.addRow();
				Cell cell0 = row.addCell("Link", "LinkCell");
				cell0.addElementRef(flow, false);	
				cell0.addComment(child.comments);
				
				Cell sourceCell = row.addCell("Source", "Source");
				// The flow's parent element is shown as the source and getTargetElement as the
				// target, both as paths relative to the main model.
				IMFElement source = flow.getParentElement();
				sourceCell.addDiv("Label").addLabel("from");
				sourceCell.addDiv("Element").addPathElements(source, true, mainModel);
				
				Cell targetCell = row.addCell("Target", "Target");
				IMFElement target = flow.getTargetElement();
				targetCell.addDiv("Label").addLabel("to");
				targetCell.addDiv("Element").addPathElements(target, true, mainModel);
			}
		} else if (AbstractNavigationDocSheet.UNITS_KEY.equals(key)) {			
			// The children are copied so the filtering below leaves the caller's list unchanged.
			List<ModelDocSheet.ChildInfo> unitChildren = new ArrayList<ModelDocSheet.ChildInfo>(children);
			
			// keep only plugin components
			for (Iterator<ModelDocSheet.ChildInfo> i = unitChildren.iterator(); i.hasNext();) {
				ModelDocSheet.ChildInfo childInfo = i.next();
				if (!(childInfo.element instanceof IPluginComponent)) {
					i.remove();
				}
			}
			// With no plugin components, nothing is added for this key: no card is created and
			// there is no base fallback.
			if (unitChildren.isEmpty()) {
				return;
			}
			for (ModelDocSheet.ChildInfo child : unitChildren) {
				IPluginComponent unit = (IPluginComponent) child.element;
				// The tag is the plugin type's name, looked up for the WEB_OLD project type; when
				// no type is found, the item gets a null tag.
				ITopPluginType unitType = UnitHelper.getTopPluginType(unit, ComponentsProjectType.WEB_OLD);
				String tag = unitType != null ? unitType.getName() : null;
				AbstractContainer childContainer = container.addDiv("Node");
				childContainer.addItem(modelDocContext.getText(unit), unit, tag, true, modelDocContext.getImagePath(unit), null);
				childContainer.addComment(child.comments);
			}
		} else {
			// Every key not handled above uses the base card rendering.
			super.fillSummaryCard(container, key, children, mainModel);
		}
	}
	
	@Override
	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo,
			SheetChildrenMapKey key, IMFElement mainModel) {
		if (!super.isRelevant(childInfo, key, mainModel)) {
			return false;
		}
		// When this flag is set, every data flow is excluded from the summary.
		if (ModelDocSheet.SummarySectionConfiguration.SUMMARY_SECTION_HIDE_UNCOMMENTED_TRANSPORT_LINKS) {
			IMFElement element = childInfo.element;
			if (element instanceof IDataFlow) {
				return false;
			}
		}
		return true;
	}
}
