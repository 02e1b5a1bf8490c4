package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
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

	/** Orders elements by name. */
	Comparator<? super IMFElement> getFlatElementComparator();

	/** Orders elements as the model tree shows them. */
	Comparator<? super IMFElement> getHierarchicalElementComparator();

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

	/** The readable form of the derivation query of an element. */
	String getLabelDerivationQuery(IMFElement element);

	/** The mode writing the documentation. */
	IGenerationMode getMode();

	ModelDocPropertyFactory getModelDocPropertyFactory();

	/** The attribute types whose property cards are documented, in order. */
	default List<ModelDocAttributeType> getModelDocAttributeTypes() {
		return ModelDocAttributeType.values();
	}

	/**
	 * The name of the anchor of an element in a section of a sheet (the target of the links to
	 * an element documented inside another element's sheet).
	 */
	default String placeAnchor(String sectionType, IMFElement element, String sheetId, DocSheetKind sheetKind) {
		return ModelDoc.getAnchorName(sectionType, getIdentifier(element), sheetKind);
	}

	/** The path (relative to the documentation folder) of the diagram image of a sheet. */
	default String getDiagramImagePath(IMFElement model, String sheetId, DocSheetKind sheetKind) {
		return "diagrams/" + sheetKind.imagePrefix + sheetId + ".png";
	}

	/** The appendix of the documentation (the pages of the chosen appendix kinds). */
	ModelDocAppendix createModelDocAppendix(AppendixInfo appendixInfo);

	/** The page of an appendix kind, null when the kind has none. */
	AbstractAppendixPage createAppendixPage(AppendixInfoKind appendixInfoKind);

	/** The appendix pages chosen for a generation. */
	final class AppendixInfo {
		private final java.util.List<AppendixInfoKind> kinds;

		public AppendixInfo(java.util.List<AppendixInfoKind> kinds) {
			this.kinds = java.util.Collections.unmodifiableList(new java.util.ArrayList<AppendixInfoKind>(kinds));
		}

		public java.util.List<AppendixInfoKind> getKinds() {
			return kinds;
		}
	}
}
