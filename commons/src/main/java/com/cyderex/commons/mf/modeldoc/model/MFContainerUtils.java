/*
 * Converts a tree of containers into dom4j elements. createSectionElement makes the root Section
 * element. fill then walks the container's contents in order and maps each content object, by its
 * type, to a Label, Icon, Anchor, Comment, Item, Card or nested Div element. fill recurses through
 * divisions, cards and cells, so the XML nests the same way the containers do. setAttribute is
 * shared by all of these builders and leaves out null or empty values. An item's link is resolved
 * through the context to its owner's page id and, for elements below that owner, an anchor.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Turns containers into the XML that the generation modes write: {@code Section}, {@code Div},
 * {@code Card} (with {@code Column}s and {@code Row}s of {@code Cell}s), {@code Item},
 * {@code Label}, {@code Icon}, {@code Anchor} and {@code Comment} elements. An item linking to an
 * element names the target page and anchor ({@code page}, {@code anchor}).
 */
public final class MFContainerUtils {

	private MFContainerUtils() {
	}

	/** The XML of a section (or of any container), {@code <Section type="...">}. */
	public static Element createSectionElement(AbstractContainer section) {
		Element e = DocumentHelper.createElement("Section");
		setAttribute(e, "class", section.getClassName());
		fill(e, section);
		return e;
	}

	/** Adds the XML of the container's contents to the element. */
	public static void fill(Element parent, AbstractContainer container) {
		// A negative padding means none is set; zero or more is written as the padding attribute.
		if (container.getPadding() >= 0) {
			parent.addAttribute("padding", String.valueOf(container.getPadding()));
		}
		// Contents are written in their stored order, and an object of a type not listed here
		// produces no output.
		for (Object content : container.getContents()) {
			if (content instanceof AbstractContainer.Label) {
				parent.addElement("Label").setText(((AbstractContainer.Label) content).text);
			} else if (content instanceof AbstractContainer.Icon) {
				parent.addElement("Icon").addAttribute("path", ((AbstractContainer.Icon) content).path);
			} else if (content instanceof AbstractContainer.Anchor) {
				parent.addElement("Anchor").addAttribute("name", ((AbstractContainer.Anchor) content).name);
			} else if (content instanceof AbstractContainer.Comment) {
				addComments(parent, ((AbstractContainer.Comment) content).comments);
			} else if (content instanceof Item) {
				// Items use the context of the container holding them, so a container without a
				// context writes its items without page links.
				addItem(parent, (Item) content, container.modelDocContext);
			} else if (content instanceof Card) {
				addCard(parent, (Card) content);
			} else if (content instanceof Div) {
				Div div = (Div) content;
				// An empty division is dropped along with its class unless it is kept anyway, as
				// the Title division from addTitle is.
				if (!div.isEmpty() || div.isAddAnyway()) {
					Element d = parent.addElement("Div");
					setAttribute(d, "class", div.getClassName());
					fill(d, div);
				}
			}
		}
	}

	private static void addComments(Element parent, java.util.List<Item.ItemCommentData> comments) {
		// A null or empty list adds no Comment element at all, rather than an empty one.
		if (comments == null || comments.isEmpty()) {
			return;
		}
		Element c = parent.addElement("Comment");
		for (Item.ItemCommentData data : comments) {
			Element t = c.addElement("Text");
			// A comment without a type gets neither a type nor a label attribute, since
			// setAttribute skips nulls.
			setAttribute(t, "type", data.type != null ? data.type.id : null);
			setAttribute(t, "label", data.type != null ? data.type.label : null);
			t.setText(data.text);
		}
	}

	private static void addItem(Element parent, Item item, IModelDocContext modelDocContext) {
		Element i = parent.addElement("Item");
		setAttribute(i, "label", item.getLabel());
		setAttribute(i, "tag", item.getTag());
		setAttribute(i, "img", item.getImg());
		if (item.isElementName()) {
			i.addAttribute("elementName", "true");
		}
		IMFElement ref = item.getElementToRef();
		// Linking needs both a referenced element and a context; otherwise the item carries only
		// its label, tag, image and comments.
		if (ref != null && modelDocContext != null) {
			// Without its own sheet kind, the item uses the standard sheet kind's page prefix and
			// anchor naming.
			DocSheetKind kind = item.getSheetKind() != null ? item.getSheetKind() : ModelDocSheet.STANDARD_SHEET_KIND;
			IMFElement owner = modelDocContext.getOwnerMainModel(ref);
			// The link targets the page of the element's owner main model, so an element with no
			// owner gets no link.
			if (owner != null) {
				i.addAttribute("page", kind.pagePrefix + ModelDoc.getPageId(owner, modelDocContext));
				// When the element is its own owner, the link goes to its page alone; otherwise it
				// also names the element's anchor in the DetailsSection of the owner's page.
				if (owner != ref) {
					i.addAttribute("anchor",
							ModelDoc.getAnchorName("DetailsSection", modelDocContext.getIdentifier(ref), kind));
				}
			}
		}
		addComments(i, item.getComments());
	}

	private static void addCard(Element parent, Card card) {
		Element c = parent.addElement("Card");
		setAttribute(c, "name", card.getName());
		setAttribute(c, "class", card.getClassName());
		if (card.isHideCardHeader()) {
			c.addAttribute("hideHeader", "true");
		}
		// Columns are written before the card's own contents and its rows, and each one holds the
		// key that the Cell elements refer to.
		for (String key : card.getColumnKeys()) {
			c.addElement("Column").addAttribute("key", key).addAttribute("title", card.getColumnTitle(key));
		}
		fill(c, card);
		for (Card.Row row : card.getRows()) {
			Element r = c.addElement("Row");
			// Cells follow the iteration order of the row's map, and each is tagged with its
			// column key so readers can match it to a column whatever the order.
			for (Cell cell : row.getCells().values()) {
				Element ce = r.addElement("Cell");
				ce.addAttribute("column", cell.getColumnKey());
				setAttribute(ce, "class", cell.getClassName());
				if (cell.isMasterCell()) {
					ce.addAttribute("master", "true");
				}
				fill(ce, cell);
			}
		}
	}

	/**
	 * Null and empty strings are both skipped, so no element written through here carries an empty
	 * attribute.
	 */
	private static void setAttribute(Element e, String name, String value) {
		if (value != null && value.length() > 0) {
			e.addAttribute(name, value);
		}
	}
}
