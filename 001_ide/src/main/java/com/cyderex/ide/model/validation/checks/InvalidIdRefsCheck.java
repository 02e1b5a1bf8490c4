/*
 * Validates references between elements of the "webml" model. When the class loads, it reads the
 * registered clipboard handlers to learn which ID-reference attributes each element type carries.
 * For each element it is given, it then reports references that cannot be resolved and mandatory
 * references that are empty. The static block builds two read-only maps keyed by element QName:
 * one holds the reference descriptors to check, the other holds owner attributes whose failure
 * marks the whole element invalid. The constructor passes the first map's keys to the base check,
 * and doCheck reads both maps for each element.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.validation.AbstractXMLCheck;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.AttributesRestrictionConditionClipboardHandler;
import com.cyderex.ide.core.operations.CustomLinkPropagationsClipboardHandler;
import com.cyderex.ide.core.operations.IClipboardLayoutDirtyIdRefsAttributeDescriptor;
import com.cyderex.ide.core.operations.ParameterFlowClipboardHandler;
import com.cyderex.ide.core.operations.ServiceClassClipboardHandler;
import com.cyderex.ide.core.operations.UserAssociationRoleRestrictionConditionClipboardHandler;
import com.cyderex.ide.core.operations.UserServicesClipboardHandler;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.checks.AttributesRestrictionConditionCheck;
import com.cyderex.ide.model.validation.web.checks.DataServiceServiceClassAssociationRolesCheck;
import com.cyderex.ide.model.validation.web.checks.DataServiceUserServicesCheck;
import com.cyderex.ide.model.validation.web.checks.LandmarksContributorsCheck;
import com.cyderex.model.problems.MalformedModelException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Checks if a reference is invalid because it points to an ID of an element which was not found, or if a
 * mandatory reference is missing. For owner references (such as the classes of an association or
 * generalization) the whole element is reported as invalid.
 */
public final class InvalidIdRefsCheck extends AbstractIfmlCheck {

	/**
	 * Maps each element QName to the reference descriptors doCheck validates. A type gets an entry
	 * only if its handler yields at least one such descriptor, so no value here is empty.
	 */
	private static final Map<QName, Collection<ClipboardIdRefsAttributeDescriptor>> ATTRIBUTE_DESCRIPTORS;
	/**
	 * Maps each element QName to the names of its owner attributes, such as both classes of an
	 * Association. fill guarantees that every name here also has its descriptor in
	 * ATTRIBUTE_DESCRIPTORS for the same QName.
	 */
	private static final Map<QName, Collection<String>> OWNER_ATTRIBUTE_DESCRIPTORS;

