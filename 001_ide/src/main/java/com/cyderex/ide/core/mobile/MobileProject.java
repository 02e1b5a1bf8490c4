/*
 * Holds the mobile-project rules: which platforms are offered, which XML attributes and property
 * tabs are shown, and which event types are supported. Each rule is a stateless static check,
 * except the cached platform list. The attribute and tab checks depend on the project having the
 * mobile nature.
 */
package com.cyderex.ide.core.mobile;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;

import org.dom4j.Attribute;
import org.eclipse.core.resources.IProject;

public final class MobileProject {

	public static final class Platform {

		private static Platform[] AVAILABLES;

		/**
		 * Built on the first call and then cached, so Windows is included only if the
		 * configuration option allowed it at that first call.
		 */
		public static Platform[] getAvailables() {
			if (AVAILABLES == null) {
				List<Platform> tmpAvailables = Lists.newArrayList();
				tmpAvailables.add(ANDROID);
				tmpAvailables.add(IOS);
				if (ConfigurationOptionsHelper.supportWindowsMobile()) {
					tmpAvailables.add(WINDOWS);
				}
				AVAILABLES = tmpAvailables.toArray(new Platform[0]);
				Preconditions.checkNotNull(AVAILABLES);
			}
			return AVAILABLES;
		}

		public static final Platform ANDROID = new Platform("Android");
		public static final Platform IOS = new Platform("iOS");
		/**
		 * Windows is the only platform whose model attribute value, lowercase "windows", differs
		 * from its display name; the other platforms reuse the name.
		 */
		public static final Platform WINDOWS = new Platform("Windows", "windows");

		private Platform(String name) {
			this(name, name);
		}

		private Platform(String name, String modelAttributeVale) {
			this.name = name;
			this.modelAttributeVale = modelAttributeVale;
		}

		public final String name, modelAttributeVale;

	}

	/**
	 * Rejects attributes for projects without the mobile nature, any attribute whose qualified
	 * name has the "db:" prefix, and the type attribute of ActionDefinition elements. Every other
	 * attribute is accepted.
	 */
	public static boolean acceptAttribute(Attribute attr, IProject project) {
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return false;
		}
		if (attr.getQualifiedName().startsWith("db:")) {
			return false;
		}
		if ("ActionDefinition".equals(attr.getParent().getQualifiedName())) {
			if ("type".equals(attr.getName())) {
				return false;
			}
		}
		return true;
	}

	public static boolean acceptProperties(String tabId, IMFElement els, IProject project) {
		// Unlike acceptAttribute, a project without the mobile nature is a caller error here and
		// throws IllegalArgumentException. The els argument is not consulted; only the tab id
		// decides the result.
		Preconditions.checkArgument(ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"));
		// Xml Tab.
		if (MFCommonPropertyGroup.XML.getId().equals(tabId) ||
				// Layout Tab.
				WebMLPropertyGroup.LAYOUT.getId().equals(tabId) ||
				// Validation Tab.
				WebMLPropertyGroup.VALIDATION.getId().equals(tabId) ||
				// Comment Tab.
				WebMLPropertyGroup.COMMENT.getId().equals(tabId) ||
				// Mobile Tab.
				WebMLPropertyGroup.MOBILE.getId().equals(tabId) ||
				// Mobile Mapping Tab.
				WebMLPropertyGroup.MOBILEMAPPING.getId().equals(tabId) ||
				// Appearance Tab.
				MFCommonPropertyGroup.APPEARANCE.getId().equals(tabId)) {
			return true;
		}
		return false;
	}

	/**
	 * Rejects four event types by exact class identity, so a subtype of one of them is still
	 * accepted. eventsContainer does not affect the result.
	 */
	public static boolean supportEvent(IEventsContainer<?> eventsContainer, Class<? extends IMFElement> eventsType) {
		if (ISetContextEvent.class == eventsType) {
			return false;
		}

		if (IOnLoadEvent.class == eventsType) {
			return false;
		}

		if (IJumpEvent.class == eventsType) {
			return false;
		}

		if (ILandingEvent.class == eventsType) {
			return false;
		}

		return true;
	}

	private MobileProject() {
	}

}
