package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.resources.IProject;

/**
 * A node of the compare tree of a model. Nodes of the two sides match when their keys are equal
 * (see equals); their content is the text of their compared properties.
 */
public interface IMFStructureComparator extends IMFBaseComparator, IStructureComparator, ITypedElement,
		IStreamContentAccessor {

	/** Binds the node to elem of project. */
	void setElement(IMFElement elem, IProject project);

	/** The elements shown as children of this node. */
	List<IMFElement> getChildElements();

	/** What identifies the node among its siblings on both sides. */
	String getKey();

	IMFStructureComparator getParentComparator();

	/** The clipboard handler of the element, which knows its attributes and children. */
	com.cyderex.commons.mf.operations.AbstractMFClipboardHandler getHandler();

	void setParentComparator(IMFStructureComparator parent);
}
