/*
 * The RTF counterpart of the WebML PDF creator, built on the same attribute list. Its tree rewrite
 * removes any existing ServiceDataProvidersSummary outright and moves whole summary divisions from
 * the ServiceDataProviders page into WebProject's summary section. It does not touch the details
 * sections. It also makes view tags deepen chapter numbering and keeps their content in the
 * current chapter.
 */
package com.cyderex.ide.ui.jobs.modeldoc.modes.rtf;

import com.google.common.base.Preconditions;
import com.lowagie.text.Chapter;
import com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFCreator;
import com.cyderex.ide.ui.jobs.modeldoc.modes.pdf.WebMLPDFCreator;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class WebMLRTFCreator extends RTFCreator {

	public WebMLRTFCreator(Writer log) {
		super(log, WebMLPDFCreator.MODELDOC_ATTR_TYPES);
	}

	public void modifyRootElement(Element rootElement) {
		// Removed as a whole rather than cleared, since the moved divisions supply their own
		// summaries.
		Element serviceDataProvidersSummary = (Element)rootElement.selectSingleNode("Page[@id = 'WebProject']/SummarySection/Div[string(@className) = 'SummarySection']/Div[string(@className) = 'ServiceDataProvidersSummary']");
		if (serviceDataProvidersSummary != null) {
			serviceDataProvidersSummary.getParent().remove(serviceDataProvidersSummary);
		}
		Element serviceDataProvidersPage = (Element)rootElement.selectSingleNode("Page[@id = 'ServiceDataProviders']");
		if (serviceDataProvidersPage != null) {
			List<Element> serviceDataProvidersSummarySections = new ArrayList<Element>();
			// The divisions are collected and detached before the page is removed, then appended
			// to the WebProject summary in their original order.
			for (Object obj : serviceDataProvidersPage.selectNodes("SummarySection/Div[string(@className) = 'SummarySection']/Div[string(@className) != 'Title']")) {
				Element child = (Element)obj;
				child.getParent().remove(child);
				serviceDataProvidersSummarySections.add(child);
			}
			serviceDataProvidersPage.getParent().remove(serviceDataProvidersPage);
			Element webProjectSummarySection = (Element)rootElement.selectSingleNode("Page[@id = 'WebProject']/SummarySection/Div[string(@className) = 'SummarySection']");
			// A missing summary section is created without a Title division. The re-query and
			// check confirm that the same XPath reaches it.
			if (webProjectSummarySection == null) {
				Element temp = ((Element)rootElement.selectSingleNode("Page[@id = 'WebProject']")).addElement("SummarySection").addElement("Div")
				.addAttribute("className", "SummarySection");
				webProjectSummarySection = (Element)rootElement.selectSingleNode("Page[@id = 'WebProject']/SummarySection/Div[string(@className) = 'SummarySection']");
				Preconditions.checkState(webProjectSummarySection == temp);
			}
			for (Element child : serviceDataProvidersSummarySections) {
				webProjectSummarySection.add(child);
			}
		}
	}

	@Override
	protected String computeDiagramId(Element element) {
		if ("DomainModel".equals(element.valueOf("@id"))) {
			return "DomainModel";
		}
		return super.computeDiagramId(element);
	}
	
	@Override
	protected boolean incNumberDepth(Chapter lastChapter, String elementTag, String lastChapterTag) {
		// A view tag deepens numbering only when an earlier chapter exists; otherwise the
		// superclass decides.
		if (lastChapter != null && ("SiteView".equalsIgnoreCase(elementTag) || "ServiceView".equalsIgnoreCase(elementTag) || "ModuleView".equalsIgnoreCase(elementTag))) {
			return true;
		}
		return super.incNumberDepth(lastChapter, elementTag, lastChapterTag);
	}
	
	@Override
	protected boolean needsNewChapter(Chapter lastChapter, String elementTag, String lastChapterTag) {
		// Mirrors the PDF rule but also requires an earlier chapter, and every comparison ignores
		// case. For example, "Page" after "ModuleView" returns false, while "SiteView" after
		// "ModuleView" goes to the superclass.
		if (!"SiteView".equalsIgnoreCase(elementTag) && !"ServiceView".equalsIgnoreCase(elementTag) && !"ModuleView".equalsIgnoreCase(elementTag)
				&& lastChapter != null
				&& ( ("Class".equalsIgnoreCase(elementTag) && "DomainModel".equalsIgnoreCase(lastChapterTag)) 
						||  "SiteView".equalsIgnoreCase(lastChapterTag) 
						||  "ServiceView".equalsIgnoreCase(lastChapterTag) 
						||  "ModuleView".equalsIgnoreCase(lastChapterTag)) ) {
			return false;
		}
		return super.needsNewChapter(lastChapter, elementTag, lastChapterTag);
	}
	
	/**
	 * Returns true only for these five summary class names.
	 */
	protected boolean skipSummarySectionTitle(String child_className) {
		if (!"DataModelSummary".equals(child_className) && !"SiteViewSummary".equals(child_className) && !"ServiceViewSummary".equals(child_className) && !"ModuleViewSummary".equals(child_className) && !"ServiceDataProvidersSummary".equals(child_className)) {
			return false;
		}
		return true;
	}
}
