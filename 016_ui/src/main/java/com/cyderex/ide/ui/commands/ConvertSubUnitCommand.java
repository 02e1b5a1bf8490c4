/*
 * Converts a sub unit into a new element and repoints references that named the old one at the new
 * id. internalExecute first scans the closest plugin component and its layout components for
 * element attributes that hold the old id, and gathers the page variables bound to that component.
 * It then queues paired redo and undo attribute operations for those attributes, for layout
 * fields, for parameter bindings on the component's incoming and outgoing flows, and for variable
 * parameters. The attach operations run before the bindings are examined, and the reference
 * operations run last, just before finish. fillElemIdRefAttrNameSet is the recursive collector,
 * and ParameterConversionHelper rewrites dotted parameter names.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

public final class ConvertSubUnitCommand extends AbstractConvertComponentCommand<ISubUnit> {
	public ConvertSubUnitCommand(ComponentConverterContext ctx, ISubUnit newElement, String label) {
		super(ctx, newElement, label);
	}

	@Override
	protected void internalExecute(AbstractConvertComponentCommand.Operations operations, MFUpdater updater) {
		String newElementId = newElement.valueOf("@id");
		String oldElementId = ctx.oldElement.valueOf("@id");
		// The enclosing plugin component anchors all later lookups: its id keys the
		// layout-component and Variable queries, and its flows supply the parameter bindings.
		IPluginComponent<?> pluginComponent = ((ISubUnit)ctx.oldElement).getClosestPluginComponent();
		String ancestorUnitId = pluginComponent.valueOf("@id");
		// Each pair names an element and one attribute whose id list contains the old sub unit id;
		// only these attributes are rewritten in the first loop.
		Set<Pair<IMFElement, String>> elemIdRefAttrNameSet = Sets.newHashSet();
		fillElemIdRefAttrNameSet(pluginComponent, elemIdRefAttrNameSet, (ISubUnit)ctx.oldElement, ctx.getProject());
		// Layout components keyed to the ancestor unit are scanned as well, because they can
		// reference the sub unit from outside the plugin component's own subtree.
		for(IMFElement layoutUnit : ctx.oldElement.selectElements("key('layoutComponents', '" + ancestorUnitId + "')")) {
			fillElemIdRefAttrNameSet(layoutUnit, elemIdRefAttrNameSet, (ISubUnit)ctx.oldElement, ctx.getProject());
		}

		IGenericPanelLike topLevelPage = WebModelHelper.getTopLevelGenericPanelLike(ctx.oldElement);
		List<IVariable> variables;
		// Without a top-level page the list stays empty, so the variable conversion below queues
		// nothing.
		if(topLevelPage != null) {
			variables = topLevelPage.selectElements("Variable[@componentId = \'" + ancestorUnitId + "\']");
		} else {
			variables = Lists.newArrayList();
		}

		this.createAttachOperations(operations);

		for(Pair<IMFElement, String> pair : elemIdRefAttrNameSet) {
			IMFElement node = pair.first;
			String attrName = pair.second;
			String oldValue = node.valueOf("@" + attrName);
			// The space-separated value is recomputed through ctx.oldId2newIdMap, with the old sub
			// unit id passed as the id to convert; an unchanged result queues no operation.
			String newValue = MFAbstractClipboardContext.computeNewValue(oldValue, ' ', ctx.oldId2newIdMap, new String[]{oldElementId}, true);
			if(!oldValue.equals(newValue)) {
				// Each redo write has an undo twin that restores the exact previous value, so undo
				// reverts the attribute precisely.
				operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(node, attrName, newValue, ctx.rootElement));
				operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(node, attrName, oldValue, ctx.rootElement));
			}
		}

		// Layout fields found under the old id get their field attribute set to the new id without
		// any comparison.
		List<IMFElement> layoutFields = ctx.oldElement.selectElements("key('layoutFields', '" + oldElementId + "')");
		for(IMFElement layoutField : layoutFields) {
			operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutField, "field", newElementId, ctx.rootElement));
			operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutField, "field", oldElementId, ctx.rootElement));
		}

		// Attach operations execute here, ahead of the reference operations, so the new element is
		// already attached when the flows and their bindings are examined.
		this.executeOperations(operations.redoAttachOp);
		// The helper leaves the new element's id out of the ids it converts.
		AbstractConvertComponentCommand.IParameterConversionHelper parameterConversionHelper = new ParameterConversionHelper(pluginComponent, newElementId);
		List<AbstractConvertComponentCommand.ParameterBindingIdRefConversion> idRefFixLinks = new ArrayList<>();

		// The boolean marks the direction of the flow: true for incoming flows, false for the
		// outgoing ones below.
		for(IParameterFlow flow : Flows.getIncomingFlowsPhysically(pluginComponent)) {
			fillParameterBindingIdRefToFix(parameterConversionHelper, true, ctx, flow, idRefFixLinks, null);
		}

		for(IParameterFlow flow : Flows.getOutgoingFlowsPhysically(pluginComponent)) {
			fillParameterBindingIdRefToFix(parameterConversionHelper, false, ctx, flow, idRefFixLinks, null);
		}

		for(AbstractConvertComponentCommand.ParameterBindingIdRefConversion idRefConv : idRefFixLinks) {
			IParameterBinding param = idRefConv.param;
			String oldValue = idRefConv.oldValue;
			String newValue = idRefConv.newValue;
			String idRefAttrName = idRefConv.attrName;
			// Bindings whose value would not change are skipped, as for the attributes above.
			if(!oldValue.equals(newValue)) {
				operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(param, idRefAttrName, newValue, ctx.rootElement));
				operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(param, idRefAttrName, oldValue, ctx.rootElement));
			}
		}

		// Variable parameters go through the same helper as the flow bindings, so both use the
		// same dotted-name conversion.
		List<AbstractConvertComponentCommand.VariableParameterIdRefConversion> idRefFixVarParams = this.getVariableParameterConversion(ctx, variables, parameterConversionHelper);

		for(AbstractConvertComponentCommand.VariableParameterIdRefConversion idRefConv : idRefFixVarParams) {
			IVariable var = idRefConv.var;
			String oldValue = idRefConv.oldValue;
			String newValue = idRefConv.newValue;
			String idRefAttrName = idRefConv.attrName;
			if(!oldValue.equals(newValue)) {
				operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(var, idRefAttrName, newValue, ctx.rootElement));
				operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(var, idRefAttrName, oldValue, ctx.rootElement));
			}
		}

		// Reference adjustments are applied only after every list has been filled; finish then
		// completes the command with the same operations and updater.
		this.executeOperations(operations.redoAdjustExtIdRefOp);
		this.finish(operations, updater);
	}

	/**
	 * Recursively collects the (element, attribute name) pairs whose id references point to the given sub unit.
	 */
	private static void fillElemIdRefAttrNameSet(IMFElement elem, Set<Pair<IMFElement, String>> elemIdRefAttrNameSet, ISubUnit subUnit, IProject project) {
		// Recursion stops at null, at the sub unit itself, so its own subtree is never scanned,
		// and at parameter flows, whose references are handled through bindings instead.
		if(elem != null && elem != subUnit && !(elem instanceof IParameterFlow)) {
			String subUnitId = subUnit.valueOf("@id");
			AbstractWebMLElementClipboardHandler clipboardHandler = (AbstractWebMLElementClipboardHandler)elem.getClipboardHandler();

			for(IClipboardAttributeDescriptor attribute : clipboardHandler.getAttributesToCopy()) {
				// Only IDREFS attributes declared by the element's clipboard handler are checked
				// here. Splitting "u1 u10" on spaces gives ["u1","u10"], so the contains test
				// matches whole ids and "u10" never matches "u1".
				if(attribute.isIdRefsType() && attribute instanceof ClipboardIdRefsAttributeDescriptor) {
					String xmlAttrId = attribute.getAttributeName();
					String[] idRefs = StringUtils.split(elem.valueOf("@" + xmlAttrId), ' ');
					if(ArrayUtils.contains(idRefs, subUnitId)) {
						elemIdRefAttrNameSet.add(new Pair<IMFElement, String>(elem, xmlAttrId));
					}
				}
			}

			// Sub elements already checked through a property are recorded here, so the recursive
			// walk below does not scan them a second time.
			Set<IMFElement> alreadyVisitedChildren = new HashSet<>();
			// Elements with validation rules take their attribute list from the validation
			// container. Other elements use their plugin property holder.
			if(elem instanceof ISubVRulesContainer) {
				IValidationContainer validationContainer = VRuleHelper.getValidationContainer((ISubVRulesContainer)elem, project);
				if(validationContainer != null) {
					for(IValidationProperty prop : validationContainer.getPropertyList()) {
						String xmlAttrId = prop.valueOf("@attributeName");
						String separatorChars = VRuleHelper.getSeparatorChars(prop);
						// The element's own attribute is checked only when the property defines
						// separator chars, but its sub elements are still checked using a space
						// separator.
						if(!StringUtils.isEmpty(separatorChars)) {
							String[] idRefs = StringUtils.split(elem.valueOf("@" + xmlAttrId), separatorChars);
							if(ArrayUtils.contains(idRefs, subUnitId)) {
								elemIdRefAttrNameSet.add(new Pair<IMFElement, String>(elem, xmlAttrId));
							}
						}

						String subElemName = prop.valueOf("@elementName");
						if(!StringUtils.isEmpty(subElemName)) {
							for(IMFElement subElem : elem.selectElements(subElemName)) {
								alreadyVisitedChildren.add(subElem);
								String[] idRefs = StringUtils.split(subElem.valueOf("@" + xmlAttrId), ' ');
								if(ArrayUtils.contains(idRefs, subUnitId)) {
									elemIdRefAttrNameSet.add(new Pair<IMFElement, String>(subElem, xmlAttrId));
								}
							}
						}
					}
				}
			} else {
				// The property holder depends on the project's components type; a null holder
				// means only the clipboard attributes and the child walk apply.
				ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
				IPluginPropertyHolder<?, ?, ?> propertyHolder = UnitHelper.getPluginPropertyHolder(elem, componentsProjectType);
				if(propertyHolder != null) {
					for(IPluginProperty prop : propertyHolder.getProperties()) {
						String xmlAttrId = prop.get("attributeName");
						// A property without an attribute name is skipped entirely, including its
						// sub elements.
						if(StringUtils.isBlank(xmlAttrId)) {
							continue;
						}

						String[] idRefs = StringUtils.split(elem.valueOf("@" + xmlAttrId), ' ');
						if(ArrayUtils.contains(idRefs, subUnitId)) {
							elemIdRefAttrNameSet.add(new Pair<IMFElement, String>(elem, xmlAttrId));
						}

						String subElemName = prop.get("elementName");
						if(!StringUtils.isBlank(subElemName)) {
							for(IMFElement subElem : elem.selectElements(subElemName)) {
								alreadyVisitedChildren.add(subElem);
								idRefs = StringUtils.split(subElem.valueOf("@" + xmlAttrId), ' ');
								if(ArrayUtils.contains(idRefs, subUnitId)) {
									elemIdRefAttrNameSet.add(new Pair<IMFElement, String>(subElem, xmlAttrId));
								}
							}
						}
					}
				}
			}

			// The selection is copied into a new list so removeAll does not touch the result
			// returned by selectElements.
			List<IMFElement> children = new ArrayList<>(elem.selectElements("*"));
			children.removeAll(alreadyVisitedChildren);

			// Children are visited depth-first, each adding its pairs to the shared set.
			for(IMFElement child : children) {
				fillElemIdRefAttrNameSet(child, elemIdRefAttrNameSet, subUnit, project);
			}

		}
	}

	private static class ParameterConversionHelper implements AbstractConvertComponentCommand.IParameterConversionHelper {
		private final String[] oldIdsToUseForParamConversion;

		public ParameterConversionHelper(IPluginComponent<?> pluginComponent, String idToSkip) {
			// Starts from the ids that the clipboard context reports for link parameter
			// replacement on the component's DOM element.
			String[] idsArray = WRClipboardContext.getIdsArrayForLinkParamReplace(((MFElement)pluginComponent).getDOMElement(), null);
			List<String> list = new ArrayList<>();
			String[] ids = idsArray;
			int length = idsArray.length;

			for(int i = 0; i < length; ++i) {
				String id = ids[i];
				// Blank ids and the skipped id are dropped, so only real old ids drive the
				// conversion.
				if(!StringUtils.isBlank(id) && !id.equals(idToSkip)) {
					list.add(id);
				}
			}

			this.oldIdsToUseForParamConversion = list.toArray(new String[0]);
		}

		@Override
		public String convert(String oldName, Map<String, String> oldId2newIdMap) {
			// Parameter names are treated as dot-separated segments, unlike the space-separated id
			// lists handled in internalExecute.
			return MFAbstractClipboardContext.computeNewValue(oldName, '.', oldId2newIdMap, this.oldIdsToUseForParamConversion, false);
		}
	}
}
