package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * The appendix of a documentation: its pages (statistics, report...), each a sheet of its own.
 */
public class ModelDocAppendix {

	private final String title;
	private final IGenerationMode mode;
	private final List<AbstractAppendixPage> pages = new ArrayList<AbstractAppendixPage>();

	public ModelDocAppendix(String title, IGenerationMode mode) {
		this.title = title;
		this.mode = mode;
	}

	public String getTitle() {
		return title;
	}

	public IGenerationMode getMode() {
		return mode;
	}

	/** Adds the pages of the chosen appendix kinds that the context makes. */
	public void addModelDocAppendixSheet(IModelDocContext modelDocContext, IModelDocContext.AppendixInfo appendixInfo) {
		if (appendixInfo == null) {
			return;
		}
		for (AppendixInfoKind kind : appendixInfo.getKinds()) {
			AbstractAppendixPage page = modelDocContext.createAppendixPage(kind);
			if (page != null) {
				pages.add(page);
			}
		}
	}

	public List<AbstractAppendixPage> getPages() {
		return pages;
	}

	/** The XML of the pages ({@code Sheet} elements). */
	public List<Element> createElements() {
		List<Element> list = new ArrayList<Element>();
		for (AbstractAppendixPage page : pages) {
			list.add(page.createElement());
		}
		return list;
	}
}
