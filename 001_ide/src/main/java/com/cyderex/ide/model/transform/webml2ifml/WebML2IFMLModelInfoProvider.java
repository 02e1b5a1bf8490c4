/*
 * Builds two read-only lookup tables, keyed by qualified element tag, once during class
 * initialization. One table holds the attributes whose values are ID references; the other holds
 * every attribute a tag may carry, and isAttributeAvailableFor tests membership in it. Both tables
 * are filled through addAttributeName, which groups names per tag in a set and, by default, throws
 * on a repeated tag/attribute pair, so one duplicate line makes class initialization fail.
 * fillInfosMap copies every ID-reference pair of an ordinary tag into the output map as
 * GENERIC_IDREF. It then lets the WEB_OLD component types and validation rules add their own
 * entries through a FillerConfigurator. Last, it applies the attributes stored under five reserved
 * keys to the tags that configurator reports.
 */
package com.cyderex.ide.model.transform.webml2ifml;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.model.transform.ModelInfoProvider;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Provides the ID reference attributes and the available attributes of the
 * WebML model elements, keyed by element tag.
 */
final class WebML2IFMLModelInfoProvider extends ModelInfoProvider {
	/**
	 * Looks up the set registered for the tag in the available-attributes table, then tests
	 * membership by exact, case-sensitive string equality. For example, ("gr:x", "Action") is
	 * true, ("gr:x", "DataFlow") is false, and ("codeRef", "DataFlow") is true only because the
	 * second static block adds that pair after fillAvailableAttributes has run.
	 */
	public static boolean isAttributeAvailableFor(String attributeQualifiedName, String tagQualifiedName) {
		// The tag must be a key of the available-attributes table. For an unknown tag, or for
		// __AutomaticFlow__, which exists only in the ID-reference table, get returns null and the
		// contains call below throws NullPointerException instead of returning false.
		Collection<String> attributes = AVAILABLE_ATTRIBUTES_BY_ELEMENT_TAG.get(tagQualifiedName);
		return attributes.contains(attributeQualifiedName);
	}

	/**
	 * Registers with the duplicate check on, and every call in both fill methods goes through this
	 * overload. A second registration of the same tag/attribute pair in the same map therefore
	 * throws instead of being absorbed silently by the set.
	 */
	private static void addAttributeName(String qualifiedTagName, String attributeQualifiedName, Map<String, Set<String>> attributesMap) {
		addAttributeName(qualifiedTagName, attributeQualifiedName, attributesMap, true);
	}

	/**
	 * Registers a qualified attribute name (e.g. "name", "gr:x", "db:schema")
	 * for the given tag. When the check is enabled, registering the same
	 * attribute twice for a tag fails.
	 */
	private static void addAttributeName(String qualifiedTagName, String attributeQualifiedName, Map<String, Set<String>> attributesMap, boolean checkAlreadyRegistered) {
		// The set for a tag is created lazily on its first attribute, so a tag becomes a key only
		// once something is registered for it. For example, the first "Action" call creates a set
		// holding definition, and the following "Action" calls reuse that same set.
		Set<String> attributeQNames_tmp = attributesMap.get(qualifiedTagName);
		if (attributeQNames_tmp == null) {
			attributesMap.put(qualifiedTagName, attributeQNames_tmp = Sets.newHashSet());
		}
		// The check compares only against what this map already holds for this one tag. "name" may
		// appear under dozens of tags, but registering ("Action", "name") twice throws. Because
		// every caller runs inside a static initializer, the exception surfaces as
		// ExceptionInInitializerError on first use of the class, and later uses get
		// NoClassDefFoundError.
		if (checkAlreadyRegistered && attributeQNames_tmp.contains(attributeQualifiedName)) {
			throw new RuntimeException(attributeQualifiedName + " already registered for " + qualifiedTagName);
		}
		// When the check is off and the name is already present, Set.add returns false, the result
		// is ignored, and the set stays unchanged. A pair is therefore stored at most once
		// whichever overload is used.
		attributeQNames_tmp.add(attributeQualifiedName);

	}

	/**
	 * The five reserved keys are stored as tag keys in both tables. fillInfosMap does not mark
	 * them as tags; it applies their attribute sets to the tags that the FillerConfigurator
	 * getters return at run time. As static final String literals they are compile-time constants,
	 * usable before any static initializer runs.
	 */
	static final String VIEW_COMPONENT_KEY = "$___VIEW_COMPONENT_KEY___$";
	static final String OPERATION_KEY = "$___OPERATION_KEY___$";
	static final String SUB_UNIT_KEY = "$___SUB_UNIT_KEY___$";
	static final String VALIDATION_RULE_KEY = "$___VALIDATION_RULE_KEY___$";
	static final String VALIDATION_SUB_ELEMENT_KEY = "$___VALIDATION_SUB_ELEMENT_KEY___$";
	/**
	 * RESERVED_KEYS must stay declared above the first static block. Static field initializers and
	 * static blocks run in textual order, and the placeholder loop below reads this set, so moving
	 * it lower would leave it null there and fail class initialization. fillInfosMap also uses it
	 * to skip these keys when copying ordinary tags.
	 */
	static final Set<String> RESERVED_KEYS = ImmutableSet.of(VIEW_COMPONENT_KEY, OPERATION_KEY, SUB_UNIT_KEY, VALIDATION_RULE_KEY, VALIDATION_SUB_ELEMENT_KEY);
	/**
	 * Maps each qualified tag to the attributes whose values are treated as ID references. It also
	 * holds all five reserved keys and the synthetic __AutomaticFlow__ key. The outer map is an
	 * unmodifiable wrapper, and each set copied from the fill step is wrapped the same way.
	 */
	private final static Map<String, Collection<String>> ID_REFS_ATTRIBUTES_BY_ELEMENT_TAG;
	static {
		// Mutable working map. Its sets are exposed later only through the unmodifiable wrappers
		// built below, and nothing writes to it once those wrappers exist.
		Map<String, Set<String>> attributesMap = Maps.newHashMap();
		// Filling must come first, because the common-entries step right after reads the DataFlow
		// and NavigationFlow sets out of this map.
		fillIdRefsAttributes(attributesMap);
		/* Add common entries */
		{
			// Builds the ID-reference attributes of __AutomaticFlow__ as the union of those of
			// DataFlow and NavigationFlow. With the current registrations both tags hold to and
			// codeRef, so the union is {to, codeRef}. Anything added to either tag later also
			// lands in this union.
			Set<String> commonAttributeNames = Sets.newHashSet();
			for (String tag : new String[] { "DataFlow", "NavigationFlow" }) {
				// Both tags must already have at least one registration. If either were missing,
				// get would return null, addAll(null) would throw NullPointerException, and class
				// initialization would fail.
				Set<String> tagAttributes = attributesMap.get(tag);
				commonAttributeNames.addAll(tagAttributes);
			}
			// The union is stored under a new key next to the real tags, so fillInfosMap treats
			// __AutomaticFlow__ like any ordinary tag. No matching key is ever created in the
			// available-attributes table.
			attributesMap.put("__AutomaticFlow__", commonAttributeNames);
		}
		// Final map, built in two passes so that every reserved key is guaranteed a non-null
		// entry, even when fillIdRefsAttributes registered nothing for it.
		Map<String, Collection<String>> ret_tmp = Maps.newHashMap();
		/*
		 * Create empty entries for the reserved keys
		 */
		{
			// Empty placeholder sets go in first for all five reserved keys. OPERATION_KEY,
			// VALIDATION_RULE_KEY and VALIDATION_SUB_ELEMENT_KEY get no registrations in
			// fillIdRefsAttributes. Without these placeholders, fillInfosMap would get null for
			// those keys, and its for-each over the result would throw as soon as the matching
			// configurator getter returned a tag.
			for (String key : RESERVED_KEYS) {
				Set<String> add = Sets.newHashSet();
				ret_tmp.put(key, add);
			}
		}
		/* Populate */
		{
			// Copies every filled tag over the placeholders. SUB_UNIT_KEY and VIEW_COMPONENT_KEY
			// have registrations, so their empty placeholders are replaced here, while the other
			// three reserved keys keep their empty sets.
			for (Entry<String, Set<String>> entry : attributesMap.entrySet()) {
				// Each set is wrapped, not copied, so its content is exactly what the working map
				// held at this point. That content cannot change afterwards, because nothing else
				// references the working map.
				ret_tmp.put(entry.getKey(), Collections.unmodifiableSet(entry.getValue()));
			}
		}

		// The outer map is wrapped too, so neither keys nor the wrapped sets can be changed
		// through this field. The assignment happens exactly once, at the end of the block.
		ID_REFS_ATTRIBUTES_BY_ELEMENT_TAG = Collections.unmodifiableMap(ret_tmp);
	}

