/*
 * Adapts the shared PDF creator to WebML model documentation. It fixes which attribute categories
 * are rendered and in what order, reshapes the dom4j tree before rendering, and adjusts chapter
 * breaks and property tables. modifyRootElement folds the ServiceDataProviders page into the
 * WebProject page and then deletes it: summary entries move under a ServiceDataProvidersSummary
 * division, and detail entries go into a cloned list division. The attribute list is built once at
 * class load and is also passed to the RTF creator.
 */
package com.cyderex.ide.ui.jobs.modeldoc.modes.pdf;

import com.google.common.base.Preconditions;
import com.lowagie.text.Chunk;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreator;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreatorContext;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class WebMLPDFCreator extends PDFCreator {
	

	static  {
		// The order of this list is the order in which categories reach the superclass; the static
		// block may assign the final field declared below it.
		List<ModelDocAttributeType> list = new ArrayList<ModelDocAttributeType>();
		list.add( ModelDocAttributeType.GENERAL);
		list.add( WebMLDocAttributeType.MAPPING);
		list.add( WebMLDocAttributeType.BLOB);
		list.add( WebMLDocAttributeType.ADVANCED_MAPPING);
		list.add( WebMLDocAttributeType.LAYOUT);
		list.add( WebMLDocAttributeType.AJAX);
		list.add( WebMLDocAttributeType.CONDITION);
		list.add( WebMLDocAttributeType.SECURITY);
		list.add( WebMLDocAttributeType.SERVICES);
		list.add( WebMLDocAttributeType.LOCALIZATION);
		list.add( WebMLDocAttributeType.DEPLOYMENT);
		list.add( WebMLDocAttributeType.ADVANCED);
		list.add( WebMLDocAttributeType.STATISTICS);
		list.add( ModelDocAttributeType.APPEARANCE);
		list.add( WebMLDocAttributeType.INCOMING_PARAMETER);
		list.add( WebMLDocAttributeType.OUTGOING_PARAMETER);

		// Wrapped as unmodifiable because the public list is shared by both creators.
		MODELDOC_ATTR_TYPES = Collections.unmodifiableList(list);
	}
	
	public static final List<ModelDocAttributeType> MODELDOC_ATTR_TYPES;

	
	public WebMLPDFCreator(Writer log) {
		super(log, MODELDOC_ATTR_TYPES);
	}

	/**
	 * Leaves the tree untouched when there is no ServiceDataProviders page. Otherwise it relies on
	 * a WebProject page existing, which it looks up directly.
	 */
	public void modifyRootElement(Element rootElement) {
		Element serviceDataProvidersPage = (Element) rootElement.selectSingleNode("Page[@id = 'ServiceDataProviders']");
		if (serviceDataProvidersPage == null) {
			return;
		}
		Element serviceDataProvidersSummary = (Element)rootElement.selectSingleNode("Page[@id = 'WebProject']/SummarySection/Div[string(@className) = 'SummarySection']/Div[string(@className) = 'ServiceDataProvidersSummary']");
		
		// Everything but the Title is cleared first, so the summary ends up holding only entries
		// taken from the ServiceDataProviders page.
		if (serviceDataProvidersSummary != null) {
			for (Object obj : serviceDataProvidersSummary.selectNodes("Div[string(@className) != 'Title']")) {
				Element child = (Element)obj;
				child.getParent().remove(child);
			}
		}
		// Each entry is detached before it is re-added, because dom4j will not add a node that
		// still has a parent.
		for (Object obj : serviceDataProvidersPage.selectNodes("SummarySection/Div[string(@className) = 'SummarySection']/Div[string(@className) != 'Title']/Div[string(@className) != 'Title']")) {
			Element child = (Element)obj;
			child.getParent().remove(child);
			// The summary structure is created lazily on the first entry, so when there are no
			// entries no empty section is added.
			if (serviceDataProvidersSummary == null) {
				Element divSumSection = ((Element)rootElement.selectSingleNode("Page[@id = 'WebProject']")).addElement("SummarySection").addElement("Div")
				.addAttribute("className", "SummarySection");
				divSumSection.addElement("Div")
				.addAttribute("className", "Title")
				.addElement("Title")
				.addAttribute("title", "Summary Section");
				Element temp = divSumSection.addElement("Div")
				.addAttribute("className", "ServiceDataProvidersSummary");
				temp.addElement("Div")
				.addAttribute("className", "Title")
				.addElement("Title")
				.addAttribute("title", "ServiceDataProviders Summary");
				// The lookup runs again through the same XPath, and the check confirms that later
				// queries will find the node just built.
				serviceDataProvidersSummary = (Element)rootElement.selectSingleNode("Page[@id = 'WebProject']/SummarySection/Div[string(@className) = 'SummarySection']/Div[string(@className) = 'ServiceDataProvidersSummary']");
				Preconditions.checkState(temp == serviceDataProvidersSummary);
			}
			serviceDataProvidersSummary.add(child);
		}
		Element serviceDataProvidersDetails = (Element)rootElement.selectSingleNode("Page[@id = 'WebProject']/DetailsSection/Div[string(@className) = 'DetailsSection']");
		if (serviceDataProvidersDetails != null && serviceDataProvidersDetails.selectSingleNode("Div[string(@className) != 'Title']") != null) {
			// Clones the first non-Title division of WebProject's details section to use as a
			// template. It keeps only its Title and GoToHeader children, then gives it a new class
			// name and title.
			Element serviceDataProvidersListNode = (Element)serviceDataProvidersDetails.selectSingleNode("Div[string(@className) != 'Title']").clone();
			for (Object obj : serviceDataProvidersListNode.selectNodes("Div[(string(@className) != 'Title') and (string(@className) != 'GoToHeader')]")) {
				Element child = (Element)obj;
				child.getParent().remove(child);
			}
			serviceDataProvidersListNode.addAttribute("className", "ServiceDataProvidersList");
			Element titleNode = (Element)serviceDataProvidersListNode.selectSingleNode("Div[string(@className) = 'Title']/Title");
			if (titleNode != null) {
				titleNode.addAttribute("title", "ServiceDataProviders List");
			}
			// The list is attached whether or not its Title exists.
			serviceDataProvidersDetails.add(serviceDataProvidersListNode);
			// Detail entries from the ServiceDataProviders page are detached and appended to the
			// new list, in document order.
			for (Object obj : serviceDataProvidersPage.selectNodes("DetailsSection/Div[string(@className) = 'DetailsSection']/Div[string(@className) != 'Title']/Div[(string(@className) != 'Title') and (string(@className) != 'GoToHeader')]")) {
				Element child = (Element)obj;
				child.getParent().remove(child);
				serviceDataProvidersListNode.add(child);
			}
		}
		// The page is dropped only after all its entries have been moved out of it.
		serviceDataProvidersPage.getParent().remove(serviceDataProvidersPage);
	}

	@Override
	protected String computeDiagramId(Element element) {
		// A DomainModel element always gets a fixed diagram id, whatever the superclass would
		// derive.
		if ("DomainModel".equals(element.valueOf("@id"))) {
			return "DomainModel";
		}
		return super.computeDiagramId(element);
	}
	
	@Override
	protected boolean needsNewChapter(String elementTag, String lastChapterTag) {
		// Suppresses chapter breaks so that classes stay inside the DomainModel chapter and
		// content stays inside the current view chapter. For example, "Page" after "SiteView"
		// returns false, while "ModuleView" after "SiteView" falls through to the superclass. The
		// first check ignores case; the set lookup does not.
		Set<String> VIEW_ELEMENT_TAGS = new HashSet<String>();
		VIEW_ELEMENT_TAGS.add("SiteView");
		VIEW_ELEMENT_TAGS.add("ServiceView");
		VIEW_ELEMENT_TAGS.add("ModuleView");

		if ("Class".equalsIgnoreCase(elementTag)
				&& "DomainModel".equalsIgnoreCase(lastChapterTag)) {
			return false;
		}

		if (!VIEW_ELEMENT_TAGS.contains(elementTag)
				&& VIEW_ELEMENT_TAGS.contains(lastChapterTag)) {
			return false;
		}

		return super.needsNewChapter(elementTag, lastChapterTag);
	}
	
	/**
	 * Returns true for exactly these five summary class names and false for anything else,
	 * including null.
	 */
	protected boolean skipSummarySectionTitle(String child_className) {
		if (!"DataModelSummary".equals(child_className) && !"SiteViewSummary".equals(child_className) && !"ServiceViewSummary".equals(child_className) && !"ModuleViewSummary".equals(child_className) && !"ServiceDataProvidersSummary".equals(child_className)) {
			return false;
		}
		return true;
	}
	
	protected Paragraph createPropertiesParagraph(Element element, PDFCreatorContext context) {
		Set<Element> set = new HashSet<Element>();
		Element incParamProp = null;
		Element outParamProp = null;
		// Sorts the Divs into the incoming-parameter tab, the outgoing-parameter tab and other
		// recognised categories. Class names that throw or map to no type are dropped.
		for (Object obj : element.selectNodes("Div")) {
			String className = ((Element)obj).valueOf("@className");
			ModelDocAttributeType mdat = null;
			try {
				// filter out className which are not related to WebMLDocAttributeType or ModelDocAttributeType 
				mdat = getModelDocAttributeType(className);
			}catch (Throwable e) {
			}
			if (WebMLDocAttributeType.INCOMING_PARAMETER == mdat) {
				incParamProp = (Element)obj;
			}else if (WebMLDocAttributeType.OUTGOING_PARAMETER == mdat) {
				outParamProp = (Element)obj;
			} else if (mdat != null) {
				set.add((Element)obj);
			}
		}
		// The regular properties are rendered first; the parameter tabs are appended after them.
		Paragraph propertiesParagraph = internalCreatePropertiesParagraph(element, set, context);
		if (incParamProp != null || outParamProp != null) {
			// Uses one column per tab present: both tabs give 2 columns, and one tab gives 1.
			int colCount = 1;
			if (incParamProp != null && outParamProp != null) {
				colCount = 2;
			}
			PdfPTable table = new PdfPTable(colCount);
			table.setWidthPercentage(100);
			for (Element tab : new Element[] { incParamProp, outParamProp }) {
				PdfPTable subTable = createPropertyTabTable(tab, context);
				// A cell is added only when a sub-table comes back.
				if (subTable != null) {
					PdfPCell cell = new PdfPCell(subTable);
					cell.setPadding(0);
					table.addCell(cell);
				}
			}
			if (propertiesParagraph == null) {
				// When there are no regular properties, a 2-point blank chunk gives the table a
				// paragraph to sit in.
				propertiesParagraph = new Paragraph(new Chunk(" ", FontFactory.getFont(FontFactory.HELVETICA, 2F)));
			}
			propertiesParagraph.add(table);
		}
		return propertiesParagraph;
	}
}
