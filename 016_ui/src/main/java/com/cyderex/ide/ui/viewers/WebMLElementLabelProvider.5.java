package com.cyderex.ide.ui.viewers;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IGenericDefinitionElement;
import com.cyderex.ide.model.IGenericDefinitionReference;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IProtectedElement;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.ui.viewers.CustomComponentLabelProviders;
import com.cyderex.ide.units.ui.viewers.ICustomComponentLabelProvider;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/**
 * This is a label provider for WebML elements. Text and image lookup goes through nested providers
 * per element kind: actions, modules, layout components, plugin components, events and port
 * definitions.
 */
public final class WebMLElementLabelProvider extends AbstractMFElementLabelProvider implements
IWebMLElementLabelProvider {

	/**
	 * This is the shared instance. Nested providers call back into it to label referenced
	 * definitions and components.
	 */
	public static final WebMLElementLabelProvider INSTANCE = new WebMLElementLabelProvider();

	private static final class ActionLabelProvider extends GenericDefinitionReferenceLabelProvider {

		private ActionLabelProvider() {
			super();
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject contextProject) {
			IAction action = (IAction)element;
			// The definition's own image wins. Home, landmark, default and protected overlays are
			// drawn only when the definition is unresolved or gives no image.
			IGenericModuleDefinition<?> definition = (IGenericModuleDefinition<?>)((IGenericModuleDefinitionReference)element).getDefinition();
			if (definition != null) {
				Image definitionImage = GenericModuleLabelProvider.getGenericModuleDefinitionImage(definition, contextProject != null ? contextProject.getName() : null);
				if (definitionImage != null) {
					return definitionImage;
				}
			}
			boolean isHome = action.isHome();
			boolean isLandmark = action.contributeLandmarks();
			boolean isDefault = action.isDefault();
			boolean isProtected = action.isProtected();
			if (isHome || isLandmark || isDefault || isProtected) {
				// The overlay arguments go in the order protected, home, landmark, default. A null
				// argument leaves that overlay off.
				return WebMLImages.ACTION.get(
					!isProtected ? null : WebMLImages.PROTECTED_OVR,
					!isHome ? null : WebMLImages.HOME_OVR,
					!isLandmark ? null : WebMLImages.LANDMARK_OVR,
					!isDefault ? null : WebMLImages.DEFAULT_OVR);
			}
			// The inherited implementation returns null, so plain actions yield no image from this
			// provider.
			return super.getWebMLElementImage(element, contextProject);
		}
	}

	private static final class ActionDefinitionLabelProvider extends GenericModuleLabelProvider {

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String txt = teamLabelInfo.modelElement.attributeValue("name");
			// An empty or absent name falls back to the id, so the label is never left blank
			// before the suffix is added.
			if (Strings.isNullOrEmpty(txt)) {
				txt = teamLabelInfo.modelElement.attributeValue("id");
			}
			IProject project = teamLabelInfo.project;
			// The type suffix is added only in projects with the business modeling nature. For
			// example, a known type gives "Name [Label]", and an unrecognized type value "X" gives
			// "Name [?X?]".
			if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
				String typeValue = teamLabelInfo.modelElement.attributeValue("type");
				IActionDefinition.ActionDefinitionType actionType = IActionDefinition.ActionDefinitionType.get(typeValue);
				if (actionType != null) {
					txt += " [" + actionType.label + "]";
				} else {
					txt += " [?" + typeValue + "?]";
				}
			}
			return txt;
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String txt = element.valueOf("@name");
			if (Strings.isNullOrEmpty(txt)) {
				txt = element.getFinalId();
			}
			if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
				String typeValue = element.valueOf("@type");
				IActionDefinition.ActionDefinitionType actionType = IActionDefinition.ActionDefinitionType.get(typeValue);
				if (actionType != null) {
					txt += " [" + actionType.label + "]";
				} else {
					txt += " [?" + typeValue + "?]";
				}
			}
			return txt;
		}
	}

	private static class GenericDefinitionReferenceLabelProvider extends AbstractCustomLabelProvider {

		private GenericDefinitionReferenceLabelProvider() {
			super();
		}

		@Override
		public final String getWebMLElementText(IWebMLElement element, IProject project) {
			IGenericDefinitionReference<IGenericDefinitionElement> genericDefinitionReference = (IGenericDefinitionReference<IGenericDefinitionElement>)element;
			String name = genericDefinitionReference.valueOf("@name"); //$NON-NLS-1$
			// A missing attribute reads as "". The lookup order is the explicit name, then the
			// resolved definition's label, then the team label for the definition id, then "?id?".
			// For example, an unresolved id "d1" with no team label shows "?d1?".
			if (!name.equals("")) { //$NON-NLS-1$
				return name;
			}
			String defId = genericDefinitionReference.getDefinitionIdRef();
			if (Strings.isNullOrEmpty(defId)) {
				return "?";
			}
			IMFElement definition = genericDefinitionReference.getDefinition();
			if (definition != null) {
				// The reference is labeled through the shared instance, so it shows exactly what
				// its definition would show.
				return WebMLElementLabelProvider.INSTANCE.getText(definition);
			}
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(defId, project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return "?" + defId + "?";
		}

		@Override
		public final String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// This variant works from raw team data without a model, so it skips the definition
			// lookup that the element variant does.
			String name = teamLabelInfo.modelElement.attributeValue("name", "");
			if (!name.equals("")) {
				return name;
			}
			String defId = teamLabelInfo.modelElement.attributeValue("definition");
			if (Strings.isNullOrEmpty(defId)) {
				return "?";
			}
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(defId, teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return "?" + defId + "?";
		}
	}

	private static final class LayoutComponentLabelProvider extends AbstractCustomLabelProvider {

		private LayoutComponentLabelProvider() {
			super();
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			// The lookup order is label, then name, then the referenced view component's label.
			// "<Unknown>" is returned when no component is referenced.
			String label = element.valueOf("@label");
			if (!label.equals("")) {
				return label;
			}
			String name = element.valueOf("@name");
			if (!name.equals("")) {
				return name;
			}
			IViewComponent viewComponent = (IViewComponent)((ILayoutComponent)element).getReferenceElement();
			if (viewComponent != null) {
				return WebMLElementLabelProvider.INSTANCE.getText(viewComponent, project);
			}
			return "<Unknown>";
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// Layout component team labels read the root element's attributes, unlike the
			// reference providers, which read the model element.
			String label = teamLabelInfo.modelRootElement.attributeValue("label", "");
			if (!label.equals("")) {
				return label;
			}
			String name = teamLabelInfo.modelRootElement.attributeValue("name", "");
			if (!name.equals("")) {
				return name;
			}
			String componentId = teamLabelInfo.modelRootElement.attributeValue("componentId", "");
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(componentId, teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return "<Unknown>";
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IViewComponent viewComponent = (IViewComponent)((ILayoutComponent)element).getReferenceElement();
			if (viewComponent != null) {
				ComponentsProjectType componentsProjectType;
				// Without a project, no component type can be resolved, so the unknown component
				// image is shown.
				if (project == null) {
					componentsProjectType = null;
				} else {
					componentsProjectType = ComponentsProjectType.getSupportedType(project);
				}
				if (componentsProjectType == null) {
					return ComponentsImages.UNKNOWN_COMPONENT.get();
				}
				ITopPluginType unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
				if (unitType != null) {
					IMFImageProvider[] overlays = null;
					boolean hasVisibilityConditions = VisibilityConditionTypes.hasDefinedVisibilityConditions(element);
					if (hasVisibilityConditions) {
						// Overlay arrays always have four slots. Slot 0 holds the protected
						// overlay, slot 1 validation rules and slot 3 visibility conditions.
						// Unused slots stay null.
						overlays = new IMFImageProvider[4];
						overlays[3] = ComponentsImages.VIS_COND_OVR;
					}
					return WebMLElementLabelProvider.getUnitImage((IPluginComponent<?>) viewComponent, "16",
						overlays,
						false,
						componentsProjectType,
						project);
				}
			}
			return ComponentsImages.UNKNOWN_COMPONENT.get();
		}
	}

	private static final class ModuleLabelProvider extends GenericDefinitionReferenceLabelProvider {

		private ModuleLabelProvider() {
			super();
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject contextProject) {
			IModule module = (IModule)element;
			IGenericModuleDefinition<?> definition = (IGenericModuleDefinition<?>)((IGenericModuleDefinitionReference)element).getDefinition();
			if (definition != null) {
				Image definitionImage = GenericModuleLabelProvider.getGenericModuleDefinitionImage(definition, contextProject != null ? contextProject.getName() : null);
				if (definitionImage != null) {
					return definitionImage;
				}
			}
			boolean isLandmark = module.contributeLandmarks();
			boolean isProtected = module.isProtected();
			if (isLandmark || isProtected) {
				// Slot 0 holds protected and slot 2 holds landmark. Slots 1 and 3 are left null.
				WebMLImages.Key[] overlayKeys = new WebMLImages.Key[4];
				overlayKeys[0] = !isProtected ? null : WebMLImages.Key.PROTECTED_OVR;
				overlayKeys[2] = !isLandmark ? null : WebMLImages.Key.LANDMARK_OVR;
				return WebMLImages.get(WebMLImages.Key.MODULE, overlayKeys);
			}
			return super.getWebMLElementImage(element, contextProject);
		}
	}

	static final class PluginComponentLabelProvider extends AbstractCustomLabelProvider {

		private static final String LABEL_TOKEN_START = "{label(";
		private static final String TOKEN_END = ")}";

		private PluginComponentLabelProvider() {
			super();
		}

		@Override
		public String getWebMLElementText(final IWebMLElement element, IProject project) {
			// Without a project, the component type cannot be resolved, and no text is produced.
			if (project == null) {
				return null;
			}
			ComponentsProjectType supportedType = ComponentsProjectType.getSupportedType(project);
			ITopPluginType componentType = UnitHelper.getTopPluginType(element, supportedType);
			String unitTag = componentType != null ? componentType.getName() : null;
			String name = null;
			try {
				if (componentType != null) {
					// A custom label is produced only when the type has a registered custom
					// provider and the element's name is missing or empty. Any Throwable from that
					// path is logged, and control falls through to the naming check below.
					if (CustomComponentLabelProviders.hasCustomLabelProvider(componentType)) {
						if (Strings.isNullOrEmpty(element.valueOf("@name"))) {
							return resolveLabel(componentType, ((MFElement)element).getDOMElement(), new Function<String, String>() {

								@Override
								public String apply(String xPath) {
									String text = null;
									// "&element.name()" is a pseudo-expression that maps to the
									// element's final id. Every other expression is evaluated as
									// an XPath against the element.
									if (xPath.equals("&element.name()")) {
										text = element.getFinalId();
									} else {
										text = element.valueOf(xPath);
									}
									return text;
								}
							});
						}
					}
				}
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
			// This check runs even after a custom label was tried and its failure logged. A type
			// that reports it cannot be named throws an unchecked exception here instead of
			// returning a label.
			if (componentType != null) {
				if (!componentType.canBeNamed()) {
					throw new RuntimeException("Missing implementation for " + unitTag);
				}
			}
			return name;
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// A null root element yields no team label.
			if (teamLabelInfo.modelRootElement == null) {
				return null;
			}
			if (teamLabelInfo.modelElement != null) {
				String unitTag = teamLabelInfo.modelElement.getQualifiedName();
				ComponentsProjectType supportedType = ComponentsProjectType.getSupportedType(teamLabelInfo.project);
				// The type is looked up by the element's qualified tag name. A resolved type that
				// is not a top plugin type is treated as unknown.
				IPluginPropertyHolder type = UnitHelper.getTypeByName(unitTag, null, supportedType);
				ITopPluginType componentType = type instanceof ITopPluginType
					? (ITopPluginType) type
					: null;
				try {
					if (CustomComponentLabelProviders.hasCustomLabelProvider(componentType)) {
						if (Strings.isNullOrEmpty(teamLabelInfo.modelElement.attributeValue("name"))) {
							// Team labels have no live model element, so every expression the
							// custom provider asks for resolves to an empty string.
							return resolveLabel(componentType, teamLabelInfo.modelElement, new Function<String, String>() {

								@Override
								public String apply(String xPath) {
									return "";
								}
							});
						}
					}
				} catch (Throwable e) {
					Logs.logError(e, WRUIPlugin.getDefault().getBundle());
				}
				if (componentType != null) {
					if (!componentType.canBeNamed()) {
						throw new RuntimeException("Missing implementation for " + unitTag);
					}
				}
			}
			return null;
		}

		/**
		 * This returns an empty string when no custom provider is registered for the type.
		 */
		private static String resolveLabel(ITopPluginType componentType, Element element, Function<String, String> getByXPath) {
			ICustomComponentLabelProvider customLabelProvider = CustomComponentLabelProviders.get(componentType);
			if (customLabelProvider != null) {
				return customLabelProvider.getLabel(componentType, element, getByXPath);
			}
			return "";
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			ComponentsProjectType componentsProjectType;
			if (project == null) {
				componentsProjectType = null;
			} else {
				componentsProjectType = ComponentsProjectType.getSupportedType(project);
			}
			if (componentsProjectType == null) {
				return ComponentsImages.UNKNOWN_COMPONENT.get();
			}
			ITopPluginType unitType = UnitHelper.getTopPluginType(element, componentsProjectType);
			if (unitType != null) {
				IPluginComponent<?> unit = (IPluginComponent<?>)element;
				IMFImageProvider[] overlays = null;
				boolean hasValidationRules = !unit.getVRuleList().isEmpty();
				boolean isProtected = unit instanceof IProtectedElement && ((IProtectedElement)unit).isProtected();
				// A Solicit component whose protectedByToken attribute is "true", in any case,
				// gets the same protected overlay as a protected element.
				boolean isProtectedSolicit = "Solicit".equals(unitType.getQualifiedName())
					&& "true".equalsIgnoreCase(element.valueOf("@protectedByToken"));
				if (hasValidationRules || isProtected || isProtectedSolicit) {
					overlays = new IMFImageProvider[4];
					overlays[0] = !isProtected && !isProtectedSolicit ? null : ComponentsImages.PROTECTED_OVR;
					overlays[1] = !hasValidationRules ? null : ComponentsImages.VRULES_OVR;
				}
				return WebMLElementLabelProvider.getUnitImage(unit, "16", overlays, false, componentsProjectType, project);
			}
			return ComponentsImages.UNKNOWN_COMPONENT.get();
		}
	}

	private static final class PluginEventLabelProvider extends AbstractCustomLabelProvider {

		private static final String LABEL_TOKEN_START = "{label(";
		private static final String TOKEN_END = ")}";

		private PluginEventLabelProvider() {
			super();
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			if (project == null) {
				return null;
			}
			ComponentsProjectType supportedType = ComponentsProjectType.getSupportedType(project);
			// This cast assumes the resolved top plugin type of an event is an IEventType. Any
			// other non-null type throws ClassCastException.
			IEventType componentType = (IEventType)UnitHelper.getTopPluginType(element, supportedType);
			String unitTag = componentType != null ? componentType.getName() : null;
			String name = null;
			if (componentType != null) {
				if (!componentType.canBeNamed()) {
					throw new RuntimeException("Missing implementation for " + unitTag);
				}
			}
			return name;
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			if (teamLabelInfo.modelRootElement == null) {
				return null;
			}
			if (teamLabelInfo.modelElement != null) {
				String unitTag = teamLabelInfo.modelElement.getQualifiedName();
				ComponentsProjectType supportedType = ComponentsProjectType.getSupportedType(teamLabelInfo.project);
				IPluginPropertyHolder type = UnitHelper.getTypeByName(unitTag, null, supportedType);
				ITopPluginType componentType = type instanceof ITopPluginType
					? (ITopPluginType) type
					: null;
				if (componentType != null) {
					if (!componentType.canBeNamed()) {
						throw new RuntimeException("Missing implementation for " + unitTag);
					}
				}
			}
			return null;
		}

		private static String resolveLabel(ITopPluginType componentType, Element element, Function<String, String> getByXPath) {
			ICustomComponentLabelProvider customLabelProvider = CustomComponentLabelProviders.get(componentType);
			if (customLabelProvider != null) {
				return customLabelProvider.getLabel(componentType, element, getByXPath);
			}
			return "";
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			ComponentsProjectType componentsProjectType;
			if (project == null) {
				componentsProjectType = null;
			} else {
				componentsProjectType = ComponentsProjectType.getSupportedType(project);
			}
			if (componentsProjectType == null) {
				// With no supported project type, events fall back to the generic plugin event
				// image, not the unknown component image.
				return WebMLImages.PLUGIN_EVENT.get();
			}
			ITopPluginType eventType = UnitHelper.getTopPluginType(element, componentsProjectType);
			if (eventType != null) {
				IPluginEvent event = (IPluginEvent)element;
				IMFImageProvider[] overlays = null;
				boolean isProtected = event instanceof IProtectedElement
					&& ((IProtectedElement)event).isProtected();
				if (isProtected) {
					overlays = new IMFImageProvider[4];
					overlays[0] = !isProtected ? null : ComponentsImages.PROTECTED_OVR;
				}
				return WebMLElementLabelProvider.getEventSmallImage((IPluginEvent) element,
					overlays,
					componentsProjectType,
					project);
			}
			return WebMLImages.PLUGIN_EVENT.get();
		}
	}

	private static class GenericPortDefinitionLabelProvider<T extends IPortDefinition<?>>
	extends
	AbstractCustomLabelProvider {

		private GenericPortDefinitionLabelProvider() {
			super();
		}

		@Override
		public final String getWebMLElementText(IWebMLElement element,
				IProject project) {
			@SuppressWarnings("unchecked")
			T portDefinition = (T) element;
			// The subclass hook comes first, then a non-empty name, then the base default, which
			// is null.
			String text = getPortDefinitionText(portDefinition);
			if (text != null) {
				return text;
			}
			String name = element.valueOf("@name");
			if (!Strings.isNullOrEmpty(name)) {
				return name;
			}
			return super.getWebMLElementText(element, project);
		}

		/**
		 * Returning null means the subclass adds no special text, and the name fallback applies.
		 */
		protected String getPortDefinitionText(
				T portDefinition) {
			return null;
		}

		@Override
		public final String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String text = getPortDefinitionTeamLabelText(teamLabelInfo);
			if (text != null) {
				return text;
			}
			// The name is read from the root element and defaults to "", so an absent name falls
			// through to the base default.
			String name = teamLabelInfo.modelRootElement.attributeValue("name", "");
			if (!Strings.isNullOrEmpty(name)) {
				return name;
			}
			return super.getTeamLabelText(teamLabelInfo);
		}

		protected String getPortDefinitionTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return null;
		}
	}

	/**
	 * Defaults for all providers. Returning null means this provider supplies no text, team label
	 * or image for the element.
	 */
	private static abstract class AbstractCustomLabelProvider
	implements
	ICustomLabelProvider {

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return null;
		}

		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return null;
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return null;
		}
	}
}
