package com.cyderex.ide.ui.viewers;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.graphics.MFResizableImages;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.BackRoamingEventDescriptor;
import com.cyderex.ide.core.HomeRoamingEventDescriptor;
import com.cyderex.ide.core.IRoamingEventDescriptor;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.LayoutFragmentHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.JumpEventClipboardHandler;
import com.cyderex.ide.core.operations.SetContextEventClipboardHandler;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for model elements. Per-type custom providers cover back, jump, set-context
 * events and sub-projects, and generic texts and images are looked up by public type.
 */
public final class WebMLElementLabelProvider extends
		AbstractMFElementLabelProvider implements IWebMLElementLabelProvider {
	public static interface ICustomLabelProvider {
		public Image getWebMLElementImage(IWebMLElement webMLElement,
				IProject workspaceProject);

		public String getWebMLElementText(IWebMLElement webMLElement,
				IProject workspaceProject);
	}
	/**
	 * A back event shows its own name when it has one, and otherwise the fixed label "Back".
	 */
	private static final class BackEventLabelProvider extends
			AbstractCustomLabelProvider {
		private static final String DEFAULT_NAME = "Back";

		private BackEventLabelProvider() {
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// The "" default means the attribute lookup never yields null here, so equals is
			// enough.
			String name = teamLabelInfo.modelElement.attributeValue("name", "");
			if(!name.equals("")){
				return name;
			}
			return DEFAULT_NAME;
		}

		@Override
		public String getWebMLElementText(IWebMLElement webMLElement,
				IProject workspaceProject) {
			IBackEvent backEvent = (IBackEvent) webMLElement;
			String name = backEvent.valueOf("@name");
			if(!name.equals("")){
				return name;
			}
			return DEFAULT_NAME;
		}
	}
	/**
	 * Every default returns null. Subclasses override only the image or text they customize.
	 */
	private static abstract class AbstractCustomLabelProvider implements
			ICustomLabelProvider {
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return null;
		}
		public Image getWebMLElementImage(IWebMLElement webMLElement,
				IProject workspaceProject) {
			return null;
		}
		public String getWebMLElementText(IWebMLElement webMLElement,
				IProject workspaceProject) {
			return null;
		}
	}

	/**
	 * The label is picked in a fixed order: an explicit name, then the backward flag, then the
	 * target event. A named backward jump therefore shows its name, not "Jump Back".
	 */
	private static final class JumpEventLabelProvider extends
			AbstractCustomLabelProvider {
		private static final String JUMP_TO_DYNAMIC_MODEL_ELEMENT = "Jump to ...";

		private static final String JUMP_BACK_LABEL = "Jump Back";

		private JumpEventLabelProvider() {
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String name = teamLabelInfo.modelElement.attributeValue("name", "");
			if(!name.equals("")){
				return name;
			} else {
				// test jump back
				if("true".equals(teamLabelInfo.modelElement.attributeValue(JumpEventClipboardHandler.BACKWARD.getAttributeName(), ""))){
					return JUMP_BACK_LABEL;
				}
			}
			String landingEventId = teamLabelInfo.modelElement
					.attributeValue(JumpEventClipboardHandler.TARGET_EVENT
							.getAttributeName());
			// With no target id, the jump is shown as going to a dynamic element.
			if (Strings.isNullOrEmpty(landingEventId)) {
				return JUMP_TO_DYNAMIC_MODEL_ELEMENT;
			}
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager()
					.getTeamLabel(landingEventId, teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			// An id that the team label manager cannot resolve is wrapped in question marks, for
			// example "ev12" becomes "?ev12?".
			return '?' + landingEventId + '?';
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement webMLElement,
				IProject workspaceProject) {
			// test jump back
			if("true".equals(webMLElement.valueOf(String.valueOf('@') + JumpEventClipboardHandler.BACKWARD.getAttributeName()))){
				return WebMLImages.get(WebMLImages.Key.JUMP_BACK_EVENT);
			}
			return null;
		}
		@Override
		public String getWebMLElementText(IWebMLElement webMLElement,
				IProject workspaceProject) {
			IJumpEvent jumpEvent = (IJumpEvent) webMLElement;
			String name = jumpEvent.valueOf("@name");
			if (!name.equals("")) {
				return name;
			} else {
				// test jump back
				if("true".equals(webMLElement.valueOf(String.valueOf('@') + JumpEventClipboardHandler.BACKWARD.getAttributeName()))){
					return JUMP_BACK_LABEL;
				}
			}
			String landingEventId = jumpEvent.valueOf(String.valueOf('@')
					+ JumpEventClipboardHandler.TARGET_EVENT.getAttributeName());
			if (Strings.isNullOrEmpty(landingEventId)) {
				return JUMP_TO_DYNAMIC_MODEL_ELEMENT;
			}
			// The target is looked up first in the same model, giving "Jump to " plus its label.
			// Only when it is not found is the team label used, and that label is returned without
			// the prefix.
			IMFElement landingEvent = jumpEvent.getElementById(landingEventId);
			if (landingEvent != null) {
				return "Jump to " + INSTANCE.getText(landingEvent);
			} else {
				ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager()
						.getTeamLabel(landingEventId, workspaceProject);
				if (teamLabel != null) {
					return teamLabel.label;
				}
			}
			return '?' + landingEventId + '?';
		}
	}

	private static final class SetContextEventLabelProvider extends
			AbstractCustomLabelProvider {
		private static final String CONTEXT_PARAMETERS = "Context Parameters";
		private static final String SET_CONTEXT_PARAMETERS = "Set " + CONTEXT_PARAMETERS;
		private static final String RESET_CONTEXT_PARAMETERS = "Reset " + CONTEXT_PARAMETERS;

		private SetContextEventLabelProvider() {
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String name = teamLabelInfo.modelElement.attributeValue("name", "");
			if(!name.equals("")){
				return name;
			}
			// Only the exact value "true" selects the reset label. A missing or other value gives
			// "Set Context Parameters".
			boolean isReset = "true".equals(teamLabelInfo.modelElement.attributeValue(SetContextEventClipboardHandler.RESET.getAttributeName(), ""));
			if(isReset){
				return RESET_CONTEXT_PARAMETERS;
			}
			return SET_CONTEXT_PARAMETERS;
		}
		@Override
		public String getWebMLElementText(IWebMLElement webMLElement,
				IProject workspaceProject) {
			String name = webMLElement.valueOf("@name");
			if(!name.equals("")){
				return name;
			}
			boolean isReset = "true".equals(webMLElement.valueOf(String.valueOf('@') + SetContextEventClipboardHandler.RESET.getAttributeName()));
			if(isReset){
				return RESET_CONTEXT_PARAMETERS;
			}
			return SET_CONTEXT_PARAMETERS;
		}
	}

	public static final WebMLElementLabelProvider INSTANCE = new WebMLElementLabelProvider();
	private static final Map<Class<? extends IWebMLElement>, Image> IMAGES = Maps
			.newHashMap();
	private static final Map<Class<? extends IMFElement>, String> WEBML_STATIC_TEXTS = Maps
			.newHashMap();
	/**
	 * Returns the image for a roaming event, or the image registered for the
	 * given public type or for the public type of the given element.
	 */
	public Image getGenericImage(Object object) {
		// The back and home descriptors are matched by identity with their singletons. Any other
		// roaming descriptor gets the layout event image.
		if (object instanceof IRoamingEventDescriptor) {
			if (BackRoamingEventDescriptor.INSTANCE == object) {
				return WebMLImages.get(WebMLImages.Key.BACK_EVENT);
			}
			if (HomeRoamingEventDescriptor.INSTANCE == object) {
				return WebMLImages.get(WebMLImages.Key.HOME_EVENT);
			}
			return WebMLImages.get(WebMLImages.Key.LAYOUT_EVENT);
		}
		Class<? extends IMFElement> publicType = null;
		try {
			// Only a Class argument passes this cast. For anything else the failure is logged,
			// publicType stays null, and an element's own public type is used instead.
			publicType = (Class<? extends IMFElement>) object;
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		if (publicType == null && object instanceof IMFElement) {
			publicType = ((IMFElement) object).getPublicType();
		}
		if (publicType == null) {
			return null;
		}
		return IMAGES.get(publicType);
	}
	/**
	 * Returns the generic text registered for the given public type. If none
	 * is registered yet, it is computed by {@link MFElementHelper} and
	 * registered.
	 */
	public static String getGenericText(Class<? extends IMFElement> publicType) {
		// The text is computed on the first request for a type and registered, so later calls
		// return the stored value.
		String staticText = WEBML_STATIC_TEXTS.get(publicType);
		if(staticText == null){
			staticText = MFElementHelper.getGenericText(publicType);
			registerWebMLStaticText(publicType, staticText, true);
		}
		return staticText;
	}
	public String getGenericText(Object object) {
		if (object instanceof IRoamingEventDescriptor) {
			return ((IRoamingEventDescriptor) object).getName();
		}
		if (object instanceof Class) {
			try {
				Class<?> javaType = (Class) object;
				return getGenericText((Class<? extends IMFElement>) javaType);
			} catch (Throwable e) {
				return "";
			}
		}
		if (!(object instanceof IMFElement)) {
			return "";
		}
		IMFElement element = (IMFElement) object;
		Class<? extends IMFElement> publicType = element.getPublicType();
		String staticText = getGenericText(publicType);
		// The lookups below are reached only when no generic text is available for the type.
		if(staticText != null){
			return staticText;
		}
		IFile modelFile = MFPlugin.getDefault().getFile(
				element.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		// Plugin components and sub-units take the label of their type in the project's supported
		// components type. If the type is unknown, the name-splitting fallback is used.
		if (element instanceof IPluginComponent<?>) {
			ITopPluginType unitType = UnitHelper.getTopPluginType(element,
					ComponentsProjectType.getSupportedType(project));
			if (unitType != null) {
				return unitType.getLabel();
			}
		} else if (element instanceof ISubUnit) {
			ISubPluginType unitType = (ISubPluginType) UnitHelper
					.getSubComponentType(
							(ISubUnit) element,
							ComponentsProjectType.getSupportedType(project));
			if (unitType != null) {
				return unitType.getLabel();
			}
		}
		// split the type name (without its leading character) into words at upper case letters
		String typeName = publicType.getSimpleName().substring(1);
		StringBuffer buffer = new StringBuffer(typeName.length() + 2);
		buffer.append(typeName.charAt(0));
		for (int i = 1; i < typeName.length(); i++) {
			char c = typeName.charAt(i);
			if (Character.isUpperCase(c)) {
				buffer.append(' ');
			}
			buffer.append(c);
		}
		return buffer.toString();
	}
	public static final String getAttributeTypeText(IAttribute attr) {
		String subType = attr.valueOf("@subType");
		// subType holds an element id, so the label of that element is shown. Otherwise the raw
		// type attribute is returned.
		if (!subType.equals("")) {
			return INSTANCE.getText(attr.getElementById(subType));
		}
		return attr.valueOf("@type");
	}
	public static final Image getEventSmallImage(IPluginEvent event,
			IMFImageProvider[] overlays,
			ComponentsProjectType componentsProjectType, IProject project) {
		if (event == null) {
			return null;
		}
		IEventType eventType = (IEventType) UnitHelper.getTopPluginType(event,
				componentsProjectType);
		// An event whose type cannot be resolved gets the generic plugin event image.
		if (eventType == null) {
			return WebMLImages.PLUGIN_EVENT.get();
		}
		if (overlays == null) {
			return eventType.getSmallIcon();
		}
		return eventType.getSmallIcon(overlays);
	}
	public static final Image getUnitImage(IPluginComponent<?> unit, String name,
			IMFImageProvider[] webMLImageOverlays, boolean nullIfNoCustom,
			ComponentsProjectType componentsProjectType, IProject project) {
		// Only the size names "16" and "32" are supported. Any other value returns null.
		boolean is16 = "16".equals(name);
		boolean is32 = "32".equals(name);
		if (!is16 && !is32) {
			return null;
		}
		if (unit == null) {
			return null;
		}
		IComponentType unitType = (IComponentType) UnitHelper.getTopPluginType(
				unit, componentsProjectType);
		// An unresolved type falls back to the unknown-component image of the requested size.
		if (unitType == null) {
			if (is16) {
				return ComponentsImages.UNKNOWN_COMPONENT.get();
			}
			return ComponentsImages.UNKNOWN_COMPONENT_32.get();
		}
		try {
			String projectName = project != null ? project.getName() : "";
			String workspaceFilePath = getWorkspaceUnitCustomImagePath(unit,
					componentsProjectType, projectName);
			// A custom workspace icon takes precedence over the type icon.
			if (!StringUtils.isBlank(workspaceFilePath)) {
				Image image = getWorkspaceUnitCustomImage(workspaceFilePath,
						webMLImageOverlays, is16);
				if (image != null) {
					return image;
				}
			}
			// This is reached when there is no custom icon or it could not be loaded. If lookup
			// throws instead, the error is logged and the type icon is returned even when
			// nullIfNoCustom is set.
			if (nullIfNoCustom) {
				return null;
			}
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		// Without overlays, the plain small or big icon of the type is used.
		if (webMLImageOverlays == null) {
			return is16 ? unitType.getSmallIcon() : unitType.getBigIcon();
		}
		return is16 ? unitType.getImage("16", webMLImageOverlays) : unitType
				.getImage("32", webMLImageOverlays);
	}
	private static final Image getWorkspaceUnitCustomImage(
			String workspaceFilePath, IMFImageProvider[] webMLImageKeys,
			boolean is16) {
		// The overlays are passed as four key names, and an empty slot is written as ".". A
		// non-null array must therefore have at least four entries.
		String[] ovrKeyNames = null;
		if (webMLImageKeys != null) {
			ovrKeyNames = new String[4];
			for (int i = 0; i < 4; i++) {
				ovrKeyNames[i] = webMLImageKeys[i] != null ? webMLImageKeys[i]
						.toString() : ".";
			}
		}
		ImageRegistry ovrImageReg = UnitsPlugin.getDefault()
				.getImageRegistry();
		int size = is16 ? 16 : 32;
		try {
			return MFResizableImages.get(workspaceFilePath, size, size,
					ovrKeyNames, ovrImageReg);
		} catch (Throwable e) {
			return null;
		}
	}

	private static final String getWorkspaceUnitCustomImagePath(
			IPluginComponent<?> unit,
			ComponentsProjectType componentsProjectType, String projectName) {
		ITopPluginType unitType = UnitHelper.getTopPluginType(unit,
				componentsProjectType);
		// Only types that declare a custom icon read the element's icon attribute.
		if (unitType != null && unitType.hasCustomIcon()) {
			return getWorkspaceCustomImagePath(unit, projectName);
		}
		return null;
	}
	private static final String getWorkspaceCustomImagePath(IMFElement element,
			String projectName) {
		if (element == null) {
			return null;
		}
		String iconName = element.valueOf("@gr:icon");
		// Both the icon name and the project name must be non-blank.
		if (StringUtils.isBlank(iconName) || StringUtils.isBlank(projectName)) {
			return null;
		}
		// For example, project "Shop" and icon "img/a.png" give the path "Shop/img/a.png".
		return new StringBuilder(String.valueOf(projectName)).append('/')
				.append(iconName).toString();
	}
	public static final class SubProjectLabelProvider extends
			AbstractCustomLabelProvider {
		public SubProjectLabelProvider() {
		}
		public static Image getWebMLElementImage(IMFElement element,
				boolean withError) {
			String natureId = element.valueOf("@natureId");
			return getWebMLElementImage(natureId, withError);
		}

		/**
		 * Every known nature uses the same base image with the nature overlay in the first slot.
		 * When withError is set, the error overlay goes in the fourth slot. An unknown nature, or
		 * a failure while building the image, returns null.
		 */
		public static Image getWebMLElementImage(String natureId,
				boolean withError) {
			try {
				WebMLImages.Key bottomLeftImageKey = withError ? WebMLImages.Key.ERROR_OVR
						: null;
				if ("com.cyderex.ide.EnterpriseNature".equals(natureId)) {
					return WebMLImages
							.get(WebMLImages.Key.REFERENCED_SUB_ENTERPRISE_PROJECT,
									new WebMLImages.Key[] {
									WebMLImages.Key.ENTERPRISE_PROJECT_NATURE_OVR,
									null, null, bottomLeftImageKey });
				}
				if ("com.cyderex.ide.DataModelNature".equals(natureId)) {
					return WebMLImages
							.get(WebMLImages.Key.REFERENCED_SUB_ENTERPRISE_PROJECT,
									new WebMLImages.Key[] {
									WebMLImages.Key.DATAMODEL_PROJECT_NATURE_OVR,
									null, null, bottomLeftImageKey });
				}
				if ("com.cyderex.ide.WebModelNature".equals(natureId)) {
					return WebMLImages
							.get(WebMLImages.Key.REFERENCED_SUB_ENTERPRISE_PROJECT,
									new WebMLImages.Key[] {
									WebMLImages.Key.WEBMODEL_PROJECT_NATURE_OVR,
									null, null, bottomLeftImageKey });
				}
				if ("com.cyderex.ide.ModuleNature".equals(natureId)) {
					return WebMLImages
							.get(WebMLImages.Key.REFERENCED_SUB_ENTERPRISE_PROJECT,
									new WebMLImages.Key[] {
									WebMLImages.Key.MODULE_PROJECT_NATURE_OVR,
									null, null, bottomLeftImageKey });
				}
				if ("com.cyderex.ide.wrprojectnature".equals(natureId)) {
					return WebMLImages
							.get(WebMLImages.Key.REFERENCED_SUB_ENTERPRISE_PROJECT,
									new WebMLImages.Key[] {
									WebMLImages.Key.WEB_PROJECT_NATURE_OVR,
									null, null, bottomLeftImageKey });
				}
				return null;
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
			return null;
		}

		public Image getWebMLElementImage(IWebMLElement webMLElement,
				IProject workspaceProject) {
			return getWebMLElementImage(webMLElement, false);
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// This reads the name from the model root element, not from the element itself.
			String name = teamLabelInfo.modelRootElement.attributeValue("name",
					"");
			if(name.equals("")){
				return "<NoName>";
			}
			return name;
		}

		@Override
		public String getWebMLElementText(IWebMLElement webMLElement,
				IProject workspaceProject) {
			String name = webMLElement.valueOf("@name");
			if (name.equals("")) {
				return "<NoName>";
			}
			return name;
		}
	}
	/**
	 * Only the application name and screen title types have labels. Any other value, including
	 * null, is logged and returns null.
	 */
	public static String getFragmentTypeLabel(
			LayoutFragmentHelper.LayoutFragmentType layoutFragmentType) {
		if (LayoutFragmentHelper.LayoutFragmentType.APPLICATION_NAME == layoutFragmentType) {
			return "Application Name";
		} else if (LayoutFragmentHelper.LayoutFragmentType.SCREEN_TITLE == layoutFragmentType) {
			return "Screen Title";
		}
		Logs.logError("Unexpected type " + layoutFragmentType);
		return null;
	}
}
