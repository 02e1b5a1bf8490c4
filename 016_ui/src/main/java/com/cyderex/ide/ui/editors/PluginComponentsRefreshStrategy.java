/*
 * Decides which plugin components in a diagram must be redrawn after a model change. First, deltas
 * on sub-plugin element types are mapped to their generic plugin component, and the element chosen
 * for that component is queued. Then changes to the name, duration or key attributes are collected
 * as ids grouped by property Type. Finally, every plugin component in the ViewComponents and
 * Operations bags of the event's roots is checked against those ids per Type. A component is
 * queued once a matching reference or a conditional-expression sub-type is found. Only
 * handler.prepareToRefresh is called; nothing is redrawn here.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.AbstractPluginComponentItemUpdateStrategy;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGenericPluginComponent;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.units.core.IComponentProperty.Type;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.GraphicalEditPart;

final class PluginComponentsRefreshStrategy {
	
	/**
	 * Qualified names of the bag elements whose plugin components are scanned in the final phase.
	 */
	private final static String[] PLUGIN_BAG_TAGS = new String[] {"ViewComponents", "Operations"};
	/**
	 * Element types whose deltas point to a change inside a generic plugin component.
	 */
	@SuppressWarnings("unchecked")
	private final static Class<? extends IMFElement>[] SUB_PLUGIN_PUBLIC_TYPES = new Class[] {ISubUnit.class, IVRules.class, IVRule.class, ISubVRule.class};
	
	private PluginComponentsRefreshStrategy() {
		// Do nothing
	}

	static void refreshPluginComponents(
			MFElementChangedEvent event,
			MFRefreshHandler<Object, GraphicalEditPart> handler) {
		// Throws NullPointerException if the handler's project has no supported components type,
		// before any delta is read.
		ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(handler.project));
		for(Class<? extends IMFElement> publicType : SUB_PLUGIN_PUBLIC_TYPES) {
			for(IMFElementDelta d : event.getDeltas(publicType)) {
				IMFElement element = d.getElement();
				// removed elements are resolved through their old parent
				if (d.getKinds() == IMFElementDelta.REMOVED) {
					element = d.getOldParentElement();
				} else if (element instanceof IVRules) {
					// A changed VRules element is handled as its parent, so the component that
					// owns the rules is considered.
					element = element.getParentElement();
				}
				// Only a resolved element that is itself a generic plugin component is used;
				// anything else is skipped.
				if(!(element instanceof IGenericPluginComponent)) {
					continue;
				}
				IGenericPluginComponent pluginComponent = (IGenericPluginComponent) element;
				// The component itself is not passed on; getClosestElementToPostUpdate picks the
				// element to refresh for it.
				handler.prepareToRefresh(AbstractPluginComponentItemUpdateStrategy.getClosestElementToPostUpdate(pluginComponent));
			}
		}
		
		// Maps each property Type to the ids of changed elements that plugin properties of that
		// Type may reference.
		Map<Type, Set<String>> typesToIdNameChanged = Maps.newHashMap();
		//Traverse all changed elements to collect their ids by property Type (DomainClass, Attributes and so on) 
		for (IMFElementDelta d : event.getDeltas(256)) {
			// Only name, duration and key changes matter; deltas touching none of them are
			// skipped.
			boolean nameChanged = d.isAttributeChanged("name");
			boolean durationChanged = d.isAttributeChanged("duration");
			boolean keyChanged = d.isAttributeChanged("key");
			if (!nameChanged && !durationChanged && !keyChanged) {
				continue;
			}
			IMFElement element = d.getElement();
			// The id, not the new value, is stored, because component properties are later matched
			// by id lists.
			String id = element.valueOf("@id");
			Class<? extends IMFElement> cl = element.getPublicType();
			// The branches are exclusive: when the name changed, duration and key changes on the
			// same delta are not examined.
			if (nameChanged) {
				if (cl == IDomainClass.class) {
					appendValueChanged(typesToIdNameChanged, Type.DOMAIN_CLASS, id);
				} else if (cl == IAssociationRole1.class || cl == IAssociationRole2.class) {
					appendValueChanged(typesToIdNameChanged, Type.ASSOCIATION_ROLE, id);
					appendValueChanged(typesToIdNameChanged,
							Type.ASSOCIATION_ROLE_CHAIN, id);
				} else if (cl == IAttribute.class) {
					// Example: renaming an attribute with id a1 adds a1 under ATTRIBUTE,
					// ATTRIBUTES and SORT_ATTRIBUTES, so components listing a1 in any of those
					// property kinds are found later.
					appendValueChanged(typesToIdNameChanged, Type.ATTRIBUTE,
							id);
					appendValueChanged(typesToIdNameChanged,
							Type.ATTRIBUTES, id);
					appendValueChanged(typesToIdNameChanged,
							Type.SORT_ATTRIBUTES, id);
				} else if (cl == IContextParameter.class) {
					appendValueChanged(typesToIdNameChanged,
							Type.CONTEXT_PARAMETERS, id);
				} else if (cl == IDatabase.class) {
					appendValueChanged(typesToIdNameChanged, Type.DB, id);
				} else if (cl == IActionDefinition.class) {
					appendValueChanged(typesToIdNameChanged, Type.ACTION, id);
				} else if (cl == IHybridModuleDefinition.class || cl == IContentModuleDefinition.class ) {
					appendValueChanged(typesToIdNameChanged, Type.MODULE, id);
				}  else if (cl == IRoles.class || cl == IRole.class ) {
					appendValueChanged(typesToIdNameChanged, Type.ROLES, id);
				} else if (cl == ISMTPServer.class) {
					appendValueChanged(typesToIdNameChanged, Type.SMTP_SERVER, id);
				} else if (cl == IWebServiceProvider.class) {
					appendValueChanged(typesToIdNameChanged, Type.WEB_SERVICE_PROVIDER, id);
				} else if (cl == ISiteView.class) {
					appendValueChanged(typesToIdNameChanged, Type.SITE_VIEW, id);
				} else if (cl == IJob.class) {
					appendValueChanged(typesToIdNameChanged, Type.JOB, id);
				} else if (element instanceof IPluginComponent) {
					// A renamed plugin component is not matched by Type; instead, the elements
					// returned by the linksCodeRef key for its id are queued at once.
					for (IMFElement elementToRefresh : element.selectElements("key('linksCodeRef','" + id + "')")) {
						handler.prepareToRefresh(elementToRefresh);
					}
				}
			} else if (durationChanged) {
				//Domain class duration changed => its association roles are affected too
				if (cl == IDomainClass.class) {
					appendValueChanged(typesToIdNameChanged, Type.DOMAIN_CLASS, id);
					IDomainClass entity = (IDomainClass) element;
					// Roles from both incoming and outgoing associations are gathered, and each
					// association adds both of its role ids under ASSOCIATION_ROLE and
					// ASSOCIATION_ROLE_CHAIN.
					List<IAssociation> rels = new ArrayList<>(entity.getIncomingAssociationList());
					rels.addAll(entity.getOutgoingAssociationList());
					for (IAssociation rel : rels) {
						IAssociationRole role = rel.getAssociationRole1();
						appendValueChanged(typesToIdNameChanged,
								Type.ASSOCIATION_ROLE, role.valueOf("@id"));
						appendValueChanged(typesToIdNameChanged,
								Type.ASSOCIATION_ROLE_CHAIN,
								role.valueOf("@id"));
						role = rel.getAssociationRole2();
						appendValueChanged(typesToIdNameChanged,
								Type.ASSOCIATION_ROLE, role.valueOf("@id"));
						appendValueChanged(typesToIdNameChanged,
								Type.ASSOCIATION_ROLE_CHAIN,
								role.valueOf("@id"));
					}
				} else if (cl == IAssociationRole1.class || cl == IAssociationRole2.class) {
					appendValueChanged(typesToIdNameChanged, Type.ASSOCIATION_ROLE, id);
					appendValueChanged(typesToIdNameChanged,
							Type.ASSOCIATION_ROLE_CHAIN, id);
				} else if (cl == IAttribute.class) {
					appendValueChanged(typesToIdNameChanged, Type.ATTRIBUTE, id);
					appendValueChanged(typesToIdNameChanged, Type.ATTRIBUTES,
							id);
					appendValueChanged(typesToIdNameChanged,
							Type.SORT_ATTRIBUTES, id);
				}
			} else if (keyChanged) {
				// A key change matters only for attributes; other types with a changed key add
				// nothing.
				if (cl == IAttribute.class) {
					appendValueChanged(typesToIdNameChanged, Type.ATTRIBUTE, id);
					appendValueChanged(typesToIdNameChanged, Type.ATTRIBUTES, id);
					appendValueChanged(typesToIdNameChanged,
							Type.SORT_ATTRIBUTES, id);
				}
			}
		}
		
		// With no collected ids nothing later can match, so the scan of the components is skipped.
		if (typesToIdNameChanged.isEmpty() ) {
			return;
		}
		
		// A set, so a component found in more than one bag or root is checked once per Type.
		Set<IPluginComponent<?>> allPluginComponents = Sets.newHashSet();
		for (IMFRootElement rootElement : event.getRootElements()) {
			for (String tagName : PLUGIN_BAG_TAGS) {
				Set<IPluginComponentBag<IPluginComponent<?>>> typeRefs = rootElement
						.getElementsByQualifiedName(tagName);
				for (IPluginComponentBag<IPluginComponent<?>> typeRef : typeRefs) {
					allPluginComponents.addAll(typeRef
							.getPluginComponentList());
				}
			}
		}
		if (allPluginComponents.isEmpty()) {
			return;
		}
		
		//Iterate over changed property types [DomainClass, Attributes, etc]
		//for...
		for ( Type type: typesToIdNameChanged.keySet()) {
			//...all plugin components
			for (IPluginComponent<?> pluginComponent : allPluginComponents) {
				ITopPluginType<?, ?, ?> unitType = UnitHelper
						.getTopPluginType(pluginComponent,
								componentsProjectType);
				// A component without a resolvable top plugin type cannot be matched and is
				// skipped.
				if (unitType == null) {
					continue;
				}
				// Reset for each Type, so the same component may be queued again while another
				// Type is processed.
				boolean isPCRefreshed = false;
				// components with conditional expressions are refreshed on any attribute or role change
				if (type == Type.ATTRIBUTE || type == Type.ATTRIBUTES || type == Type.ASSOCIATION_ROLE || type == Type.ASSOCIATION_ROLE_CHAIN) {
					for ( ISubPluginType<?, ?, ?, ?> subType : unitType.getAllSubPluginTypes()) {
						if ( subType instanceof IConditionalExpression) {
							handler.prepareToRefresh(pluginComponent);
							isPCRefreshed = true;
							break;
						}
					}
				}
				if (isPCRefreshed) {
					continue;
				}
				for (IPluginProperty<?> prop : unitType
						.getProperties(type)) {
					if (isPCRefreshed) {
						//stop the loop because the component is refreshed
						break;
					}
					// Each property names the XML attribute on the component that stores its
					// reference value, which is read with an "@" prefix.
					String xmlAttrId = prop
							.get("attributeName");
					String value = pluginComponent.valueOf('@' + xmlAttrId);
					// The stored value is split by the Type's separator characters into ids; for
					// example, a value listing ids a1 and a2 gives [a1, a2], and a renamed a1 then
					// matches.
					List<String> idList = NavigationHelper.getIdRefList(
							value, type.getSeparatorChars(), NavigationHelper.AGGREGATE_VALUES);
					// Only the ids collected for this Type are compared, so a changed attribute id
					// cannot match a DB property.
					for (String idNameChanged : typesToIdNameChanged.get(type)) {
						if (idList.contains(idNameChanged)) {
							handler.prepareToRefresh(pluginComponent);
							isPCRefreshed = true;
							//stop the loop because the component is refreshed
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Adds value to the set for keyType and creates that set on first use; a repeated id is stored
	 * once.
	 */
	private static void appendValueChanged(
			Map<Type, Set<String>> map,
			Type keyType, String value) {
		Set<String> set = map.get(keyType);
		if(set==null) {
			set = new HashSet<String>();
			map.put(keyType, set);
		}
		set.add(value);
	}
		
}
