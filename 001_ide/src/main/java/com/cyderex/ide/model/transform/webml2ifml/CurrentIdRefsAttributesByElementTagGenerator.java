/*
 * Builds, from the clipboard handlers registered for the "webml" model, two tables of attribute
 * names per element tag and prints them to standard error as Java source for two methods,
 * fillIdRefsAttributes and fillAvailableAttributes. The only entry point is
 * sysoutCurrentAttributesMap, which fills both multimaps through fillMap and then hands them to
 * printOutMap; nothing is kept between calls. Tags come from the model factory, with five fixed
 * sentinel keys used for element types the factory gives no name for, and the printer turns those
 * keys into constant names.
 */
package com.cyderex.ide.model.transform.webml2ifml;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.operations.IClipboardLayoutDirtyIdRefsAttributeDescriptor;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IViewComponent;

import java.util.List;
import java.util.Map;

@Deprecated
final class CurrentIdRefsAttributesByElementTagGenerator {

	/**
	 * Handlers keyed by the public element interface they copy; the map is read once at class load
	 * and fillMap visits every entry.
	 */
	private static final Map<Class<? extends IMFElement>, IMFClipboardHandler> CLIPBOARD_HANDLERS = MFRegistry
			.getClipboardHandlers("webml");

	/**
	 * Resolves a public element interface to its qualified tag name; a null answer sends fillMap
	 * to its sentinel-key fallback.
	 */
	private static final MFFactory MODEL_FACTORY = MFRegistry
			.getModelFactory("webml");

	/**
	 * Both multimaps are local, so each call rebuilds them from the registry and prints a fresh
	 * block; HashMultimap keeps one copy of each tag and attribute pair.
	 */
	static final void sysoutCurrentAttributesMap() {

		/*
		 * Mappa tag -> attribute name idRef in clipboard
		 */
		Multimap<String, String> idRefsMultiMap = HashMultimap.create();

		/*
		 * Mappa tag -> tutti gli attribute name presi dal clipboard
		 */
		Multimap<String, String> allAttributesMultiMap = HashMultimap.create();

		// fillMap must run first, because printOutMap only reads the two maps.
		fillMap(idRefsMultiMap, allAttributesMultiMap);

		printOutMap(idRefsMultiMap, allAttributesMultiMap);
	}

	/*
	 * UTILTY
	 */

