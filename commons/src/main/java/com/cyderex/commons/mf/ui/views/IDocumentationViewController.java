package com.cyderex.commons.mf.ui.views;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * What the documentation view shows for a kind of model: its panels.
 */
public interface IDocumentationViewController {

	List<DocumentationPanel> createDocumentationPanels(DocumentationView documentationView);

	/** Whether a change of model concerns the panels. */
	boolean isAffected(IMFElement model);
}
