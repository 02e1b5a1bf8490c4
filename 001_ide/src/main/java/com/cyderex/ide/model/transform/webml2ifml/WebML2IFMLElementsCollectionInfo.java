/*
 * Indexes the elements of several dom4j documents by id across all of them and records facts
 * gathered before the transformation, such as which jump events are to be split and which login or
 * change-role definitions belong to which IFML units. A Builder comes first: each include walks
 * one document, adds its elements to a per-document LocalInfo, and adds every non-empty id to one
 * map shared by all LocalInfo objects, so any of them can look up an id from any included
 * document. build hands the per-document map to the instance, whose register methods fill the sets
 * its query methods read.
 */
package com.cyderex.ide.model.transform.webml2ifml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.ChangeRoleActionDefinition;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.LoginActionDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Gestione globale degli elementi per id su tutti i documenti inclusi
 * + Altre informazioni relative ai "pezzi" prima delle trasformazioni (split...)
 */
public final class WebML2IFMLElementsCollectionInfo {

	/*
	 * STATIC METHODS
	 */

	public static final Builder builder() {
		return new Builder();
	}

	/*
	 * TYPES
	 */

	public static final class Builder {

		/*
		 * MEMBERS
		 */
		private final Map<Document, LocalInfo> localInfoMap = Maps.newHashMap();

		/**
		 * One id map for all included documents; each LocalInfo holds a reference to this same
		 * map.
		 */
		private final Map<String, Element> elementById = Maps.newHashMap();

		/*
		 * CONSTRUCTORS
		 */
		private Builder() {
		}

		/*
		 * PUBLIC
		 */
		public WebML2IFMLElementsCollectionInfo build() {
			return new WebML2IFMLElementsCollectionInfo(localInfoMap);
		}

		public Builder include(@Nonnull Document doc) {
			Preconditions.checkNotNull(doc);
			// A document may be included once; a second include throws IllegalStateException.
			Preconditions.checkState(!localInfoMap.containsKey(doc));

			LocalInfo localInfo = new LocalInfo(doc, elementById);

			localInfoMap.put(doc, localInfo);

			collectElements(doc.getRootElement(), localInfo, elementById);

			return this;
		}

		/*
		 * PRIVATE
		 */
		private static void collectElements(Element element,
				LocalInfo localInfo, Map<String, Element> elementById) {

			// Visited in pre-order; an element with an empty or missing id is not indexed but
			// still goes into allElements, and an id already seen in any included document throws
			// IllegalStateException.
			String id = element.attributeValue("id");
			if (!Strings.isNullOrEmpty(id)) {

				Preconditions.checkState(!elementById.containsKey(id),
						"Element with id %s has been already registered", id);

				elementById.put(id, element);
			}

			localInfo.allElements.add(element);

			for (Element child : Elements.elements(element)) {
				collectElements(child, localInfo, elementById);
			}
		}
	}

	public static final class LocalInfo {

		/*
		 * MEMBERS
		 */
		public final Document doc;

		private final Map<String, Element> fElementById;

		private final Collection<Element> allElements = Sets.newHashSet();

		/*
		 * CONSTRUCTORS
		 */
		private LocalInfo(@Nonnull Document doc,
				Map<String, Element> elementById) {
			this.doc = Preconditions.checkNotNull(doc);
			this.fElementById = Preconditions.checkNotNull(elementById);
		}

		/*
		 * PUBLIC
		 */
		public Element getUniverseElementById(String id) {
			// Searches every included document, not only this one, and returns null for an unknown
			// id.
			return fElementById.get(id);
		}

		public Collection<Element> getAllElements() {
			// Read-only view: it reflects later additions but cannot be changed through it.
			return Collections.unmodifiableCollection(allElements);
		}

		public int size() {
			return allElements.size();
		}
	}

	/*
	 * MEMBERS
	 */
	private final Map<Document, LocalInfo> fLocalInfoMap;

	private final Set<String> landingEventIdsUsedAsTarget = Sets.newHashSet();

