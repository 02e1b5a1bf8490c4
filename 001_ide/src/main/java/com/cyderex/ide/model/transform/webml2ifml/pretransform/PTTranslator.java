/*
 * Rewrites one element of a WebML XML model in place into its IFML form, choosing the work by the
 * element's qualified name: it renames elements through changeQName, moves, renames or drops
 * attributes, and re-parents or detaches some elements. translateElement is the only entry point;
 * after the name-specific branch it applies renamings that every element goes through, such as the
 * layout link-to-event attribute map and the fieldLayout prefix rewrite. Units whose parent was a
 * view-components or operations bag are then walked recursively by changeUnitQualifiedNames.
 * riseUnit and moveElementFromOperationsToEvents move elements and use the bag predicates to check
 * where they sit first. Jump events are also registered with the shared elements collection info,
 * together with their target id and direction.
 */
package com.cyderex.ide.model.transform.webml2ifml.pretransform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLElementsCollectionInfo;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.model.Constants;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Holds only static helpers, and the private constructor keeps it from being instantiated.
 */
final class PTTranslator {

	/**
	 * Maps layout-namespace attribute local names from the link vocabulary to the event
	 * vocabulary. translateElement applies the map to every element it visits, whatever its name.
	 */
	private static final Map<String, String> OLD_LOCAL_LINK_NAME_2_NEW_LOCAL_EVENT_NAME;

	static {
		// The map is filled once and then wrapped as unmodifiable, so the shared constant cannot
		// change after class initialisation.
		Map<String, String> temp = Maps.newHashMap();
		temp.put("linkLayout", "eventLayout");
		temp.put("linkVisibilityCondition", "eventVisibilityCondition");
		temp.put("linkVisibilityConditionVariable",
				"eventVisibilityConditionVariable");
		temp.put("linkVisibilityConditionNegated",
				"eventVisibilityConditionNegated");
		temp.put("linkDisableCondition", "eventDisableCondition");
		temp.put("linkDisableConditionVariable",
				"eventDisableConditionVariable");
		temp.put("linkDisableConditionNegated",
				"eventDisableConditionNegated");
		OLD_LOCAL_LINK_NAME_2_NEW_LOCAL_EVENT_NAME = Collections.unmodifiableMap(temp);
	}

	private PTTranslator() {
	}