	private static void fillMap(Multimap<String, String> idRefsMultiMap,
			Multimap<String, String> allAttributesMultiMap) {
		for (Map.Entry<Class<? extends IMFElement>, IMFClipboardHandler> entry : CLIPBOARD_HANDLERS
				.entrySet()) {

			// Only AbstractMFClipboardHandler is asked for getAttributesToCopy here, so other
			// handler kinds add nothing to either map.
			if (!(entry.getValue() instanceof AbstractMFClipboardHandler)) {
				continue;
			}

			Class<? extends IMFElement> publicType = entry.getKey();
			AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) entry
					.getValue();

			String elementName = MODEL_FACTORY
					.getQualifiedNameByPublicType(publicType);
			// Types without a qualified name get a fixed sentinel tag; printOutMap recognises the
			// same five strings and prints them as unquoted constant names.
			if (elementName == null) {
				/*
				 * Particular cases
				 */
				if (publicType == IViewComponent.class) {
					elementName = "$___VIEW_COMPONENT_KEY___$";

				} else if (publicType == IOperation.class) {
					elementName = "$___OPERATION_KEY___$";

				} else if (publicType == ISubUnit.class) {
					elementName = "$___SUB_UNIT_KEY___$";

				} else if (publicType == IVRule.class) {
					elementName = "$___VALIDATION_RULE_KEY___$";

				} else if (publicType == ISubVRule.class) {
					elementName = "$___VALIDATION_SUB_ELEMENT_KEY___$";

				}
			}
			// Any other unnamed type is dropped entirely.
			if (elementName == null) {
				continue;
			}

			for (IClipboardAttributeDescriptor attrDescr : clipboardHandler
					.getAttributesToCopy()) {
				String attributeName = attrDescr.getAttributeName();

				allAttributesMultiMap.put(elementName, attributeName);

				// Every copied attribute goes into allAttributesMultiMap, but only id-ref
				// attributes that are not layout-dirty descriptors go into idRefsMultiMap, so for
				// each tag the first map holds all of the second.
				if (attrDescr.isIdRefsType()
						&& !(attrDescr instanceof IClipboardLayoutDirtyIdRefsAttributeDescriptor)) {
					idRefsMultiMap.put(elementName, attributeName);
				}
			}
		}
	}

	/**
	 * Writes two generated methods to System.err between BEGIN and END markers; the id-refs map
	 * feeds the first and the full map the second, each sorted by tag and then by attribute so the
	 * output is stable across runs.
	 */
	private static void printOutMap(Multimap<String, String> idRefsMultiMap,
			Multimap<String, String> allAttributesMultiMap) {
		System.err.println("\n\n\n\n\n\n\n");
		System.err.println("/* BEGIN AUTO-GEN CODE */");
		System.err
				.println("private static void fillIdRefsAttributes(Map<String, Set<String>> map) {");

		// The generated method opens with a debug-only block that reruns this generator and prints
		// a reminder to replace the method.
		System.err.println("if (MFDebugHelper.ENABLED) {");
		System.err
				.println("    MFDebugHelper.printOutPending();// TODO");
		System.err
				.println("    "
						+ CurrentIdRefsAttributesByElementTagGenerator.class
								.getSimpleName()
						+ ".sysoutCurrentAttributesMap();");
		System.err
				.println("    System.err.println(\"TODO replace the following method:\"+\n\""
						+ WebML2IFMLIdAttributeFilter.class.getSimpleName()
						+ ".fillIdRefsAttributes()\"+\n"
						+ "\"in according to the new DTD temp too!\");");
		System.err.println("}\n\n");

		for (String elementName : Collections3
				.getSorted(idRefsMultiMap.keySet())) {

			String elementLabel;
			String elementLabel2;

			// Sentinel tags print as bare identifiers in both the header comment and the call,
			// while a real tag is quoted in the call; for tag "DataFlow" with id-ref attributes b
			// and a this emits addAttributeName("DataFlow", "a", map); then the same for b,
			// followed by the extra codeRef line below.
			if ("$___VIEW_COMPONENT_KEY___$".equals(elementName)) {
				elementLabel = "VIEW_COMPONENT_KEY";
				elementLabel2 = elementLabel;

			} else if ("$___OPERATION_KEY___$".equals(elementName)) {
				elementLabel = "OPERATION_KEY";
				elementLabel2 = elementLabel;

			} else if ("$___SUB_UNIT_KEY___$".equals(elementName)) {
				elementLabel = "SUB_UNIT_KEY";
				elementLabel2 = elementLabel;

			} else if ("$___VALIDATION_RULE_KEY___$".equals(elementName)) {
				elementLabel = "VALIDATION_RULE_KEY";
				elementLabel2 = elementLabel;

			} else if ("$___VALIDATION_SUB_ELEMENT_KEY___$"
					.equals(elementName)) {
				elementLabel = "VALIDATION_SUB_ELEMENT_KEY";
				elementLabel2 = elementLabel;

			} else {
				elementLabel = elementName;
				elementLabel2 = "\"" + elementName + "\"";
			}

			StringBuilder sb = new StringBuilder();

			sb.append("/*\n");
			sb.append(" * " + elementLabel + "\n");
			sb.append(" */\n");

			List<String> attributeNames = Collections3
					.getSorted(idRefsMultiMap.get(elementName));
			
			// A tag appears in a multimap key set only while it has at least one value, so this
			// check holds for every key reached here.
			Preconditions.checkArgument(!attributeNames.isEmpty());

			for (String attributeName : attributeNames) {
				sb.append("addAttributeName(" + elementLabel2 + ", \""
						+ attributeName + "\", map);\n");
			}
			// DataFlow and NavigationFlow also get a codeRef entry in the id-refs output, whatever
			// the clipboard handlers reported.
			if("DataFlow".equals(elementName)){
				sb.append("addAttributeName(\"DataFlow\", \"codeRef\", map);\n");
			}
			if("NavigationFlow".equals(elementName)){
				sb.append("addAttributeName(\"NavigationFlow\", \"codeRef\", map);\n");
			}
			System.err.println(sb.toString());
		}

		System.err.println("\n");
		System.err.println("}");
		System.err.println("\n\n");
		System.err
				.println("private static void fillAvailableAttributes(Map<String, Set<String>> map) {");

		System.err.println("\n");

		for (String elementName : Collections3.getSorted(allAttributesMultiMap
				.keySet())) {

			// Tags starting with "temp:" are left out of the available-attributes method only;
			// they still appear in the id-refs method above.
			if (elementName.startsWith("temp:")) {
				continue;
			}

			String elementLabel;
			String elementLabel2;

			if ("$___VIEW_COMPONENT_KEY___$".equals(elementName)) {
				elementLabel = "VIEW_COMPONENT_KEY";
				elementLabel2 = elementLabel;

			} else if ("$___OPERATION_KEY___$".equals(elementName)) {
				elementLabel = "OPERATION_KEY";
				elementLabel2 = elementLabel;

			} else if ("$___SUB_UNIT_KEY___$".equals(elementName)) {
				elementLabel = "SUB_UNIT_KEY";
				elementLabel2 = elementLabel;

			} else if ("$___VALIDATION_RULE_KEY___$".equals(elementName)) {
				elementLabel = "VALIDATION_RULE_KEY";
				elementLabel2 = elementLabel;

			} else if ("$___VALIDATION_SUB_ELEMENT_KEY___$"
					.equals(elementName)) {
				elementLabel = "VALIDATION_SUB_ELEMENT_KEY";
				elementLabel2 = elementLabel;

			} else {
				elementLabel = elementName;
				elementLabel2 = "\"" + elementName + "\"";
			}

			StringBuilder sb = new StringBuilder();

			sb.append("/*\n");
			sb.append(" * " + elementLabel + "\n");
			sb.append(" */\n");

			List<String> attributeNames = Collections3
					.getSorted(allAttributesMultiMap.get(elementName));
			
			Preconditions.checkArgument(!attributeNames.isEmpty());

			for (String attributeName : attributeNames) {
				sb.append("addAttributeName(" + elementLabel2 + ", \""
						+ attributeName + "\", map);\n");
			}

			System.err.println(sb.toString());
		}

		System.err.println("\n");
		System.err.println("}");
		System.err.println("\n\n");
		System.err.println("/* END AUTO-GEN CODE */");
		System.err.println("\n\n\n\n\n\n\n");
	}

	/*
	 * PRIVATE
	 */

	private CurrentIdRefsAttributesByElementTagGenerator() {
	}

}
