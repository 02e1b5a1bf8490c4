/*
 * Captures the entrance settings of a dom4j element (home, default, landmark, protected, secure,
 * custom URL name, URL fragment and an optional forced id) so they can be stripped from that
 * element and put onto another. get reads them once into a snapshot whose fields are final apart
 * from a disposal flag. removeEntrancePropertiesAndForceNewId clears the attributes on the source
 * element and on the elements that point to it, and may rename its id. applyEntranceProperties
 * writes the same settings onto a target element and repoints the references to it.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Element;

public final class EntranceInfo {
	
	
	/**
	 * Maps one reference from the captured urlFragment list to its replacement. It is called once
	 * per space-separated token, and a null or empty answer fails.
	 */
	public interface UrlFragmentProvider {
		String getNewRef(String oldRef, Element element);
	}
	
	
	public static final class ForcedIdInfo {

		public static ForcedIdInfo get(Element element) {
			return new ForcedIdInfo(element);
		}
		
		
		
		private final Element fOwner;
		private final String fId, fAlternativeId;
		private final boolean isTemp;
		private final String asString;
		
		/**
		 * Splits the id at its last '#'. The text after it is the forced id, and the full id plus
		 * Target is the alternative id used for renaming. For example, sv1#op5 gives op5 and
		 * sv1#op5Target. An id with no '#' is temporary and has neither.
		 */
		private ForcedIdInfo(Element owner) {
			fOwner = owner;
			final String fullId = owner.attributeValue("id");
			assert !Strings.isNullOrEmpty(fullId);
			final int pos = fullId.lastIndexOf('#');
			isTemp = (pos < 0);
			if (!isTemp) {
				fId = fullId.substring(pos + 1);
				assert !Strings.isNullOrEmpty(fId);
				fAlternativeId = fullId + "Target";
			} else {
				fId = null;
				fAlternativeId = null;
			}
			// Built once, so toString shows the owner as it was at construction.
			asString = ForcedIdInfo.class.getSimpleName() +
					" {id=" + fId +
					" alter=" + fAlternativeId +
					" isTemp=" + isTemp +
					" owner=" + MFDebug.getDebugString(fOwner) + "}";
		}
		
		public Element getOwner() {
			return fOwner;
		}
		
		public boolean isTemp() {
			return isTemp;
		}
		
		public String getForcedId() {
			return fId;
		}
		
		private String getAlternativeId() {
			return fAlternativeId;
		}
		
		@Override
		public final String toString() {
			return asString;
		}
		
	}
	
	
	
	/**
	 * The Home, Default and Landmark infos are null when the element lacks that property. A forced
	 * id is captured only for protected elements or runtime entrances, and only the literal true
	 * enables protected and secure.
	 */
	public static EntranceInfo get(Element inputElement, boolean isRuntimeEntrance) {
		assert !Strings.isNullOrEmpty(inputElement.attributeValue("id"));
		assert inputElement.getDocument().getRootElement() != null;
		final boolean isProtected = "true".equals(inputElement.attributeValue("protected"));
		return new EntranceInfo(
				inputElement,
				HomePropertyInfo.get(inputElement),
				DefaultPropertyInfo.get(inputElement),
				LandmarkPropertyInfo.get(inputElement),
				(!isProtected && !isRuntimeEntrance) ? null : ForcedIdInfo.get(inputElement),
				isProtected,
				"true".equals(inputElement.attributeValue("secure")),
				inputElement.attributeValue("customURLName"),
				inputElement.attributeValue("urlFragment")
		);
	}
	
	
	private final Element fInputElement;
	private final String fCustomName;
	private final HomePropertyInfo fHomeInfo;
	private final DefaultPropertyInfo fDefaultInfo;
	private final LandmarkPropertyInfo fLandmarkInfo;
	private final boolean fProtected;
	private final ForcedIdInfo fForcedIdInfo;
	private final boolean fSecure;
	private final String fCustomUrlName;
	private final String fUrlFragment;
	/**
	 * Set by the first removal, after which removal refuses to run again.
	 */
	private boolean elementDisposed;
	
	private EntranceInfo(
			Element inputElement,
			HomePropertyInfo homeInfo,
			DefaultPropertyInfo defaultInfo,
			LandmarkPropertyInfo landmarkInfo,
			ForcedIdInfo forcedIdInfo,
			boolean isProtected,
			boolean isSecure,
			String customUrlName,
			String urlFragment) {
		fInputElement = inputElement;
		fCustomName = inputElement.attributeValue("name");
		fHomeInfo = homeInfo;
		fDefaultInfo = defaultInfo;
		fLandmarkInfo = landmarkInfo;
		fForcedIdInfo = forcedIdInfo;
		fProtected = isProtected;
		fSecure = isSecure;
		// An empty value is stored as null, so the has checks treat it as absent.
		fCustomUrlName = Strings.emptyToNull(customUrlName);
		fUrlFragment = Strings.emptyToNull(urlFragment);
		// Applying a landmark copies fCustomName onto an unnamed target, so a landmark with no
		// name fails here with the element's XML.
		if (isLandmark() && Strings.isNullOrEmpty(fCustomName)) {
			throw new RuntimeException("Missing name for element:\n" + inputElement.asXML());
		}
	}
	
	
	public boolean hasEntranceProperties() {
		if (isHome()) {
			return true;
		}
		if (isDefault()) {
			return true;
		}
		if (isLandmark()) {
			return true;
		}
		if (isProtected()) {
			return true;
		}
		if (isSecure()) {
			return true;
		}
		if (hasCustomUrlName()) {
			return true;
		}
		if (hasUrlFragment()) {
			return true;
		}
		if (hasForcedId()) {
			return true;
		}
		return false;
	}
	
	public boolean isHome() {
		return (fHomeInfo != null ? true : false);
	}
	
	public HomePropertyInfo getHomeInfo() {
		return fHomeInfo;
	}
	
	public boolean isDefault() {
		return (fDefaultInfo != null ? true : false);
	}
	
	public DefaultPropertyInfo getDefaultInfo() {
		return fDefaultInfo;
	}
	
	public boolean isLandmark() {
		return (fLandmarkInfo != null ? true : false);
	}
	
	public LandmarkPropertyInfo getLandmarkInfo() {
		return fLandmarkInfo;
	}

	public boolean isProtected() {
		return fProtected;
	}
	
	public boolean hasForcedId() {
		return (fForcedIdInfo != null ? true : false);
	}
	
	public ForcedIdInfo getForcedIdInfo() {
		return fForcedIdInfo;
	}
	
	public boolean isSecure() {
		return fSecure;
	}
	
	@Nullable
	public String getCustomUrlName() {
		return fCustomUrlName;
	}
	
	public boolean hasCustomUrlName() {
		return (fCustomUrlName != null ? true : false);
	}
	
	@Nullable
	public String getUrlFragment() {
		return fUrlFragment;
	}
	
	public boolean hasUrlFragment() {
		return (fUrlFragment != null ? true : false);
	}
	
	
	/**
	 * element must be this snapshot's own input element. After its attributes are cleared, a
	 * non-temporary forced id renames it to the alternative id. A second call fails with
	 * IllegalStateException.
	 */
	public void removeEntrancePropertiesAndForceNewId(Element element) {
		Preconditions.checkState(!elementDisposed, "Element disposed");
		doRemoveEntranceProperties(element, this);
		if (hasForcedId()) {
			ForcedIdInfo forcedIdInfo = getForcedIdInfo();
			if (!forcedIdInfo.isTemp()) {
				element.addAttribute("id", forcedIdInfo.getAlternativeId());
			}
		}
		elementDisposed = true;
	}
	
	
	private static void doRemoveEntranceProperties(
			Element element,
			EntranceInfo info) {
		// This is an identity check: the element must be the very object the snapshot was read
		// from.
		Preconditions.checkState(info.fInputElement == element);

		// home
		if (info.isHome()) {
			Element siteView = HomePropertyInfo.getAncestorSiteView(element);
			if (siteView == null) {
				throw new RuntimeException("Parent or ancestor site view not found");
			}
			// Each assert checks that the document still matches the snapshot. The property is set
			// when it was captured and absent otherwise.
			assert element.attributeValue("id").equals(siteView.attributeValue("home"));
			// In dom4j, adding an attribute with a null value removes it. The same idiom clears
			// each attribute below.
			siteView.addAttribute("home", null);
		} else {
			if (MFDebugHelper.ENABLED) {
				Element siteView = HomePropertyInfo.getAncestorSiteView(element);
				assert siteView == null || !element.attributeValue("id").equals(siteView.attributeValue("home"));
			}
		}

		// default
		if (info.isDefault()) {
			// The default reference lives on the owner recorded at capture, not on the element
			// itself.
			Element parent = info.getDefaultInfo().getOwner();
			assert element.attributeValue("id").equals(parent.attributeValue("default"));
			parent.addAttribute("default", null);
		} else {
			if (MFDebugHelper.ENABLED) {
				assert !element.attributeValue("id").equals(
						DefaultPropertyInfo.getDefaultOwnerElement(element).attributeValue("default"));
			}
		}

		// landmark
		if (info.isLandmark()) {
			assert "true".equals(element.attributeValue("landmark"));
			element.addAttribute("landmark", null);
		} else {
			assert !"true".equals(element.attributeValue("landmark"));
		}
		
		// protected
		if (info.isProtected()) {
			assert "true".equals(element.attributeValue("protected"));
			element.addAttribute("protected", null);
		} else {
			assert !"true".equals(element.attributeValue("protected"));
		}
		
		// secure
		if (info.isSecure()) {
			assert "true".equals(element.attributeValue("secure"));
			element.addAttribute("secure", null);
		} else {
			assert !"true".equals(element.attributeValue("secure"));
		}

		// custom url name
		if (info.hasCustomUrlName()) {
			assert !Strings.isNullOrEmpty(element.attributeValue("customURLName"));
			element.addAttribute("customURLName", null);
		} else {
			assert element.attributeValue("customURLName") == null;
		}
		
		// url fragment
		if (info.hasUrlFragment()) {
			assert !Strings.isNullOrEmpty(element.attributeValue("urlFragment"));
			element.addAttribute("urlFragment", null);
		} else {
			assert element.attributeValue("urlFragment") == null;
		}
	}
	
	
	/**
	 * Home looks for its site view starting from container. urlFragmentProvider is needed only
	 * when a fragment was captured.
	 */
	public void applyEntranceProperties(
			Element element,
			Element container,
			UrlFragmentProvider urlFragmentProvider) {
		doApplyEntranceProperties(element, container, urlFragmentProvider, this);
	}
	
	
	private static void doApplyEntranceProperties(
			Element element,
			Element container,
			UrlFragmentProvider urlFragmentProvider,
			EntranceInfo info) {

		// home
		if (info.isHome()) {
			Element siteView = HomePropertyInfo.getAncestorSiteView(container);
			if (siteView == null) {
				throw new RuntimeException("Parent or ancestor site view not found");
			}
			siteView.addAttribute("home", element.attributeValue("id"));
			// Home and landmark both give an unnamed target the source element's name.
			if (Strings.isNullOrEmpty(element.attributeValue("name"))) {
				element.addAttribute("name", info.fCustomName);
			}
		}
		
		// default
		if (info.isDefault()) {
			DefaultPropertyInfo defaultInfo = info.getDefaultInfo();
			if (MFDebugHelper.ENABLED) {
				String containerQualifiedName = defaultInfo.getOwner().getQualifiedName();
				Preconditions.checkArgument("Alternative".equals(containerQualifiedName) ||
						"Area".equals(containerQualifiedName),
						"Invalid container %s", defaultInfo.getOwner());
			}
			// The old value is removed first, then the default is set to the target's id.
			defaultInfo.getOwner().addAttribute("default", null);
			defaultInfo.getOwner().addAttribute("default", element.attributeValue("id"));
		}
		
		// landmark
		if (info.isLandmark()) {
			LandmarkPropertyInfo landmarkInfo = info.getLandmarkInfo();
			// The padding makes the replace match whole tokens only. For example, list a b c with
			// old id b and new id x gives ' a x c ', trimmed to a x c, while a token ab stays
			// untouched. If the old id is absent, the list is unchanged.
			String oldValue = " " + landmarkInfo.getOwner().attributeValue("landmarks", "") + " ";
			String newValue = oldValue.replace(" " + landmarkInfo.getOldValue() + " ", " " + element.attributeValue("id") + " ").trim();
			landmarkInfo.getOwner().addAttribute("landmarks", newValue);
			element.addAttribute("landmark", "true");
			if (Strings.isNullOrEmpty(element.attributeValue("name"))) {
				assert !Strings.isNullOrEmpty(info.fCustomName);
				element.addAttribute("name", info.fCustomName);
			}
		}
		
		// protected
		if (info.isProtected()) {
			element.addAttribute("protected", "true");
		}

		// secure
		if (info.isSecure()) {
			element.addAttribute("secure", "true");
		}
		
		// custom url name
		if (info.hasCustomUrlName()) {
			element.addAttribute("customURLName", info.getCustomUrlName());
		}
		
		// url fragment
		if (info.hasUrlFragment()) {
			assert urlFragmentProvider != null;
			List<String> newUrlFragmentList = Lists.newArrayList();
			// The splitter keeps empty tokens, so consecutive spaces pass an empty string to the
			// provider, together with the original input element.
			for (String oldRef : Splitter.on(' ').split(info.getUrlFragment())) {
				String newRef = urlFragmentProvider.getNewRef(oldRef, info.fInputElement);
				Preconditions.checkState(!Strings.isNullOrEmpty(newRef));
				newUrlFragmentList.add(newRef);
			}
			element.addAttribute("urlFragment", Joiner.on(' ').join(newUrlFragmentList));
		}
	}
	
	
}