	static {

		Map<QName, Collection<ClipboardIdRefsAttributeDescriptor>> attributeDescriptors = Maps.newHashMap();
		MFFactory modelFactory = MFRegistry.getModelFactory("webml");
		Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers = MFRegistry.getClipboardHandlers("webml");
		for (Map.Entry<Class<? extends IMFElement>, IMFClipboardHandler> entry : clipboardHandlers.entrySet()) {
			IMFClipboardHandler clipboardHandler = entry.getValue();
			// Only AbstractMFClipboardHandler offers getAttributesToCopy, so handlers of any other
			// kind contribute no descriptors.
			if (!(clipboardHandler instanceof AbstractMFClipboardHandler)) {
				continue;
			}
			String qualifiedName = modelFactory.getQualifiedNameByPublicType(entry.getKey());
			// A public type with no qualified name cannot be turned into a QName, so its handler
			// is skipped.
			if (qualifiedName == null) {
				continue;
			}
			Set<ClipboardIdRefsAttributeDescriptor> set = Sets.newHashSet();
			for (IClipboardAttributeDescriptor clipboardAttributeDescriptor : ((AbstractMFClipboardHandler) clipboardHandler)
					.getAttributesToCopy()) {
				// Layout-dirty ID-reference descriptors are left out of this check entirely.
				if (clipboardAttributeDescriptor instanceof IClipboardLayoutDirtyIdRefsAttributeDescriptor) {
					continue;
				}
				// The descriptors compared by identity below are shared constants and are skipped
				// here. Each assert keeps a compile-time reference to the check class that covers
				// that property instead.
				if (clipboardAttributeDescriptor == AbstractWebMLElementClipboardHandler.LANDMARKS_PROPERTY) {
					// Requires LandmarksContributorsCheck
					assert LandmarksContributorsCheck.class != null;
					continue;
				} else if (clipboardAttributeDescriptor == UserAssociationRoleRestrictionConditionClipboardHandler.ASSOCIATION_ROLE_PROPERTY) {
					// Requires RoleConditionCheck
					assert RoleConditionCheck.class != null;
					continue;
				} else if (clipboardAttributeDescriptor == ServiceClassClipboardHandler.ASSOCIATION_ROLES_PROPERTY) {
					// Requires DataServiceServiceClassAssociationRolesCheck
					assert DataServiceServiceClassAssociationRolesCheck.class != null;
					continue;
				} else if (clipboardAttributeDescriptor == UserServicesClipboardHandler.ASSOCIATION_ROLES_PROPERTY) {
					// Requires DataServiceUserServicesCheck
					assert DataServiceUserServicesCheck.class != null;
					continue;
				} else if (clipboardAttributeDescriptor == AttributesRestrictionConditionClipboardHandler.ATTRIBUTES_PROPERTY) {
					// Requires AttributesRestrictionConditionCheck
					assert AttributesRestrictionConditionCheck.class != null;
					continue;
				}
				// Any descriptor that is not an ID-reference descriptor is ignored.
				if (clipboardAttributeDescriptor instanceof ClipboardIdRefsAttributeDescriptor) {
					set.add((ClipboardIdRefsAttributeDescriptor) clipboardAttributeDescriptor);
				}
			}
			// If a type ends up with an empty set, for example because every reference it has was
			// skipped above, it gets no key and so is never checked.
			if (!set.isEmpty()) {
				QName qName = MFElementHelper.getQName(qualifiedName, "webml");
				attributeDescriptors.put(qName, Collections.unmodifiableSet(set));
			}
		}
		ATTRIBUTE_DESCRIPTORS = Collections.unmodifiableMap(attributeDescriptors);

		// This must run after ATTRIBUTE_DESCRIPTORS is assigned, because fill reads that map.
		Multimap<QName, String> ownerAttributeDescriptors = HashMultimap.create();
		fill(clipboardHandlers, ownerAttributeDescriptors, "Generalization", "superClass", modelFactory);
		// For each generic parameter-flow type, the attribute named by
		// ParameterFlowClipboardHandler.TO counts as an owner reference.
		for (Class<? extends IParameterFlow> publicType : ParameterFlowClipboardHandler.GENERIC_FLOW_PUBLIC_TYPES) {
			fill(clipboardHandlers, ownerAttributeDescriptors, MFElementHelper.readQualifiedName(publicType), ParameterFlowClipboardHandler.TO
					.getAttributeName(), modelFactory);
		}
		fill(clipboardHandlers, ownerAttributeDescriptors, "Association", "sourceClass", modelFactory);
		fill(clipboardHandlers, ownerAttributeDescriptors, "Association", "targetClass", modelFactory);
		fill(clipboardHandlers, ownerAttributeDescriptors, "ComponentComputation", "componentId", modelFactory);
		OWNER_ATTRIBUTE_DESCRIPTORS = Collections.unmodifiableMap(ownerAttributeDescriptors.asMap());

		if ("".equals("xxx") && MFDebugHelper.ENABLED) {
			MFDebugHelper.printOutPending();
			Set<String> attributeNames = Sets.newHashSet();
			for (Map.Entry<QName, Collection<ClipboardIdRefsAttributeDescriptor>> entry : ATTRIBUTE_DESCRIPTORS.entrySet()) {
				for (ClipboardIdRefsAttributeDescriptor attrDescr : entry.getValue()) {
					attributeNames.add(attrDescr.getAttributeName());
				}
			}
			System.err.println(new StringBuilder("Attributes:\n").append(Joiner.on("\n").join(Collections3.getSorted(attributeNames)))
					.toString());
		}
	}

