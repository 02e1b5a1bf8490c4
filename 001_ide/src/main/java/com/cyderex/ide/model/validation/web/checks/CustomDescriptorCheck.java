/*
 * Keeps a component's customDescriptor flag consistent with the .descr files in the /WEB-INF/descr
 * folder of the project's content files. filterXMLElement selects the element kinds the check
 * applies to, and doCheck compares each element's id with the set of descriptor base names. A
 * mismatch in either direction raises a fixable problem. The set comes from cache.get with an
 * initializer that lists the folder.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.query.cache.Cache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CustomDescriptorCheck extends AbstractWebCheck {

	/**
	 * Applies to operations, view components, names listed in TempConstants.FLOW_NAMES, and Page.
	 */
	public boolean filterXMLElement(Element element) {
		if (OperationElements.is(element) || ViewComponentElements.is(element)) {
			return true;
		}
		String qualifiedName = element.getQualifiedName();
		if (TempConstants.FLOW_NAMES.contains(qualifiedName)) {
			return true;
		}
		if ("Page".equals(qualifiedName)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void doCheck(Element checkElem) {
		String idToCheck = checkElem.attributeValue("id");
		if (Strings.isNullOrEmpty(idToCheck)) {
			// Elements without an id cannot be matched to a descriptor file, so they are skipped.
			return;
		}
		HashSet<String> customDescrIds = getCustomDescriptorFiles();
		// Two candidate names are tried. For id "sv1#page2", the text after the last '#' is
		// "page2" and the id with every '#' removed is "sv1page2"; a .descr file with either name
		// counts.
		String simplifiedId = StringUtils.substringAfterLast(idToCheck, Character.toString('#'));
		String fullId = StringUtils.remove(idToCheck, '#');
		boolean descrFileExists = customDescrIds.contains(simplifiedId) || customDescrIds.contains(fullId);
		boolean isCustomDescriptorChecked = "true".equals(checkElem.attributeValue("customDescriptor"));
		// Only the literal "true" counts as set. A file without the flag gets a fix that sets it,
		// and a flag without a file gets a fix that removes it.
		if (descrFileExists && !isCustomDescriptorChecked) {
			IFix<?> fix = fixFactory.changeAttribute("Set the 'Custom Descriptor' property.", "customDescriptor", "true");
			createProblem(
				StructureProblem.INVALID,
				"The component %s has a custom descriptor but the associated property 'Custom Descriptor' is not set",
				checkElem.attributeValue("name", "")
			).withFix(fix).add();
		} else if (!descrFileExists && isCustomDescriptorChecked) {
			IFix<?> fix = fixFactory.removeAttribute("Remove the 'Custom Descriptor' property", "customDescriptor");
			createProblem(
				StructureProblem.INVALID,
				"The component %s has the 'Custom Descriptor' property set but no custom descriptor could be found",
				checkElem.attributeValue("name", "")
			).withFix(fix).add();
		}
	}
	
	private HashSet<String> getCustomDescriptorFiles() {
		return cache.get(new Cache.Initializer0<HashSet<String>>(){
			public HashSet<String> init() {
				Set<String> customDescrIds = Sets.newHashSet();
				File webContentDescrDir = explorer.contentFiles().getFile("/WEB-INF/descr");
				File[] files;
				// A missing or non-directory descr folder yields an empty set, so every flagged
				// component is then reported.
				if (!webContentDescrDir.exists() || !webContentDescrDir.isDirectory()) {
					return (HashSet<String>) customDescrIds;
				}
				for (File file : files = webContentDescrDir.listFiles()) {
					// Only regular files ending in .descr count; the stored id drops the last
					// ".descr", so "page2.descr" gives "page2".
					if (!file.isFile() || !file.getName().endsWith(".descr")) {
						continue;
					}
					customDescrIds.add(StringUtils.substringBeforeLast(file.getName(), ".descr"));
				}
				return (HashSet<String>) customDescrIds;
			}
		});
	}
}
