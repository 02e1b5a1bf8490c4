/*
 * Builds the content-assist tag proposals for one HTML version and one nature from the definition
 * files named "HTML_<version>.xml" in the HtmlEditor folder of the styles bundle. The constructor
 * finds the matching entries and passes each to parseDefinition, which reads it into a dom4j tree.
 * Each Tag element that passes the nature filter becomes a TagProposal. Its attributes come from
 * its own Attribute children plus those of any AttributeGroup it names. All results go into one
 * list, which getTagProposals hands out.
 */
package com.cyderex.ide.styles.editors;

import com.google.common.base.Splitter;
import com.google.common.io.Closer;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagAttributeProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Helper class to retrieve content assist.
 * 
 * <pre>
 * Handle HTML4/HTML5 for Mobile/Web 
 * </pre>
 */
public class HtmlProposals {

	public static enum Nature {
		MOBILE, WEB
	}

	/**
	 * Filled only while the constructor runs; getTagProposals returns this same list, not a copy.
	 */
	private final List<TagProposal> tagProposals = new ArrayList<TagProposal>();
	private final String version;
	private final Nature nature;

	/**
	 * Create an HtmlProposals for the HTML specified version and nature
	 * 
	 * @param version
	 *            html version, 4 or 5
	 * @param nature
	 *            the nature for which to create proposals, @see
	 *            {@link HtmlProposals.Nature}
	 */
	public HtmlProposals(String version, Nature nature) {
		this.version = version;
		this.nature = nature;
		// Any failure is logged and the proposals gathered so far are kept, so a bad second file
		// still leaves the tags of the first.
		try {
			Bundle stylesBundle = Platform.getBundle("com.cyderex.ide.styles");
			String fileName = new StringBuilder("HTML_").append(version)
					.append(".xml").toString();
			Enumeration<URL> en = stylesBundle
					.findEntries("HtmlEditor", fileName, false);
			// findEntries returns null when no entry matches, leaving the proposal list empty.
			if (en != null)
				while (en.hasMoreElements()) {
					parseDefinition(fileName, en.nextElement());
				}
		} catch (Exception e) {
			Logs.logError(e, "Could not read HTML5 definition", StylesPlugin
					.getDefault().getBundle());
		}
	}

	private void parseDefinition(String fileName, URL url) throws Exception {
		// Closer closes the opened stream whether or not parsing succeeds; rethrow passes on a
		// DocumentException or an unchecked failure.
		Closer closer = Closer.create();
		Element definition = null;
		try {
			definition = new SAXReader().read(
					closer.register(url.openStream())).getRootElement();
		} catch (Throwable e) {
			throw closer.rethrow(e, DocumentException.class);
		} finally {
			closer.close();
		}
		for (Element descr : Elements.selectChildElements(definition, "Tag")) {
			if (accept(descr)) {
				tagProposals.add(createTagProposal(descr));
			}
		}
	}

	private TagProposal createTagProposal(Element tagDescr) {
		// Version "5" gets the HTML5 tag icon; any other version gets the generic tag icon.
		Image img = "5".equals(version) ? StylesImages.get(StylesImages.Key.HTML5_TAG) : MFImages.TAG.get();
		List<TagAttributeProposal> attributeProposals = new ArrayList<TagAttributeProposal>();
		collectAttributeProposals(tagDescr, attributeProposals);
		// Only the exact text "true" gives a body; a missing attribute gives false.
		boolean hasBody = "true".equals(tagDescr.attributeValue("hasBody"));
		
		TagProposal tagProposal = new TagProposal("", tagDescr.attributeValue("name"),
				hasBody, attributeProposals, img,
				tagDescr.valueOf("Description"));
		String defaultReplacementString = tagDescr.valueOf("ReplacementString");
		if (!StringUtils.isBlank(defaultReplacementString)) {
			tagProposal.setDefaultReplacementString(defaultReplacementString);
		}
		return tagProposal;
	}

	private void collectAttributeProposals(Element tagDescr,
			List<TagAttributeProposal> attributeProposals) {
		for(Element attrDescr : Elements.selectChildElements(tagDescr, "Attribute")) {
			if (!accept(attrDescr)) {
				continue;
			}
			attributeProposals.add(createTagAttributeProposal(attrDescr));
		}
		// Named groups are looked up among the root's AttributeGroup children, and each found
		// group is expanded by this same method, so groups may name further groups.
		Element root = tagDescr.getDocument().getRootElement();
		for(Element groupDescr : Elements.selectChildElements(tagDescr, "AttributeGroup")) {
			if (!accept(groupDescr)) {
				continue;
			}
			Element attrGroup = (Element) root.selectSingleNode("AttributeGroup[@name='"
					+ groupDescr.getText() + "']");
			// A group name with no matching element, or a group excluded for this nature, adds
			// nothing.
			if (attrGroup == null || !accept(attrGroup)) {
				continue;
			}
			collectAttributeProposals(attrGroup, attributeProposals);
		}
	}

	private TagAttributeProposal createTagAttributeProposal(Element attrDescr) {
		boolean attrRequired = "true".equals(attrDescr.attributeValue("required"));
		return new TagAttributeProposal(attrDescr.attributeValue("name"), "",
				attrRequired, attrDescr.valueOf("Description"));
	}

	public List<TagProposal> getTagProposals() {
		return tagProposals;
	}

	/**
	 * A blank or missing natures attribute accepts the element for every nature; otherwise any
	 * '|'-separated entry naming the current nature accepts it, as "MOBILE|WEB" does for WEB. An
	 * unknown entry makes Nature.valueOf throw, which reaches the constructor's catch.
	 */
	private boolean accept(Element element) {
		String natures = element.attributeValue("natures");
		if (Strings2.isBlank(natures)) {
			return true;
		} else {
			for (String n : Splitter.on('|').split(natures)) {
				if (nature == Nature.valueOf(n)) {
					return true;
				}
			}
			return false;
		}
	}

}