	/**
	 * Finds the handler for the type's public class and fetches the descriptor with the given
	 * attribute name. It records the name only if that same descriptor object was collected for
	 * the QName; otherwise checkState throws IllegalStateException and class initialization fails.
	 */
	private static void fill(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Multimap<QName, String> ownerAttributeDescriptors, String qualifiedName,
			String attributeName, MFFactory modelFactory) {
		QName qName = MFElementHelper.getQName(qualifiedName, "webml");
		ClipboardIdRefsAttributeDescriptor atributeDescriptor = (ClipboardIdRefsAttributeDescriptor) ((AbstractMFClipboardHandler) clipboardHandlers
				.get(modelFactory.getPublicTypeByQualifiedName(qualifiedName)))
				.getAttributeDescriptorByName(attributeName);
		Preconditions.checkState(ATTRIBUTE_DESCRIPTORS.get(qName).contains(atributeDescriptor));
		ownerAttributeDescriptors.put(qName, attributeName);
	}

	/**
	 * The base check receives exactly the QNames that have descriptors, which is the same map
	 * doCheck reads for each element.
	 */
	public InvalidIdRefsCheck() {
		super(ATTRIBUTE_DESCRIPTORS.keySet());
	}

	@Override
	protected void doCheck(Element element) {
		QName qName = element.getQName();
		for (ClipboardIdRefsAttributeDescriptor attrDescr : ATTRIBUTE_DESCRIPTORS.get(qName)) {
			String propertyLabel = attrDescr.getLabel();
			String attributeName = attrDescr.getAttributeName();
			boolean isInvalid = false;
			boolean isMissing = false;
			// The IDs are resolved while this result is iterated, not in this call, so resolution
			// errors surface in the loop below.
			Iterable<Element> result = explorer.getByIdsOptional(element, attributeName);
			// An empty result counts as missing only for a mandatory attribute. An empty optional
			// attribute falls to the else branch, where the loop runs zero times and nothing is
			// reported.
			if (Iterables.isEmpty(result) && attrDescr.isMandatory(projectType)) {
				// Missing
				isMissing = true;
			} else {
				// Invalid
				try {
					for (Iterator<Element> i = result.iterator(); i.hasNext(); i.next()) {
						// resolving each referenced ID throws on an invalid one
					}
				} catch (MalformedModelException e) {
					isInvalid = true;
					// For the navigated-flow property, an attribute whose whole value is
					// "#default#" or "#nc-links#" is not reported, even though resolving it
					// throws.
					if (CustomLinkPropagationsClipboardHandler.NAVIGATED_FLOW_PROPERTY == attrDescr) {
						String v = element.attributeValue(attributeName);
						if ("#default#".equals(v) || "#nc-links#".equals(v)) {
							isInvalid = false;
						}
					}
				}
			}
			// Each attribute is judged on its own, so a single element can yield several problems
			// in one pass.
			if (!(isInvalid || isMissing)) {
				continue;
			}
			AbstractXMLCheck.Builder<?> problemBuilder = null;
			Collection<String> attrs = OWNER_ATTRIBUTE_DESCRIPTORS.get(qName);
			// When the failing attribute is an owner reference, the fix offered removes the whole
			// element rather than the reference. For example, an Association with an unresolved
			// sourceClass is reported as an invalid Association.
			if (attrs != null && attrs.contains(attributeName) && (isInvalid || isMissing)) {
				IFix<?> fix = fixFactory.removeElement("Remove the invalid " + element.getQualifiedName());
				// element invalid/missing will be removed
				problemBuilder = createProblem(StructureProblem.REFERENCE_INVALID, "Invalid %s %s",
						element.getQualifiedName(), propertyLabel).withFix(fix);
			} else if (isInvalid) {
				// Invalid
				problemBuilder = createProblem(StructureProblem.REFERENCE_INVALID, "Invalid %s reference(s) ",
						propertyLabel);
				// The token-removal fix is attached only when the attribute is optional; a
				// mandatory attribute gets the problem with no fix.
				if (!attrDescr.isMandatory(projectType)) {
					IFix<?> fix = fixFactory
							.removeInvalidReferenceTokens("Remove the invalid " + propertyLabel + " reference(s)",
									attributeName);
					problemBuilder.withFix(fix);
				}
			} else if (isMissing) {
				// Missing
				problemBuilder = createProblem(StructureProblem.REFERENCE_MISSING, "Missing %s", propertyLabel);
			} else {
				throw new RuntimeException("Unexpected state");
			}
			// The problem is tied to the property tab of the descriptor's group before add()
			// records it.
			problemBuilder.propertyTabId(attrDescr.getPropertyGroup().getId());
			problemBuilder.add();
		}
	}

}
