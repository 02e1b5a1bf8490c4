package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

/**
 * The state of one paste (or import): which new id each copied id gets, which attributes hold ids
 * to remap, which elements were created.
 */
public interface ClipboardContext {

	/** The separators of the ids in an idrefs attribute. */
	char[] GENERIC_IDREF_SEPERATORS = { ' ', '\t', '\n', '\r' };

	/**
	 * A parameter name made of an id between a fixed prefix and suffix.
	 */
	final class StartingEndingParameterInfo {
		public final String starting;
		public final String ending;

		public StartingEndingParameterInfo(String starting, String ending) {
			this.starting = starting;
			this.ending = ending;
		}
	}

	/** Parameter names the runtime builds around element ids ("data." + id + "Array"). */
	List<StartingEndingParameterInfo> RESERVED_PARAM_STARTING_ENDING_NAMES = Collections.unmodifiableList(Arrays
			.asList(new StartingEndingParameterInfo("data.", "Array")));

	List<String> RESERVED_PARAM_STARTING_NAMES = Collections.unmodifiableList(Arrays.asList("data."));

	List<String> RESERVED_PARAM_ENDING_NAMES = Collections.unmodifiableList(Arrays.asList("Array", "Count"));

	/** Fixed words inside parameter names that separate the ids they contain. */
	List<String> RESERVED_PARAM_INTRANAMES = Collections.unmodifiableList(Arrays.<String>asList());

	/**
	 * What registering the id of a pasted element gave.
	 */
	interface IRegisteredFullIdInfo {
		String getOldId();

		String getNewId();

		IDPrefixComponentType getType();
	}

	/** The plain value of {@link IRegisteredFullIdInfo}. */
	final class RegisteredFullIdInfo implements IRegisteredFullIdInfo {
		private final String oldId;
		private final String newId;
		private final IDPrefixComponentType type;

		public RegisteredFullIdInfo(String oldId, String newId, IDPrefixComponentType type) {
			this.oldId = oldId;
			this.newId = newId;
			this.type = type;
		}

		public String getOldId() {
			return oldId;
		}

		public String getNewId() {
			return newId;
		}

		public IDPrefixComponentType getType() {
			return type;
		}
	}

	/**
	 * Where an id is referenced: an attribute of an element, with the chars separating the ids in
	 * its value and the fixed text around the id, if any.
	 */
	class MapInfo {
		public final MFElement elem;
		public final String attrName;
		public final String separatorChars;
		public final String startingString;
		public final String endingString;
		public final boolean hasStartingString;
		public final boolean hasEndingString;

		public MapInfo(MFElement elem, String attrName, String separatorChars, String startingString, String endingString) {
			this.elem = elem;
			this.attrName = attrName;
			this.separatorChars = separatorChars != null ? separatorChars : "";
			this.startingString = startingString != null ? startingString : "";
			this.endingString = endingString != null ? endingString : "";
			this.hasStartingString = startingString != null && startingString.length() > 0;
			this.hasEndingString = endingString != null && endingString.length() > 0;
		}

		public final char[] getSeparatorChars() {
			return separatorChars.toCharArray();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof MapInfo)) {
				return false;
			}
			MapInfo other = (MapInfo) obj;
			return elem == other.elem && attrName.equals(other.attrName) && separatorChars.equals(other.separatorChars)
					&& startingString.equals(other.startingString) && endingString.equals(other.endingString);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(elem) * 31 + attrName.hashCode();
		}

		@Override
		public String toString() {
			return elem + "@" + attrName;
		}
	}

	IProject getProject();

	IProject[] getReferencedProjects();

	/** The root element pasted into. */
	IMFRootElement getRootElement();

	boolean excludeExternalConnections();

	/** Whether an element of the target model has the id. */
	boolean isUsedInProject(String id);

	/** Whether a copied element (or one of its descendants) has the id. */
	boolean isUsedInClipboardElementSet(String id);

	void setExternalConnectionSet(Collection<Object> externalConnectionSet);

	/**
	 * Gives the new element a free id and maps the id of the copy to it.
	 */
	void registerFullId(Element copy, IMFElement elem, String parentId);

	/**
	 * Like {@link #registerFullId(Element, IMFElement, String)}, the id prefix being chosen by the
	 * path of the (plug-in) element; null if nothing was registered.
	 */
	IRegisteredFullIdInfo registerFullId(Element copy, IMFElement elem, String subUnitPath, String parentId);

	/**
	 * Copies an attribute of the copy to the new element.
	 *
	 * @return the value copied, null if none.
	 */
	String copyAttribute(Element copy, IMFElement newElem, IClipboardAttributeDescriptor attrDescr, IMFElement targetElem);

	/** Marks an attribute whose ids are remapped once all new ids are known. */
	void registerIdRefAttribute(Element elem, String attrName);

	Set<IMFElement> getCreatedElements();

	void notifyCreatedElement(IMFElement createdElement);

	void notifyUnCreatedElement(IMFElement createdElement);

	void registerUnknownTag(String unknownTag);

	/** Whether single-cardinality children are checked when pasting. */
	boolean checkMultipleCardinality();
}
