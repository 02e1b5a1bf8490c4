package com.cyderex.ide.ui.viewers;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.IDataServiceMethodType;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IAssociationRoleCondition;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IKeyCondition;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for WebML model elements. Element kinds needing special text or icons are handled
 * by the nested providers, each of which returns null where it has nothing to add.
 */
public final class WebMLElementLabelProvider extends AbstractMFElementLabelProvider implements
		IWebMLElementLabelProvider {

	/**
	 * Shared instance. The nested providers also use it to label the elements they reference.
	 */
	public static final WebMLElementLabelProvider INSTANCE = new WebMLElementLabelProvider();

	/**
	 * Base for the per-element providers. Every hook returns null so a subclass overrides only the
	 * label parts it customizes.
	 */
	private static abstract class AbstractCustomLabelProvider implements ICustomLabelProvider {

		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return null;
		}

		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return null;
		}

		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return null;
		}
	}

	/**
	 * Labels custom link propagations after the link they navigate.
	 */
	private static final class CustomLinkPropagationsProvider extends AbstractCustomLabelProvider {
		private CustomLinkPropagationsProvider() {
		}

		/**
		 * The label is the text of the navigated link. If that id does not resolve, the raw id is
		 * shown.
		 */
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			ICustomLinkPropagations prop = (ICustomLinkPropagations) element;
			String navigatedLinkId = prop.valueOf("@navigatedLink");
			IMFElement link = prop.getElementById(navigatedLinkId);
			if (link != null) {
				return INSTANCE.getText(link);
			}
			return navigatedLinkId;
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// A missing attribute yields "", which is then looked up and, failing that, returned
			// as is.
			String navigatedLinkId = teamLabelInfo.modelRootElement.attributeValue("navigatedLink", "");
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(navigatedLinkId, teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return navigatedLinkId;
		}
	}

	/**
	 * Labels custom locations by grid cell label or name, with a visibility-condition overlay on
	 * the icon.
	 */
	private static final class CustomLocationLabelProvider extends AbstractCustomLabelProvider {
		private CustomLocationLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(element);
			// In a grid layout the core cell's non-empty label wins over the element name. The
			// root-element check keeps detached elements off the grid lookup.
			if ((layoutSystem instanceof GridSystem) && (element.getRootElement() != null)) {
				IGrid singleGrid = GridHelper.getSingleGrid((ICustomLocation) element, false);
				ICell coreCell = singleGrid != null ? GridType.getCoreCell(singleGrid) : null;
				if (coreCell != null) {
					String label = coreCell.valueOf("@label");
					if (!Strings.isNullOrEmpty(label)) {
						return label;
					}
				}
			}
			// An element without a name shows "<NoName>" rather than an empty label.
			String name = element.valueOf("@name");
			if (name.equals("")) {
				return "<NoName>";
			}
			return name;
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String name = teamLabelInfo.modelRootElement.attributeValue("name", "");
			if (name.equals("")) {
				return "<NoName>";
			}
			return name;
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			boolean hasVisCond = VisibilityConditionTypes.hasDefinedVisibilityConditions(element);
			// The visibility-condition marker goes in the fourth overlay slot. The other slots
			// stay empty.
			return WebMLImages.get(WebMLImages.Key.CUSTOM_LOCATION, new WebMLImages.Key[] { null, null, null,
					hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null });
		}
	}

	/**
	 * Labels pattern configurations by the element their type attribute references.
	 */
	private static final class PatternConfigurationLabelProvider extends AbstractCustomLabelProvider {
		private PatternConfigurationLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String idRef = element.valueOf("@type");
			if (idRef.equals("")) {
				return "<NoType>";
			}
			String text = INSTANCE.getText(element.getElementById(idRef));
			// When the referenced element has no text, the raw type id is shown instead.
			return StringUtils.defaultIfEmpty(text, idRef);
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String idRef = teamLabelInfo.modelRootElement.attributeValue("type", "");
			if (idRef.equals("")) {
				return "<NoType>";
			}
			String text = null;
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(idRef, teamLabelInfo.project);
			if (teamLabel != null) {
				text = teamLabel.label;
			}

			// Same fallback as the model case, using the team label manager for the referenced id.
			return StringUtils.defaultIfEmpty(text, idRef);
		}

	}

	/**
	 * Labels service classes by their domain class.
	 */
	private static final class ServiceClassProvider extends AbstractCustomLabelProvider {
		private ServiceClassProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IServiceClass sClass = (IServiceClass) element;
			IDomainClass dClass = sClass.getDomainClass();
			if (dClass != null) {
				return INSTANCE.getText(dClass, project);
			}
			String idRef = sClass.getDomainClassId();
			if (Strings.isNullOrEmpty(idRef)) {
				return "?";
			}
			// An unresolved reference is shown as its id between question marks. For example, id
			// "c1" becomes "?c1?".
			return new StringBuilder().append('?').append(idRef).append('?').toString();
		}
	}

	/**
	 * Labels service roles by the role they reference.
	 */
	private static final class ServiceRoleProvider extends AbstractCustomLabelProvider {
		private ServiceRoleProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IServiceRole sRole = (IServiceRole) element;
			// An empty role reference means the service is bound to any authenticated user, not to
			// a named role.
			String idRef = sRole.getRoleId();
			if (Strings.isNullOrEmpty(idRef)) {
				return "Authenticated User";
			}
			// Resolution order: the model role's own label, then the team label for the id, then
			// the id wrapped in question marks.
			IRole role = sRole.getRole();
			if (role != null) {
				return INSTANCE.getText(role, project);
			}
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(idRef, project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return new StringBuilder().append('?').append(idRef).append('?').toString();
		}
	}

	private static final class ServiceMethodProvider extends AbstractCustomLabelProvider {
		private ServiceMethodProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IServiceMethod sMethod = (IServiceMethod) element;
			IDataServiceMethodType m = sMethod.getMethod();
			// A method that does not resolve is shown as "?".
			if (m != null) {
				return m.getName();
			}
			return "?";
		}
	}

	/**
	 * Labels user service operations by operation type, with a dedicated icon for login, register
	 * and update.
	 */
	private static final class UserServiceOperationProvider extends AbstractCustomLabelProvider {

		private UserServiceOperationProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IUserServiceOperation userServiceOperation = (IUserServiceOperation) element;
			IUserServiceOperation.Type type = userServiceOperation.getType();
			// A missing operation type is shown as "?".
			if(type!=null) {
				return type.label;
			}
			return "?";
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IUserServiceOperation userServiceOperation = (IUserServiceOperation) element;
			IUserServiceOperation.Type type = userServiceOperation.getType();
			if(IUserServiceOperation.Type.Login == type) {
				return WebMLImages.get(WebMLImages.Key.USER_SERVICE_LOGIN_OPERATION);
			} else if(IUserServiceOperation.Type.Register == type) {
				return WebMLImages.get(WebMLImages.Key.USER_SERVICE_REGISTER_OPERATION);
			} else if(IUserServiceOperation.Type.Update == type) {
				return WebMLImages.get(WebMLImages.Key.USER_SERVICE_UPDATE_OPERATION);
			}
			// Other operation types, or none, fall back to the base behaviour, which returns null.
			return super.getWebMLElementImage(element, project);
		}
	}

	/**
	 * Labels sub-units through the sub-plugin type resolved from their name path.
	 */
	private static final class SubUnitLabelProvider extends AbstractCustomLabelProvider {
		private SubUnitLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			if (element == null) {
				return null;
			}

			IMFRootElement rootElement = element.getRootElement();
			// Referenced projects let the name path resolve sub-types declared outside this
			// project. When there is no root element the lookup gets null.
			IProject[] referencedProjects = (rootElement != null) ? MFPlugin.getDefault().getReferencedProjects(rootElement) : null;
			String path = UnitHelper.getNamePath(element);
			if (Strings.isNullOrEmpty(path)) {
				return null;
			}
			ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
			if (type == null)
				return null;
			ISubPluginType subUnitType = UnitsPlugin.getUnitModel(type).getSubPluginTypeByNamePath(path, referencedProjects);
			// Only conditional-expression sub-types get a custom label. Null means this provider
			// supplies no text.
			if (subUnitType instanceof IConditionalExpression) {
				return subUnitType.getLabel();
			}
			return null;
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			if (teamLabelInfo.modelRootElement == null) {
				return null;
			}

			Element dom4jElement = teamLabelInfo.modelRootElement;

			String path = UnitHelper.getNamePath(dom4jElement);
			if (Strings.isNullOrEmpty(path)) {
				return null;
			}
			ComponentsProjectType type = ComponentsProjectType.getSupportedType(teamLabelInfo.project);
			if (type == null)
				return null;
			// A team label carries only the dom4j element, so no referenced projects are passed to
			// the lookup.
			ISubPluginType subUnitType = UnitsPlugin.getUnitModel(type).getSubPluginTypeByNamePath(path, null);
			if (subUnitType instanceof IConditionalExpression) {
				return subUnitType.getLabel();
			}
			return null;
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// A missing name path or components type yields the unknown sub-component icon.
			ISubUnit subUnit = (ISubUnit) element;
			IPluginComponent<?> unit = subUnit.getClosestPluginComponent();

			String path = UnitHelper.getNamePath(element);
			if (Strings.isNullOrEmpty(path)) {
				return ComponentsImages.UNKNOWN_SUB_COMPONENT.get();
			}

			IMFRootElement rootElement = element.getRootElement();
			IProject[] referencedProjects = (rootElement != null) ? MFPlugin.getDefault().getReferencedProjects(rootElement) : null;
			// Without a project or a supported components type there is no unit model to ask, so
			// the generic icon is used.
			ComponentsProjectType componentsProjectType = project != null ? ComponentsProjectType.getSupportedType(project) : null;
			if (componentsProjectType == null) {
				return ComponentsImages.UNKNOWN_SUB_COMPONENT.get();
			}
			ISubPluginType subUnitType = UnitsPlugin.getUnitModel(componentsProjectType).getSubPluginTypeByNamePath(path, referencedProjects);

			IMFImageProvider[] overlays = null;
			boolean hasValidationRules = !subUnit.getVRuleList().isEmpty();
			if (hasValidationRules) {
				// Overlay slots are positional: index 1 carries the validation-rules marker and
				// the other slots stay empty. Validation rules take precedence, so a Slot that has
				// rules never shows its output or label markers.
				overlays = new IMFImageProvider[] { null, hasValidationRules ? ComponentsImages.VRULES_OVR
						: null, null, null };
			} else if ("Slot".equals(subUnit.getQName().getQualifiedName())) {
				boolean isLabel = "true".equals(subUnit.valueOf("@label"));
				boolean isOutput = "true".equals(subUnit.valueOf("@output"));
				// Slot markers go in index 2 (output) and index 3 (label), and only when the
				// attribute is the literal string "true".
				overlays = new IMFImageProvider[] { null, null,
						isOutput ? ComponentsImages.SLOT_OUTPUT_OVR
								: null,
						isLabel ? ComponentsImages.SLOT_LABEL_OVR
								: null };
			}
			Image baseImg = ComponentsImages.getByNamePath(path, referencedProjects, componentsProjectType);
			ImageDescriptor baseDescr = ComponentsImages.getDescriptorByNamePath(path, referencedProjects,
					componentsProjectType);

			// Base icon fallback order: the icon registered for the name path, then one chosen by
			// condition kind, then the generic unknown icon. Descriptor and image are always set
			// together so both branches below show the same base.
			if (baseDescr == null) {
				if (subUnitType instanceof IConditionalExpression) {
					baseDescr = ComponentsImages.CONDITIONAL_EXPRESSION.getDescriptor();
					baseImg = ComponentsImages.CONDITIONAL_EXPRESSION.get();
				} else if (subUnitType instanceof IKeyCondition) {
					baseDescr = ComponentsImages.KEY_CONDITION.getDescriptor();
					baseImg = ComponentsImages.KEY_CONDITION.get();
				} else if (subUnitType instanceof IAttributesCondition) {
					baseDescr = ComponentsImages.ATTRIBUTES_CONDITION.getDescriptor();
					baseImg = ComponentsImages.ATTRIBUTES_CONDITION.get();
				} else if (subUnitType instanceof IAssociationRoleCondition) {
					baseDescr = ComponentsImages.ASSOCIATION_ROLE_CONDITION.getDescriptor();
					baseImg = ComponentsImages.ASSOCIATION_ROLE_CONDITION.get();
				}
			}
			if (baseDescr == null) {
				baseDescr = ComponentsImages.UNKNOWN_SUB_COMPONENT.getDescriptor();
				baseImg = ComponentsImages.UNKNOWN_SUB_COMPONENT.get();
			}

			// Whenever overlays were assigned they hold four slots, so every sub-unit with rules
			// or of kind Slot gets a composed icon built from the descriptor. All others return
			// the plain base image.
			if ((overlays != null) && (overlays.length > 0)) {
				ITopPluginType unitType = UnitHelper.getTopPluginType(unit, componentsProjectType);
				return UnitsPlugin.getUnitModel(componentsProjectType).getIcon(unitType, subUnitType.getElementName(),
						overlays, baseDescr);
			}

			return baseImg;
		}
	}

	/**
	 * Same resolution as sub-units, applied to sub-events, with UNKNOWN_SUB_EVENT as the fallback
	 * icon.
	 */
	private static final class SubEventLabelProvider extends AbstractCustomLabelProvider {

		private SubEventLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			if (element == null) {
				return null;
			}

			IMFRootElement rootElement = element.getRootElement();
			IProject[] referencedProjects = (rootElement != null) ? MFPlugin.getDefault().getReferencedProjects(rootElement) : null;
			String path = UnitHelper.getNamePath(element);
			if (Strings.isNullOrEmpty(path)) {
				return null;
			}
			ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
			if (type == null)
				return null;
			ISubPluginType subEventType = UnitsPlugin.getUnitModel(type).getSubPluginTypeByNamePath(path, referencedProjects);
			if (subEventType instanceof IConditionalExpression) {
				return subEventType.getLabel();
			}
			return null;
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			if (teamLabelInfo.modelRootElement == null) {
				return null;
			}

			Element dom4jElement = teamLabelInfo.modelRootElement;

			String path = UnitHelper.getNamePath(dom4jElement);
			if (Strings.isNullOrEmpty(path)) {
				return null;
			}
			ComponentsProjectType type = ComponentsProjectType.getSupportedType(teamLabelInfo.project);
			if (type == null)
				return null;
			ISubPluginType subEventType = UnitsPlugin.getUnitModel(type).getSubPluginTypeByNamePath(path, null);
			if (subEventType instanceof IConditionalExpression) {
				return subEventType.getLabel();
			}
			return null;
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			ISubEvent subEvent = (ISubEvent) element;
			IPluginEvent event = subEvent.getClosestPluginEvent();
			String path = UnitHelper.getNamePath(element);
			if (Strings.isNullOrEmpty(path)) {
				return ComponentsImages.UNKNOWN_SUB_EVENT.get();
			}

			IMFRootElement rootElement = element.getRootElement();
			IProject[] referencedProjects = (rootElement != null) ? MFPlugin.getDefault().getReferencedProjects(rootElement) : null;
			ComponentsProjectType componentsProjectType = project != null ? ComponentsProjectType.getSupportedType(project) : null;
			if (componentsProjectType == null) {
				return ComponentsImages.UNKNOWN_SUB_EVENT.get();
			}
			ISubPluginType subEventType = UnitsPlugin.getUnitModel(componentsProjectType).getSubPluginTypeByNamePath(path, referencedProjects);

			// Sub-events get no overlays, so only the base image found by the fallback chain below
			// is returned.
			IMFImageProvider[] overlays = null;
			Image baseImg = ComponentsImages.getByNamePath(path, referencedProjects, componentsProjectType);
			ImageDescriptor baseDescr = ComponentsImages.getDescriptorByNamePath(path, referencedProjects,
					componentsProjectType);

			if (baseDescr == null) {
				if (subEventType instanceof IConditionalExpression) {
					baseDescr = ComponentsImages.CONDITIONAL_EXPRESSION.getDescriptor();
					baseImg = ComponentsImages.CONDITIONAL_EXPRESSION.get();
				} else if (subEventType instanceof IKeyCondition) {
					baseDescr = ComponentsImages.KEY_CONDITION.getDescriptor();
					baseImg = ComponentsImages.KEY_CONDITION.get();
				} else if (subEventType instanceof IAttributesCondition) {
					baseDescr = ComponentsImages.ATTRIBUTES_CONDITION.getDescriptor();
					baseImg = ComponentsImages.ATTRIBUTES_CONDITION.get();
				} else if (subEventType instanceof IAssociationRoleCondition) {
					baseDescr = ComponentsImages.ASSOCIATION_ROLE_CONDITION.getDescriptor();
					baseImg = ComponentsImages.ASSOCIATION_ROLE_CONDITION.get();
				}
			}
			if (baseDescr == null) {
				baseDescr = ComponentsImages.UNKNOWN_SUB_EVENT.getDescriptor();
				baseImg = ComponentsImages.UNKNOWN_SUB_EVENT.get();
			}

			if ((overlays != null) && (overlays.length > 0)) {
				ITopPluginType eventType = UnitHelper.getTopPluginType(event, componentsProjectType);
				return UnitsPlugin.getUnitModel(componentsProjectType).getIcon(eventType, subEventType.getElementName(),
						overlays, baseDescr);
			}

			return baseImg;
		}

	}
}