	/**
	 * Registers, per tag, the attributes whose values fillInfosMap marks as GENERIC_IDREF. Every
	 * call uses the checked overload, so a pair repeated within this method aborts class
	 * initialization. Each pair registered here also appears for the same tag in
	 * fillAvailableAttributes, except codeRef for DataFlow and NavigationFlow, which the second
	 * static block adds to that table. In the layout families only the Condition and
	 * ConditionVariable names are ID references; the Negated and Layout variants appear only in
	 * the available-attributes table.
	 */
	private static void fillIdRefsAttributes(Map<String, Set<String>> attributesMap) {
		if (MFDebugHelper.ENABLED) {
			if ("".equals("xxx")) {
				MFDebugHelper.printOutPending();
				CurrentIdRefsAttributesByElementTagGenerator.sysoutCurrentAttributesMap();
				System.err.println("TODO replace the following method:" + "WebML2IFMLIdAttributeFilter" + ".fillIdRefsAttributes()" + "in according to the new DTD temp too!");
			}
		}
		// The six sub-unit ID-reference attributes. fillInfosMap applies them to each tag returned
		// by getSubUnitTags, never to a tag spelled like this key.
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteDepending", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteLink", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxEventLink", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxUploadPage", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteEvent", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxEventEvent", attributesMap);
		// The eight view-component ID-reference attributes, which fillInfosMap applies to each tag
		// from getViewComponentTags. The link and event spellings (ajaxDragLink and ajaxDragEvent,
		// linkOrder and eventOrder) are distinct strings, so the duplicate check treats them as
		// separate attributes.
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDragLink", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDropLink", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipLink", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "linkOrder", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDragEvent", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDropEvent", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipEvent", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "eventOrder", attributesMap);

		// From here on the keys are literal qualified tag names. fillInfosMap and
		// isAttributeAvailableFor match them by exact string equality, so a prefixed key such as
		// "layout:Cell" and an unprefixed "Cell" would be separate entries.
		addAttributeName("Action", "definition", attributesMap);
		addAttributeName("Action", "urlFragment", attributesMap);

		// Only the two default port definitions and runningProfiles are ID references for
		// ActionDefinition. Its other attributes, such as bpm:moduleType and transaction, are
		// registered only in the available-attributes table.
		addAttributeName("ActionDefinition", "defaultErrorPortDefinition", attributesMap);
		addAttributeName("ActionDefinition", "defaultSuccessPortDefinition", attributesMap);
		addAttributeName("ActionDefinition", "runningProfiles", attributesMap);

		// Alternative and Area both register default. The duplicate check works per tag, so the
		// two registrations do not conflict.
		addAttributeName("Alternative", "default", attributesMap);

		// Area collects 21 ID-reference names: default, landmarks and linkedResourceOrder, plus
		// the Condition/ConditionVariable pairs of the attribute, cell, field disable, field
		// visibility, grid, link disable, link visibility, event disable and event visibility
		// families. fillInfosMap therefore issues 21 putSpecialAttribute calls for the Area tag.
		addAttributeName("Area", "default", attributesMap);
		addAttributeName("Area", "landmarks", attributesMap);
		// Each layout family contributes exactly a Condition name and a ConditionVariable name.
		// The same families recur below for MasterContainer, Page, SiteView, WebModel and several
		// layout: tags, and each tag's set is built independently.
		addAttributeName("Area", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("Area", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("Area", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("Area", "layout:cellVisibilityConditionVariable", attributesMap);
		{
			// The brace blocks declare no variables and have no run-time effect. They only group
			// lines, so calls can be moved in or out of them freely.
			addAttributeName("Area", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("Area", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("Area", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("Area", "layout:fieldVisibilityConditionVariable", attributesMap);
			addAttributeName("Area", "layout:gridVisibilityCondition", attributesMap);
			addAttributeName("Area", "layout:gridVisibilityConditionVariable", attributesMap);
			addAttributeName("Area", "layout:linkDisableCondition", attributesMap);
			addAttributeName("Area", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("Area", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("Area", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		// The order of calls within a tag does not matter, because the result is a HashSet with no
		// defined iteration order.
		addAttributeName("Area", "linkedResourceOrder", attributesMap);
		addAttributeName("Area", "layout:eventDisableCondition", attributesMap);
		addAttributeName("Area", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("Area", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("Area", "layout:eventVisibilityConditionVariable", attributesMap);
		// The database reference and both class ends are ID references. db:schema, db:table and
		// the remaining Association attributes are registered only in the available-attributes
		// table.
		addAttributeName("Association", "db:database", attributesMap);
		addAttributeName("Association", "sourceClass", attributesMap);
		addAttributeName("Association", "targetClass", attributesMap);

		// Association, Attribute and Class each register db:database. Being different tags, each
		// gets its own set.
		addAttributeName("Attribute", "db:database", attributesMap);
		addAttributeName("Attribute", "subType", attributesMap);

		// runningProfiles is registered here for exactly the tags that list it in the
		// available-attributes table: ActionDefinition, BPMResource, ContentModuleDefinition,
		// HybridModuleDefinition, Job, ModulePackage, ModuleView, ServicePort, ServiceView,
		// SiteView and WebProject.
		addAttributeName("BPMResource", "runningProfiles", attributesMap);

		// attributeOrder, db:database and wrxsd:provider are the only Class ID references. gr:x,
		// gr:y, name and the other Class attributes appear only in the available-attributes table.
		addAttributeName("Class", "attributeOrder", attributesMap);
		addAttributeName("Class", "db:database", attributesMap);
		addAttributeName("Class", "wrxsd:provider", attributesMap);

		addAttributeName("ContentModuleDefinition", "runningProfiles", attributesMap);

		// For ContextParameter, class and cookieStorageProvider are ID references, while name and
		// type are registered only as available attributes.
		addAttributeName("ContextParameter", "class", attributesMap);
		addAttributeName("ContextParameter", "cookieStorageProvider", attributesMap);

		// name is never registered in this method, so CustomLinkPropagations, like every other
		// tag, keeps its name attribute only in the available-attributes table.
		addAttributeName("CustomLinkPropagations", "linkSequence", attributesMap);
		addAttributeName("CustomLinkPropagations", "navigatedLink", attributesMap);

		// DataFlow and NavigationFlow must both keep at least one registration here, because the
		// static block reads both sets to build __AutomaticFlow__ and would throw if either tag
		// had no entry. Whatever is added to either tag also becomes an ID reference of
		// __AutomaticFlow__.
		addAttributeName("DataFlow", "to", attributesMap);
		addAttributeName("DataFlow", "codeRef", attributesMap);

		// definition is registered separately for ErrorEvent, SuccessEvent, InputPort, OutputPort,
		// Action and Module, each in its own set.
		addAttributeName("ErrorEvent", "definition", attributesMap);

		// ErrorFlow and SuccessFlow register to and codeRef just like DataFlow and NavigationFlow.
		// They are not part of the __AutomaticFlow__ union, which reads only those two other tags.
		addAttributeName("ErrorFlow", "codeRef", attributesMap);
		addAttributeName("ErrorFlow", "to", attributesMap);

		// superClass is the only Generalization ID reference; gr:bendpoints and name are
		// registered only as available attributes.
		addAttributeName("Generalization", "superClass", attributesMap);

		// HybridModuleDefinition has no layout Condition names in either table. Its layout names
		// in the available-attributes table are Layout, style and manager attributes only.
		addAttributeName("HybridModuleDefinition", "contentPage", attributesMap);
		addAttributeName("HybridModuleDefinition", "landmarks", attributesMap);
		addAttributeName("HybridModuleDefinition", "linkedResourceOrder", attributesMap);
		addAttributeName("HybridModuleDefinition", "runningProfiles", attributesMap);

		addAttributeName("InputPort", "definition", attributesMap);

		// For Job, as for BPMResource and ContentModuleDefinition, runningProfiles is the single
		// ID reference.
		addAttributeName("Job", "runningProfiles", attributesMap);

		// Both target and backTarget are ID references for JumpEvent; backward, listed next to
		// them in the available-attributes table, is not.
		addAttributeName("JumpEvent", "backTarget", attributesMap);
		addAttributeName("JumpEvent", "target", attributesMap);

		// For ParameterBinding, sourceParameterBinding and targetVariable are ID references, while
		// source, target and sourceValue are listed only as available attributes. A new binding
		// attribute that holds a reference must be added in both methods.
		addAttributeName("ParameterBinding", "sourceParameterBinding", attributesMap);
		addAttributeName("ParameterBinding", "targetVariable", attributesMap);

		// links is the only LinkSequence ID reference; its name attribute is available-only.
		addAttributeName("LinkSequence", "links", attributesMap);

		// MasterContainer repeats Area's condition families and linkedResourceOrder but not
		// default or landmarks, which gives 19 ID-reference names in all.
		addAttributeName("MasterContainer", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("MasterContainer", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("MasterContainer", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("MasterContainer", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("MasterContainer", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("MasterContainer", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("MasterContainer", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("MasterContainer", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("MasterContainer", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("MasterContainer", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("MasterContainer", "layout:linkDisableCondition", attributesMap);
		addAttributeName("MasterContainer", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("MasterContainer", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("MasterContainer", "layout:linkVisibilityConditionVariable", attributesMap);
		{
			// This block groups linkedResourceOrder with the event family for MasterContainer; as
			// elsewhere, it has no run-time effect.
			addAttributeName("MasterContainer", "linkedResourceOrder", attributesMap);
			addAttributeName("MasterContainer", "layout:eventDisableCondition", attributesMap);
			addAttributeName("MasterContainer", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("MasterContainer", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("MasterContainer", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("Module", "definition", attributesMap);
		// bpm:smtpServer is an ID reference for both ModuleMapping and WebProject; the other bpm:
		// attributes of those tags are available-only.
		addAttributeName("ModuleMapping", "bpm:smtpServer", attributesMap);

		// ModulePackage and ModuleView each register only runningProfiles here.
		addAttributeName("ModulePackage", "runningProfiles", attributesMap);

		addAttributeName("ModuleView", "runningProfiles", attributesMap);

		// NavigationFlow's to and codeRef feed __AutomaticFlow__ together with DataFlow's. Both
		// tags register the same two names, so the union stays at two entries.
		addAttributeName("NavigationFlow", "to", attributesMap);
		addAttributeName("NavigationFlow", "codeRef", attributesMap);

		addAttributeName("OutputPort", "definition", attributesMap);

		// Page has the 14 Condition/ConditionVariable names of the attribute, cell, field, grid
		// and link families, then linkOrder, linkedResourceOrder, eventOrder and the four event
		// names, 21 in all.
		addAttributeName("Page", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("Page", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("Page", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("Page", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("Page", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("Page", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("Page", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("Page", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("Page", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("Page", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("Page", "layout:linkDisableCondition", attributesMap);
		addAttributeName("Page", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("Page", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("Page", "layout:linkVisibilityConditionVariable", attributesMap);
		{
			// Page is the only literal tag here that registers linkOrder and eventOrder, the same
			// two names registered under VIEW_COMPONENT_KEY.
			addAttributeName("Page", "linkOrder", attributesMap);
			addAttributeName("Page", "linkedResourceOrder", attributesMap);
			addAttributeName("Page", "eventOrder", attributesMap);
			addAttributeName("Page", "layout:eventDisableCondition", attributesMap);
			addAttributeName("Page", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("Page", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("Page", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		// ServicePort and ServiceView each register only runningProfiles here.
		addAttributeName("ServicePort", "runningProfiles", attributesMap);

		addAttributeName("ServiceView", "runningProfiles", attributesMap);

		// contextParameters is the only SetContextEvent ID reference.
		addAttributeName("SetContextEvent", "contextParameters", attributesMap);

		// SiteView registers home, landmarks, linkedResourceOrder and runningProfiles plus the
		// full set of 18 condition names, 22 in all.
		addAttributeName("SiteView", "home", attributesMap);
		addAttributeName("SiteView", "landmarks", attributesMap);
		addAttributeName("SiteView", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("SiteView", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("SiteView", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("SiteView", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("SiteView", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("SiteView", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("SiteView", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("SiteView", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("SiteView", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("SiteView", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("SiteView", "layout:linkDisableCondition", attributesMap);
		addAttributeName("SiteView", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("SiteView", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("SiteView", "layout:linkVisibilityConditionVariable", attributesMap);
		addAttributeName("SiteView", "linkedResourceOrder", attributesMap);
		addAttributeName("SiteView", "runningProfiles", attributesMap);
		addAttributeName("SiteView", "layout:eventDisableCondition", attributesMap);
		addAttributeName("SiteView", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("SiteView", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("SiteView", "layout:eventVisibilityConditionVariable", attributesMap);

		// SuccessEvent mirrors ErrorEvent and has definition as its only ID reference.
		addAttributeName("SuccessEvent", "definition", attributesMap);

		// SuccessFlow mirrors ErrorFlow. Both also receive codeRef in the available-attributes
		// table, where the unchecked addition for them changes nothing.
		addAttributeName("SuccessFlow", "codeRef", attributesMap);
		addAttributeName("SuccessFlow", "to", attributesMap);

		// componentId is an ID reference for ComponentComputation and Variable here, and further
		// down for layout:Attribute, layout:Field, layout:Link, layout:Event and layout:Component.
		addAttributeName("ComponentComputation", "componentId", attributesMap);
		addAttributeName("Variable", "componentId", attributesMap);

		// WebModel registers defaultLocale, homeSiteView, linkedResourceOrder and the 18 condition
		// names, 21 in all.
		addAttributeName("WebModel", "defaultLocale", attributesMap);
		addAttributeName("WebModel", "homeSiteView", attributesMap);
		addAttributeName("WebModel", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("WebModel", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("WebModel", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("WebModel", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("WebModel", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("WebModel", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("WebModel", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("WebModel", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("WebModel", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("WebModel", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("WebModel", "layout:linkDisableCondition", attributesMap);
		addAttributeName("WebModel", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("WebModel", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("WebModel", "layout:linkVisibilityConditionVariable", attributesMap);
		addAttributeName("WebModel", "linkedResourceOrder", attributesMap);
		addAttributeName("WebModel", "layout:eventDisableCondition", attributesMap);
		addAttributeName("WebModel", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("WebModel", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("WebModel", "layout:eventVisibilityConditionVariable", attributesMap);

		// WebProject registers both runningProfile and runningProfiles. They are different
		// strings, so the duplicate check treats them as separate attributes.
		addAttributeName("WebProject", "bpm:smtpServer", attributesMap);
		addAttributeName("WebProject", "db:jobDatabase", attributesMap);
		addAttributeName("WebProject", "runningProfile", attributesMap);
		addAttributeName("WebProject", "runningProfiles", attributesMap);

		// attribute is the only db:JoinColumn ID reference. The db: prefix is part of the key, so
		// the lookup string must include it.
		addAttributeName("db:JoinColumn", "attribute", attributesMap);

		{
			// layout:Attribute takes only the attribute family, plus componentId right after the
			// block.
			addAttributeName("layout:Attribute", "layout:attributeVisibilityCondition", attributesMap);
			addAttributeName("layout:Attribute", "layout:attributeVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Attribute", "componentId", attributesMap);

		// layout:Cell registers the attribute, cell, field, grid, link and event families, 18
		// names in all, and no component-visibility names.
		addAttributeName("layout:Cell", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Cell", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Cell", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("layout:Cell", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Cell", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Cell", "layout:linkDisableCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("layout:Cell", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:linkVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Cell", "layout:eventDisableCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("layout:Cell", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:eventVisibilityConditionVariable", attributesMap);

		// Each layout:Conditional visibility or disable tag registers condition and
		// conditionVariable. The names repeat across ten tags without tripping the duplicate
		// check, which works per tag.
		addAttributeName("layout:ConditionalAttributeVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalAttributeVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalCellVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalCellVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalFieldDisable", "condition", attributesMap);
		addAttributeName("layout:ConditionalFieldDisable", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalFieldVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalFieldVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalGridVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalGridVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalLinkDisable", "condition", attributesMap);
		addAttributeName("layout:ConditionalLinkDisable", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalLinkVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalLinkVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalEventDisable", "condition", attributesMap);
		addAttributeName("layout:ConditionalEventDisable", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalEventVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalEventVisibility", "conditionVariable", attributesMap);
		// The component-visibility Conditional tag is registered like the other nine, even though
		// only layout:Component carries the matching componentVisibilityCondition names.
		addAttributeName("layout:ConditionalComponentVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalComponentVisibility", "conditionVariable", attributesMap);

		// layout:CustomLocation carries the same 18 condition names as layout:Cell.
		addAttributeName("layout:CustomLocation", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:linkDisableCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:linkVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:eventDisableCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:eventVisibilityConditionVariable", attributesMap);

		// layout:Field takes only the two field families plus componentId.
		addAttributeName("layout:Field", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("layout:Field", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("layout:Field", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("layout:Field", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Field", "componentId", attributesMap);

		// layout:Grid carries the same 18 condition names as layout:Cell and
		// layout:CustomLocation.
		addAttributeName("layout:Grid", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Grid", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Grid", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("layout:Grid", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Grid", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Grid", "layout:linkDisableCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("layout:Grid", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:linkVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Grid", "layout:eventDisableCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("layout:Grid", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:eventVisibilityConditionVariable", attributesMap);

		// layout:Link takes the link and event families plus componentId, and no attribute, cell,
		// field or grid names.
		addAttributeName("layout:Link", "layout:linkDisableCondition", attributesMap);
		addAttributeName("layout:Link", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("layout:Link", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("layout:Link", "layout:linkVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Link", "componentId", attributesMap);
		addAttributeName("layout:Link", "layout:eventDisableCondition", attributesMap);
		addAttributeName("layout:Link", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("layout:Link", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("layout:Link", "layout:eventVisibilityConditionVariable", attributesMap);

		// layout:Event registers the same nine names as layout:Link in a different order. Since
		// both are HashSets, the two resulting sets are equal.
		addAttributeName("layout:Event", "layout:eventDisableCondition", attributesMap);
		addAttributeName("layout:Event", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("layout:Event", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("layout:Event", "layout:eventVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Event", "componentId", attributesMap);
		addAttributeName("layout:Event", "layout:linkDisableCondition", attributesMap);
		addAttributeName("layout:Event", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("layout:Event", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("layout:Event", "layout:linkVisibilityConditionVariable", attributesMap);

		// layout:Module registers all 18 condition names plus moduleId, 19 in all.
		addAttributeName("layout:Module", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:Module", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Module", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("layout:Module", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Module", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("layout:Module", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("layout:Module", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("layout:Module", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Module", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("layout:Module", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Module", "layout:linkDisableCondition", attributesMap);
		addAttributeName("layout:Module", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("layout:Module", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("layout:Module", "layout:linkVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Module", "layout:eventDisableCondition", attributesMap);
		addAttributeName("layout:Module", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("layout:Module", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("layout:Module", "layout:eventVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Module", "moduleId", attributesMap);

		// layout:SubPage registers the same 18 condition names plus pageId.
		addAttributeName("layout:SubPage", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:linkDisableCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:linkVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:eventDisableCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:eventVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "pageId", attributesMap);

		// layout:Component registers the attribute, field, link, component and event families plus
		// componentId, 17 names, and has no cell or grid names in either table.
		addAttributeName("layout:Component", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:Component", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Component", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("layout:Component", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("layout:Component", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("layout:Component", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Component", "layout:linkDisableCondition", attributesMap);
		addAttributeName("layout:Component", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("layout:Component", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("layout:Component", "layout:linkVisibilityConditionVariable", attributesMap);
		// In this method, only layout:Component registers the component-visibility pair.
		addAttributeName("layout:Component", "layout:componentVisibilityCondition", attributesMap);
		addAttributeName("layout:Component", "layout:componentVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Component", "componentId", attributesMap);
		addAttributeName("layout:Component", "layout:eventDisableCondition", attributesMap);
		addAttributeName("layout:Component", "layout:eventDisableConditionVariable", attributesMap);
		addAttributeName("layout:Component", "layout:eventVisibilityCondition", attributesMap);
		addAttributeName("layout:Component", "layout:eventVisibilityConditionVariable", attributesMap);

	}

	/**
	 * Maps each qualified tag, including all five reserved keys, to every attribute it may carry;
	 * isAttributeAvailableFor reads it. Unlike the ID-reference table, it has no placeholder
	 * entries and no __AutomaticFlow__ key.
	 */
	private static final Map<String, Collection<String>> AVAILABLE_ATTRIBUTES_BY_ELEMENT_TAG;
	static {
		// fillAvailableAttributes registers something under all five reserved keys, so no
		// placeholder pass is needed for this table.
		Map<String, Set<String>> attM = Maps.newHashMap();
		// The checked registrations must run first. If the unchecked codeRef additions ran
		// earlier, the checked ErrorFlow and SuccessFlow codeRef calls inside
		// fillAvailableAttributes would find the pair already present and throw.
		fillAvailableAttributes(attM);

		/* The flow codeRef attributes may already be registered, so no duplicate check */
		addAttributeName("DataFlow", "codeRef", attM, false);
		// fillAvailableAttributes gives NavigationFlow no codeRef, so this call adds it, as the
		// DataFlow call before it does for DataFlow.
		addAttributeName("NavigationFlow", "codeRef", attM, false);
		// SuccessFlow and ErrorFlow already received codeRef in fillAvailableAttributes, so these
		// two calls leave their sets unchanged.
		addAttributeName("SuccessFlow", "codeRef", attM, false);
		addAttributeName("ErrorFlow", "codeRef", attM, false);

		// The same wrapping as for the ID-reference table: each set becomes a read-only view, and
		// the outer map is wrapped last.
		Map<String, Collection<String>> result = Maps.newHashMap();
		for (Entry<String, Set<String>> entry : attM.entrySet()) {
			result.put(entry.getKey(), Collections.unmodifiableSet(entry.getValue()));
		}
		// Assigned once. If any registration above throws, the field is never set and the class
		// stays uninitialized.
		AVAILABLE_ATTRIBUTES_BY_ELEMENT_TAG = Collections.unmodifiableMap(result);
	}

	/**
	 * Registers, per tag, every attribute the tag may carry: the ID-reference names from
	 * fillIdRefsAttributes plus plain ones such as name, gr:x or db:schema. Every call is checked,
	 * so a repeated pair for one tag aborts class initialization. On container and layout tags, a
	 * layout family here usually brings its Condition, ConditionNegated and ConditionVariable
	 * names plus the family's Layout name.
	 */
	private static void fillAvailableAttributes(Map<String, Set<String>> attributesMap) {
		// None of the OPERATION_KEY attributes are ID references, which is why the ID-reference
		// table needs an empty placeholder for this key.
		addAttributeName(OPERATION_KEY, "customDescriptor", attributesMap);
		addAttributeName(OPERATION_KEY, "gr:icon", attributesMap);
		addAttributeName(OPERATION_KEY, "gr:showAllParts", attributesMap);
		addAttributeName(OPERATION_KEY, "gr:x", attributesMap);
		addAttributeName(OPERATION_KEY, "gr:y", attributesMap);
		addAttributeName(OPERATION_KEY, "name", attributesMap);
		// SUB_UNIT_KEY holds the six ID-reference sub-unit names plus further ajax and name
		// attributes that exist only in this table.
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteAfterUpdateElement", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteDepending", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteEnabled", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteIndicator", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteLink", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteMinChars", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteTokens", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteType", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteUpdateElement", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxEventEnabled", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxEventIndicator", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxEventLink", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxEventType", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxUploadEnabled", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxUploadPage", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxUploadPageHeight", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxUploadPageWidth", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "name", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxAutocompleteEvent", attributesMap);
		addAttributeName(SUB_UNIT_KEY, "ajaxEventEvent", attributesMap);
		// The two validation keys carry only plain attributes, so their ID-reference entries stay
		// empty placeholders.
		addAttributeName(VALIDATION_RULE_KEY, "errorMessage", attributesMap);
		addAttributeName(VALIDATION_RULE_KEY, "name", attributesMap);
		addAttributeName(VALIDATION_SUB_ELEMENT_KEY, "name", attributesMap);

		// The eight view-component ID-reference names recur here among plain ones such as name,
		// gr:x and computationMode.
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDragEnabled", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDragLink", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDropEnabled", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDropHoverClass", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDropLink", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxEnableExpandedLinks", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipAutoResizing", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipClassName", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipElement", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipEnabled", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipHeight", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipLink", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipWidth", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "computationMode", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "customDescriptor", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "gr:icon", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "gr:showAllParts", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "gr:x", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "gr:y", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "linkOrder", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "name", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDragEvent", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxDropEvent", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipEvent", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "ajaxTooltipEventType", attributesMap);
		addAttributeName(VIEW_COMPONENT_KEY, "eventOrder", attributesMap);

		// definition and urlFragment are the Action ID references. protected and secure sit in a
		// brace block that has no run-time effect.
		addAttributeName("Action", "computationMode", attributesMap);
		addAttributeName("Action", "customURLName", attributesMap);
		addAttributeName("Action", "definition", attributesMap);
		addAttributeName("Action", "gr:x", attributesMap);
		addAttributeName("Action", "gr:y", attributesMap);
		addAttributeName("Action", "landmark", attributesMap);
		addAttributeName("Action", "name", attributesMap);
		{
			addAttributeName("Action", "protected", attributesMap);
			addAttributeName("Action", "secure", attributesMap);
		}
		addAttributeName("Action", "urlFragment", attributesMap);

		// bpm:uuids appears under ActionDefinition, HybridModuleDefinition and SiteView, each in
		// its own set.
		addAttributeName("ActionDefinition", "bpm:moduleType", attributesMap);
		addAttributeName("ActionDefinition", "bpm:uuids", attributesMap);
		addAttributeName("ActionDefinition", "defaultErrorPortDefinition", attributesMap);
		addAttributeName("ActionDefinition", "defaultSuccessPortDefinition", attributesMap);
		addAttributeName("ActionDefinition", "gr:icon", attributesMap);
		addAttributeName("ActionDefinition", "name", attributesMap);
		addAttributeName("ActionDefinition", "runningProfiles", attributesMap);
		addAttributeName("ActionDefinition", "transaction", attributesMap);

		// default is the only Alternative ID reference; gr:hide and the remaining names are plain.
		addAttributeName("Alternative", "default", attributesMap);
		addAttributeName("Alternative", "gr:hide", attributesMap);
		addAttributeName("Alternative", "gr:x", attributesMap);
		addAttributeName("Alternative", "gr:y", attributesMap);
		addAttributeName("Alternative", "name", attributesMap);

		// Area's plain attributes, such as customURLName, landmark, localized, protected and
		// secure, are listed alongside its 21 ID-reference names.
		addAttributeName("Area", "customURLName", attributesMap);
		addAttributeName("Area", "default", attributesMap);
		addAttributeName("Area", "gr:hide", attributesMap);
		addAttributeName("Area", "gr:x", attributesMap);
		addAttributeName("Area", "gr:y", attributesMap);
		addAttributeName("Area", "landmark", attributesMap);
		addAttributeName("Area", "landmarks", attributesMap);
		// Each family here has a Layout name and a Negated name next to its Condition and Variable
		// names. For example, layout:cellLayout, layout:cellVisibilityCondition,
		// layout:cellVisibilityConditionNegated and layout:cellVisibilityConditionVariable. Only
		// the Condition and Variable names are in the ID-reference table.
		addAttributeName("Area", "layout:attributeLayout", attributesMap);
		addAttributeName("Area", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("Area", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("Area", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("Area", "layout:cellLayout", attributesMap);
		addAttributeName("Area", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("Area", "layout:cellVisibilityConditionNegated", attributesMap);
		addAttributeName("Area", "layout:cellVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("Area", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("Area", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("Area", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("Area", "layout:fieldLayout", attributesMap);
			addAttributeName("Area", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("Area", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("Area", "layout:fieldVisibilityConditionVariable", attributesMap);
			// layout:frameLayout belongs to no condition family; only the brace block places it
			// next to the field names.
			addAttributeName("Area", "layout:frameLayout", attributesMap);
		}
		addAttributeName("Area", "layout:gridLayout", attributesMap);
		addAttributeName("Area", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("Area", "layout:gridVisibilityConditionNegated", attributesMap);
		addAttributeName("Area", "layout:gridVisibilityConditionVariable", attributesMap);
		// layout:layoutManager is also registered for ContentModuleDefinition,
		// HybridModuleDefinition, MasterContainer, Page, SiteView and WebModel.
		addAttributeName("Area", "layout:layoutManager", attributesMap);
		{
			addAttributeName("Area", "layout:linkDisableCondition", attributesMap);
			addAttributeName("Area", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("Area", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("Area", "layout:linkLayout", attributesMap);
			addAttributeName("Area", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("Area", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("Area", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("Area", "layout:pageLayout", attributesMap);
		addAttributeName("Area", "layout:style", attributesMap);
		addAttributeName("Area", "linkVisibilityPolicy", attributesMap);
		addAttributeName("Area", "linkedResourceOrder", attributesMap);
		addAttributeName("Area", "localized", attributesMap);
		addAttributeName("Area", "name", attributesMap);
		addAttributeName("Area", "protected", attributesMap);
		addAttributeName("Area", "secure", attributesMap);
		{
			addAttributeName("Area", "layout:eventDisableCondition", attributesMap);
			addAttributeName("Area", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("Area", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("Area", "layout:eventLayout", attributesMap);
			addAttributeName("Area", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("Area", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("Area", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		// For Association, sourceClass, targetClass and db:database are the ID references;
		// db:isView, db:schema, db:table, gr:bendpoints, name and wrxsd:element are plain.
		addAttributeName("Association", "db:database", attributesMap);
		addAttributeName("Association", "db:isView", attributesMap);
		addAttributeName("Association", "db:schema", attributesMap);
		addAttributeName("Association", "db:table", attributesMap);
		addAttributeName("Association", "gr:bendpoints", attributesMap);
		addAttributeName("Association", "name", attributesMap);
		addAttributeName("Association", "sourceClass", attributesMap);
		addAttributeName("Association", "targetClass", attributesMap);
		addAttributeName("Association", "wrxsd:element", attributesMap);

		// AssociationRole1 and AssociationRole2 register identical attributes. Neither has an
		// ID-reference entry, so fillInfosMap marks nothing for them from the static table.
		addAttributeName("AssociationRole1", "cascadeDelete", attributesMap);
		addAttributeName("AssociationRole1", "derivationQuery", attributesMap);
		addAttributeName("AssociationRole1", "maxCard", attributesMap);
		addAttributeName("AssociationRole1", "name", attributesMap);

		addAttributeName("AssociationRole2", "cascadeDelete", attributesMap);
		addAttributeName("AssociationRole2", "derivationQuery", attributesMap);
		addAttributeName("AssociationRole2", "maxCard", attributesMap);
		addAttributeName("AssociationRole2", "name", attributesMap);

		// Of these Attribute names, only db:database and subType are ID references.
		addAttributeName("Attribute", "bpm:uuid", attributesMap);
		addAttributeName("Attribute", "contentType", attributesMap);
		addAttributeName("Attribute", "db:blobColumn", attributesMap);
		addAttributeName("Attribute", "db:charLength", attributesMap);
		addAttributeName("Attribute", "db:clob", attributesMap);
		addAttributeName("Attribute", "db:columnSize", attributesMap);
		addAttributeName("Attribute", "db:cryptAlgorithm", attributesMap);
		addAttributeName("Attribute", "db:database", attributesMap);
		addAttributeName("Attribute", "db:falseValue", attributesMap);
		addAttributeName("Attribute", "db:hibernateType", attributesMap);
		addAttributeName("Attribute", "db:idGenerator", attributesMap);
		addAttributeName("Attribute", "db:schema", attributesMap);
		addAttributeName("Attribute", "db:sequenceName", attributesMap);
		addAttributeName("Attribute", "db:table", attributesMap);
		addAttributeName("Attribute", "db:trueValue", attributesMap);
		addAttributeName("Attribute", "defBlobName", attributesMap);
		addAttributeName("Attribute", "deletePolicy", attributesMap);
		addAttributeName("Attribute", "derivationQuery", attributesMap);
		addAttributeName("Attribute", "fileUploader", attributesMap);
		addAttributeName("Attribute", "key", attributesMap);
		addAttributeName("Attribute", "name", attributesMap);
		addAttributeName("Attribute", "storageType", attributesMap);
		addAttributeName("Attribute", "subType", attributesMap);
		addAttributeName("Attribute", "type", attributesMap);
		addAttributeName("Attribute", "uploadPath", attributesMap);
		addAttributeName("Attribute", "uploadPolicy", attributesMap);
		addAttributeName("Attribute", "wrxsd:element", attributesMap);
		addAttributeName("Attribute", "wrxsd:falseValue", attributesMap);
		addAttributeName("Attribute", "wrxsd:trueValue", attributesMap);

		// runningProfiles is the only BPMResource ID reference; path, uuid and version are plain.
		addAttributeName("BPMResource", "name", attributesMap);
		addAttributeName("BPMResource", "path", attributesMap);
		addAttributeName("BPMResource", "runningProfiles", attributesMap);
		addAttributeName("BPMResource", "uuid", attributesMap);
		addAttributeName("BPMResource", "version", attributesMap);

		// BundleKey carries only name and has no ID-reference entry.
		addAttributeName("BundleKey", "name", attributesMap);

		// Of these Class names, attributeOrder, db:database and wrxsd:provider are the ID
		// references.
		addAttributeName("Class", "attributeOrder", attributesMap);
		addAttributeName("Class", "bpm:uuid", attributesMap);
		addAttributeName("Class", "db:database", attributesMap);
		addAttributeName("Class", "db:isView", attributesMap);
		addAttributeName("Class", "db:schema", attributesMap);
		addAttributeName("Class", "db:table", attributesMap);
		addAttributeName("Class", "derivationQuery", attributesMap);
		addAttributeName("Class", "duration", attributesMap);
		addAttributeName("Class", "gr:hideAttributes", attributesMap);
		addAttributeName("Class", "gr:x", attributesMap);
		addAttributeName("Class", "gr:y", attributesMap);
		addAttributeName("Class", "name", attributesMap);
		addAttributeName("Class", "volatileScope", attributesMap);
		addAttributeName("Class", "volatileStorage", attributesMap);
		addAttributeName("Class", "wrxsd:provider", attributesMap);
		addAttributeName("Class", "wrxsd:type", attributesMap);

		// ConditionExpression has no ID-reference entry.
		addAttributeName("ConditionExpression", "name", attributesMap);
		addAttributeName("ConditionExpression", "scriptFile", attributesMap);

		// runningProfiles is the only ContentModuleDefinition ID reference.
		addAttributeName("ContentModuleDefinition", "bpm:activityInfo", attributesMap);
		addAttributeName("ContentModuleDefinition", "gr:icon", attributesMap);
		addAttributeName("ContentModuleDefinition", "layout:layoutManager", attributesMap);
		addAttributeName("ContentModuleDefinition", "name", attributesMap);
		addAttributeName("ContentModuleDefinition", "runningProfiles", attributesMap);

		addAttributeName("ContextParameter", "class", attributesMap);
		addAttributeName("ContextParameter", "cookieStorageProvider", attributesMap);
		addAttributeName("ContextParameter", "name", attributesMap);
		addAttributeName("ContextParameter", "type", attributesMap);

		// CookieStorageProvider has attributes here but no ID-reference entry of its own.
		addAttributeName("CookieStorageProvider", "cookieName", attributesMap);
		addAttributeName("CookieStorageProvider", "domain", attributesMap);
		addAttributeName("CookieStorageProvider", "encryptionKey", attributesMap);
		addAttributeName("CookieStorageProvider", "name", attributesMap);
		addAttributeName("CookieStorageProvider", "timeout", attributesMap);

		addAttributeName("CustomLinkPropagations", "linkSequence", attributesMap);
		addAttributeName("CustomLinkPropagations", "name", attributesMap);
		addAttributeName("CustomLinkPropagations", "navigatedLink", attributesMap);

		// DataFlow gets no codeRef here; the second static block adds it without the duplicate
		// check. Registering codeRef here with the checked overload would still work, because the
		// later unchecked call would then be a no-op.
		addAttributeName("DataFlow", "automaticCoupling", attributesMap);
		addAttributeName("DataFlow", "customDescriptor", attributesMap);
		addAttributeName("DataFlow", "gr:bendpoints", attributesMap);
		addAttributeName("DataFlow", "name", attributesMap);
		addAttributeName("DataFlow", "to", attributesMap);
		addAttributeName("DataFlow", "validate", attributesMap);

		// DomainModel has no ID-reference entry.
		addAttributeName("DomainModel", "name", attributesMap);
		addAttributeName("DomainModel", "packageName", attributesMap);
		addAttributeName("DomainModel", "usePureHibernateEntities", attributesMap);
		addAttributeName("DomainModel", "useQualifiedEntities", attributesMap);
		addAttributeName("DomainModel", "volatileApplicationConnectionCount", attributesMap);
		addAttributeName("DomainModel", "volatileKeyPolicy", attributesMap);
		addAttributeName("DomainModel", "volatileSessionConnectionCount", attributesMap);

		// gr:pinned, gr:pos and gr:side recur unchanged for InputPort, OutputPort, SuccessEvent
		// and the three On*Event tags.
		addAttributeName("ErrorEvent", "definition", attributesMap);
		addAttributeName("ErrorEvent", "gr:pinned", attributesMap);
		addAttributeName("ErrorEvent", "gr:pos", attributesMap);
		addAttributeName("ErrorEvent", "gr:side", attributesMap);
		addAttributeName("ErrorEvent", "name", attributesMap);

		// ErrorFlow already registers codeRef here, so the later unchecked ErrorFlow call does
		// nothing. Removing this line would not change the final set.
		addAttributeName("ErrorFlow", "automaticCoupling", attributesMap);
		addAttributeName("ErrorFlow", "code", attributesMap);
		addAttributeName("ErrorFlow", "codeRef", attributesMap);
		addAttributeName("ErrorFlow", "customDescriptor", attributesMap);
		addAttributeName("ErrorFlow", "gr:bendpoints", attributesMap);
		addAttributeName("ErrorFlow", "name", attributesMap);
		addAttributeName("ErrorFlow", "to", attributesMap);

		// ErrorPortDefinition, InputPortDefinition, OutputPortDefinition and SuccessPortDefinition
		// each carry only gr:x, gr:y and name, and none has an ID-reference entry.
		addAttributeName("ErrorPortDefinition", "gr:x", attributesMap);
		addAttributeName("ErrorPortDefinition", "gr:y", attributesMap);
		addAttributeName("ErrorPortDefinition", "name", attributesMap);

		addAttributeName("Generalization", "gr:bendpoints", attributesMap);
		addAttributeName("Generalization", "name", attributesMap);
		addAttributeName("Generalization", "superClass", attributesMap);

		// contentPage, landmarks, linkedResourceOrder and runningProfiles are the
		// HybridModuleDefinition ID references. layout:singleLayout is registered for no other
		// tag.
		addAttributeName("HybridModuleDefinition", "bpm:activityInfo", attributesMap);
		addAttributeName("HybridModuleDefinition", "bpm:uuids", attributesMap);
		addAttributeName("HybridModuleDefinition", "contentPage", attributesMap);
		addAttributeName("HybridModuleDefinition", "gr:icon", attributesMap);
		addAttributeName("HybridModuleDefinition", "landmarks", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:attributeLayout", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:cellLayout", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:fieldLayout", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:frameLayout", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:gridLayout", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:layoutManager", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:linkLayout", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:eventLayout", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:pageLayout", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:singleLayout", attributesMap);
		addAttributeName("HybridModuleDefinition", "layout:style", attributesMap);
		addAttributeName("HybridModuleDefinition", "linkedResourceOrder", attributesMap);
		addAttributeName("HybridModuleDefinition", "localized", attributesMap);
		addAttributeName("HybridModuleDefinition", "name", attributesMap);
		addAttributeName("HybridModuleDefinition", "runningProfiles", attributesMap);

		addAttributeName("InputPort", "customURLName", attributesMap);
		addAttributeName("InputPort", "definition", attributesMap);
		addAttributeName("InputPort", "gr:pinned", attributesMap);
		addAttributeName("InputPort", "gr:pos", attributesMap);
		addAttributeName("InputPort", "gr:side", attributesMap);
		addAttributeName("InputPort", "name", attributesMap);

		addAttributeName("InputPortDefinition", "gr:x", attributesMap);
		addAttributeName("InputPortDefinition", "gr:y", attributesMap);
		addAttributeName("InputPortDefinition", "name", attributesMap);

		// runningProfiles is the only Job ID reference.
		addAttributeName("Job", "gr:hide", attributesMap);
		addAttributeName("Job", "gr:x", attributesMap);
		addAttributeName("Job", "gr:y", attributesMap);
		addAttributeName("Job", "name", attributesMap);
		addAttributeName("Job", "runningProfiles", attributesMap);

		// JumpBackEventParameter, LandingEvent and LandingEventParameter have no ID-reference
		// entries.
		addAttributeName("JumpBackEventParameter", "name", attributesMap);

		addAttributeName("JumpEvent", "backTarget", attributesMap);
		addAttributeName("JumpEvent", "backward", attributesMap);
		addAttributeName("JumpEvent", "customURLName", attributesMap);
		addAttributeName("JumpEvent", "gr:x", attributesMap);
		addAttributeName("JumpEvent", "gr:y", attributesMap);
		addAttributeName("JumpEvent", "landmark", attributesMap);
		addAttributeName("JumpEvent", "name", attributesMap);
		addAttributeName("JumpEvent", "protected", attributesMap);
		addAttributeName("JumpEvent", "secure", attributesMap);
		addAttributeName("JumpEvent", "target", attributesMap);

		addAttributeName("LandingEvent", "gr:x", attributesMap);
		addAttributeName("LandingEvent", "gr:y", attributesMap);
		addAttributeName("LandingEvent", "name", attributesMap);
		addAttributeName("LandingEvent", "protected", attributesMap);

		addAttributeName("LandingEventParameter", "name", attributesMap);
		addAttributeName("LandingEventParameter", "value", attributesMap);

		addAttributeName("ParameterBinding", "blank", attributesMap);
		addAttributeName("ParameterBinding", "name", attributesMap);
		addAttributeName("ParameterBinding", "passing", attributesMap);
		addAttributeName("ParameterBinding", "source", attributesMap);
		addAttributeName("ParameterBinding", "sourceParameterBinding", attributesMap);
		addAttributeName("ParameterBinding", "sourceValue", attributesMap);
		addAttributeName("ParameterBinding", "target", attributesMap);
		addAttributeName("ParameterBinding", "targetVariable", attributesMap);

		addAttributeName("LinkSequence", "links", attributesMap);
		addAttributeName("LinkSequence", "name", attributesMap);

		addAttributeName("LinkedResource", "name", attributesMap);
		addAttributeName("LinkedResource", "path", attributesMap);

		// LinkedResource and Locale have no ID-reference entries; defaultLocale is registered on
		// WebModel, not on Locale.
		addAttributeName("Locale", "country", attributesMap);
		addAttributeName("Locale", "language", attributesMap);
		addAttributeName("Locale", "name", attributesMap);

		// MasterContainer has the same condition families as Area, with Negated and Layout
		// companions; its 19 ID-reference names are a subset of these.
		addAttributeName("MasterContainer", "gr:hide", attributesMap);
		addAttributeName("MasterContainer", "gr:x", attributesMap);
		addAttributeName("MasterContainer", "gr:y", attributesMap);
		addAttributeName("MasterContainer", "layout:attributeLayout", attributesMap);
		addAttributeName("MasterContainer", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("MasterContainer", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("MasterContainer", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("MasterContainer", "layout:cellLayout", attributesMap);
		addAttributeName("MasterContainer", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("MasterContainer", "layout:cellVisibilityConditionNegated", attributesMap);
		addAttributeName("MasterContainer", "layout:cellVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("MasterContainer", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("MasterContainer", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("MasterContainer", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("MasterContainer", "layout:fieldLayout", attributesMap);
			addAttributeName("MasterContainer", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("MasterContainer", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("MasterContainer", "layout:fieldVisibilityConditionVariable", attributesMap);
			addAttributeName("MasterContainer", "layout:frameLayout", attributesMap);
		}
		addAttributeName("MasterContainer", "layout:gridLayout", attributesMap);
		addAttributeName("MasterContainer", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("MasterContainer", "layout:gridVisibilityConditionNegated", attributesMap);
		addAttributeName("MasterContainer", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("MasterContainer", "layout:layoutManager", attributesMap);
		{
			addAttributeName("MasterContainer", "layout:linkDisableCondition", attributesMap);
			addAttributeName("MasterContainer", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("MasterContainer", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("MasterContainer", "layout:linkLayout", attributesMap);
			addAttributeName("MasterContainer", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("MasterContainer", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("MasterContainer", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("MasterContainer", "layout:pageLayout", attributesMap);
		addAttributeName("MasterContainer", "layout:style", attributesMap);
		addAttributeName("MasterContainer", "linkedResourceOrder", attributesMap);
		addAttributeName("MasterContainer", "localized", attributesMap);
		addAttributeName("MasterContainer", "name", attributesMap);
		{
			addAttributeName("MasterContainer", "layout:eventDisableCondition", attributesMap);
			addAttributeName("MasterContainer", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("MasterContainer", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("MasterContainer", "layout:eventLayout", attributesMap);
			addAttributeName("MasterContainer", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("MasterContainer", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("MasterContainer", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		// definition is the only Module ID reference; contributeLandmarks is plain.
		addAttributeName("Module", "computationMode", attributesMap);
		addAttributeName("Module", "contributeLandmarks", attributesMap);
		addAttributeName("Module", "definition", attributesMap);
		addAttributeName("Module", "gr:x", attributesMap);
		addAttributeName("Module", "gr:y", attributesMap);
		addAttributeName("Module", "name", attributesMap);
		addAttributeName("Module", "protected", attributesMap);
		addAttributeName("Module", "secure", attributesMap);

		// ModuleMapping and WebProject share the same list of bpm: attributes, and in both only
		// bpm:smtpServer is an ID reference.
		addAttributeName("ModuleMapping", "bpm:bpmBased", attributesMap);
		addAttributeName("ModuleMapping", "bpm:clusteredDeploy", attributesMap);
		addAttributeName("ModuleMapping", "bpm:enableRESTServices", attributesMap);
		addAttributeName("ModuleMapping", "bpm:enableSOAPServices", attributesMap);
		addAttributeName("ModuleMapping", "bpm:localizedModel", attributesMap);
		addAttributeName("ModuleMapping", "bpm:project", attributesMap);
		addAttributeName("ModuleMapping", "bpm:protectRESTServices", attributesMap);
		addAttributeName("ModuleMapping", "bpm:protectSOAPServices", attributesMap);
		addAttributeName("ModuleMapping", "bpm:secureRESTServices", attributesMap);
		addAttributeName("ModuleMapping", "bpm:secureSOAPServices", attributesMap);
		addAttributeName("ModuleMapping", "bpm:smtpServer", attributesMap);
		addAttributeName("ModuleMapping", "name", attributesMap);

		addAttributeName("ModulePackage", "gr:hide", attributesMap);
		addAttributeName("ModulePackage", "localized", attributesMap);
		addAttributeName("ModulePackage", "name", attributesMap);
		addAttributeName("ModulePackage", "runningProfiles", attributesMap);

		addAttributeName("ModuleView", "bpm:activityView", attributesMap);
		addAttributeName("ModuleView", "localized", attributesMap);
		addAttributeName("ModuleView", "name", attributesMap);
		addAttributeName("ModuleView", "runningProfiles", attributesMap);

		// NavigationFlow gets no codeRef here, like DataFlow; the second static block adds it. All
		// of its ajax names are plain attributes.
		addAttributeName("NavigationFlow", "ajaxEnabled", attributesMap);
		addAttributeName("NavigationFlow", "ajaxOnFailureCallback", attributesMap);
		addAttributeName("NavigationFlow", "ajaxOpenWaitingDialog", attributesMap);
		addAttributeName("NavigationFlow", "ajaxOpenWindow", attributesMap);
		addAttributeName("NavigationFlow", "ajaxReplaceWindow", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWaitingDialogClassName", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWaitingDialogHeight", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWaitingDialogMessage", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWaitingDialogMinDuration", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWaitingDialogWidth", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowAutoResizing", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowClassName", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowClosable", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowDraggable", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowHeight", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowHideEffect", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowMaximizable", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowMinimizable", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowModal", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowResizable", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowShowEffect", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowTitle", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowUseTitle", attributesMap);
		addAttributeName("NavigationFlow", "ajaxWindowWidth", attributesMap);
		addAttributeName("NavigationFlow", "automaticCoupling", attributesMap);
		addAttributeName("NavigationFlow", "customDescriptor", attributesMap);
		addAttributeName("NavigationFlow", "gr:bendpoints", attributesMap);
		addAttributeName("NavigationFlow", "name", attributesMap);
		addAttributeName("NavigationFlow", "newWindow", attributesMap);
		addAttributeName("NavigationFlow", "preserveForm", attributesMap);
		addAttributeName("NavigationFlow", "to", attributesMap);
		addAttributeName("NavigationFlow", "validate", attributesMap);

		// OnLoadEvent, OnSelectEvent and OnSubmitEvent register the same four names and have no
		// ID-reference entries.
		addAttributeName("OnLoadEvent", "gr:pinned", attributesMap);
		addAttributeName("OnLoadEvent", "gr:pos", attributesMap);
		addAttributeName("OnLoadEvent", "gr:side", attributesMap);
		addAttributeName("OnLoadEvent", "name", attributesMap);

		addAttributeName("OnSelectEvent", "gr:pinned", attributesMap);
		addAttributeName("OnSelectEvent", "gr:pos", attributesMap);
		addAttributeName("OnSelectEvent", "gr:side", attributesMap);
		addAttributeName("OnSelectEvent", "name", attributesMap);

		addAttributeName("OnSubmitEvent", "gr:pinned", attributesMap);
		addAttributeName("OnSubmitEvent", "gr:pos", attributesMap);
		addAttributeName("OnSubmitEvent", "gr:side", attributesMap);
		addAttributeName("OnSubmitEvent", "name", attributesMap);

		addAttributeName("OutputPort", "definition", attributesMap);
		addAttributeName("OutputPort", "gr:pinned", attributesMap);
		addAttributeName("OutputPort", "gr:pos", attributesMap);
		addAttributeName("OutputPort", "gr:side", attributesMap);
		addAttributeName("OutputPort", "name", attributesMap);

		addAttributeName("OutputPortDefinition", "gr:x", attributesMap);
		addAttributeName("OutputPortDefinition", "gr:y", attributesMap);
		addAttributeName("OutputPortDefinition", "name", attributesMap);

		// Package has no ID-reference entry.
		addAttributeName("Package", "gr:color", attributesMap);
		addAttributeName("Package", "gr:colorOnlyOnEntity", attributesMap);
		addAttributeName("Package", "gr:hide", attributesMap);
		addAttributeName("Package", "gr:x", attributesMap);
		addAttributeName("Package", "gr:y", attributesMap);
		addAttributeName("Package", "name", attributesMap);

		// Page's plain names, such as ajaxEnabled, ignoreMasterContainer and urlFragment, sit
		// alongside its 21 ID-reference names.
		addAttributeName("Page", "ajaxEnabled", attributesMap);
		addAttributeName("Page", "customDescriptor", attributesMap);
		addAttributeName("Page", "customURLName", attributesMap);
		addAttributeName("Page", "gr:hide", attributesMap);
		addAttributeName("Page", "gr:x", attributesMap);
		addAttributeName("Page", "gr:y", attributesMap);
		addAttributeName("Page", "ignoreMasterContainer", attributesMap);
		addAttributeName("Page", "landmark", attributesMap);
		addAttributeName("Page", "layout:attributeLayout", attributesMap);
		addAttributeName("Page", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("Page", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("Page", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("Page", "layout:cellLayout", attributesMap);
		addAttributeName("Page", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("Page", "layout:cellVisibilityConditionNegated", attributesMap);
		addAttributeName("Page", "layout:cellVisibilityConditionVariable", attributesMap);
		// layout:errorPage, layout:expirePage and layout:loginPage are registered for Page,
		// SiteView and WebModel, and are plain attributes in all three.
		addAttributeName("Page", "layout:errorPage", attributesMap);
		addAttributeName("Page", "layout:expirePage", attributesMap);
		{
			addAttributeName("Page", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("Page", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("Page", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("Page", "layout:fieldLayout", attributesMap);
			addAttributeName("Page", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("Page", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("Page", "layout:fieldVisibilityConditionVariable", attributesMap);
			addAttributeName("Page", "layout:frameLayout", attributesMap);
		}
		addAttributeName("Page", "layout:gridLayout", attributesMap);
		addAttributeName("Page", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("Page", "layout:gridVisibilityConditionNegated", attributesMap);
		addAttributeName("Page", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("Page", "layout:layoutManager", attributesMap);
		{
			addAttributeName("Page", "layout:linkDisableCondition", attributesMap);
			addAttributeName("Page", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("Page", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("Page", "layout:linkLayout", attributesMap);
			addAttributeName("Page", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("Page", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("Page", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("Page", "layout:loginPage", attributesMap);
		addAttributeName("Page", "layout:pageLayout", attributesMap);
		// layout:splitSubPages is registered only for Page.
		addAttributeName("Page", "layout:splitSubPages", attributesMap);
		addAttributeName("Page", "layout:style", attributesMap);
		addAttributeName("Page", "linkOrder", attributesMap);
		addAttributeName("Page", "linkVisibilityPolicy", attributesMap);
		addAttributeName("Page", "linkedResourceOrder", attributesMap);
		addAttributeName("Page", "localized", attributesMap);
		addAttributeName("Page", "name", attributesMap);
		addAttributeName("Page", "protected", attributesMap);
		addAttributeName("Page", "secure", attributesMap);
		addAttributeName("Page", "urlFragment", attributesMap);
		{
			addAttributeName("Page", "eventOrder", attributesMap);
			addAttributeName("Page", "layout:eventDisableCondition", attributesMap);
			addAttributeName("Page", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("Page", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("Page", "layout:eventLayout", attributesMap);
			addAttributeName("Page", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("Page", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("Page", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		// PatternConfiguration, PortDefinitionParameter, Property, ReferencedProject,
		// RunningProfile, SMTPServer and ServiceDataProvider have no ID-reference entries.
		addAttributeName("PatternConfiguration", "maxDecimal", attributesMap);
		addAttributeName("PatternConfiguration", "minDecimal", attributesMap);
		addAttributeName("PatternConfiguration", "minInteger", attributesMap);
		addAttributeName("PatternConfiguration", "name", attributesMap);
		addAttributeName("PatternConfiguration", "pattern", attributesMap);
		addAttributeName("PatternConfiguration", "type", attributesMap);
		addAttributeName("PatternConfiguration", "useNumberPattern", attributesMap);
		addAttributeName("PatternConfiguration", "useThousandSeparator", attributesMap);

		addAttributeName("PortDefinitionParameter", "name", attributesMap);
		addAttributeName("PortDefinitionParameter", "value", attributesMap);

		addAttributeName("Property", "name", attributesMap);
		addAttributeName("Property", "value", attributesMap);

		addAttributeName("ReferencedProject", "name", attributesMap);
		addAttributeName("ReferencedProject", "natureId", attributesMap);

		addAttributeName("RunningProfile", "name", attributesMap);

		addAttributeName("SMTPServer", "cryptedPassword", attributesMap);
		addAttributeName("SMTPServer", "defaultFrom", attributesMap);
		addAttributeName("SMTPServer", "jndiName", attributesMap);
		addAttributeName("SMTPServer", "name", attributesMap);
		addAttributeName("SMTPServer", "password", attributesMap);
		addAttributeName("SMTPServer", "port", attributesMap);
		addAttributeName("SMTPServer", "url", attributesMap);
		addAttributeName("SMTPServer", "username", attributesMap);

		addAttributeName("ServiceDataProvider", "name", attributesMap);
		addAttributeName("ServiceDataProvider", "type", attributesMap);

		// For ServicePort and ServiceView, runningProfiles is the only ID reference; secure and
		// the soap settings are plain.
		addAttributeName("ServicePort", "gr:hide", attributesMap);
		addAttributeName("ServicePort", "gr:x", attributesMap);
		addAttributeName("ServicePort", "gr:y", attributesMap);
		addAttributeName("ServicePort", "name", attributesMap);
		addAttributeName("ServicePort", "runningProfiles", attributesMap);
		addAttributeName("ServicePort", "secure", attributesMap);
		addAttributeName("ServicePort", "soapBindingStyle", attributesMap);
		addAttributeName("ServicePort", "soapVersion", attributesMap);

		addAttributeName("ServiceView", "name", attributesMap);
		addAttributeName("ServiceView", "runningProfiles", attributesMap);
		addAttributeName("ServiceView", "secure", attributesMap);
		addAttributeName("ServiceView", "soapBindingStyle", attributesMap);
		addAttributeName("ServiceView", "soapVersion", attributesMap);

		addAttributeName("SetContextEvent", "contextParameters", attributesMap);
		addAttributeName("SetContextEvent", "customURLName", attributesMap);
		addAttributeName("SetContextEvent", "gr:x", attributesMap);
		addAttributeName("SetContextEvent", "gr:y", attributesMap);
		addAttributeName("SetContextEvent", "landmark", attributesMap);
		addAttributeName("SetContextEvent", "name", attributesMap);
		addAttributeName("SetContextEvent", "protected", attributesMap);
		addAttributeName("SetContextEvent", "reset", attributesMap);
		addAttributeName("SetContextEvent", "secure", attributesMap);

		// SiteView's 22 ID-reference names are among these, together with bpm:, page and Layout
		// attributes that are plain.
		addAttributeName("SiteView", "bpm:adminView", attributesMap);
		addAttributeName("SiteView", "bpm:defaultControlView", attributesMap);
		addAttributeName("SiteView", "bpm:uuids", attributesMap);
		addAttributeName("SiteView", "customURLName", attributesMap);
		addAttributeName("SiteView", "home", attributesMap);
		addAttributeName("SiteView", "landmarks", attributesMap);
		addAttributeName("SiteView", "layout:attributeLayout", attributesMap);
		addAttributeName("SiteView", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("SiteView", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("SiteView", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("SiteView", "layout:cellLayout", attributesMap);
		addAttributeName("SiteView", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("SiteView", "layout:cellVisibilityConditionNegated", attributesMap);
		addAttributeName("SiteView", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("SiteView", "layout:errorPage", attributesMap);
		addAttributeName("SiteView", "layout:expirePage", attributesMap);
		{
			addAttributeName("SiteView", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("SiteView", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("SiteView", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("SiteView", "layout:fieldLayout", attributesMap);
			addAttributeName("SiteView", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("SiteView", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("SiteView", "layout:fieldVisibilityConditionVariable", attributesMap);
			addAttributeName("SiteView", "layout:frameLayout", attributesMap);
		}
		addAttributeName("SiteView", "layout:gridLayout", attributesMap);
		addAttributeName("SiteView", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("SiteView", "layout:gridVisibilityConditionNegated", attributesMap);
		addAttributeName("SiteView", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("SiteView", "layout:layoutManager", attributesMap);
		{
			addAttributeName("SiteView", "layout:linkDisableCondition", attributesMap);
			addAttributeName("SiteView", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("SiteView", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("SiteView", "layout:linkLayout", attributesMap);
			addAttributeName("SiteView", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("SiteView", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("SiteView", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("SiteView", "layout:loginPage", attributesMap);
		addAttributeName("SiteView", "layout:pageLayout", attributesMap);
		addAttributeName("SiteView", "layout:style", attributesMap);
		addAttributeName("SiteView", "linkVisibilityPolicy", attributesMap);
		addAttributeName("SiteView", "linkedResourceOrder", attributesMap);
		addAttributeName("SiteView", "localized", attributesMap);
		addAttributeName("SiteView", "name", attributesMap);
		addAttributeName("SiteView", "protected", attributesMap);
		addAttributeName("SiteView", "runningProfiles", attributesMap);
		addAttributeName("SiteView", "secure", attributesMap);
		{
			addAttributeName("SiteView", "layout:eventDisableCondition", attributesMap);
			addAttributeName("SiteView", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("SiteView", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("SiteView", "layout:eventLayout", attributesMap);
			addAttributeName("SiteView", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("SiteView", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("SiteView", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		// SubProject and SubType have no ID-reference entries. SubProject's default is plain here,
		// whereas default is an ID reference for Alternative and Area.
		addAttributeName("SubProject", "default", attributesMap);
		addAttributeName("SubProject", "name", attributesMap);
		addAttributeName("SubProject", "natureId", attributesMap);
		addAttributeName("SubProject", "projectId", attributesMap);

		addAttributeName("SubType", "name", attributesMap);
		addAttributeName("SubType", "type", attributesMap);

		addAttributeName("SuccessEvent", "definition", attributesMap);
		addAttributeName("SuccessEvent", "gr:pinned", attributesMap);
		addAttributeName("SuccessEvent", "gr:pos", attributesMap);
		addAttributeName("SuccessEvent", "gr:side", attributesMap);
		addAttributeName("SuccessEvent", "name", attributesMap);

		// SuccessFlow already registers codeRef here, so the later unchecked call for it changes
		// nothing.
		addAttributeName("SuccessFlow", "automaticCoupling", attributesMap);
		addAttributeName("SuccessFlow", "code", attributesMap);
		addAttributeName("SuccessFlow", "codeRef", attributesMap);
		addAttributeName("SuccessFlow", "customDescriptor", attributesMap);
		addAttributeName("SuccessFlow", "gr:bendpoints", attributesMap);
		addAttributeName("SuccessFlow", "name", attributesMap);
		addAttributeName("SuccessFlow", "to", attributesMap);

		addAttributeName("SuccessPortDefinition", "gr:x", attributesMap);
		addAttributeName("SuccessPortDefinition", "gr:y", attributesMap);
		addAttributeName("SuccessPortDefinition", "name", attributesMap);

		// TextValue and Trigger have no ID-reference entries.
		addAttributeName("TextValue", "name", attributesMap);

		addAttributeName("Trigger", "cronExpression", attributesMap);
		addAttributeName("Trigger", "day", attributesMap);
		addAttributeName("Trigger", "dayOfWeek", attributesMap);
		addAttributeName("Trigger", "hours", attributesMap);
		addAttributeName("Trigger", "minutes", attributesMap);
		addAttributeName("Trigger", "month", attributesMap);
		addAttributeName("Trigger", "name", attributesMap);
		addAttributeName("Trigger", "schedulePolicy", attributesMap);
		addAttributeName("Trigger", "seconds", attributesMap);
		addAttributeName("Trigger", "syncExec", attributesMap);
		addAttributeName("Trigger", "year", attributesMap);

		// componentId is the only ID reference of both ComponentComputation and Variable.
		addAttributeName("ComponentComputation", "mode", attributesMap);
		addAttributeName("ComponentComputation", "name", attributesMap);
		addAttributeName("ComponentComputation", "componentId", attributesMap);

		addAttributeName("Variable", "name", attributesMap);
		addAttributeName("Variable", "parameter", attributesMap);
		addAttributeName("Variable", "type", attributesMap);
		addAttributeName("Variable", "componentId", attributesMap);
		addAttributeName("Variable", "value", attributesMap);

		// enableURLFragments and urlFragment are plain for WebModel. layout:inheritParameters is
		// registered for no other tag.
		addAttributeName("WebModel", "defaultLocale", attributesMap);
		addAttributeName("WebModel", "enableURLFragments", attributesMap);
		addAttributeName("WebModel", "homeSiteView", attributesMap);
		addAttributeName("WebModel", "layout:attributeLayout", attributesMap);
		addAttributeName("WebModel", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("WebModel", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("WebModel", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("WebModel", "layout:cellLayout", attributesMap);
		addAttributeName("WebModel", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("WebModel", "layout:cellVisibilityConditionNegated", attributesMap);
		addAttributeName("WebModel", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("WebModel", "layout:errorPage", attributesMap);
		addAttributeName("WebModel", "layout:expirePage", attributesMap);
		{
			addAttributeName("WebModel", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("WebModel", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("WebModel", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("WebModel", "layout:fieldLayout", attributesMap);
			addAttributeName("WebModel", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("WebModel", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("WebModel", "layout:fieldVisibilityConditionVariable", attributesMap);
			addAttributeName("WebModel", "layout:frameLayout", attributesMap);
		}
		addAttributeName("WebModel", "layout:gridLayout", attributesMap);
		addAttributeName("WebModel", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("WebModel", "layout:gridVisibilityConditionNegated", attributesMap);
		addAttributeName("WebModel", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("WebModel", "layout:inheritParameters", attributesMap);
		addAttributeName("WebModel", "layout:layoutManager", attributesMap);
		{
			addAttributeName("WebModel", "layout:linkDisableCondition", attributesMap);
			addAttributeName("WebModel", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("WebModel", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("WebModel", "layout:linkLayout", attributesMap);
			addAttributeName("WebModel", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("WebModel", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("WebModel", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("WebModel", "layout:loginPage", attributesMap);
		addAttributeName("WebModel", "layout:pageLayout", attributesMap);
		addAttributeName("WebModel", "layout:style", attributesMap);
		addAttributeName("WebModel", "linkedResourceOrder", attributesMap);
		addAttributeName("WebModel", "name", attributesMap);
		addAttributeName("WebModel", "urlFragment", attributesMap);
		{
			addAttributeName("WebModel", "layout:eventDisableCondition", attributesMap);
			addAttributeName("WebModel", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("WebModel", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("WebModel", "layout:eventLayout", attributesMap);
			addAttributeName("WebModel", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("WebModel", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("WebModel", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		// Of these WebProject names, bpm:smtpServer, db:jobDatabase, runningProfile and
		// runningProfiles are the ID references.
		addAttributeName("WebProject", "adminArea", attributesMap);
		addAttributeName("WebProject", "adminCryptedPassword", attributesMap);
		addAttributeName("WebProject", "adminPassword", attributesMap);
		addAttributeName("WebProject", "adminPath", attributesMap);
		addAttributeName("WebProject", "adminUser", attributesMap);
		addAttributeName("WebProject", "blobDigestAlgorithm", attributesMap);
		addAttributeName("WebProject", "blobDigestId", attributesMap);
		addAttributeName("WebProject", "blobDigestProviderClass", attributesMap);
		addAttributeName("WebProject", "blobDigestType", attributesMap);
		addAttributeName("WebProject", "blobDigestWithSessionId", attributesMap);
		addAttributeName("WebProject", "bpm:bpmBased", attributesMap);
		addAttributeName("WebProject", "bpm:clusteredDeploy", attributesMap);
		addAttributeName("WebProject", "bpm:enableRESTServices", attributesMap);
		addAttributeName("WebProject", "bpm:enableSOAPServices", attributesMap);
		addAttributeName("WebProject", "bpm:localizedModel", attributesMap);
		addAttributeName("WebProject", "bpm:project", attributesMap);
		addAttributeName("WebProject", "bpm:protectRESTServices", attributesMap);
		addAttributeName("WebProject", "bpm:protectSOAPServices", attributesMap);
		addAttributeName("WebProject", "bpm:secureRESTServices", attributesMap);
		addAttributeName("WebProject", "bpm:secureSOAPServices", attributesMap);
		addAttributeName("WebProject", "bpm:smtpServer", attributesMap);
		addAttributeName("WebProject", "bundleStoreType", attributesMap);
		addAttributeName("WebProject", "db:bundleRefreshTimeout", attributesMap);
		addAttributeName("WebProject", "db:clusteredJobStore", attributesMap);
		addAttributeName("WebProject", "db:jobDatabase", attributesMap);
		addAttributeName("WebProject", "db:jobSchema", attributesMap);
		addAttributeName("WebProject", "db:jobTablePrefix", attributesMap);
		addAttributeName("WebProject", "defaultApplicationEncoding", attributesMap);
		addAttributeName("WebProject", "defaultCookieTimeout", attributesMap);
		addAttributeName("WebProject", "defaultServerEncoding", attributesMap);
		addAttributeName("WebProject", "digestAlgorithm", attributesMap);
		addAttributeName("WebProject", "digestId", attributesMap);
		addAttributeName("WebProject", "digestProviderClass", attributesMap);
		addAttributeName("WebProject", "digestType", attributesMap);
		addAttributeName("WebProject", "digestWithSessionId", attributesMap);
		addAttributeName("WebProject", "enableBrowserIntegration", attributesMap);
		addAttributeName("WebProject", "enableInspectElements", attributesMap);
		addAttributeName("WebProject", "enableProjectDependencies", attributesMap);
		addAttributeName("WebProject", "enterpriseProject", attributesMap);
		addAttributeName("WebProject", "firstLevelAreaKeywords", attributesMap);
		addAttributeName("WebProject", "httpPort", attributesMap);
		addAttributeName("WebProject", "httpsPort", attributesMap);
		addAttributeName("WebProject", "includeAreaKeywords", attributesMap);
		addAttributeName("WebProject", "includePageKeywords", attributesMap);
		addAttributeName("WebProject", "includeSiteViewKeywords", attributesMap);
		addAttributeName("WebProject", "jobGroupName", attributesMap);
		addAttributeName("WebProject", "jobStoreType", attributesMap);
		addAttributeName("WebProject", "localDeploy", attributesMap);
		addAttributeName("WebProject", "maxUploadFileSize", attributesMap);
		addAttributeName("WebProject", "moduleDomainName", attributesMap);
		addAttributeName("WebProject", "name", attributesMap);
		addAttributeName("WebProject", "outputPath", attributesMap);
		addAttributeName("WebProject", "protectBLOB", attributesMap);
		addAttributeName("WebProject", "protectURL", attributesMap);
		addAttributeName("WebProject", "resourceServletPath", attributesMap);
		addAttributeName("WebProject", "runningProfile", attributesMap);
		addAttributeName("WebProject", "runningProfiles", attributesMap);
		addAttributeName("WebProject", "serverName", attributesMap);
		addAttributeName("WebProject", "sessionTimeout", attributesMap);
		addAttributeName("WebProject", "strictModuleAccess", attributesMap);
		addAttributeName("WebProject", "threadPoolSize", attributesMap);
		addAttributeName("WebProject", "useAbsoluteURL", attributesMap);
		addAttributeName("WebProject", "useDefaultURLEncoding", attributesMap);
		addAttributeName("WebProject", "wsEnableRestSummaryPage", attributesMap);
		addAttributeName("WebProject", "wsSoapBindingStyle", attributesMap);
		addAttributeName("WebProject", "wsSoapVersion", attributesMap);
		addAttributeName("WebProject", "wsTnsUri", attributesMap);

		// WebServiceProvider, XsdProvider and XsdResource have no ID-reference entries.
		addAttributeName("WebServiceProvider", "name", attributesMap);
		addAttributeName("WebServiceProvider", "wsdlFile", attributesMap);
		addAttributeName("WebServiceProvider", "wsdlURL", attributesMap);

		addAttributeName("XsdProvider", "name", attributesMap);

		addAttributeName("XsdResource", "file", attributesMap);
		addAttributeName("XsdResource", "name", attributesMap);
		addAttributeName("XsdResource", "resourceType", attributesMap);
		addAttributeName("XsdResource", "uri", attributesMap);

		// The tag key db:Database differs by case from the attribute name db:database used on
		// Association, Attribute and Class. Keys and names are compared exactly, so the two never
		// match. db:Database has no ID-reference entry.
		addAttributeName("db:Database", "connectionCount", attributesMap);
		addAttributeName("db:Database", "connectionProvider", attributesMap);
		addAttributeName("db:Database", "cryptedPassword", attributesMap);
		addAttributeName("db:Database", "disableViewExportSuffix", attributesMap);
		addAttributeName("db:Database", "ignoreSchema", attributesMap);
		addAttributeName("db:Database", "isolation", attributesMap);
		addAttributeName("db:Database", "jndiName", attributesMap);
		addAttributeName("db:Database", "name", attributesMap);
		addAttributeName("db:Database", "password", attributesMap);
		addAttributeName("db:Database", "readIndexes", attributesMap);
		addAttributeName("db:Database", "readProcedures", attributesMap);
		addAttributeName("db:Database", "runtimeCryptedPassword", attributesMap);
		addAttributeName("db:Database", "runtimePassword", attributesMap);
		addAttributeName("db:Database", "runtimeType", attributesMap);
		addAttributeName("db:Database", "runtimeURL", attributesMap);
		addAttributeName("db:Database", "runtimeUsername", attributesMap);
		addAttributeName("db:Database", "schema", attributesMap);
		addAttributeName("db:Database", "schemaRegex", attributesMap);
		addAttributeName("db:Database", "showSQL", attributesMap);
		addAttributeName("db:Database", "tableExportPrefix", attributesMap);
		addAttributeName("db:Database", "tableRegex", attributesMap);
		addAttributeName("db:Database", "type", attributesMap);
		addAttributeName("db:Database", "url", attributesMap);
		addAttributeName("db:Database", "username", attributesMap);
		addAttributeName("db:Database", "validateConnection", attributesMap);
		addAttributeName("db:Database", "validationQuery", attributesMap);
		addAttributeName("db:Database", "viewExportPrefix", attributesMap);

		addAttributeName("db:JoinColumn", "attribute", attributesMap);
		addAttributeName("db:JoinColumn", "name", attributesMap);

		// For layout:Attribute, the attribute-family condition names and componentId are ID
		// references; attribute, label, mode and styleClass are plain.
		addAttributeName("layout:Attribute", "attribute", attributesMap);
		addAttributeName("layout:Attribute", "label", attributesMap);
		addAttributeName("layout:Attribute", "layout:attributeLayout", attributesMap);
		addAttributeName("layout:Attribute", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:Attribute", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Attribute", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Attribute", "layout:style", attributesMap);
		addAttributeName("layout:Attribute", "mode", attributesMap);
		addAttributeName("layout:Attribute", "name", attributesMap);
		addAttributeName("layout:Attribute", "styleClass", attributesMap);
		addAttributeName("layout:Attribute", "componentId", attributesMap);

		// For layout:Cell, the 18 condition names are ID references; align, colspan, padding,
		// rowspan, valign, width and the Layout names are plain.
		addAttributeName("layout:Cell", "align", attributesMap);
		addAttributeName("layout:Cell", "colspan", attributesMap);
		addAttributeName("layout:Cell", "cssStyle", attributesMap);
		addAttributeName("layout:Cell", "height", attributesMap);
		addAttributeName("layout:Cell", "label", attributesMap);
		addAttributeName("layout:Cell", "layout:attributeLayout", attributesMap);
		addAttributeName("layout:Cell", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Cell", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Cell", "layout:cellLayout", attributesMap);
		addAttributeName("layout:Cell", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:cellVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Cell", "layout:cellVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("layout:Cell", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("layout:Cell", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("layout:Cell", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("layout:Cell", "layout:fieldLayout", attributesMap);
			addAttributeName("layout:Cell", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("layout:Cell", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Cell", "layout:fieldVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Cell", "layout:frameLayout", attributesMap);
		addAttributeName("layout:Cell", "layout:gridLayout", attributesMap);
		addAttributeName("layout:Cell", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("layout:Cell", "layout:gridVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Cell", "layout:gridVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("layout:Cell", "layout:linkDisableCondition", attributesMap);
			addAttributeName("layout:Cell", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("layout:Cell", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("layout:Cell", "layout:linkLayout", attributesMap);
			addAttributeName("layout:Cell", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("layout:Cell", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Cell", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Cell", "layout:style", attributesMap);
		addAttributeName("layout:Cell", "name", attributesMap);
		addAttributeName("layout:Cell", "padding", attributesMap);
		addAttributeName("layout:Cell", "rowspan", attributesMap);
		addAttributeName("layout:Cell", "valign", attributesMap);
		addAttributeName("layout:Cell", "width", attributesMap);
		{
			addAttributeName("layout:Cell", "layout:eventDisableCondition", attributesMap);
			addAttributeName("layout:Cell", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("layout:Cell", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("layout:Cell", "layout:eventLayout", attributesMap);
			addAttributeName("layout:Cell", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("layout:Cell", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Cell", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		// The four Conditional Layout tags have no ID-reference entries. The ten Conditional
		// visibility and disable tags do: their condition and conditionVariable are ID references.
		addAttributeName("layout:ConditionalAttributeLayout", "attributeLayout", attributesMap);
		addAttributeName("layout:ConditionalAttributeLayout", "name", attributesMap);

		addAttributeName("layout:ConditionalAttributeVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalAttributeVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalAttributeVisibility", "name", attributesMap);

		addAttributeName("layout:ConditionalCellVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalCellVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalCellVisibility", "name", attributesMap);

		addAttributeName("layout:ConditionalFieldDisable", "condition", attributesMap);
		addAttributeName("layout:ConditionalFieldDisable", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalFieldDisable", "name", attributesMap);

		addAttributeName("layout:ConditionalFieldLayout", "fieldLayout", attributesMap);
		addAttributeName("layout:ConditionalFieldLayout", "name", attributesMap);

		addAttributeName("layout:ConditionalFieldVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalFieldVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalFieldVisibility", "name", attributesMap);

		addAttributeName("layout:ConditionalGridVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalGridVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalGridVisibility", "name", attributesMap);

		addAttributeName("layout:ConditionalLinkDisable", "condition", attributesMap);
		addAttributeName("layout:ConditionalLinkDisable", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalLinkDisable", "name", attributesMap);

		addAttributeName("layout:ConditionalLinkLayout", "linkLayout", attributesMap);
		addAttributeName("layout:ConditionalLinkLayout", "name", attributesMap);

		addAttributeName("layout:ConditionalLinkVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalLinkVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalLinkVisibility", "name", attributesMap);

		addAttributeName("layout:ConditionalEventDisable", "condition", attributesMap);
		addAttributeName("layout:ConditionalEventDisable", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalEventDisable", "name", attributesMap);

		addAttributeName("layout:ConditionalEventLayout", "eventLayout", attributesMap);
		addAttributeName("layout:ConditionalEventLayout", "name", attributesMap);

		addAttributeName("layout:ConditionalEventVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalEventVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalEventVisibility", "name", attributesMap);

		addAttributeName("layout:ConditionalComponentVisibility", "condition", attributesMap);
		addAttributeName("layout:ConditionalComponentVisibility", "conditionVariable", attributesMap);
		addAttributeName("layout:ConditionalComponentVisibility", "name", attributesMap);

		// layout:CustomLocation has the same condition families as layout:Cell, split into smaller
		// brace blocks with no run-time effect.
		addAttributeName("layout:CustomLocation", "align", attributesMap);
		addAttributeName("layout:CustomLocation", "cssStyle", attributesMap);
		addAttributeName("layout:CustomLocation", "height", attributesMap);
		addAttributeName("layout:CustomLocation", "label", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:attributeLayout", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:cellLayout", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:cellVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:cellVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("layout:CustomLocation", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:fieldDisableConditionVariable", attributesMap);
		}
		addAttributeName("layout:CustomLocation", "layout:fieldLayout", attributesMap);
		{
			addAttributeName("layout:CustomLocation", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:fieldVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:CustomLocation", "layout:frameLayout", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:gridLayout", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:gridVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:CustomLocation", "layout:gridVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("layout:CustomLocation", "layout:linkDisableCondition", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:linkDisableConditionVariable", attributesMap);
		}
		addAttributeName("layout:CustomLocation", "layout:linkLayout", attributesMap);
		{
			addAttributeName("layout:CustomLocation", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:CustomLocation", "layout:style", attributesMap);
		addAttributeName("layout:CustomLocation", "name", attributesMap);
		addAttributeName("layout:CustomLocation", "padding", attributesMap);
		addAttributeName("layout:CustomLocation", "valign", attributesMap);
		addAttributeName("layout:CustomLocation", "width", attributesMap);
		{
			addAttributeName("layout:CustomLocation", "layout:eventDisableCondition", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:eventLayout", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:CustomLocation", "layout:eventVisibilityConditionVariable", attributesMap);
		}

		// For layout:Field, the four field condition names and componentId are the ID references;
		// field, label, mode and styleClass are plain.
		addAttributeName("layout:Field", "field", attributesMap);
		addAttributeName("layout:Field", "label", attributesMap);
		{
			addAttributeName("layout:Field", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("layout:Field", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("layout:Field", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("layout:Field", "layout:fieldLayout", attributesMap);
			addAttributeName("layout:Field", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("layout:Field", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Field", "layout:fieldVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Field", "layout:style", attributesMap);
		addAttributeName("layout:Field", "mode", attributesMap);
		addAttributeName("layout:Field", "name", attributesMap);
		addAttributeName("layout:Field", "styleClass", attributesMap);
		addAttributeName("layout:Field", "componentId", attributesMap);

		// containerType and spacing are registered only for layout:Grid.
		addAttributeName("layout:Grid", "align", attributesMap);
		addAttributeName("layout:Grid", "containerType", attributesMap);
		addAttributeName("layout:Grid", "cssStyle", attributesMap);
		addAttributeName("layout:Grid", "height", attributesMap);
		addAttributeName("layout:Grid", "label", attributesMap);
		addAttributeName("layout:Grid", "layout:attributeLayout", attributesMap);
		addAttributeName("layout:Grid", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Grid", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Grid", "layout:cellLayout", attributesMap);
		addAttributeName("layout:Grid", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:cellVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Grid", "layout:cellVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("layout:Grid", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("layout:Grid", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("layout:Grid", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("layout:Grid", "layout:fieldLayout", attributesMap);
			addAttributeName("layout:Grid", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("layout:Grid", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Grid", "layout:fieldVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Grid", "layout:frameLayout", attributesMap);
		addAttributeName("layout:Grid", "layout:gridLayout", attributesMap);
		addAttributeName("layout:Grid", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("layout:Grid", "layout:gridVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Grid", "layout:gridVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("layout:Grid", "layout:linkDisableCondition", attributesMap);
			addAttributeName("layout:Grid", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("layout:Grid", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("layout:Grid", "layout:linkLayout", attributesMap);
			addAttributeName("layout:Grid", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("layout:Grid", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Grid", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Grid", "layout:style", attributesMap);
		addAttributeName("layout:Grid", "name", attributesMap);
		addAttributeName("layout:Grid", "padding", attributesMap);
		addAttributeName("layout:Grid", "spacing", attributesMap);
		addAttributeName("layout:Grid", "width", attributesMap);
		{
			addAttributeName("layout:Grid", "layout:eventDisableCondition", attributesMap);
			addAttributeName("layout:Grid", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("layout:Grid", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("layout:Grid", "layout:eventLayout", attributesMap);
			addAttributeName("layout:Grid", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("layout:Grid", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Grid", "layout:eventVisibilityConditionVariable", attributesMap);
		}

		// layout:LayoutParameter has no ID-reference entry.
		addAttributeName("layout:LayoutParameter", "name", attributesMap);
		addAttributeName("layout:LayoutParameter", "type", attributesMap);
		addAttributeName("layout:LayoutParameter", "value", attributesMap);

		// For layout:Link, the link attribute itself is plain, while the link and event condition
		// names and componentId are ID references.
		addAttributeName("layout:Link", "label", attributesMap);
		{
			addAttributeName("layout:Link", "layout:linkDisableCondition", attributesMap);
			addAttributeName("layout:Link", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("layout:Link", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("layout:Link", "layout:linkLayout", attributesMap);
			addAttributeName("layout:Link", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("layout:Link", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Link", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Link", "layout:style", attributesMap);
		addAttributeName("layout:Link", "link", attributesMap);
		addAttributeName("layout:Link", "mode", attributesMap);
		addAttributeName("layout:Link", "name", attributesMap);
		addAttributeName("layout:Link", "styleClass", attributesMap);
		addAttributeName("layout:Link", "componentId", attributesMap);
		{
			addAttributeName("layout:Link", "layout:eventDisableCondition", attributesMap);
			addAttributeName("layout:Link", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("layout:Link", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("layout:Link", "layout:eventLayout", attributesMap);
			addAttributeName("layout:Link", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("layout:Link", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Link", "layout:eventVisibilityConditionVariable", attributesMap);
		}

		// event and eventType are plain for layout:Event; its ID references are the same nine
		// names as layout:Link's.
		addAttributeName("layout:Event", "label", attributesMap);
		{
			addAttributeName("layout:Event", "layout:eventDisableCondition", attributesMap);
			addAttributeName("layout:Event", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("layout:Event", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("layout:Event", "layout:eventLayout", attributesMap);
			addAttributeName("layout:Event", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("layout:Event", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Event", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Event", "layout:style", attributesMap);
		addAttributeName("layout:Event", "event", attributesMap);
		addAttributeName("layout:Event", "mode", attributesMap);
		addAttributeName("layout:Event", "name", attributesMap);
		addAttributeName("layout:Event", "styleClass", attributesMap);
		addAttributeName("layout:Event", "componentId", attributesMap);
		addAttributeName("layout:Event", "eventType", attributesMap);
		{
			addAttributeName("layout:Event", "layout:linkDisableCondition", attributesMap);
			addAttributeName("layout:Event", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("layout:Event", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("layout:Event", "layout:linkLayout", attributesMap);
			addAttributeName("layout:Event", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("layout:Event", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Event", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		// For layout:Module, moduleId and the 18 condition names are ID references.
		addAttributeName("layout:Module", "label", attributesMap);
		addAttributeName("layout:Module", "layout:attributeLayout", attributesMap);
		addAttributeName("layout:Module", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:Module", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Module", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:Module", "layout:cellLayout", attributesMap);
		addAttributeName("layout:Module", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("layout:Module", "layout:cellVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Module", "layout:cellVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("layout:Module", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("layout:Module", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("layout:Module", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("layout:Module", "layout:fieldLayout", attributesMap);
			addAttributeName("layout:Module", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("layout:Module", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Module", "layout:fieldVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Module", "layout:frameLayout", attributesMap);
		addAttributeName("layout:Module", "layout:gridLayout", attributesMap);
		addAttributeName("layout:Module", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("layout:Module", "layout:gridVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Module", "layout:gridVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("layout:Module", "layout:linkDisableCondition", attributesMap);
			addAttributeName("layout:Module", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("layout:Module", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("layout:Module", "layout:linkLayout", attributesMap);
			addAttributeName("layout:Module", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("layout:Module", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Module", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Module", "layout:style", attributesMap);
		addAttributeName("layout:Module", "moduleId", attributesMap);
		addAttributeName("layout:Module", "name", attributesMap);
		addAttributeName("layout:Module", "styleClass", attributesMap);
		{
			addAttributeName("layout:Module", "layout:eventDisableCondition", attributesMap);
			addAttributeName("layout:Module", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("layout:Module", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("layout:Module", "layout:eventLayout", attributesMap);
			addAttributeName("layout:Module", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("layout:Module", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Module", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		// layout:Row carries only name and has no ID-reference entry.
		addAttributeName("layout:Row", "name", attributesMap);

		// layout:SubPage has condition names but no Layout attributes; pageId is its other ID
		// reference.
		addAttributeName("layout:SubPage", "label", attributesMap);
		addAttributeName("layout:SubPage", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:SubPage", "layout:attributeVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:cellVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:cellVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:SubPage", "layout:cellVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:fieldDisableCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:fieldDisableConditionNegated", attributesMap);
		addAttributeName("layout:SubPage", "layout:fieldDisableConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:fieldVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:fieldVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:SubPage", "layout:fieldVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:gridVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:gridVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:SubPage", "layout:gridVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:linkDisableCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:linkDisableConditionNegated", attributesMap);
		addAttributeName("layout:SubPage", "layout:linkDisableConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "layout:linkVisibilityCondition", attributesMap);
		addAttributeName("layout:SubPage", "layout:linkVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:SubPage", "layout:linkVisibilityConditionVariable", attributesMap);
		addAttributeName("layout:SubPage", "name", attributesMap);
		addAttributeName("layout:SubPage", "pageId", attributesMap);
		{
			addAttributeName("layout:SubPage", "layout:eventDisableCondition", attributesMap);
			addAttributeName("layout:SubPage", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("layout:SubPage", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("layout:SubPage", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("layout:SubPage", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:SubPage", "layout:eventVisibilityConditionVariable", attributesMap);
		}

		// The manual ordering names and layout:componentLayout are plain. layout:Component's 17
		// ID-reference names are the attribute, field, link, component and event condition names
		// plus componentId.
		addAttributeName("layout:Component", "label", attributesMap);
		addAttributeName("layout:Component", "layout:attributeLayout", attributesMap);
		addAttributeName("layout:Component", "layout:attributeVisibilityCondition", attributesMap);
		addAttributeName("layout:Component", "layout:attributeVisibilityConditionNegated", attributesMap);
		addAttributeName("layout:Component", "layout:attributeVisibilityConditionVariable", attributesMap);
		{
			addAttributeName("layout:Component", "layout:fieldDisableCondition", attributesMap);
			addAttributeName("layout:Component", "layout:fieldDisableConditionNegated", attributesMap);
			addAttributeName("layout:Component", "layout:fieldDisableConditionVariable", attributesMap);
			addAttributeName("layout:Component", "layout:fieldLayout", attributesMap);
			addAttributeName("layout:Component", "layout:fieldVisibilityCondition", attributesMap);
			addAttributeName("layout:Component", "layout:fieldVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Component", "layout:fieldVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Component", "layout:frameLayout", attributesMap);
		{
			addAttributeName("layout:Component", "layout:linkDisableCondition", attributesMap);
			addAttributeName("layout:Component", "layout:linkDisableConditionNegated", attributesMap);
			addAttributeName("layout:Component", "layout:linkDisableConditionVariable", attributesMap);
			addAttributeName("layout:Component", "layout:linkLayout", attributesMap);
			addAttributeName("layout:Component", "layout:linkVisibilityCondition", attributesMap);
			addAttributeName("layout:Component", "layout:linkVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Component", "layout:linkVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Component", "layout:style", attributesMap);
		{
			// Only layout:Component registers the component family, with componentLayout and the
			// Negated name beside the two names that are ID references.
			addAttributeName("layout:Component", "layout:componentLayout", attributesMap);
			addAttributeName("layout:Component", "layout:componentVisibilityCondition", attributesMap);
			addAttributeName("layout:Component", "layout:componentVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Component", "layout:componentVisibilityConditionVariable", attributesMap);
		}
		addAttributeName("layout:Component", "manualAttributeOrder", attributesMap);
		addAttributeName("layout:Component", "manualAttributes", attributesMap);
		addAttributeName("layout:Component", "manualFieldOrder", attributesMap);
		addAttributeName("layout:Component", "manualFields", attributesMap);
		addAttributeName("layout:Component", "manualLinkOrder", attributesMap);
		addAttributeName("layout:Component", "manualLinks", attributesMap);
		{
			addAttributeName("layout:Component", "manualEventOrder", attributesMap);
			addAttributeName("layout:Component", "manualEvents", attributesMap);
		}
		addAttributeName("layout:Component", "name", attributesMap);
		addAttributeName("layout:Component", "styleClass", attributesMap);
		addAttributeName("layout:Component", "componentId", attributesMap);
		{
			addAttributeName("layout:Component", "layout:eventDisableCondition", attributesMap);
			addAttributeName("layout:Component", "layout:eventDisableConditionNegated", attributesMap);
			addAttributeName("layout:Component", "layout:eventDisableConditionVariable", attributesMap);
			addAttributeName("layout:Component", "layout:eventLayout", attributesMap);
			addAttributeName("layout:Component", "layout:eventVisibilityCondition", attributesMap);
			addAttributeName("layout:Component", "layout:eventVisibilityConditionNegated", attributesMap);
			addAttributeName("layout:Component", "layout:eventVisibilityConditionVariable", attributesMap);
		}
		// layout:ComponentConfiguration holds only Layout, style, name and componentType names and
		// has no ID-reference entry.
		addAttributeName("layout:ComponentConfiguration", "layout:attributeLayout", attributesMap);
		addAttributeName("layout:ComponentConfiguration", "layout:fieldLayout", attributesMap);
		addAttributeName("layout:ComponentConfiguration", "layout:frameLayout", attributesMap);
		addAttributeName("layout:ComponentConfiguration", "layout:linkLayout", attributesMap);
		addAttributeName("layout:ComponentConfiguration", "layout:eventLayout", attributesMap);
		addAttributeName("layout:ComponentConfiguration", "layout:style", attributesMap);
		addAttributeName("layout:ComponentConfiguration", "name", attributesMap);
		addAttributeName("layout:ComponentConfiguration", "componentType", attributesMap);

	}

	/**
	 * Passes WEB_OLD to the base class. fillInfosMap uses the same project type to look up unit
	 * projects and validation rules.
	 */
	public WebML2IFMLModelInfoProvider() {
		super(ComponentsProjectType.WEB_OLD);
	}

	/**
	 * Fills infosMap_out, keyed by qualified tag, in three steps: the static ID-reference table,
	 * then the WEB_OLD component types and validation rules, then the reserved-key attributes. The
	 * reserved-key loops run after every addSpecialAttributes call that received the configurator,
	 * so any tags those calls record in it are covered.
	 */
	@Override
	protected void fillInfosMap(Map<String, Multimap<String, Object>> infosMap_out, FillerConfigurator fillerConfigurator) {
		// Checked only when the JVM runs with assertions enabled.
		assert infosMap_out != null;
		// The argument is replaced by a fresh configurator, so the caller's instance is never
		// passed on. The tag lists read at the end come only from calls made in this method.
		fillerConfigurator = new FillerConfigurator();
		// Keys are visited in HashMap iteration order, so the order of the putSpecialAttribute
		// calls is not fixed.
		Set<String> keys = ID_REFS_ATTRIBUTES_BY_ELEMENT_TAG.keySet();
		for (String qTagName : keys) {
			// Reserved keys are skipped here because their attributes go to the tags the
			// configurator reports, not to a tag spelled like the key.
			if (RESERVED_KEYS.contains(qTagName)) {
				continue;
			}
			Collection<String> idRefsAttributes = ID_REFS_ATTRIBUTES_BY_ELEMENT_TAG.get(qTagName);
			for (String qAttributeName : idRefsAttributes) {
				// Every ordinary tag, including __AutomaticFlow__, gets one call per attribute:
				// for example, two for DataFlow (to, codeRef) and 21 for Area.
				putSpecialAttribute(infosMap_out, qTagName, qAttributeName, GENERIC_IDREF);
			}
		}
		// getUnitProjects is called with null, and the top plugin types of each returned project
		// are then filtered.
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel(ComponentsProjectType.WEB_OLD).getUnitProjects(null)) {
			for (ITopPluginType type : unitProject.getTopPluginTypes()) {
				// Only component types are passed on; any other top plugin type is ignored here.
				if (type instanceof IComponentType) {
					addSpecialAttributes(infosMap_out, (IComponentType) type, fillerConfigurator);
				}
			}
		}
		/*
		 * Validation rules are not component types, so they are handled
		 * separately.
		 */
		for (IValidationRule vRule : ComponentsCore.getDefault().getValidationRules(ComponentsProjectType.WEB_OLD)) {
			// Each rule goes through the same configurator as the component types, before that
			// configurator's tag lists are read below.
			addSpecialAttributes(infosMap_out, vRule, fillerConfigurator);
		}
		/*
		 * The ID reference attributes registered under the reserved keys are
		 * applied to the tags collected by the filler configurator
		 */
		{
			// Each view-component tag receives the eight VIEW_COMPONENT_KEY attributes, such as
			// ajaxDragLink and eventOrder.
			for (String qTagName : fillerConfigurator.getViewComponentTags()) {
				// The lookup repeats for each tag but returns the same unmodifiable set every
				// time.
				Collection<String> attributes = ID_REFS_ATTRIBUTES_BY_ELEMENT_TAG.get(VIEW_COMPONENT_KEY);
				for (String qAttributeName : attributes) {
					putSpecialAttribute(infosMap_out, qTagName, qAttributeName, GENERIC_IDREF);
				}
			}
		}
		{
			// The OPERATION_KEY entry is the empty placeholder, so the inner loop runs zero times.
			// The placeholder keeps get from returning null here.
			for (String qTagName : fillerConfigurator.getOperationTags()) {
				Collection<String> attributes = ID_REFS_ATTRIBUTES_BY_ELEMENT_TAG.get(OPERATION_KEY);
				for (String qAttributeName : attributes) {
					putSpecialAttribute(infosMap_out, qTagName, qAttributeName, GENERIC_IDREF);
				}
			}
		}
		{
			// Each sub-unit tag receives the six SUB_UNIT_KEY attributes, such as ajaxEventLink
			// and ajaxUploadPage.
			for (String qTagName : fillerConfigurator.getSubUnitTags()) {
				Collection<String> attributes = ID_REFS_ATTRIBUTES_BY_ELEMENT_TAG.get(SUB_UNIT_KEY);
				for (String qAttributeName : attributes) {
					putSpecialAttribute(infosMap_out, qTagName, qAttributeName, GENERIC_IDREF);
				}
			}
		}
		{
			// The VALIDATION_RULE_KEY entry is an empty placeholder, so no calls result for
			// validation-rule tags.
			for (String qTagName : fillerConfigurator.getValidationRuleTags()) {
				Collection<String> attributes = ID_REFS_ATTRIBUTES_BY_ELEMENT_TAG.get(VALIDATION_RULE_KEY);
				for (String qAttributeName : attributes) {
					putSpecialAttribute(infosMap_out, qTagName, qAttributeName, GENERIC_IDREF);
				}
			}
		}
		{
			// Likewise empty for VALIDATION_SUB_ELEMENT_KEY, so validation sub-element tags
			// receive no ID-reference entries here.
			for (String qTagName : fillerConfigurator.getValidationSubElementTags()) {
				Collection<String> attributes = ID_REFS_ATTRIBUTES_BY_ELEMENT_TAG.get(VALIDATION_SUB_ELEMENT_KEY);
				for (String qAttributeName : attributes) {
					putSpecialAttribute(infosMap_out, qTagName, qAttributeName, GENERIC_IDREF);
				}
			}
		}
	}
}