	/**
	 * <p>
	 * Translates the given element from its WebML form to its IFML form.
	 * </p>
	 * 
	 * @param element
	 *            the element to transform.
	 * @param localInfo
	 *            the local info associated to the element to transform.
	 * @param elementsCollectionInfo
	 *            the global elements collection info.
	 */
	static void translateElement(final @Nonnull Element element,
			final @Nonnull WebML2IFMLElementsCollectionInfo.LocalInfo localInfo,
			final @Nonnull WebML2IFMLElementsCollectionInfo elementsCollectionInfo) {
		// The parent is read before any branch runs, because several branches detach the element
		// or move it elsewhere. The checks near the end still refer to this original parent.
		final String elementQualifiedName = element.getQualifiedName();
		final Element parent = element.getParent();
		final String parentQualifiedName = parent != null ? parent.getQualifiedName() : null;
		// Every new QName in this call is created with the factory of the document's root element,
		// so renamed elements and attributes are built by the same factory as the rest of the
		// document.
		final DocumentFactory documentFactory = localInfo.doc.getRootElement().getQName().getDocumentFactory();
		final Element newParent = element.getParent();
		final String newParentQualifiedName = newParent != null ? newParent.getQualifiedName() : null;
		// Names are compared with equalsIgnoreCase in most branches, but with exact equals for
		// Page, the collector units and the layout-prefixed names. Only the first matching branch
		// runs.
		if ("OperationUnits".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "Operations", documentFactory);
		} else if ("ContentUnits".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ViewComponents", documentFactory);
		} else if ("JumpUnit".equalsIgnoreCase(elementQualifiedName)) {
			// The move runs before the rename because moveElementFromOperationsToEvents checks
			// that the parent is an operations bag. It throws IllegalStateException if the
			// JumpUnit sits anywhere else.
			moveElementFromOperationsToEvents(element);
			WebML2IFMLTransformerHelper.changeQName(element, "JumpEvent", documentFactory);
			boolean isBackward = false;
			// direction is always removed. Only the exact value "backward" adds backward="true",
			// so a missing direction or any other value leaves the jump forward.
			Attribute directionAttribute = element.attribute("direction");
			if (directionAttribute != null) {
				String value = directionAttribute.getValue();
				directionAttribute.detach();
				if ("backward".equals(value)) {
					isBackward = true;
					element.addAttribute("backward", "true");
				}
			}
			// The BackwardParameter children are collected before ignoreHistory is read, because
			// that flag decides whether they are kept and renamed or thrown away.
			List<Element> parameters = Elements.elements(element, "BackwardParameter");
			Attribute ignoreHistoryAttribute = element.attribute("ignoreHistory");
			boolean isIgnoreHistory = false;
			if (ignoreHistoryAttribute != null) {
				isIgnoreHistory = "true".equals(ignoreHistoryAttribute.getValue());
				// When history is ignored, the backward parameters are detached and the list is
				// cleared, so the renaming loop below and the skip test in the child loop have
				// nothing to act on.
				if (isIgnoreHistory) {
					for (Element parameter : parameters) {
						parameter.detach();
					}
					parameters.clear();
				}
				ignoreHistoryAttribute.detach();
			}
			for (Element parameter : parameters) {
				WebML2IFMLTransformerHelper.changeQName(parameter, "JumpBackEventParameter", documentFactory);
			}
			String targetEventId;
			// A present collectorUnit is always removed, but target is written only when its value
			// is non-empty. An empty value still reaches registerJumpEvent as an empty string,
			// while a missing attribute passes null.
			Attribute collectorUnitAttribute = element.attribute("collectorUnit");
			if (collectorUnitAttribute != null) {
				targetEventId = collectorUnitAttribute.getValue();
				collectorUnitAttribute.detach();
				if (!Strings.isNullOrEmpty(targetEventId)) {
					element.addAttribute("target", targetEventId);
				}
			} else {
				targetEventId = null;
			}
			// The flag is true only for a forward jump that keeps history. For example,
			// direction="backward" gives isBackward=true and the flag false, and
			// ignoreHistory="true" also gives false.
			final boolean forwardWithoutIgnoreHistory = !isBackward && !isIgnoreHistory;
			elementsCollectionInfo.registerJumpEvent(element, targetEventId,
					forwardWithoutIgnoreHistory);
			// Each remaining child is classified. KO links and error flows are removed for every
			// kind of jump, and the kept backward parameters are skipped so they keep their new
			// name.
			for (Element child : Elements.elements(element)) {
				if (parameters.contains(child)) {
					continue;
				}
				String childQualifiedName = child.getQualifiedName();
				if ("KOLink".equals(childQualifiedName)
						|| PreTransformer.FlowType.ERROR_FLOW.qualifiedName.equals(childQualifiedName)) {
					child.detach();
				} else {
					if (forwardWithoutIgnoreHistory) {
						if (PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName.equals(childQualifiedName)
								|| "OKLink".equals(childQualifiedName)) {
							// for forward jumps keeping history, old success
							// flows and ok links become navigation flows
							WebML2IFMLTransformerHelper.changeQName(child,
									PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName, documentFactory);
						}
					} else {
						if ("Link".equals(childQualifiedName)
								|| "__AutomaticFlow__".equals(childQualifiedName)
								|| PreTransformer.FlowType.DATA_FLOW.qualifiedName.equals(childQualifiedName)
								|| PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName.equals(childQualifiedName)
								|| PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName.equals(childQualifiedName)
								|| "OKLink".equals(childQualifiedName)) {
							// for backward jumps or jumps ignoring history,
							// remove links kept for layout (__AutomaticFlow__
							// and normal "black"), transport links and
							// success flows
							child.detach();
						}
					}
				}
			}
		} else if ("SetUnit".equalsIgnoreCase(elementQualifiedName)) {
			moveElementFromOperationsToEvents(element);
			WebML2IFMLTransformerHelper.changeQName(element, "SetContextEvent", documentFactory);
		} else if ("ResetUnit".equalsIgnoreCase(elementQualifiedName)) {
			moveElementFromOperationsToEvents(element);
			WebML2IFMLTransformerHelper.changeQName(element, "SetContextEvent", documentFactory);
			element.addAttribute("reset", "true");
		} else if ("Port".equalsIgnoreCase(elementQualifiedName)) {
			// A Port must sit directly under a ServiceView; otherwise IllegalStateException is
			// thrown before any change is made.
			Preconditions.checkState("ServiceView".equals(parentQualifiedName));
			WebML2IFMLTransformerHelper.changeQName(element, "ServicePort", documentFactory);
		} else if ("MasterPage".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "MasterContainer", documentFactory);
		} else if ("Page".equals(elementQualifiedName)) {
			// ignoreMasterPage is renamed only when its value is non-empty. An empty attribute
			// stays on the element under its old name.
			Attribute attribute = element.attribute("ignoreMasterPage");
			String value = attribute != null ? attribute.getValue() : null;
			if (!Strings.isNullOrEmpty(value)) {
				attribute.detach();
				element.addAttribute("ignoreMasterContainer", value);
			}
		} else if ("Area".equalsIgnoreCase(elementQualifiedName)) {
			// Both old attributes are always removed, and defaultPage wins over defaultArea. For
			// example, defaultPage="" with defaultArea="a1" gives default="a1", while
			// defaultPage="p1" with defaultArea="a1" gives default="p1".
			Attribute defaultPageAttribute = element.attribute("defaultPage");
			String defaultPageValue = defaultPageAttribute != null ? defaultPageAttribute.getValue() : null;
			Attribute defaultAreaAttribute = element.attribute("defaultArea");
			String defaultAreaValue = defaultAreaAttribute != null ? defaultAreaAttribute.getValue() : null;
			if (defaultPageAttribute != null) {
				defaultPageAttribute.detach();
			}
			if (defaultAreaAttribute != null) {
				defaultAreaAttribute.detach();
			}
			if (!Strings.isNullOrEmpty(defaultPageValue)) {
				element.addAttribute("default", defaultPageValue);
			} else if (!Strings.isNullOrEmpty(defaultAreaValue)) {
				element.addAttribute("default", defaultAreaValue);
			}
		} else if ("Alternative".equalsIgnoreCase(elementQualifiedName)) {
			Attribute defaultPageAttribute = element.attribute("defaultPage");
			String defaultPageValue = defaultPageAttribute != null ? defaultPageAttribute.getValue() : null;
			if (defaultPageAttribute != null) {
				defaultPageAttribute.detach();
			}
			if (!Strings.isNullOrEmpty(defaultPageValue)) {
				element.addAttribute("default", defaultPageValue);
			}
		} else if ("SiteView".equalsIgnoreCase(elementQualifiedName)) {
			Attribute homePageAttribute = element.attribute("homePage");
			String homePageValue = homePageAttribute != null ? homePageAttribute.getValue() : null;
			if (homePageAttribute != null) {
				homePageAttribute.detach();
			}
			if (!Strings.isNullOrEmpty(homePageValue)) {
				element.addAttribute("home", homePageValue);
			}
		} else if ("InputCollectorUnit".equals(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "InputPortDefinition", documentFactory);
			riseUnit(element);
		} else if ("OutputCollectorUnit".equals(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "OutputPortDefinition", documentFactory);
			riseUnit(element);
		} else if ("OKCollectorUnit".equals(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "SuccessPortDefinition", documentFactory);
			riseUnit(element);
		} else if ("KOCollectorUnit".equals(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ErrorPortDefinition", documentFactory);
			riseUnit(element);
		} else if ("InputCollectorParameter".equalsIgnoreCase(elementQualifiedName)
				|| "OutputCollectorParameter".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "PortDefinitionParameter", documentFactory);
		} else if ("ModuleInstanceUnit".equalsIgnoreCase(elementQualifiedName)) {
			// The new name must be computed before moduleId is detached below, because the
			// computation reads moduleId to find the referenced definition. The result is either
			// Action or Module.
			String newQualifiedName = computeNewModuleInstanceUnitQualifiedName(element, localInfo);
			Preconditions.checkState(!Strings.isNullOrEmpty(newQualifiedName));
			Attribute moduleIdAttribute = element.attribute("moduleId");
			String moduleIdAttributeValue = moduleIdAttribute != null ? moduleIdAttribute.getValue() : null;
			if (moduleIdAttribute != null) {
				moduleIdAttribute.detach();
			}
			if (!Strings.isNullOrEmpty(moduleIdAttributeValue)) {
				element.addAttribute("definition", moduleIdAttributeValue);
			}
			Attribute ignoreMasterPageAttribute = element.attribute("ignoreMasterPage");
			String ignoreMasterPageAttributeValue = ignoreMasterPageAttribute != null ? ignoreMasterPageAttribute.getValue() : null;
			if (ignoreMasterPageAttribute != null) {
				ignoreMasterPageAttribute.detach();
			}
			// Only the exact value "true" is carried over as ignoreMasterContainer. Any other
			// value is dropped together with the old attribute.
			if ("true".equals(ignoreMasterPageAttributeValue)) {
				element.addAttribute("ignoreMasterContainer", "true");
			}
			Attribute landmarkAttribute = element.attribute("landmark");
			String landmarkAttributeValue = landmarkAttribute != null ? landmarkAttribute.getValue() : null;
			// contributeLandmarks is added, and landmark removed, only when landmark is "true" and
			// the instance became a Module. In every other case the landmark attribute stays as it
			// was.
			if ("true".equals(landmarkAttributeValue) && "Module".equals(newQualifiedName)) {
				element.addAttribute("contributeLandmarks", "true");
				if (landmarkAttribute != null) {
					landmarkAttribute.detach();
				}
			}
			// The rename happens after the attribute rewrites and before riseUnit, which moves the
			// element to the bag's parent.
			WebML2IFMLTransformerHelper.changeQName(element, newQualifiedName, documentFactory);
			riseUnit(element);
		} else if ("ModuleIndexUnit".equalsIgnoreCase(elementQualifiedName)) {
			Attribute moduleIdAttribute = element.attribute("moduleId");
			String moduleIdAttributeValue = moduleIdAttribute != null ? moduleIdAttribute.getValue() : null;
			if (moduleIdAttribute != null) {
				moduleIdAttribute.detach();
			}
			if (!Strings.isNullOrEmpty(moduleIdAttributeValue)) {
				element.addAttribute("actionId", moduleIdAttributeValue);
			}
		} else if ("ContentModule".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ContentModuleDefinition", documentFactory);
		} else if ("HybridModule".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "HybridModuleDefinition", documentFactory);
		} else if ("OperationModule".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ActionDefinition", documentFactory);
		} else if ("OKLink".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName, documentFactory);
		} else if ("KOLink".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, PreTransformer.FlowType.ERROR_FLOW.qualifiedName, documentFactory);
		} else if ("Link".equalsIgnoreCase(elementQualifiedName)) {
			// The type value is copied before the element is renamed so it can be written back
			// under the QName from getOldLinkTypeQName. A Link whose type is missing or not one of
			// transport, normal or automatic is detached.
			Attribute typeAttribute = element.attribute("type");
			String type = typeAttribute != null ? typeAttribute.getValue() : null;
			QName oldLinkTypeQName = WebML2IFMLTransformerHelper.getOldLinkTypeQName(element);
			if ("transport".equals(type)) {
				WebML2IFMLTransformerHelper.changeQName(element, PreTransformer.FlowType.DATA_FLOW.qualifiedName,
						documentFactory);
				typeAttribute.detach();
				element.addAttribute(oldLinkTypeQName, type);
			} else if ("normal".equals(type)) {
				WebML2IFMLTransformerHelper.changeQName(element, PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName,
						documentFactory);
				typeAttribute.detach();
				element.addAttribute(oldLinkTypeQName, type);
			} else if ("automatic".equals(type)) {
				WebML2IFMLTransformerHelper.changeQName(element, "__AutomaticFlow__", documentFactory);
				typeAttribute.detach();
				element.addAttribute(oldLinkTypeQName, type);
			} else {
				element.detach();
			}
		} else if ("LinkParameter".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ParameterBinding", documentFactory);
			// The new attribute is added before the old one is detached, because its value is read
			// from the old attribute.
			Attribute sourceLinkParameterAttr = element.attribute("sourceLinkParameter");
			if (sourceLinkParameterAttr != null) {
				element.addAttribute("sourceParameterBinding", sourceLinkParameterAttr.getValue());
				sourceLinkParameterAttr.detach();
			}
		} else if ("layout:SubPage".equalsIgnoreCase(elementQualifiedName)) {
			Attribute attribute = element.attribute("linkedResourceOrder");
			if (attribute != null) {
				attribute.detach();
			}
		} else if ("DataModel".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "DomainModel", documentFactory);
		} else if ("Entity".equalsIgnoreCase(elementQualifiedName)) {
			// A Class always ends up with a duration. A missing or empty value becomes
			// "persistent", and any other value is kept.
			WebML2IFMLTransformerHelper.changeQName(element, "Class", documentFactory);
			if (Strings.isNullOrEmpty(element.attributeValue("duration"))) {
				element.addAttribute("duration", "persistent");
			}
			fixDerivationQuery(element);
		} else if ("Relationship".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "Association", documentFactory);
			// The entity references become class references under new names, each only if the old
			// attribute exists. The values themselves are not changed.
			Attribute sourceEntityAttribute = element.attribute("sourceEntity");
			if (sourceEntityAttribute != null) {
				element.addAttribute("sourceClass", sourceEntityAttribute.getValue());
				sourceEntityAttribute.detach();
			}
			Attribute targetEntityAttribute = element.attribute("targetEntity");
			if (targetEntityAttribute != null) {
				element.addAttribute("targetClass", targetEntityAttribute.getValue());
				targetEntityAttribute.detach();
			}
		} else if ("RelationshipRole1".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "AssociationRole1", documentFactory);
			fixDerivationQuery(element);
		} else if ("RelationshipRole2".equalsIgnoreCase(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "AssociationRole2", documentFactory);
			fixDerivationQuery(element);
		} else if ("Generalization".equalsIgnoreCase(elementQualifiedName)) {
			Attribute superEntityAttribute = element.attribute("superEntity");
			if (superEntityAttribute != null) {
				element.addAttribute("superClass", superEntityAttribute.getValue());
				superEntityAttribute.detach();
			}
		} else if ("ContextParameter".equalsIgnoreCase(elementQualifiedName)) {
			Attribute entityAttribute = element.attribute("entity");
			if (entityAttribute != null) {
				element.addAttribute("class", entityAttribute.getValue());
				entityAttribute.detach();
			}
			// Only type="entity" is replaced with "class". dom4j's addAttribute with an existing
			// name replaces that attribute's value.
			if ("entity".equals(element.attributeValue("type"))) {
				element.addAttribute("type", "class");
			}
		} else if ("Attribute".equalsIgnoreCase(elementQualifiedName)) {
			// The algorithm attribute is looked up with an explicit namespaced QName, not the
			// document factory. Only the five listed implementation names are rewritten, and any
			// other value is left as it is.
			Attribute cryptAlgorithmAttribute = element.attribute(
					QName.get("cryptAlgorithm", "db", "http://www.cyderex.com/2006/WebML/Database"));
			if (cryptAlgorithmAttribute != null) {
				String oldValue = cryptAlgorithmAttribute.getValue();
				if ("com.cyderex.rtx.core.DES3UnicodeCryptImplementation".equals(oldValue)) {
					cryptAlgorithmAttribute.setValue("com.cyderex.data.crypto.DES3Unicode");
				} else if ("com.cyderex.rtx.core.NullableDES3UnicodeCryptImplementation".equals(oldValue)) {
					cryptAlgorithmAttribute.setValue("com.cyderex.data.crypto.NullableDES3Unicode");
				} else if ("com.cyderex.rtx.core.DESCryptImplementation".equals(oldValue)) {
					cryptAlgorithmAttribute.setValue("com.cyderex.data.crypto.DES");
				} else if ("com.cyderex.rtx.core.MD5CryptImplementation".equals(oldValue)) {
					cryptAlgorithmAttribute.setValue("com.cyderex.data.crypto.MD5");
				} else if ("com.cyderex.rtx.core.PBKDF2WithHmacSHA1CryptImplementation".equals(oldValue)) {
					cryptAlgorithmAttribute
							.setValue("com.cyderex.data.crypto.PBKDF2WithHmacSHA1CryptImplementation");
				}
			}
		} else if ("layout:Unit".equals(elementQualifiedName)) {
			// Renamed into the layout namespace. manualLinks and unitId are plain attributes,
			// while the visibility and layout attributes below live in the layout namespace and
			// need namespaced QNames.
			WebML2IFMLTransformerHelper.changeQName(element, "Component", Constants.LAYOUT_NS, documentFactory);
			Attribute manualLinksAttribute = element.attribute("manualLinks");
			if (manualLinksAttribute != null) {
				element.addAttribute("manualEvents", manualLinksAttribute.getValue());
				manualLinksAttribute.detach();
			}
			Attribute unitIdAttribute = element.attribute("unitId");
			if (unitIdAttribute != null) {
				element.addAttribute("componentId", unitIdAttribute.getValue());
				unitIdAttribute.detach();
			}
			QName oldQName = documentFactory.createQName("unitVisibilityCondition", Constants.LAYOUT_NS);
			Attribute attribute = element.attribute(oldQName);
			if (attribute != null) {
				QName newQName = documentFactory.createQName("componentVisibilityCondition", Constants.LAYOUT_NS);
				element.addAttribute(newQName, attribute.getValue());
				attribute.detach();
			}
			oldQName = documentFactory.createQName("unitVisibilityConditionVariable", Constants.LAYOUT_NS);
			attribute = element.attribute(oldQName);
			if (attribute != null) {
				QName newQName = documentFactory.createQName("componentVisibilityConditionVariable",
						Constants.LAYOUT_NS);
				element.addAttribute(newQName, attribute.getValue());
				attribute.detach();
			}
			oldQName = documentFactory.createQName("unitVisibilityConditionNegated", Constants.LAYOUT_NS);
			attribute = element.attribute(oldQName);
			if (attribute != null) {
				QName newQName = documentFactory.createQName("componentVisibilityConditionNegated",
						Constants.LAYOUT_NS);
				element.addAttribute(newQName, attribute.getValue());
				attribute.detach();
			}
			oldQName = documentFactory.createQName("unitLayout", Constants.LAYOUT_NS);
			attribute = element.attribute(oldQName);
			if (attribute != null) {
				QName newQName = documentFactory.createQName("componentLayout", Constants.LAYOUT_NS);
				element.addAttribute(newQName, attribute.getValue());
				attribute.detach();
			}
		} else if ("layout:LayoutParameter".equals(elementQualifiedName)) {
			// Only the values "link" and "unit" are translated, to "event" and "component". Other
			// type values are untouched.
			if ("link".equals(element.attributeValue("type"))) {
				element.addAttribute("type", "event");
			} else if ("unit".equals(element.attributeValue("type"))) {
				element.addAttribute("type", "component");
			}
		} else if ("layout:ConditionalLinkLayout".equals(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ConditionalEventLayout", Constants.LAYOUT_NS,
					documentFactory);
		} else if ("layout:ConditionalLinkDisable".equals(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ConditionalEventDisable", Constants.LAYOUT_NS,
					documentFactory);
		} else if ("layout:ConditionalLinkVisibility".equals(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ConditionalEventVisibility",
					Constants.LAYOUT_NS, documentFactory);
		} else if ("layout:UnitConfiguration".equals(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ComponentConfiguration", Constants.LAYOUT_NS,
					documentFactory);
			Attribute attribute = element.attribute("unitType");
			if (attribute != null) {
				// The unit type is passed through getNewComponentQualifiedName so the stored
				// componentType uses the new component name.
				String value = PreTransformer.getNewComponentQualifiedName(attribute.getValue());
				element.addAttribute("componentType", value);
				attribute.detach();
			}
			QName oldQName = documentFactory.createQName("unitLayout", Constants.LAYOUT_NS);
			attribute = element.attribute(oldQName);
			if (attribute != null) {
				QName newQName = documentFactory.createQName("componentLayout", Constants.LAYOUT_NS);
				element.addAttribute(newQName, attribute.getValue());
				attribute.detach();
			}
		}
		// This loop runs for every element, after its branch. Each old layout link attribute that
		// is present is copied under the event name and then removed.
		for (Map.Entry<String, String> entry : OLD_LOCAL_LINK_NAME_2_NEW_LOCAL_EVENT_NAME.entrySet()) {
			QName oldQName = documentFactory.createQName(entry.getKey(), Constants.LAYOUT_NS);
			Attribute attribute = element.attribute(oldQName);
			if (attribute != null) {
				QName newQName = documentFactory.createQName(entry.getValue(), Constants.LAYOUT_NS);
				element.addAttribute(newQName, attribute.getValue());
				attribute.detach();
			}
		}
		// The names tested here are those read at the start of the call, so the unitId to
		// componentId rename follows the element's original name.
		if ("layout:Attribute".equals(elementQualifiedName)
				|| "layout:Field".equals(elementQualifiedName)
				|| "layout:Link".equals(elementQualifiedName)
				|| "layout:Event".equals(elementQualifiedName)
				|| "Variable".equals(elementQualifiedName)) {
			Attribute attribute = element.attribute("unitId");
			if (attribute != null) {
				element.addAttribute("componentId", attribute.getValue());
				attribute.detach();
			}
		}
		// Only values with the WRDefault/ prefix are rewritten. For example, "WRDefault/Foo" has
		// the 10-character prefix stripped to give "Foo", which is mapped and written back with
		// the prefix only if the mapped name differs.
		Attribute fieldLayoutAttribute = element
				.attribute(documentFactory.createQName("fieldLayout", Constants.LAYOUT_NS));
		if (fieldLayoutAttribute != null) {
			String value = fieldLayoutAttribute.getValue();
			if (value.startsWith("WRDefault/")) {
				String oldQualifiedName = value.substring("WRDefault/".length());
				String newQualifiedName = PreTransformer.getNewComponentQualifiedName(oldQualifiedName);
				if (!oldQualifiedName.equals(newQualifiedName)) {
					fieldLayoutAttribute.setValue(new StringBuilder("WRDefault/").append(newQualifiedName).toString());
				}
			}
		}
		if ("UnitComputation".equals(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ComponentComputation", documentFactory);
			Attribute attribute = element.attribute("unitId");
			if (attribute != null) {
				element.addAttribute("componentId", attribute.getValue());
				attribute.detach();
			}
		}
		if ("layout:ConditionalUnitVisibility".equals(elementQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(element, "ConditionalComponentVisibility", Constants.LAYOUT_NS,
					documentFactory);
		}
		// Checked against the parent name read at the start of the call, so the rename applies
		// only while the parent still has the old ContentUnits name.
		if ("ContentUnits".equals(newParentQualifiedName)) {
			Attribute attribute = element.attribute("ajaxTooltipEvent");
			if (attribute != null) {
				element.addAttribute("ajaxTooltipEventType", attribute.getValue());
				attribute.detach();
			}
		}
		// Read again because the branches above may have renamed the element. For example, a
		// ContentModule renamed to ContentModuleDefinition is matched by the check below.
		String newElementQualifiedName = element.getQualifiedName();
		// The test uses the original parent, so units that were moved out of a bag above, such as
		// jump or set-context events and risen collector units, still have their subtree renamed.
		if (isViewComponentsBag(parent) || isOperationsBag(parent)) {
			changeUnitQualifiedNames(element, documentFactory);
		}
		if ("ContentModuleDefinition".equals(newElementQualifiedName) //
				|| "HybridModuleDefinition".equals(newElementQualifiedName) //
				|| "ActionDefinition".equals(newElementQualifiedName) //
				|| "ModulePackage".equals(newElementQualifiedName)) {
			GraphNodeLocation.remove(element);
		}
	}

	/**
	 * Rewrites the derivation query text with plain substring replacement, so every occurrence is
	 * changed. For example, "SuperEntity.name" becomes "SuperClass.name". A missing or empty query
	 * is left untouched.
	 */
	private static void fixDerivationQuery(final Element element) {
		String derivationQuery = element.attributeValue("derivationQuery");
		if (Strings.isNullOrEmpty(derivationQuery)) {
			return;
		}
		derivationQuery = derivationQuery.replace("SuperEntity", "SuperClass");
		derivationQuery = derivationQuery.replace("TargetEntity", "TargetClass");
		// The same attribute name is written again, which replaces the old value on the element.
		element.addAttribute("derivationQuery", derivationQuery);
	}

	/**
	 * Renames one unit or nested sub-element through getNewComponentQualifiedName, then recurses
	 * into every child. It also applies any plugin attribute renamings registered for the new
	 * name.
	 */
	private static void changeUnitQualifiedNames(final Element unitOrSubUnit, final DocumentFactory documentFactory) {
		final String newElementQualifiedName = unitOrSubUnit.getQualifiedName();
		final String newQualifiedName = PreTransformer.getNewComponentQualifiedName(newElementQualifiedName);
		if (!newElementQualifiedName.equals(newQualifiedName)) {
			WebML2IFMLTransformerHelper.changeQName(unitOrSubUnit, newQualifiedName, documentFactory);
		}
		// Selector and relationship-role-condition renames apply only to nested elements, not to
		// units placed directly in a bag. The test uses the name read before the rename above, so
		// a name ending in Selector, such as "FooSelector", becomes "FooConditionalExpression".
		if (!isViewComponentsBag(unitOrSubUnit.getParent()) && !isOperationsBag(unitOrSubUnit.getParent())) {
			if (newElementQualifiedName.endsWith("Selector")) {
				final String newSelectorTagName = newElementQualifiedName.replace("Selector", "ConditionalExpression");
				WebML2IFMLTransformerHelper.changeQName(unitOrSubUnit, newSelectorTagName, documentFactory);
			} else if (newElementQualifiedName.endsWith("RelationshipRoleCondition")) {
				WebML2IFMLTransformerHelper.changeQName(unitOrSubUnit, "AssociationRoleCondition", documentFactory);
			}
		}
		// Children are renamed first, and the attribute renamings for this element run afterwards.
		for (final Element child : Elements.elements(unitOrSubUnit)) {
			changeUnitQualifiedNames(child, documentFactory); // recursive call
		}
		for (final PreTransformer.PluginAttributeRenaming attrRenaming : PreTransformer.PluginAttributeRenaming
				.getAttributesRenaming(newQualifiedName)) {
			final Attribute attribute = unitOrSubUnit.attribute(attrRenaming.oldAttributeName);
			if (attribute == null) {
				continue;
			}
			// A renaming never overwrites a non-empty value. If the target attribute is already
			// set, IllegalStateException is thrown with the element in the message.
			Preconditions.checkState(Strings.isNullOrEmpty(unitOrSubUnit.attributeValue(attrRenaming.newAttributeName)),
					"Attributes %s already set for element:\n%s", attrRenaming.newAttributeName, unitOrSubUnit);
			unitOrSubUnit.addAttribute(attrRenaming.newAttributeName, attribute.getValue());
			attribute.detach();
		}
	}

	/**
	 * Lifts a unit out of its bag and appends it as the last child of the bag's parent. The bag
	 * must have no id and must be a view-components or operations bag, otherwise
	 * IllegalStateException is thrown; a bag without a parent fails checkNotNull.
	 */
	private static void riseUnit(final Element unit) {
		final Element parent = unit.getParent();
		Preconditions.checkState(Strings.isNullOrEmpty(parent.attributeValue("id")));
		Preconditions.checkState(isViewComponentsBag(parent) || isOperationsBag(parent));
		final Element newParent = Preconditions.checkNotNull(parent.getParent());
		newParent.add(unit.detach());
	}

	/**
	 * Moves an element out of an operations bag into the events node returned by
	 * getOrCreateEventsNode for the bag's parent. It throws IllegalStateException if the current
	 * parent is not an operations bag.
	 */
	private static void moveElementFromOperationsToEvents(final Element element) {
		final Element parent = element.getParent();
		Preconditions.checkState(isOperationsBag(parent));
		final Element superParent = parent.getParent();
		final Element eventsNode = WebML2IFMLTransformerHelper.getOrCreateEventsNode(superParent);
		eventsNode.add(element.detach());
	}

	/**
	 * Accepts both the old and the new bag name, because a bag's name changes when the bag itself
	 * is translated. A null element gives false, so callers can pass a parent that may be absent.
	 */
	private static boolean isViewComponentsBag(final Element element) {
		if (element == null) {
			return false;
		}
		final String qualifiedName = element.getQualifiedName();
		if (!"ViewComponents".equals(qualifiedName) && !"ContentUnits".equals(qualifiedName)) {
			return false;
		}
		return true;
	}

	/**
	 * Like isViewComponentsBag, this matches both the IFML name Operations and the WebML name
	 * OperationUnits, and returns false for null.
	 */
	private static boolean isOperationsBag(final Element element) {
		if (element == null) {
			return false;
		}
		final String qualifiedName = element.getQualifiedName();
		if (!"Operations".equals(qualifiedName) && !"OperationUnits".equals(qualifiedName)) {
			return false;
		}
		return true;
	}

	/**
	 * An explicit action attribute decides the result first and is always removed, even if its
	 * value is neither "true" nor "false". In that case the decision falls through to the
	 * referenced definition.
	 */
	private static String computeNewModuleInstanceUnitQualifiedName(final Element moduleInstanceUnit,
			final WebML2IFMLElementsCollectionInfo.LocalInfo localInfo) {
		Attribute actionAttribute = moduleInstanceUnit.attribute("action");
		if (actionAttribute != null) {
			String action = actionAttribute.getValue();
			actionAttribute.detach();
			if ("true".equals(action)) {
				return "Action";
			}
			if ("false".equals(action)) {
				return "Module";
			}
		}
		// Without a moduleId the instance defaults to Action. Otherwise the definition must be
		// found by id or checkNotNull throws, and a tag outside the operation, content and hybrid
		// module kinds, in old or new form, throws RuntimeException.
		final String moduleId = moduleInstanceUnit.attributeValue("moduleId");
		if (Strings.isNullOrEmpty(moduleId)) {
			return "Action";
		}
		final Element referencedElement = localInfo.getUniverseElementById(moduleId);
		Preconditions.checkNotNull(referencedElement, "Missing definition %s", moduleId);
		final String tag = referencedElement.getQualifiedName();
		if ("OperationModule".equals(tag) || "ActionDefinition".equals(tag)) {
			return "Action";
		} else {
			if ("ContentModule".equals(tag) || "ContentModuleDefinition".equals(tag)) {
				return "Module";
			} else if ("HybridModule".equals(tag) || "HybridModuleDefinition".equals(tag)) {
				return "Module";
			} else {
				throw new RuntimeException("Unexpected state");
			}
		}
	}

}
