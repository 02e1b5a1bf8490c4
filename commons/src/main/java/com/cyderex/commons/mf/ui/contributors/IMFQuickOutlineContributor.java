package com.cyderex.commons.mf.ui.contributors;

/** Chooses which elements of a model the quick outline shows. */
public interface IMFQuickOutlineContributor {

	/** The model whose elements it chooses. */
	String getModelId();

	/** Whether the quick outline shows the element. */
	boolean isRelevant(Object linkedModelElement);
}
