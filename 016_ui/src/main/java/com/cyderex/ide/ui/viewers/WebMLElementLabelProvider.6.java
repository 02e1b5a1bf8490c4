package com.cyderex.ide.ui.viewers;
import com.google.common.base.Strings;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.core.IRoamingEventDescriptor;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.LayoutFragmentHelper;
import com.cyderex.ide.core.RoamingEventHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;
import com.cyderex.ide.units.ComponentsImages;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider whose nested providers build text and images for layout elements, both from model
 * elements and from team label data.
 */
public final class WebMLElementLabelProvider extends AbstractMFElementLabelProvider implements IWebMLElementLabelProvider {
	
	/**
	 * Every hook returns null; subclasses override only the texts or images they supply.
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
	
	private static final class LayoutModuleLabelProvider extends AbstractCustomLabelProvider {
		
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String label = element.valueOf("@label");
			if (!label.equals(""))
				return label;
			String name = element.valueOf("@name");
			if (!name.equals(""))
				return name;
			// Label first, then name, then the referenced module's text; "<Unknown>" only when the
			// element has no label or name and no module is referenced. The cast requires an
			// ILayoutModule.
			IModule module = (IModule)((ILayoutModule)element).getReferenceElement();
			if (module != null) {
				return INSTANCE.getText(module, project);
			}
			return "<Unknown>";
		}
		
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String label = teamLabelInfo.modelRootElement.attributeValue("label", "");
			if (!label.equals(""))
				return label;
			String name = teamLabelInfo.modelRootElement.attributeValue("name", "");
			if (!name.equals(""))
				return name;
			String moduleId = teamLabelInfo.modelRootElement.attributeValue("moduleId", "");
			// With no label or name, the text of the module named by moduleId is taken from the
			// team label manager.
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(moduleId, teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return "<Unknown>";
		}
		
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// The referenced module may be null and is passed to getImage as is.
			IModule module = (IModule) ((ILayoutModule) element).getReferenceElement();
			return INSTANCE.getImage(module);
		}
		
	}

	private static final class LayoutFragmentLabelProvider extends AbstractCustomLabelProvider {

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			ILayoutFragment layoutFragment = (ILayoutFragment) element;
			LayoutFragmentHelper.LayoutFragmentType type = layoutFragment.getType();
			return getFragmentTypeLabel(type);
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String typeValue = teamLabelInfo.modelRootElement.attributeValue("type", "");
			LayoutFragmentHelper.LayoutFragmentType type = LayoutFragmentHelper.LayoutFragmentType.getByValue(typeValue);
			return getFragmentTypeLabel(type);
		}

	}
	
	private static final class ComponentComputationLabelProvider extends AbstractCustomLabelProvider {
		
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IComponentComputation componentComputation = (IComponentComputation) element;
			String pageComponentId = componentComputation.getPageComponentId();
			IPageComponent pageComponent = componentComputation.getPageComponent();
			String pageComponentName = INSTANCE.getText(pageComponent);
			String label;
			// A missing or empty component name falls back to the raw id, giving for example
			// "ComponentComputation [cmp3]".
			if (!Strings.isNullOrEmpty(pageComponentName)) {
				label = pageComponentName;
			} else {
				label = pageComponentId;
			}
			return new StringBuilder("ComponentComputation [").append(label).append("]").toString();
		}
		
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String pageComponentId = teamLabelInfo.modelRootElement.attributeValue("componentId", "");
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(pageComponentId, teamLabelInfo.project);
			String label = teamLabel != null ? teamLabel.label : null;
			return new StringBuilder("ComponentComputation [").append(Strings2.defaultIfEmpty(label, pageComponentId)).append("]").toString();
		}
		
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return ComponentsImages.COMPONENT.get();
		}

	}
	
	private static final class JoinColumnLabelProvider extends AbstractCustomLabelProvider {
		
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String attrId = element.valueOf("@attribute");
			IMFElement attr = element.getElementById(attrId);
			if (attr != null) {
				return INSTANCE.getText(attr);
			}
			return attrId;
		}
		
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// Unlike the other team lookups, this reads the element itself rather than the model
			// root.
			String attrId = teamLabelInfo.modelElement.attributeValue("attribute", "");
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(attrId, teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return attrId;
		}
		
	}
	
	private static final class GridLabelProvider extends AbstractCustomLabelProvider {
		
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IMFElement parent = element.getParentElement();
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(element);
			if (layoutSystem instanceof GridSystem) {
				String label;
				// Inside a panel-like parent or a core cell the grid's own label is used; any
				// other parent supplies its label instead.
				if (parent instanceof IGenericPanelLike) {
					label = element.valueOf("@label");
				} else if (parent instanceof ICell && GridType.isCoreCell((ICell) parent)) {
					label = element.valueOf("@label");
				} else if (parent != null) {
					label = parent.valueOf("@label");
				} else {
					label = "";
				}
				if (!Strings.isNullOrEmpty(label)) {
					return label;
				}
				// An unlabeled grid shows "Main Grid" directly under a panel-like parent and
				// "Grid" everywhere else.
				if (parent instanceof IGenericPanelLike) {
					return "Main Grid";
				}
				return "Grid";
			}
			String label = element.valueOf("@label");
			if (!label.equals(""))
				return label;
			// The base class returns null here, so outside a grid system an unlabeled grid gets no
			// text.
			return super.getWebMLElementText(element, project);
		}
		
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			boolean hasVisCond = VisibilityConditionTypes.hasDefinedVisibilityConditions(element);
			WebMLImages.Key baseKey = WebMLImages.Key.GRID;
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(element);
			if (layoutSystem instanceof GridSystem) {
				baseKey = GridTreeNodes.GridContainer.IMAGE_KEY;
			}
			// Overlay slots are positional. Slot 3 holds the visibility-condition overlay, and the
			// layout providers put the mode overlay in slot 0.
			WebMLImages.Key[] keys = new WebMLImages.Key[4];
			keys[3] = hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null;
			return WebMLImages.get(baseKey, keys);
		}
		
	}
	
	private static class LayoutElementLabelProvider extends AbstractCustomLabelProvider {

		protected final String attrName;

		public LayoutElementLabelProvider(String attrName) {
			this.attrName = attrName;
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String label = element.valueOf("@label");
			if (!label.equals(""))
				return label;
			// The referenced id comes from the attribute named by attrName; for example "field"
			// reads "@field".
			String idRef = element.valueOf('@' + attrName);
			// getElementById may return null for an unresolved id; that result is still handed to
			// getText.
			String text = INSTANCE.getText(element.getElementById(idRef), project);
			if (!StringUtils.isEmpty(text)) {
				return text;
			}
			if (attrName.equals("event")) {
				IMFElement parent = element.getParentElement();
				String viewComponentId = null;
				if (parent instanceof ILayoutComponent)
					viewComponentId = ((ILayoutComponent) parent).getReferenceValue();
				// Event ids may carry the owning component id as a prefix. With component "c1" and
				// idRef "c1-ev2", the text becomes "ev2" after one leading hyphen is dropped, and
				// that shorter id is looked up again.
				if (!Strings.isNullOrEmpty(viewComponentId) && idRef.startsWith(viewComponentId)) {
					String str = idRef.substring(viewComponentId.length());
					if (str.startsWith("-"))
						str = str.substring(1);
					// The stripped id is resolved without the project, unlike the lookup at the
					// top of this method.
					text = INSTANCE.getText(element.getElementById(str));
					if (!StringUtils.isEmpty(text)) {
						return text;
					}
					return str;
				}
				// Only elements whose attrName is "event" reach here, and they must be
				// ILayoutEvent or this cast throws ClassCastException. A roaming event with no
				// descriptor for its eventType shows "?" rather than the raw id.
				ILayoutEvent layoutEvent = (ILayoutEvent) element;
				if (layoutEvent.isRoaming()) {
					String eventType = layoutEvent.valueOf("@eventType");
					IRoamingEventDescriptor roamingEventDescriptor = RoamingEventHelper.getRoamingEventDescriptorByType(eventType, project);
					if (roamingEventDescriptor != null)
						return INSTANCE.getGenericText(roamingEventDescriptor);
					return "?";
				}
			}
			return idRef;
		}
		
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String label = teamLabelInfo.modelRootElement.attributeValue("label", "");
			if (!label.equals(""))
				return label;
			String idRef = teamLabelInfo.modelRootElement.attributeValue(attrName, "");
			String text = null;

			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(idRef, teamLabelInfo.project);
			if (teamLabel != null) {
				text = teamLabel.label;
			}
			if (!StringUtils.isEmpty(text)) {
				return text;
			}
			if (attrName.equals("event")) {
				Element parent = teamLabelInfo.modelRootElement.getParent();
				String viewComponentId = parent != null ? parent.attributeValue("componentId", "") : "";
				// Team labels work on raw dom4j elements, so the model cannot be searched. The id
				// is shortened by the parent's componentId prefix or, failing that, its panelId
				// prefix.
				if (!(viewComponentId.equals("")) && idRef.startsWith(viewComponentId)) {
					label = idRef.substring(viewComponentId.length());
					if (label.startsWith("-"))
						label = label.substring(1);
					return label;
				}
				String panelId = parent != null ? parent.attributeValue("panelId", "") : "";
				if (!(panelId.equals("")) && idRef.startsWith(panelId)) {
					label = idRef.substring(panelId.length());
					if (label.startsWith("-"))
						label = label.substring(1);
					return label;
				}
			}
			return idRef;
		}
		
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			boolean hasVisCond = VisibilityConditionTypes.hasDefinedVisibilityConditions(element);
			// Slot 0 takes the overlay for the mode "label", "value", "error" or "full"; any other
			// mode leaves it empty.
			WebMLImages.Key[] ovrKeys = new WebMLImages.Key[4];
			ovrKeys[3] = hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null;
			String modeAttrValue = element.valueOf("@mode");
			if (modeAttrValue.equals("label")) {
				ovrKeys[0] = WebMLImages.Key.L_OVR;
			} else if (modeAttrValue.equals("value")) {
				ovrKeys[0] = WebMLImages.Key.V_OVR;
			} else if (modeAttrValue.equals("error")) {
				ovrKeys[0] = WebMLImages.Key.E_OVR;
			} else if (modeAttrValue.equals("full")) {
				ovrKeys[0] = WebMLImages.Key.F_OVR;
			}
			if ("attribute".equals(attrName)) {
				return WebMLImages.get(WebMLImages.Key.LAYOUT_ATTRIBUTE, ovrKeys);
			}
			if ("field".equals(attrName)) {
				IMFElement element2 = element.getElementById(element.valueOf('@' + attrName));
				// A missing field yields an empty name, which selects the plain field image.
				String qName = element2 != null ? element2.getQName().getQualifiedName() : "";
				if ("SelectionField".equals(qName)) {
					return WebMLImages.get(WebMLImages.Key.LAYOUT_SELECTION_FIELD, ovrKeys);
				}
				if ("MultiSelectionField".equals(qName)) {
					return WebMLImages.get(WebMLImages.Key.LAYOUT_MULTI_SELECTION_FIELD, ovrKeys);
				}
				return WebMLImages.get(WebMLImages.Key.LAYOUT_FIELD, ovrKeys);
			}
			if ("event".equals(attrName)) {
				ILayoutEvent layoutEvent = (ILayoutEvent) element;
				if (layoutEvent.isRoaming()) {
					String eventType = layoutEvent.valueOf("@eventType");
					IRoamingEventDescriptor roamingEventDescriptor = RoamingEventHelper.getRoamingEventDescriptorByType(eventType, project);
					if (roamingEventDescriptor != null)
						return INSTANCE.getGenericImage(roamingEventDescriptor);
				} else {
					IBoundaryEvent boundaryEvent = layoutEvent.getReferenceEvent();
					if (boundaryEvent != null) {
						return INSTANCE.getImage(boundaryEvent);
					}
				}
				return WebMLImages.get(WebMLImages.Key.LAYOUT_EVENT, ovrKeys);
			}
			if ("pageId".equals(attrName)) {
				return WebMLImages.get(WebMLImages.Key.LAYOUT_SUB_PAGE, ovrKeys);
			}
			// attrName values without an image branch give no image.
			return null;
		}
	}
	
	private static final class LayoutAttributeElementLabelProvider extends LayoutElementLabelProvider {

		public LayoutAttributeElementLabelProvider() {
			super("attribute");
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String label = element.valueOf("@label");
			if (!label.equals(""))
				return label;
			String value = element.valueOf('@' + attrName);
			IMFRootElement rootElement = element.getRootElement();
			// Ids are resolved against the root only when it is a web project; otherwise null is
			// passed.
			if (!(rootElement instanceof IWebProject))
				rootElement = null;
			return INSTANCE.getIdRefsValueAsText(rootElement, value, project, true);
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String label = teamLabelInfo.modelRootElement.attributeValue("label", "");
			if (!label.equals(""))
				return label;
			// No model root is available for team labels, so null is always passed as the root.
			return INSTANCE.getIdRefsValueAsText(null,
					teamLabelInfo.modelRootElement.attributeValue(attrName, ""), teamLabelInfo.project, true);
		}

	}
	
	/**
	 * Shared instance that the nested providers call back into for referenced elements.
	 */
	public static final WebMLElementLabelProvider INSTANCE = new WebMLElementLabelProvider();

}
