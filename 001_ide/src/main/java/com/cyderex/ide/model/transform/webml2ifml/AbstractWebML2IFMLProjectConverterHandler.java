/*
 * Holds conversion state shared by WebML-to-IFML handlers, keyed by each element's rnd id from
 * WebML2IFMLTransformerHelper. It records forced id changes, where an entry may be temporary and
 * defer to its owner's entry, and other forced attribute values that are supplied lazily. It also
 * records the project directory and referenced projects for each input project id. Queries about
 * landing events, logins and role changes delegate to a collection info object, which must be set
 * once before any of them is called.
 */
package com.cyderex.ide.model.transform.webml2ifml;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.model.transform.Input;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.ChangeRoleActionDefinition;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.LoginActionDefinition;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IProject;

public abstract class AbstractWebML2IFMLProjectConverterHandler extends IProjectConverterHandler.AbstractProjectConverterHandler {
	
	/**
	 * Maps an element's rnd id to its forced id info; a temp entry names an owner whose own entry
	 * is then followed.
	 */
	private final Map<String, EntranceInfo.ForcedIdInfo> forceIdsMap = Maps.newHashMap();
	/**
	 * Maps an element's rnd id to its forced values per attribute; registering the same attribute
	 * again replaces the earlier value.
	 */
	private final Map<String, Map<AttributeToChange, ForcingChangeInfo>> otherForceAttributesMap = Maps.newHashMap();
	
	private WebML2IFMLElementsCollectionInfo fElementsCollectionInfo;
	
	private final Map<String, IProject[]> referencedProjectsByProjectId = Maps.newHashMap();
	private final Map<String, String> projectDirByProjectId = Maps.newHashMap();
	
	/**
	 * Clears both force maps before running the base disposal.
	 */
	@Override
	protected final void doDispose() {
		forceIdsMap.clear();
		otherForceAttributesMap.clear();
		super.doDispose();
	}

	public final void setElementsCollectionInfo(
			WebML2IFMLElementsCollectionInfo elementsCollectionInfo) {
		// Can be set only once, since a second call throws IllegalStateException; the query
		// methods below throw NullPointerException until it has been set.
		Preconditions.checkState(fElementsCollectionInfo == null);
		fElementsCollectionInfo = Preconditions
				.checkNotNull(elementsCollectionInfo);
	}

	public final boolean isUsedAsLandingEvent(String landingEventId) {
		return fElementsCollectionInfo.isUsedAsLandingEvent(landingEventId);
	}
	
	public final boolean isJumpEventToBeSplit(String jumpEventId) {
		return fElementsCollectionInfo.isJumpEventToBeSplit(jumpEventId);
	}

	public final boolean isUsedAsIfmlLogin(String loginId) {
		return fElementsCollectionInfo.isUsedAsIfmlLogin(loginId);
	}

	public final LoginActionDefinition getLoginActionDefinition(String ifmlLoginUnitId) {
		return fElementsCollectionInfo.getLoginActionDefinition(ifmlLoginUnitId);
	}
	
	public final boolean isUsedAsIfmlChangeGroup(String changeGroupId) {
		return fElementsCollectionInfo.isUsedAsIfmlChangeGroup(changeGroupId);
	}
	
	public final ChangeRoleActionDefinition getChangeRoleActionDefinition() {
		return fElementsCollectionInfo.getChangeRoleActionDefinition();
	}

	/** NOTE! This is only used to keep track of how the id of a webml element has to be changed! */
	public final void registerForcingId(
			Element element,
			EntranceInfo.ForcedIdInfo forcedIdInfo)
	{
		final String rndId = WebML2IFMLTransformerHelper.getRndId(element);
		
		// A later registration for the same rnd id replaces the earlier one.
		Preconditions.checkNotNull(forcedIdInfo);
		forceIdsMap.put(rndId, forcedIdInfo);
	}
	
	/** Returns null if nothing!*/
	public final ForcingChangeInfo getForceIdsByElement(final Element element)
	{
		Set<EntranceInfo.ForcedIdInfo> visitedInfo = Sets.newHashSet();
		
		String elementRndId = WebML2IFMLTransformerHelper.getRndId(element);
		EntranceInfo.ForcedIdInfo info = forceIdsMap.get(elementRndId);
		
		// The walk along owner chains is capped at 9000 steps; together with the visited set, a
		// cycle throws IllegalStateException instead of looping forever.
		int loop = 9000;
		
		while (info != null)
		{
			Preconditions.checkState(loop-- > 0, "Loop occurred");
			Preconditions.checkState(!visitedInfo.contains(info));
			
			visitedInfo.add(info);
			
			// The first non-temp entry decides the result. If A's entry is temp with owner B, and
			// B's entry forces id "X", then A's id is forced to "X"; the change targets the
			// queried element, not the owner.
			if ( ! info.isTemp())
				return ForcingChangeInfo.getForId(element, info.getForcedId());
			
			Element owner = info.getOwner();
			String ownerRndId = WebML2IFMLTransformerHelper.getRndId(owner);
			
			info = forceIdsMap.get(ownerRndId);
		}

		// Reached when the element has no entry, or when the chain leads to an owner that has no
		// entry.
		return null;
	}
	