	private final Set<String> jumpEventIdsToBeSplit = Sets.newHashSet();

	private ChangeRoleActionDefinition fChangeRoleActionDefinition = null;

	private final Map<String, LoginActionDefinition> fLoginActionDefinitionByIfmlLoginUnitIds = Maps
			.newHashMap();

	private Set<String> ifmlChangeGroupUnitIds;

	/*
	 * CONSTRUCTORS
	 */
	private WebML2IFMLElementsCollectionInfo(
			Map<Document, LocalInfo> localInfoMap) {
		fLocalInfoMap = Preconditions.checkNotNull(localInfoMap);
	}

	/*
	 * PUBLIC
	 */
	public LocalInfo getLocalInfo(Document doc) {
		// Throws NullPointerException for a null document or one never passed to Builder.include.
		return Preconditions.checkNotNull(fLocalInfoMap.get(Preconditions
				.checkNotNull(doc)));
	}

	public void registerJumpEvent(@Nonnull Element jumpEvent,
			@Nullable String landingEventIdRef, boolean toBeSplit) {
		// A null or empty landing id is ignored, so isUsedAsLandingEvent answers only for real
		// references.
		if (!Strings.isNullOrEmpty(landingEventIdRef)) {
			landingEventIdsUsedAsTarget.add(landingEventIdRef);
		}
		if (toBeSplit) {
			jumpEventIdsToBeSplit.add(jumpEvent
					.attributeValue("id"));
		}
	}

	boolean isUsedAsLandingEvent(String landingEventId) {
		return landingEventIdsUsedAsTarget.contains(landingEventId);
	}

	boolean isJumpEventToBeSplit(String jumpEventId) {
		return jumpEventIdsToBeSplit.contains(jumpEventId);
	}

	public void registerLoginActionDefinition(
			LoginActionDefinition loginActionDefinition, String ifmlLoginUnitId) {
		// Each IFML login unit id takes one non-null definition; a null definition or a repeated
		// id throws IllegalStateException.
		Preconditions.checkState(loginActionDefinition != null);
		Preconditions
				.checkState(!fLoginActionDefinitionByIfmlLoginUnitIds
						.containsKey(ifmlLoginUnitId));
		fLoginActionDefinitionByIfmlLoginUnitIds.put(ifmlLoginUnitId,
				loginActionDefinition);
	}

	public LoginActionDefinition getLoginActionDefinition(
			String ifmlLoginUnitId) {
		// These assertions run only when assertions are enabled; otherwise an unknown id returns
		// null.
		assert !Strings.isNullOrEmpty(ifmlLoginUnitId);

		LoginActionDefinition foginActionDefinition = fLoginActionDefinitionByIfmlLoginUnitIds
				.get(ifmlLoginUnitId);
		assert foginActionDefinition != null;
		return foginActionDefinition;
	}

	boolean isUsedAsIfmlLogin(String loginId) {
		return fLoginActionDefinitionByIfmlLoginUnitIds.containsKey(loginId);
	}

	public void registerChangeRoleActionDefinition(
			ChangeRoleActionDefinition changeRoleActionDefinition,
			Set<String> ifmlChangeGroupUnitIds) {
		// Succeeds only once: the first successful call stores a read-only view of the caller's
		// set, which is non-null, so any later call fails this check.
		Preconditions
				.checkState(fChangeRoleActionDefinition == null
						&& this.ifmlChangeGroupUnitIds == null);

		fChangeRoleActionDefinition = changeRoleActionDefinition;
		this.ifmlChangeGroupUnitIds = Collections
				.unmodifiableSet(ifmlChangeGroupUnitIds);
	}

	public ChangeRoleActionDefinition getChangeRoleActionDefinition() {
		return fChangeRoleActionDefinition;
	}

	boolean isUsedAsIfmlChangeGroup(String changeGroupId) {

		// Before any change-role registration the set is null and every id answers false.
		if (ifmlChangeGroupUnitIds != null
				&& ifmlChangeGroupUnitIds.contains(changeGroupId)) {
			return true;
		}

		return false;
	}

}
