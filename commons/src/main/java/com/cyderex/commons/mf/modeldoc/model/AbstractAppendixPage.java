package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * An appendix page of the documentation (statistics, report...): a container that the subclass
 * fills.
 */
public abstract class AbstractAppendixPage {

	/** The prefix of the appendix pages' ids. */
	public static final String PAGE_PREFIX = "appendix_";

	/** The container of an appendix page; subclasses say how items, divs and cards are made. */
	protected abstract static class AppendixContainer extends AbstractContainer {
		protected AppendixContainer(IModelDocContext modelDocContext) {
			super("Appendix", modelDocContext);
		}
	}

	protected final AppendixInfoKind appendixInfoKind;
	protected final IModelDocContext modelDocContext;

	protected AbstractAppendixPage(AppendixInfoKind appendixInfoKind, IModelDocContext modelDocContext) {
		this.appendixInfoKind = appendixInfoKind;
		this.modelDocContext = modelDocContext;
	}

	public final AppendixInfoKind getAppendixInfoKind() {
		return appendixInfoKind;
	}

	/** The id of the page of an appendix kind. */
	public static String getPageId(AppendixInfoKind kind) {
		return PAGE_PREFIX + kind.getName().replaceAll("[^A-Za-z0-9_]", "_");
	}

	protected abstract AppendixContainer createAppendixContainer(IModelDocContext modelDocContext);

	/** Fills the page. */
	protected abstract void fill(AbstractContainer appendixContainer);

	/** A titled card of the page. */
	protected final Card createCard(String name, String title, AbstractContainer container, String className) {
		Div div = container.addDiv(className);
		div.addDiv("CardTitle").addLabel(title);
		return div.addCard(name, className);
	}

	/** A card of the page titled with its name. */
	protected final Card createCard(String name, AbstractContainer container, String className) {
		return createCard(name, name, container, className);
	}

	/** The page as XML ({@code <Sheet id kind="APPENDIX" title>} holding one section). */
	public Element createElement() {
		AppendixContainer container = createAppendixContainer(modelDocContext);
		fill(container);
		Element sheet = DocumentHelper.createElement("Sheet");
		sheet.addAttribute("id", getPageId(appendixInfoKind));
		sheet.addAttribute("page", getPageId(appendixInfoKind));
		sheet.addAttribute("kind", "APPENDIX");
		sheet.addAttribute("title", appendixInfoKind.getLabel());
		sheet.add(MFContainerUtils.createSectionElement(container));
		return sheet;
	}

	/**
	 * Adds links to the appendix pages of the context (but the current one) to the container: a
	 * div of class AppendixRef per page, naming the page.
	 */
	public static void appendAppendixRefs(AbstractContainer container, IModelDocContext modelDocContext, AppendixInfoKind current) {
		AppendixInfoKind[] kinds = modelDocContext.getAppendixInfoKindValues();
		if (kinds == null || kinds.length == 0) {
			return;
		}
		Div refs = container.addDiv("AppendixRefs");
		for (AppendixInfoKind kind : kinds) {
			if (kind != current) {
				Div ref = refs.addDiv("AppendixRef");
				ref.addLabel(kind.getLabel());
				ref.addDiv("AppendixPage").addLabel(getPageId(kind));
			}
		}
	}
}
