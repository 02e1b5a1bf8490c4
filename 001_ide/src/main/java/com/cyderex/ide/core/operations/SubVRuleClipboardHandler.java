/*
 * Chooses where pasted sub validation rules land, and adds to the clipboard contributors and
 * external attribute descriptors for them. recomputeTargetElement first finds the parent type that
 * all copied elements share. When that parent resolves to a conditional expression, the paste goes
 * to a matching child of the target, to an existing sub-rule that accepts it, or to a newly
 * created sub-rule; otherwise the target stays as given. A new element is added at once, and its
 * add and delete operations are appended to the caller's redo and undo lists.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.contributors.IClipboardHandlerContributor;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.ide.components.core.model.validation.IConditionalExpression;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISubVRulesContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class SubVRuleClipboardHandler extends AbstractSubVRuleClipboardHandler {

	public SubVRuleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(clipboardHandlers, publicType);
	}

	@Override
	public final IMFElement recomputeTargetElement(IMFElement targetElem,
			ClipboardElementSet copiedElements,
			List<IMFOperation> redoOperations, List<IMFOperation> undoOperations) {
		// Runs before the target is chosen and records into the same redo and undo lists that any
		// new sub-rule uses below.
		fixMissingEventsBags(targetElem, copiedElements, redoOperations,
				undoOperations);
		// Determine the parent shared by all copied elements, if any
		String parentQName = null;
		String parentNamePath = null;
		// Elements with no parent name are ignored. For example, parents A, null, A give A, while
		// A followed by B clears both values and stops, so no redirection happens.
		for (ClipboardElement clipElem : copiedElements.elements) {
			if (clipElem.parentQName == null) {
				continue;
			}
			if (parentQName == null) {
				parentQName = clipElem.parentQName;
				parentNamePath = clipElem.parentNamePath;
			} else if (!parentQName.equals(clipElem.parentQName)) {
				parentQName = parentNamePath = null;
				break;
			}
		}
		IMFRootElement targetRootElement = targetElem.getRootElement();
		// Checked only when assertions are on: the clipboard must come from the project of the
		// target's file, because the lookups below resolve against copiedElements.project.
		assert copiedElements.project != null
				&& copiedElements.project.equals(MFPlugin.getDefault()
						.getFile(targetRootElement).getProject());
		IProject referencedProjects[] = MFPlugin.getDefault()
				.getReferencedProjects(targetRootElement);
		IMFElement selectorNode;
		// Without a shared parent, or when that parent is not a conditional expression, the method
		// returns the target unchanged.
		if (parentNamePath != null) {
			if (VRuleHelper.getValidationContainer(parentNamePath,
					copiedElements.project, referencedProjects) instanceof IConditionalExpression) {
				List<IMFElement> children = null;
				if (parentQName != null) {
					children = targetElem.selectElements(parentQName);
				}
				// A new holder is looked for or made only when the target has no child of the
				// copied parent's type; otherwise those existing children are searched below.
				if (children == null || children.isEmpty()) {
					// Resolves the copied parent's type as it would sit under the target.
					String namePath = UnitHelper.getNamePath(targetElem) + "/"
							+ parentQName;
					IValidationContainer tempSel = VRuleHelper
							.getValidationContainer(namePath,
									copiedElements.project, referencedProjects);
					// If that type is no conditional expression here, an existing accepting
					// sub-rule is preferred. Failing that, the first conditional expression
					// declared by the target's own validation container is used.
					if (!(tempSel instanceof IConditionalExpression)) {
						selectorNode = lookForConditionalExpression(targetElem,
								copiedElements, children);
						if (selectorNode != null) {
							return selectorNode;
						}
						IValidationContainer validationContainer = null;
						if (targetElem instanceof ISubVRulesContainer) {
							validationContainer = VRuleHelper
									.getValidationContainer(
											(ISubVRulesContainer) targetElem,
											copiedElements.project);
						}
						Iterator<IConditionalExpression> iter = validationContainer != null ? validationContainer
								.getConditionalExpressionList().iterator()
								: null;
						if (iter != null && iter.hasNext()) {
							tempSel = iter.next();
						}
					}
					IConditionalExpression selType = tempSel instanceof IConditionalExpression ? (IConditionalExpression) tempSel
							: null;
					// A null selType, for example from a container with no conditional
					// expressions, skips creation and falls through to the search below.
					if (selType != null) {
						// The new sub-rule takes the expression's element name, plus a free id
						// from the root's id provider based on the target's id and the
						// expression's prefix.
						IMFElement newElem = MFRegistry.getModelFactory(
								"webml").createGenericElement(ISubVRule.class,
								selType.getElementName());
						((MFElement) newElem).setAttribute("id",
								targetRootElement
										.getIdProvider()
										.getFirstFreeId(
												targetElem.valueOf("@id"),
												selType.getNormalizedIdPrefix(),
												null, true).idValue);
						// Defaults are set before the add, so they are part of the inserted
						// element.
						addDefaultProperties(newElem, selType);
						AddChildMFOperation createOp = new AddChildMFOperation(
								newElem, targetElem, null, targetRootElement);
						redoOperations.add(createOp);
						undoOperations.add(new DeleteMFOperation(newElem,
								targetRootElement));
						// Executed now so the element is in the model when it is returned as the
						// paste target; the undo list deletes it again.
						createOp.execute();
						return newElem;
					}
				}
				// With children null or empty, the search falls back to all children of the
				// target.
				selectorNode = lookForConditionalExpression(targetElem,
						copiedElements, children);
				if (selectorNode != null) {
					return selectorNode;
				}
			}
		}
		return targetElem;

	}

	/**
	 * Returns the first sub-rule, in qualified-name order, whose validation container is a
	 * conditional expression and whose own clipboard handler accepts the copied elements, or null
	 * if there is none.
	 */
	private static final IMFElement lookForConditionalExpression(
			IMFElement targetElem, ClipboardElementSet copiedElements,
			List<IMFElement> children) {
		IMFElement selectorNode;
		if (children == null || children.isEmpty()) {
			children = targetElem.selectElements("*");
		}
		// Sorts a copy, so the list from selectElements is not reordered. Ordering by qualified
		// name fixes which candidate wins, and ties keep their prior order.
		children = new ArrayList<IMFElement>(children);
		Collections.sort(children, new Comparator<IMFElement>() {
			@Override
			public int compare(final IMFElement o1, IMFElement o2) {
				String s1 = o1.getQName().getQualifiedName();
				String s2 = o2.getQName().getQualifiedName();
				return s1.compareTo(s2);
			}
		});
		for (IMFElement elem : children) {
			if (elem instanceof ISubVRule
					&& VRuleHelper.getValidationContainer((ISubVRule) elem,
							copiedElements.project) instanceof IConditionalExpression) {
				selectorNode = elem;
				IMFClipboardHandler selClipHandler = selectorNode
						.getClipboardHandler();
				if (selClipHandler != null
						&& selClipHandler.canPaste(selectorNode,
								copiedElements)) {
					return selectorNode;
				}
			}
		}
		return null;
	}

	/**
	 * Copies each property's defaultValue onto the element under its attributeName; a property
	 * missing either value is skipped.
	 */
	private static void addDefaultProperties(IMFElement elem,
			ISubElement subElement) {
		for (IValidationProperty prop : subElement.getPropertyList()) {
			String defaultValue = prop.valueOf("@defaultValue");
			if (defaultValue.equals("")) {
				continue;
			}
			String attrName = prop.valueOf("@attributeName");
			if (attrName.equals("")) {
				continue;
			}
			((MFElement) elem).setAttribute(attrName, defaultValue);
		}
	}

	/**
	 * @see com.cyderex.ide.core.operations.AbstractSubVRuleClipboardHandler#getClipboardHandlerContributors()
	 */
	@Override
	public Set<IMFClipboardHandlerContributor> getClipboardHandlerContributors() {
		// Union of the inherited contributors and the ordering contributor. A null or empty
		// inherited set yields only the ordering one, and the set collapses duplicates.
		Set<IMFClipboardHandlerContributor> superObject = super
				.getClipboardHandlerContributors();
		Set<IMFClipboardHandlerContributor> res = new HashSet<IMFClipboardHandlerContributor>();
		if (superObject != null && !superObject.isEmpty()) {
			res.addAll(superObject);
		}
		res.add(OrderingClipboardHandlerContributor.INSTANCE);
		return res;
	}

	/**
	 * Instantiates the class of every configured extension on each call and gathers that
	 * extension's descriptors for the element. An extension failing with CoreException is logged
	 * and skipped, while the rest still contribute.
	 */
	@SuppressWarnings("deprecation")
	public final List<IClipboardAttributeDescriptor> getExternalPropertyDescriptors(
			IMFElement element) {
		List<IClipboardAttributeDescriptor> attributes = new ArrayList<IClipboardAttributeDescriptor>();
		List<IConfigurationElement> extensions = getConfElements();
		for (IConfigurationElement extension : extensions) {
			try {
				IClipboardHandlerContributor contributor = (IClipboardHandlerContributor) extension
						.createExecutableExtension("class");
				attributes.addAll(contributor.getExternalPropertyDescriptors(
						element));
			} catch (CoreException e) {
				Logs.logError(e,
						"Unable to instantiate the extension " + extension,
						MFPlugin.getDefault().getBundle());
			}
		}
		return attributes;
	}
}
