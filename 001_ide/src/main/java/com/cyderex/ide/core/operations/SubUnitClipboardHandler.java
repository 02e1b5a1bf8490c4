/*
 * Clipboard behaviour for sub-unit elements: the AJAX attributes copied with a sub-unit,
 * redirection of a paste into a conditional-expression child of the target, and the id-ref and
 * extension-contributed descriptors of a copy. recomputeTargetElement may reuse a child that
 * accepts the paste or create one, and it records any creation in the redo and undo lists it is
 * given. The id-ref descriptor list is built once from getAttributesToCopy and then cached in a
 * field.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.contributors.IClipboardHandlerContributor;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class SubUnitClipboardHandler extends AbstractSubUnitClipboardHandler {
	
	/**
	 * Null until getIdRefsAttributeDescriptors first runs, then the unmodifiable list it returns
	 * on every later call.
	 */
	private List<ClipboardIdRefsAttributeDescriptor> fIdRefAttributesToCopy = null;
	
	public SubUnitClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> substitutedClipboardHandlers, Class<? extends IMFElement> modelPublicType) {
		super(substitutedClipboardHandlers, modelPublicType);
	}
	
	/**
	 * Left empty, so this handler adds no child node types.
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> res) {
	}

	/**
	 * Seventeen AJAX descriptors in event, autocompletion and upload groups; the four built as
	 * ClipboardIdRefsAttributeDescriptor are the only ones here that can pass the filter in
	 * extractIdRefAttributeDescriptors.
	 */
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> res) {
		res.add(new ClipboardBooleanAttributeDescriptor("ajaxEventEnabled",
				"Enable Event", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardAttributeDescriptor("ajaxEventType",
				"Event Type", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardIdRefsAttributeDescriptor("ajaxEventEvent",
				"Event Event", false, WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardBooleanAttributeDescriptor("ajaxEventIndicator",
				"Event Indicator", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));

		res.add(new ClipboardBooleanAttributeDescriptor("ajaxAutocompleteEnabled",
				"Enable Autocompletion", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardAttributeDescriptor("ajaxAutocompleteType",
				"Autocompletion Type", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardIdRefsAttributeDescriptor("ajaxAutocompleteEvent",
				"Autocompletion Event", false, WebMLDocAttributeType.AJAX,
				WebMLPropertyGroup.AJAX));
		res.add(new ClipboardIdRefsAttributeDescriptor(
				"ajaxAutocompleteDepending", "Depends on Field", false, WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardBooleanAttributeDescriptor("ajaxAutocompleteIndicator",
				"Autocomplete Indicator", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardAttributeDescriptor("ajaxAutocompleteTokens",
				"Autocomplete Tokens", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardAttributeDescriptor("ajaxAutocompleteMinChars",
				"Autocomplete Min Chars", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardAttributeDescriptor("ajaxAutocompleteUpdateElement",
				"Autoc. Update Callback", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardAttributeDescriptor(
				"ajaxAutocompleteAfterUpdateElement",
				"Autoc. After Update Callback", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));

		res.add(new ClipboardBooleanAttributeDescriptor("ajaxUploadEnabled",
				"Upload Enabled", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardIdRefsAttributeDescriptor("ajaxUploadPage",
				"Upload Page", false, WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardAttributeDescriptor("ajaxUploadPageWidth",
				"Upload Page Width", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		res.add(new ClipboardAttributeDescriptor("ajaxUploadPageHeight",
				"Upload Page Height", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
	}

	public static final String getAjaxAutocompleteDependingXPath(IMFElement model) {
		return new StringBuilder("../").append(model.getQName().getQualifiedName()).append("[string(@id) != '").append(model.valueOf("@id")).append("']").toString();
	}
	
	/**
	 * Unlike the XPath above, the result includes the element itself; an element with no parent
	 * gives an empty list.
	 */
	public static final List<IMFElement> getAjaxAutocompleteDependingElements(
			IMFElement model) {
		IMFElement parent = model.getParentElement();
		if (parent == null) {
			return Collections.emptyList();
		}
		return parent.selectElements(model.getQName().getQualifiedName());
	}
	
	/**
	 * Replaces the target only when the copied elements share one parent qualified name whose name
	 * path resolves to a conditional expression type; the replacement is an existing conditional
	 * child that accepts the paste or a newly created one, and otherwise the target itself is
	 * returned.
	 */
	@Override
	public final IMFElement recomputeTargetElement(IMFElement targetElem, ClipboardElementSet copiedElements, List<IMFOperation> redoOperations, List<IMFOperation> undoOperations) {
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(copiedElements.project);
		fixMissingEventsBags(targetElem, copiedElements, redoOperations, undoOperations);

		// Elements without a recorded parent are skipped and the first mismatch resets both values
		// to null, so copies from parents X and Y, or with no parents at all, leave the target
		// unchanged.
		String parentQName = null;
		String parentNamePath = null;
		for(ClipboardElement clipElem : copiedElements.elements) {
			if (clipElem.parentQName == null) {
				continue;
			}
			if (parentQName == null) {
				parentQName = clipElem.parentQName;
				parentNamePath = clipElem.parentNamePath;
			} else if (!parentQName.equals(clipElem.parentQName)) {
				parentQName = null;
				parentNamePath = null;
				break;
			}
		}

		// Type lookups below resolve names against the projects referenced from the target's root
		// element.
		IMFRootElement targetRootElement = targetElem.getRootElement();
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(targetRootElement);

		if (parentNamePath != null && UnitHelper.getTypeByName(parentNamePath, referencedProjects, componentsProjectType) instanceof IConditionalExpression) {
			// When the target already has children with that name, no element is created and only
			// those children are searched.
			List<IMFElement> children = null;
			if (parentQName != null) {
				children = targetElem.selectElements(parentQName);
			}
			if (children == null || children.isEmpty()) {
				// For parent name X this is the target's name path plus /X; a conditional type
				// found there is used directly to create the child.
				String namePath = UnitHelper.getNamePath(targetElem) + "/" + parentQName;
				IPluginPropertyHolder<?, ?, ?> typeByName = UnitHelper.getTypeByName(namePath, referencedProjects, componentsProjectType);
				IConditionalExpression cond = typeByName instanceof IConditionalExpression ? (IConditionalExpression) typeByName : null;
				// No conditional type at that path: an existing accepting conditional child of any
				// name wins, else the first conditional sub-type of the target's own type, taken
				// from the sub-component type for a sub-unit and from the top plugin type
				// otherwise.
				if (cond == null) {
					IMFElement selectorNode = lookForConditionalExpression(targetElem,
							copiedElements, children);
					if (selectorNode != null) {
						return selectorNode;
					}
					IPluginPropertyHolder<?, ?, ?> unitType = null;
					if (targetElem instanceof ISubUnit) {
						unitType = (IPluginPropertyHolder<?, ?, ?>) UnitHelper.getSubComponentType((ISubUnit) targetElem,
								componentsProjectType);
					} else {
						unitType = UnitHelper.getTopPluginType(targetElem,
								componentsProjectType);
					}
					if (unitType != null) {
						// use the first conditional expression sub-type declared by the target's type
						for (ISubPluginType subUnitType : unitType.getSubPluginTypes()) {
							if (subUnitType instanceof IConditionalExpression) {
								cond = (IConditionalExpression) subUnitType;
								break;
							}
						}
					}
				}
				// The new child gets the type's element name, the first free id derived from the
				// target's id and the type's id prefix, and the type's default values; the add
				// runs at once so the child exists when returned, with a delete recorded as its
				// undo.
				if (cond != null) {
					IMFElement newElem = MFRegistry.getModelFactory("webml")
							.createGenericElement(ISubUnit.class, cond.getElementName());
					((MFElement)newElem).setAttribute("id", targetRootElement.getIdProvider()
							.getFirstFreeId(targetElem.valueOf("@id"), cond.getIdPrefix(), null, true).idValue);
					addDefaultProperties(newElem, cond);
					AddChildMFOperation createOp = new AddChildMFOperation(newElem, targetElem, null, targetRootElement);
					redoOperations.add(createOp);
					undoOperations.add(new DeleteMFOperation(newElem, targetRootElement));
					createOp.execute();
					return newElem;
				}
			}
			// Reached when matching children exist, or when neither an accepting child nor a
			// conditional type was found; if no child accepts the paste, the original target is
			// returned.
			IMFElement conditionalExpressionNode = lookForConditionalExpression(targetElem,
					copiedElements, children);
			if (conditionalExpressionNode != null) {
				return conditionalExpressionNode;
			}
		}
		return targetElem; 
	}

	/**
	 * Searches the given children, or all child elements when that list is null or empty, for the
	 * first sub-unit with a conditional-expression type whose own clipboard handler accepts the
	 * copy; null when none does.
	 */
	private static final IMFElement lookForConditionalExpression(IMFElement targetElem,
			ClipboardElementSet copiedElements, List<IMFElement> children) {
		if (children == null || children.isEmpty()) {
			children = targetElem.selectElements("*");
		}
		// Sorting a copy leaves the caller's list untouched; the stable sort by qualified name
		// makes the pick depend on names, with equal names kept in their given order.
		children = new ArrayList<IMFElement>(children);
		Collections.sort(children, new Comparator<IMFElement>() {
			@Override
			public int compare(IMFElement o1, IMFElement o2) {
				String s1 = o1.getQName().getQualifiedName();
				String s2 = o2.getQName().getQualifiedName();
				return s1.compareTo(s2);
			}
		});
		for( IMFElement elem : children ) {
			if (elem instanceof ISubUnit) {
				if (UnitHelper.getSubComponentType((ISubUnit) elem, ComponentsProjectType
						.getSupportedType(copiedElements.project)) instanceof IConditionalExpression) {
					IMFElement selectorNode = elem;
					IMFClipboardHandler selClipHandler = selectorNode.getClipboardHandler();
					if (selClipHandler != null && selClipHandler.canPaste(
							selectorNode, copiedElements)) {
						return selectorNode;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Properties with an empty default value or an empty attribute name are skipped.
	 */
	private static void addDefaultProperties(IMFElement elem,
			ISubPluginType<?, ?, ?, ?> subUnitType) {
		for (IPluginProperty prop : subUnitType.getProperties()) {
			String defaultValue = prop.get("defaultValue");
			if (!defaultValue.equals("")) {
				String attrName = prop.get("attributeName");
				if (!attrName.equals("")) {
					((MFElement) elem).setAttribute(attrName, defaultValue);
				}
			}
		}
	}

	/**
	 * Builds a new set so the inherited one is never modified; a null or empty inherited set
	 * leaves only the ordering contributor.
	 */
	@Override
	public Set<IMFClipboardHandlerContributor> getClipboardHandlerContributors() {
		Set<IMFClipboardHandlerContributor> superObject = super.getClipboardHandlerContributors();
		Set<IMFClipboardHandlerContributor> res = new HashSet<IMFClipboardHandlerContributor>();
		if (superObject != null && !superObject.isEmpty()) {
			res.addAll(superObject);
		}
		// A HashSet, so the same ordering contributor already inherited is not added twice.
		res.add(OrderingClipboardHandlerContributor.INSTANCE);
		return res;
	}
	
	/**
	 * Instantiates every configured extension anew on each call; one failing with CoreException is
	 * logged and skipped while the others still contribute.
	 */
	public final List<IClipboardAttributeDescriptor> getExternalPropertyDescriptors(IMFElement element) {
		List<IClipboardAttributeDescriptor> attributes = new ArrayList<IClipboardAttributeDescriptor>();
		List<IConfigurationElement> extensions = this.getConfElements();
		for (IConfigurationElement extension : extensions) {
			try {
				IClipboardHandlerContributor contributor = (IClipboardHandlerContributor) extension.createExecutableExtension("class");
				attributes.addAll(contributor.getExternalPropertyDescriptors(element));
			} catch (CoreException e) {
				Logs.logError(e, "Unable to instantiate the extension " + extension, WRCorePlugin.getDefault().getBundle());
			}
		}
		return attributes;
	}
	
	/**
	 * Builds the id-ref subset on the first call only; callers get the cached list and cannot
	 * modify it.
	 */
	public final List<ClipboardIdRefsAttributeDescriptor> getIdRefsAttributeDescriptors() {
		if (fIdRefAttributesToCopy == null) {
			List<ClipboardIdRefsAttributeDescriptor> list = Lists.newArrayList();
			extractIdRefAttributeDescriptors(getAttributesToCopy(), list);
			fIdRefAttributesToCopy = Collections.unmodifiableList(list);
			Preconditions.checkNotNull(fIdRefAttributesToCopy);
		}
		return fIdRefAttributesToCopy;
	}
	
	/**
	 * Keeps source order; the instanceof test guarantees the cast below.
	 */
	private static final void extractIdRefAttributeDescriptors(List<IClipboardAttributeDescriptor> src, List<ClipboardIdRefsAttributeDescriptor> target) {
		for(IClipboardAttributeDescriptor descriptor : src) {
			if (descriptor.isIdRefsType() && descriptor instanceof ClipboardIdRefsAttributeDescriptor) {
				target.add((ClipboardIdRefsAttributeDescriptor) descriptor);
			}
		}		
	}
}
