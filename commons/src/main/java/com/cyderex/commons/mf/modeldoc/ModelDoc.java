package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.model.Item;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The model documentation: switches of the generation and the comments shown for elements.
 */
public final class ModelDoc {

	/** Whether element descriptions are shown beside their comments. */
	public static final boolean ENABLE_DESCRIPTION = true;

	private ModelDoc() {
	}

	/** The id of the page of a documented element (its identifier, as a file name). */
	public static String getPageId(IMFElement mainModel, IModelDocContext modelDocContext) {
		return toName(modelDocContext.getIdentifier(mainModel));
	}

	/** The name of the anchor of an element (by its identifier) in a section of a kind of sheet. */
	public static String getAnchorName(String sectionType, String identifier, DocSheetKind sheetKind) {
		String infix = sheetKind != null ? sheetKind.anchorInfix : "";
		return toName(sectionType + "_" + infix + identifier);
	}

	private static String toName(String s) {
		return StringUtils.defaultString(s).replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	/**
	 * The sheets of the documented elements: for each element whose clipboard handler provides
	 * sheets, one of each available kind that the provider makes.
	 */
	public static List<ModelDocSheet> createSheets(IModelDocContext modelDocContext) {
		List<ModelDocSheet> sheets = new ArrayList<ModelDocSheet>();
		for (IMFElement model : modelDocContext.getModels()) {
			Object handler = model.getClipboardHandler();
			if (!(handler instanceof ModelDocSheetProvider)) {
				continue;
			}
			for (DocSheetKind kind : modelDocContext.getAvailableDocSheetKinds()) {
				ModelDocSheet sheet = ((ModelDocSheetProvider) handler).createModelDocSheet(model, getPageId(model, modelDocContext),
						modelDocContext, kind);
				if (sheet != null) {
					sheets.add(sheet);
				}
			}
		}
		return sheets;
	}

	/**
	 * The documentation as XML: {@code <ModelDoc title="...">} holding a {@code Sheet} per page
	 * (see {@link ModelDocSheet#createElement()}) and the appendix pages.
	 */
	public static Document createDocument(IModelDocContext modelDocContext, List<ModelDocSheet> sheets, ModelDocAppendix appendix) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("ModelDoc");
		root.addAttribute("title", StringUtils.defaultString(modelDocContext.getTitle()));
		for (ModelDocSheet sheet : sheets) {
			Element e = sheet.createElement();
			e.addAttribute("page", sheet.getSheetKind().pagePrefix + sheet.getId());
			root.add(e);
		}
		if (appendix != null) {
			for (Element e : appendix.createElements()) {
				root.add(e);
			}
		}
		return doc;
	}

	/** The comments of an element, of the given kinds in that order (blank ones left out). */
	@SuppressWarnings("unchecked")
	public static List<Item.ItemCommentData> getComment(IMFElement element, List<Item.ItemCommentDataType> types) {
		List<Item.ItemCommentData> comments = new ArrayList<Item.ItemCommentData>();
		if (element == null || types == null) {
			return comments;
		}
		for (Item.ItemCommentDataType type : types) {
			String xpath = type.getCommentXPath(element.getRootElement());
			if (StringUtils.isBlank(xpath)) {
				continue;
			}
			List<String> texts = new ArrayList<String>();
			if (element instanceof MFElement) {
				for (Object node : ((MFElement) element).getDOMElement().selectNodes(xpath)) {
					texts.add(((Node) node).getStringValue());
				}
			} else {
				texts.add(element.valueOf(xpath));
			}
			for (String text : texts) {
				if (!StringUtils.isBlank(text)) {
					comments.add(new Item.ItemCommentData(type, text.trim()));
				}
			}
		}
		return comments;
	}
}
