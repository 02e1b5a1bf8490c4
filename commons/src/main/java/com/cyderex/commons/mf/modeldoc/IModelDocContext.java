package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.startup.commons.Pair;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * What a documentation generation knows: the documented models, their texts and images, the
 * kinds of sheets and appendix pages.
 */
public interface IModelDocContext {

	/** The documented elements (one sheet each). */
	List<IMFElement> getModels();

	/** The elements whose diagrams are drawn. */
	Set<IMFElement> getDiagramModels();

	IMFRootElement getProjectRootElement();

	String getTitle();

	/** The text of an element or of a public type. */
	String getText(Object element);

	/** The path of the image of an element or of a public type. */
	String getImagePath(Object element);

	/** A text identifying an element in messages. */
	String getIdentifier(Object element);

	/** The documented element whose sheet shows the element. */
	IMFElement getOwnerMainModel(IMFElement element);

	Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElement, IMFElement element);

	List<Item.ItemCommentDataType> getCommentDataTypes();

	Comparator<Object> getFlatElementComparator();

	Comparator<Object> getHierarchicalElementComparator();

	DocSheetKind[] getAvailableDocSheetKinds();

	/** The label of a property (of a component or validation rule type) in the documentation. */
	String getPropertyLabel(Object property);

	/** The readable form of a conditional expression value of an element. */
	String getLabelConditionalExpressionCustom(IMFElement element, String value);

	/**
	 * The tokens of a value with the element each one refers to (null for plain text); ids that
	 * refer to nothing are replaced by invalidIdRefChar.
	 */
	List<Pair<String, IMFElement>> getIdRefs(IMFRootElement rootElement, String value, String invalidIdRefChar);

	AppendixInfoKind[] getAppendixInfoKindValues();
}