	/** NOTE! register the setting of an attribute (simply for id, usually) 
	 * which is different after the transformation! E.g: force id! */
	public void registerForcingChange(
		final Element elementToChange,
		final QName attributeToChange,
		final Supplier<String> newValueSupplier)
	{
		final String rndId = WebML2IFMLTransformerHelper.getRndId(elementToChange);
		final AttributeToChange attributeKey = AttributeToChange.get(rndId, attributeToChange);
		
		Map<AttributeToChange, ForcingChangeInfo> changesByAttribute = otherForceAttributesMap.get(rndId);
		// Creates the per-element map the first time the element is used.
		if (changesByAttribute == null)
			otherForceAttributesMap.put(rndId,
					changesByAttribute = Maps.newHashMap());
		// The supplier is stored without being called; it runs on every getValue.
		changesByAttribute.put(attributeKey, ForcingChangeInfo.get(attributeKey, newValueSupplier));
	}
	
	/** Returns null if nothing!*/
	@Nullable
	public Collection<ForcingChangeInfo> getAttributesToForceByElement(Element elementToChange)
	{
		final String rndId = WebML2IFMLTransformerHelper.getRndId(elementToChange);
		final Map<AttributeToChange, ForcingChangeInfo> changesByAttribute = otherForceAttributesMap.get(rndId);
		
		if (changesByAttribute == null)
			return null;
		
		// A read-only view of the live map values, so later registrations for the same element
		// show through.
		return Collections.unmodifiableCollection(changesByAttribute.values());
	}
	
	/**
	 * Pairs an attribute to rewrite with a supplier of its new value.
	 */
	public final static class ForcingChangeInfo
	{
		private final AttributeToChange toChange;
		private final Supplier<String> newValueSupplier;
		
		private ForcingChangeInfo(final AttributeToChange toChange, final Supplier<String> newValueSupplier)
		{
			this.toChange = Preconditions.checkNotNull(toChange);
			this.newValueSupplier = Preconditions.checkNotNull(newValueSupplier);
		}
		
		public AttributeToChange getAttriubuteToChange() {return this.toChange;} 
		
		public String getValue() {return newValueSupplier.get();}
		
		private static ForcingChangeInfo get(AttributeToChange elementAndAttribute, Supplier<String> newValueSupplier)
		{
			return new ForcingChangeInfo(elementAndAttribute, newValueSupplier);
		}
		
		private static ForcingChangeInfo getForId(Element elementToChange, final String newId)
		{
			// The forced id must be non-empty and must differ from the element's current id;
			// otherwise IllegalArgumentException is thrown.
			Preconditions.checkArgument( ! Strings.isNullOrEmpty(newId));
			Preconditions.checkArgument( ! newId.equals(elementToChange.attributeValue("id")));
			
			return get(AttributeToChange.getForId(elementToChange), new Supplier<String>() {@Override public String get(){return newId;}});
		}
	}
	
	/**
	 * Key for one attribute on one element; two keys are equal when both the rnd id and the
	 * attribute name match.
	 */
	public final static class AttributeToChange
	{
		private static final QName ID_QNAME = QName.get("id");
		
		public final String rndId;
		public final QName attributeQName;
		
		private AttributeToChange(final String rndId, final QName attributeQName)
		{
			this.rndId = rndId;
			// Checked only when assertions are enabled.
			assert ! Strings.isNullOrEmpty(rndId);
			
			this.attributeQName = Preconditions.checkNotNull(attributeQName);
		}
		
		@Override
		public boolean equals(final Object obj)
		{
			if (this == obj)
				return true;
			if (obj instanceof AttributeToChange)
			{
				AttributeToChange other = (AttributeToChange)obj;
				if (Objects.equal(rndId, other.rndId)
					&& Objects.equal(attributeQName, other.attributeQName))
					return true;
				else
					return false;
			}
			else
				return false;
		}
		
		@Override
		public int hashCode()
		{
			return Objects.hashCode(rndId, attributeQName);
		}
		
		private static AttributeToChange get(String rndId, QName attributeQName)
		{
			return new AttributeToChange(rndId, attributeQName);
		}
		
		private static AttributeToChange getForId(Element element)
		{
			return get(WebML2IFMLTransformerHelper.getRndId(element), ID_QNAME);
		}
	}
	
	//
	// Dependency stuff
	
	public final String getProjectDir(String projectId)
	{
		assert(projectId != null);
		// Throws IllegalStateException for a project id that was never passed to registerInput.
		Preconditions.checkState(projectDirByProjectId.containsKey(projectId));
		return projectDirByProjectId.get(projectId);
	}
		
	public final IProject[] getReferencedProjects(String projectId)
	{
		assert(projectId != null);
		Preconditions.checkState(referencedProjectsByProjectId.containsKey(projectId));
		return referencedProjectsByProjectId.get(projectId);
	}

	public void registerInput(final Input input, final IProject[] referencedProjects)
	{
		// The project id is the root element's id attribute, or "" when that attribute is absent.
		final String projectId = input.getDocument().getRootElement().attributeValue("id", "");
		final String projectDir = input.getProject().getLocation().toFile().getAbsolutePath();
		assert ! Strings.isNullOrEmpty(projectDir);
		
		// Each project id may be registered only once; a repeat throws IllegalStateException.
		Preconditions.checkState( ! referencedProjectsByProjectId.containsKey(projectId));
		referencedProjectsByProjectId.put(projectId, referencedProjects);
		
		Preconditions.checkState( ! projectDirByProjectId.containsKey(projectId));
		projectDirByProjectId.put(projectId, projectDir);
	}
}
