/*
 * Supplies display text and icons for model elements of the "webml" model factory, and text for
 * team labels, which exist only as raw dom4j XML. Both paths look up the element's public type in
 * static tables that the static block fills once. For text, a per-type custom provider is asked
 * first, then name-or-id types fall back to @name or the final id, then a registered or computed
 * generic text. Images come from the custom provider or else from the image registered for the
 * type. Space-separated, dot-joined id reference values are turned into readable text by resolving
 * each id against the model root, or against the project's team labels. Custom providers call back
 * into the shared INSTANCE to label the elements they reference, so labelling one element may
 * recurse through several others.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.core.DefinitionTypes;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.ILoginDefinition;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.ParametersLabels;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.explorer.views.WRExplorerLabelProvider;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;
import java.util.Map;
import java.util.Set;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.core.IDataServiceMethodType;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.core.operations.ParameterFlowClipboardHandler;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalAttributeVisibility;
import com.cyderex.ide.model.IConditionalCellVisibility;
import com.cyderex.ide.model.IConditionalComponentVisibility;
import com.cyderex.ide.model.IConditionalEventDisable;
import com.cyderex.ide.model.IConditionalEventLayout;
import com.cyderex.ide.model.IConditionalEventVisibility;
import com.cyderex.ide.model.IConditionalFieldDisable;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalFieldVisibility;
import com.cyderex.ide.model.IConditionalGridVisibility;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IJumpBackEventParameter;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.ILandingEventParameter;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.ILayoutViewer;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IPatternConfiguration;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.units.ComponentsImages;
import org.eclipse.ui.PlatformUI;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.graphics.OverlayedImageDescriptor;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Point;
import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IConditionalLayout;
import com.cyderex.ide.model.ISourceNavigationFlowElement;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import java.util.HashSet;
import com.google.common.base.Function;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IGenericDefinitionElement;
import com.cyderex.ide.model.IGenericDefinitionReference;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IProtectedElement;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.ui.viewers.CustomComponentLabelProviders;
import com.cyderex.ide.units.ui.viewers.ICustomComponentLabelProvider;
import com.cyderex.commons.base.Strings2;
import com.cyderex.ide.core.IRoamingEventDescriptor;
import com.cyderex.ide.core.LayoutFragmentHelper;
import com.cyderex.ide.core.RoamingEventHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IAssociationRoleCondition;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IKeyCondition;
import com.cyderex.ide.units.core.ISubPluginType;
import com.google.common.base.Joiner;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.LabelConditionalExpressionCustom;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.ui.dialogs.SelectionExpressionToken;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import java.util.Locale;
import com.cyderex.commons.mf.ui.graphics.MFResizableImages;
import com.cyderex.ide.core.BackRoamingEventDescriptor;
import com.cyderex.ide.core.HomeRoamingEventDescriptor;
import com.cyderex.ide.core.operations.JumpEventClipboardHandler;
import com.cyderex.ide.core.operations.SetContextEventClipboardHandler;
import com.cyderex.ide.units.core.IComponentType;
import org.eclipse.jface.resource.ImageRegistry;

/**
 * The protected constructor passes the factory key "webml" to the base provider. INSTANCE is the
 * only instance created here, and the nested providers reach it through that field rather than
 * through a reference of their own.
 */
@SuppressWarnings("restriction")
public final class WebMLElementLabelProvider  extends AbstractMFElementLabelProvider implements
		IWebMLElementLabelProvider {

	/**
	 * Defaults for all providers. Returning null means this provider supplies no text, team label
	 * or image for the element.
	 * Null from any method means "no custom result" and makes the caller use the generic handling.
	 */
	private static abstract class AbstractCustomLabelProvider
	implements
	ICustomLabelProvider {

		/**
		 * Returning null hands the element back to the outer provider's generic chain: name or
		 * final id for name-or-id types, then static text, then the base class text.
		 */
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return null;
		}

		/**
		 * Not declared by ICustomLabelProvider. getTeamLabelInfoText reaches it through the
		 * AbstractCustomLabelProvider values of CUSTOM_PROVIDERS. Null makes the team label fall
		 * back to the name and id attributes, or to static text.
		 */
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return null;
		}

		/**
		 * Null makes getImage use the image registered in IMAGES for the element's exact public
		 * type.
		 */
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return null;
		}
	}

	/**
	 * Icons for content and hybrid module definitions, inherited by the action definition
	 * provider. Its static helper is public so that action and module references can show the
	 * image of the definition they point to.
	 */
	public static class GenericModuleLabelProvider extends AbstractCustomLabelProvider {

		/**
		 * A null project gives a null project name, so no workspace icon path can be built. In
		 * that case only the login case can yield an image.
		 */
		public static Image getGenericModuleDefinitionImage(IGenericModuleDefinition<?> module, IProject project) {
			return getGenericModuleDefinitionImage(module, project != null ? project.getName() : null);
		}

		public static Image getGenericModuleDefinitionImage(
				IGenericModuleDefinition<?> module, String projectName) {
			try {
				// Login definitions are tested first, so they keep the login image even when they
				// also carry a workspace icon attribute.
				boolean isLogin = module instanceof ILoginDefinition && ((ILoginDefinition)module).isLoginDefinition();
				if (isLogin) {
					return WebMLImages.get(WebMLImages.Key.LOGIN);
				}
				String workspaceFilePath = getWorkspaceCustomImagePath(module, projectName);
				if (Strings.isNullOrEmpty(workspaceFilePath)) {
					if (isLogin) {
						WebMLImages.Key key = IMAGE_KEYS.get(module.getPublicType());
						return WebMLImages.get(key);
					}
				} else {
					// Null overlays load the icon without any overlay slots, and true selects the
					// 16x16 size.
					return getWorkspaceUnitCustomImage(workspaceFilePath, null, true);
				}
			} catch (Throwable e) {
				// Catching Throwable keeps any failure during the lookup from reaching the viewer;
				// the caller then sees null and uses its fallback image.
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
			return null;
		}

@Override
		@SuppressWarnings("unchecked")
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// The unchecked cast relies on CUSTOM_PROVIDERS mapping only module definition types
			// to this provider; the type argument is not checked at run time.
			IGenericModuleDefinition<DefinitionTypes.GenericModuleType> module = (IGenericModuleDefinition<DefinitionTypes.GenericModuleType>) element;
			return getGenericModuleDefinitionImage(module, project != null ? project.getName() : null);
		}

	}

    /**
     * The name is the text of an input port definition unless the hooks below supply one. Input
     * ports that belong to an action definition always read as a fixed label instead.
     */
    private static final class InputPortDefinitionLabelProvider extends GenericPortDefinitionLabelProvider<IInputPortDefinition> {

        private static final String INPUT_PORT_DEFINITION = "Input Port";

        private InputPortDefinitionLabelProvider() {
            super();
        }

        @Override
        protected String getPortDefinitionText(IInputPortDefinition portDefinition) {
            // The parent module definition decides the label. Under an action definition every
            // input port shows the same fixed text. Elsewhere, the inherited hook returns null, so
            // the generic port logic uses @name.
            if (portDefinition.getParentGenericModuleDefinition() instanceof IActionDefinition) {
                return INPUT_PORT_DEFINITION;
            } else {
                return super.getPortDefinitionText(portDefinition);
            }
        }

        @Override
        protected String getPortDefinitionTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
            // The team label works on the raw dom4j element, so the action definition test from
            // getPortDefinitionText is repeated on the XML. getParent() is null for a root
            // element, which falls through to the inherited label. getQualifiedName() includes any
            // namespace prefix, so only a parent named exactly "ActionDefinition" matches.
            // This test must stay in step with the one in getPortDefinitionText.
            org.dom4j.Element parent = teamLabelInfo.modelRootElement.getParent();
            if (parent != null && "ActionDefinition".equals(parent.getQualifiedName())) {
                return INPUT_PORT_DEFINITION;
            } else {
                return super.getPortDefinitionTeamLabelText(teamLabelInfo);
            }
        }

    }

	/**
	 * Labels parameter bindings by their stored name, or by a computed "source - target" text
	 * built from the parameter labels of the enclosing parameter flow.
	 */
	public static final class ParameterBindingProvider extends
			AbstractCustomLabelProvider {

@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// Only the stored name is used for team labels. When it is empty, the inherited null
			// sends the team label to the name-or-id fallback, which reads name and then id.
			String name = teamLabelInfo.modelElement.attributeValue("name", "");
			if (!name.equals("")){
				return name;
			} else {
				return super.getTeamLabelText(teamLabelInfo);
			}
		}

@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IParameterBinding parameterBinding = (IParameterBinding)element;
			// Passing true keeps the target part even for passing bindings, so a top-level binding
			// always reads as "source - target".
			String name = doComputeLabel(parameterBinding, true, project);
			// when the system property is set, the computed label is stored as the binding's name
			if ("true".equalsIgnoreCase(System.getProperty("provaSetCouplingNames"))) {
    		((MFElement)parameterBinding).setAttribute("name", name);
    	}
			return name;
		}

		private static String doComputeLabel(IParameterBinding parameterBinding, boolean showPassingLabel, IProject project) {
			String name = parameterBinding.valueOf("@name");
			if (name.equals("") && parameterBinding.getRootElement()!=null){				
				if (project != null && project.isAccessible()) {
					IParameterFlow flow = parameterBinding.getParentParameterFlow();
					return doComputeLabel(parameterBinding, ParametersLabels.get(flow, project), showPassingLabel, project);
				} else {
					StringBuilder sb = new StringBuilder();
					// The attribute order is fixed, and an empty attribute still adds a separator.
					// With source=p1 and target=t1 and all else empty, the result after trimming
					// is p1, four spaces, then t1.
					for (String attrName: new String[]{"source", "sourceValue", "blank", "sourceParameterBinding", "target", "passing", "targetVariable"}) {
						sb.append(parameterBinding.valueOf('@' + attrName)).append(" ");
					}
					return sb.toString().trim();
				}
			} else {
				return name;
			}
		}

		/**
		 * Public entry for callers that have already gathered the parameter labels of a flow,
		 * which avoids one ParametersLabels lookup per binding. It always shows the target part.
		 */
		public static String computeLabel(IParameterBinding parameterBinding, ParametersLabels parametersLabels, IProject project) {
			return doComputeLabel(parameterBinding, parametersLabels, true, project);
		}

		/**
		 * The source side takes the first attribute present, in the order source, sourceValue,
		 * blank, sourceParameterBinding. The target side uses the order target, targetVariable,
		 * passing. Example: source p1 labelled Order.oid and target t1 labelled key give
		 * "Order.oid - key". A label missing from parametersLabels shows as "??", a dangling id as
		 * "?id?", and a side with nothing set as "?".
		 */
		private static String doComputeLabel(IParameterBinding parameterBinding, ParametersLabels parametersLabels, boolean showPassingLabel, IProject project) {
			String sourceLabel;
			String source = parameterBinding.valueOf("@source");
			String sourceParameterBindingId = parameterBinding.valueOf("@sourceParameterBinding");
			
			String sourceValue = parameterBinding.valueOf("@sourceValue");
			if (!Strings.isNullOrEmpty(source)) {
				// The boolean argument is false for the source side here; the target side below
				// passes true to the same two lookups.
				if (!parametersLabels.containsLabel(source, false)) {
					sourceLabel = "??";
				} else {
					sourceLabel = parametersLabels.getLabel(source, false);
				}				
			} else if (!Strings.isNullOrEmpty(sourceValue)) {
				// "$$NULL$$" marks an explicit null source value
				if ("$$NULL$$".equals(sourceValue)) {
					sourceLabel = "NULL";
				} else {
					// Literal values are shown in quotes, so a sourceValue of abc reads as "abc"
					// including the quote marks.
					sourceLabel = "\"" + sourceValue + "\"";
				}
			} else if ("true".equals(parameterBinding.valueOf("@blank"))) {
				// A blank binding passes an empty string and is shown as a pair of quote marks.
				sourceLabel = "\"\"";
			} else if (!Strings.isNullOrEmpty(sourceParameterBindingId)) {
				com.cyderex.commons.mf.IMFElement sourceParameterBinding = parameterBinding.getElementById(sourceParameterBindingId);
				if (sourceParameterBinding instanceof IParameterBinding) {
					// The referenced binding is labelled with the passing label hidden, so if it
					// is itself a passing binding only its own source shows. A chain of such
					// references recurses once per link.
					sourceLabel = doComputeLabel((IParameterBinding)sourceParameterBinding, false, project);
				} else {
					// The id resolves to nothing, or to something that is not a binding, so it is
					// shown wrapped in question marks.
					sourceLabel = "?" + sourceParameterBindingId + "?";
				}
			} else {
				sourceLabel = "?";
			}
			String targetLabel;
			String target = parameterBinding.valueOf("@target");
			String targetVariableId = parameterBinding.valueOf("@targetVariable");
			boolean isPassing = "true".equals(parameterBinding.valueOf("@passing"));			
			if (!Strings.isNullOrEmpty(target)) {
				if (!parametersLabels.containsLabel(target, true)) {
					targetLabel = "??";
				} else {
					targetLabel = parametersLabels.getLabel(target, true);
				}
			} else if (!Strings.isNullOrEmpty(targetVariableId)) {
				IMFElement targetVariable = parameterBinding.getElementById(targetVariableId);
				// A resolved target variable is labelled through the shared INSTANCE, so its text
				// follows the variable's own label rules.
				if(targetVariable!=null)
					targetLabel = INSTANCE.getText(targetVariable);
				else 
					targetLabel = "?" + targetVariableId + "?";
			} else if (isPassing) {
				// A passing binding with neither a target nor a target variable reads as PASSING
				// on the target side.
				targetLabel = "PASSING";
			} else {
				targetLabel = "?";
			}
			// Nested calls pass showPassingLabel false, so a passing binding then stands for its
			// source alone: "Order.oid" instead of "Order.oid - PASSING".
			if (isPassing && !showPassingLabel) {
				return sourceLabel;
			} else {
				return sourceLabel + " - " + targetLabel;
			}
		}
	}

	/**
	 * This is the shared instance. Nested providers call back into it to label referenced
	 * definitions and components.
	 * Also handed to LabelConditionalExpressionCustom as the label provider when
	 * building restriction text.
	 */
	public static final WebMLElementLabelProvider INSTANCE = new WebMLElementLabelProvider();

	/**
	 * Explorer label provider, used only for IProject arguments in getText and getImage.
	 */
	private static final WRExplorerLabelProvider LABEL_PROVIDER = WRExplorerView.createLabelProvider();

    /**
     * Maps public type to custom provider. It is filled in the static block and then copied from
     * each public interface to the root public types that implement it, so lookups by
     * getPublicType() also find providers registered under interfaces.
     */
    private static final Map<Class<? extends IWebMLElement>, AbstractCustomLabelProvider> CUSTOM_PROVIDERS = Maps
            .newHashMap();

	/**
	 * Only registerImage fills this map. The direct IMAGES.put calls for style, workbench and
	 * component images leave no key here, so getGenericModuleDefinitionImage can only read keys
	 * set through registerImage.
	 */
	private static final Map<Class<? extends IWebMLElement>, WebMLImages.Key> IMAGE_KEYS = Maps.newHashMap();

    /**
     * Maps public type to image. It is used by getImage when no custom provider returns one, and
     * by getImage(Class) and getGenericImage.
     */
    private static final Map<Class<? extends IWebMLElement>, Image> IMAGES = Maps.newHashMap();

	/**
	 * Kept in step with IMAGES for callers that need descriptors rather than images; every
	 * registration fills both maps together.
	 */
	private static final Map<Class<? extends IWebMLElement>, ImageDescriptor> IMAGE_DESCRIPTORS = Maps.newHashMap();

    private static final Set<Class<? extends IWebMLElement>> NAME_ID_TYPES = Sets.newHashSet();

    /**
     * Maps public type to static text. It is filled in the static block and also lazily by
     * getGenericText, which registers a computed text the first time a type is asked for.
     */
    private static final Map<Class<? extends IMFElement>, String> WEBML_STATIC_TEXTS = Maps.newHashMap();

    private static final Map<Class<? extends IWebMLElement>, String[]> IDREFS_TYPES = Maps.newHashMap();

    /**
     * Cache of 16x16 images with the validation rules overlay, keyed by base image provider, so
     * each combination is built only once.
     */
    private static final Map<IMFImageProvider, Image> IMAGES_WITH_VRULES_OVR;

    /**
     * The text is the local part of the type's qualified name, followed by the attributeLayout
     * value in brackets.
     */
    private static final class ConditionalAttributeLayoutLabelProvider extends AbstractConditionalLayoutLabelProvider {

        public ConditionalAttributeLayoutLabelProvider() {
            super(IConditionalAttributeLayout.class, "attributeLayout");
        }

    }

    private static final class ConditionalFieldLayoutLabelProvider extends AbstractConditionalLayoutLabelProvider {

        public ConditionalFieldLayoutLabelProvider() {
            super(IConditionalFieldLayout.class, "fieldLayout");
        }

    }

    private static final class ConditionalEventLayoutLabelProvider extends AbstractConditionalLayoutLabelProvider {

        public ConditionalEventLayoutLabelProvider() {
            super(IConditionalEventLayout.class, "eventLayout");
        }

    }

    /**
     * Database columns: the text is the bare name, and the icon marks primary key columns.
     */
    private static final class ColumnLabelProvider extends AbstractCustomLabelProvider {

        private ColumnLabelProvider() {
            super();
        }

        @Override
        public String getWebMLElementText(IWebMLElement element, IProject project) {
            return element.valueOf("@name");
        }

        @Override
        public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
            return teamLabelInfo.modelRootElement.attributeValue("name", "");
        }

        @Override
        public Image getWebMLElementImage(IWebMLElement element, IProject project) {
            // Only the literal value true marks a primary key; any other value, including a
            // missing attribute, gives the plain column icon.
            if (element.valueOf("@primaryKey").equals("true")) {
                return WebMLImages.get(WebMLImages.Key.PK_COLUMN);
            }
            return WebMLImages.get(WebMLImages.Key.COLUMN);
        }

    }

    private static final class DatabaseLabelProvider extends AbstractCustomLabelProvider {

        private DatabaseLabelProvider() {
            super();
        }

        @Override
        public Image getWebMLElementImage(IWebMLElement element, IProject project) {
            // Connection state drives the icon: metadata present means connected. Without
            // metadata, an error child gives the error icon, and otherwise the plain database icon
            // is shown.
            IDatabase db = (IDatabase) element;
            if (db.getDBMetaData() != null) {
                return WebMLImages.get(WebMLImages.Key.CONNECTED_DB);
            } else {
                if (db.getDBError() != null)
                    return WebMLImages.get(WebMLImages.Key.ERROR_DB);
                else
                    return WebMLImages.get(WebMLImages.Key.DB);
            }
        }

    }

    private static final class ServiceMethodProvider extends AbstractCustomLabelProvider {

        private ServiceMethodProvider() {
            super();
        }

        @Override
        public String getWebMLElementText(IWebMLElement element, IProject project) {
            // The text comes from the resolved method type; an unresolved method shows "?".
            IServiceMethod sMethod = (IServiceMethod) element;
            IDataServiceMethodType m = sMethod.getMethod();
            if (m != null) {
                return m.getName();
            }
            return "?";
        }

    }

    static {
        // Fill custom label provider set
        CUSTOM_PROVIDERS.put(IWebModel.class, new WebModelLabelProvider());
        // Order matters in this block. Later registrations may read earlier ones, and the
        // propagation loop further down copies only the entries that exist when it runs. Types
        // sharing a provider class get separate instances, which behave the same since providers
        // keep no per-call state.
        CUSTOM_PROVIDERS.put(IAttribute.class, new AttributeLabelProvider());
        CUSTOM_PROVIDERS.put(IArea.class, new AreaLabelProvider());
        CUSTOM_PROVIDERS.put(IBundleKey.class, new BundleKeyProvider());
        CUSTOM_PROVIDERS.put(ICell.class, new CellLabelProvider());
        CUSTOM_PROVIDERS.put(IColumn.class, new ColumnLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalAttributeLayout.class, new ConditionalAttributeLayoutLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalFieldLayout.class, new ConditionalFieldLayoutLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalEventLayout.class, new ConditionalEventLayoutLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalGridVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalCellVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalComponentVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalAttributeVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalFieldVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalFieldDisable.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalEventVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalEventDisable.class, new ConditionalVisibilityLabelProvider());
        // View components and operations share the plugin component provider, which labels them
        // through their component type.
        CUSTOM_PROVIDERS.put(IViewComponent.class, new PluginComponentLabelProvider());
        CUSTOM_PROVIDERS.put(ICustomLinkPropagations.class, new CustomLinkPropagationsProvider());
        CUSTOM_PROVIDERS.put(ICustomLocation.class, new CustomLocationLabelProvider());
        CUSTOM_PROVIDERS.put(IDatabase.class, new DatabaseLabelProvider());
        CUSTOM_PROVIDERS.put(IDomainModel.class, new DomainModelLabelProvider());
        CUSTOM_PROVIDERS.put(IDomainClass.class, new DomainClassLabelProvider());
        CUSTOM_PROVIDERS.put(IIndex.class, new IndexLabelProvider());
        CUSTOM_PROVIDERS.put(IJoinColumn.class, new JoinColumnLabelProvider());
        CUSTOM_PROVIDERS.put(IGrid.class, new GridLabelProvider());
        CUSTOM_PROVIDERS.put(ILayoutAttribute.class, new LayoutAttributeElementLabelProvider());
        // The constructor argument names the attribute that holds the referenced element's id.
        // Sub-pages reuse this provider with pageId.
        CUSTOM_PROVIDERS.put(ILayoutField.class, new LayoutElementLabelProvider("field"));
        CUSTOM_PROVIDERS.put(ILayoutEvent.class, new LayoutElementLabelProvider("event"));
        CUSTOM_PROVIDERS.put(ILayoutComponent.class, new LayoutComponentLabelProvider());
        CUSTOM_PROVIDERS.put(ILayoutModule.class, new LayoutModuleLabelProvider());
        CUSTOM_PROVIDERS.put(ILayoutFragment.class, new LayoutFragmentLabelProvider());
        CUSTOM_PROVIDERS.put(ILayoutParameter.class, new LayoutParameterProvider());
        CUSTOM_PROVIDERS.put(ILinkedResource.class, new LinkedResourcesProvider());
        CUSTOM_PROVIDERS.put(IParameterBinding.class, new ParameterBindingProvider());
        CUSTOM_PROVIDERS.put(ILocale.class, new LocaleLabelProvider());
        CUSTOM_PROVIDERS.put(IOperation.class, new PluginComponentLabelProvider());
        CUSTOM_PROVIDERS.put(IPage.class, new PageLabelProvider());
        CUSTOM_PROVIDERS.put(IScreen.class, new ScreenLabelProvider());
        CUSTOM_PROVIDERS.put(IScreenSet.class, new ScreenSetLabelProvider());
        CUSTOM_PROVIDERS.put(IToolbar.class, new ToolbarLabelProvider());
        CUSTOM_PROVIDERS.put(IPatternConfiguration.class, new PatternConfigurationLabelProvider());
        CUSTOM_PROVIDERS.put(IAssociation.class, new AssociationLabelProvider());
        CUSTOM_PROVIDERS.put(IAssociationRole1.class, new AssociationRoleLabelProvider());
        CUSTOM_PROVIDERS.put(IAssociationRole2.class, new AssociationRoleLabelProvider());
        CUSTOM_PROVIDERS.put(IServiceDataProvider.class, new ServiceDataProviderLabelProvider());
        CUSTOM_PROVIDERS.put(ISiteView.class, new SiteViewLabelProvider());
        CUSTOM_PROVIDERS.put(IWebView.class, new WebViewLabelProvider());
        CUSTOM_PROVIDERS.put(ISubPage.class, new LayoutElementLabelProvider("pageId"));
        CUSTOM_PROVIDERS.put(ISubUnit.class, new SubUnitLabelProvider());
        CUSTOM_PROVIDERS.put(ITable.class, new TableLabelProvider());
        CUSTOM_PROVIDERS.put(IStoredProcedure.class, new StoredProcedureLabelProvider());
        CUSTOM_PROVIDERS.put(IComponentConfiguration.class, new ComponentConfigurationLabelProvider());
        CUSTOM_PROVIDERS.put(IContentModuleDefinition.class, new GenericModuleLabelProvider());
        CUSTOM_PROVIDERS.put(IHybridModuleDefinition.class, new GenericModuleLabelProvider());
        CUSTOM_PROVIDERS.put(IActionDefinition.class, new ActionDefinitionLabelProvider());
        CUSTOM_PROVIDERS.put(IVRule.class, new VRuleElementLabelProvider());
        CUSTOM_PROVIDERS.put(ISubVRule.class, new VRuleElementLabelProvider());
        CUSTOM_PROVIDERS.put(ISubProject.class, new SubProjectLabelProvider());
        CUSTOM_PROVIDERS.put(IComponentComputation.class, new ComponentComputationLabelProvider());
        // Events
        CUSTOM_PROVIDERS.put(IJumpEvent.class, new JumpEventLabelProvider());
        CUSTOM_PROVIDERS.put(IBackEvent.class, new BackEventLabelProvider());
        CUSTOM_PROVIDERS.put(ISetContextEvent.class, new SetContextEventLabelProvider());
        // Definition References
        CUSTOM_PROVIDERS.put(ISuccessEvent.class, new GenericDefinitionReferenceLabelProvider());
        CUSTOM_PROVIDERS.put(IErrorEvent.class, new GenericDefinitionReferenceLabelProvider());
        CUSTOM_PROVIDERS.put(IInputPort.class, new GenericDefinitionReferenceLabelProvider());
        CUSTOM_PROVIDERS.put(IOutputPort.class, new GenericDefinitionReferenceLabelProvider());
        // Actions and Modules
        CUSTOM_PROVIDERS.put(IAction.class, new ActionLabelProvider());
        CUSTOM_PROVIDERS.put(IModule.class, new ModuleLabelProvider());
        // Port Definitions
        CUSTOM_PROVIDERS.put(IInputPortDefinition.class, new InputPortDefinitionLabelProvider());
        CUSTOM_PROVIDERS.put(IOutputPortDefinition.class, new GenericPortDefinitionLabelProvider<IOutputPortDefinition>());
        CUSTOM_PROVIDERS.put(ISuccessPortDefinition.class, new GenericPortDefinitionLabelProvider<ISuccessPortDefinition>());
        CUSTOM_PROVIDERS.put(IErrorPortDefinition.class, new GenericPortDefinitionLabelProvider<IErrorPortDefinition>());
        // Parameter Flows
        for (Class<? extends IParameterFlow> publicType : ParameterFlowClipboardHandler.GENERIC_FLOW_PUBLIC_TYPES) {
            CUSTOM_PROVIDERS.put(publicType, new ParameterFlowLabelProvider());
        }

        // DataServices

        CUSTOM_PROVIDERS.put(IServiceClass.class, new ServiceClassProvider());
        CUSTOM_PROVIDERS.put(IServiceRole.class, new ServiceRoleProvider());
        CUSTOM_PROVIDERS.put(IServiceMethod.class, new ServiceMethodProvider());

        // UserServices

        CUSTOM_PROVIDERS.put(IUserServiceOperation.class, new UserServiceOperationProvider());

        // Plugin events
        CUSTOM_PROVIDERS.put(IPluginEvent.class, new PluginEventLabelProvider());

        CUSTOM_PROVIDERS.put(ISubEvent.class, new SubEventLabelProvider());

        CUSTOM_PROVIDERS.put(IDataServiceRestriction.class, new DataServiceRestrictionProvider());

        // Layout Viewer

        CUSTOM_PROVIDERS.put(ILayoutViewer.class, new LayoutViewerProvider());

        // Fill elements of a certain type with a name ID
        NAME_ID_TYPES.add(IAlternative.class);
        // Membership here matters only when no custom provider returns text. Several types that
        // also have providers are listed, so that a null from their provider still yields the name
        // or id.
        NAME_ID_TYPES.add(IArea.class);
        NAME_ID_TYPES.add(IServicePort.class);
        NAME_ID_TYPES.add(IAttribute.class);
        NAME_ID_TYPES.add(ICookieStorageProvider.class);
        NAME_ID_TYPES.add(IConditionExpression.class);
        NAME_ID_TYPES.add(IContentModuleDefinition.class);
        NAME_ID_TYPES.add(IViewComponent.class);
        NAME_ID_TYPES.add(IContextParameter.class);
        NAME_ID_TYPES.add(IDatabase.class);
        NAME_ID_TYPES.add(IPackage.class);
        NAME_ID_TYPES.add(IDomainClass.class);
        NAME_ID_TYPES.add(IJob.class);
        NAME_ID_TYPES.add(IHybridModuleDefinition.class);
        NAME_ID_TYPES.add(ILayoutComponent.class);
        NAME_ID_TYPES.addAll(ParameterFlowClipboardHandler.GENERIC_FLOW_PUBLIC_TYPES);
        NAME_ID_TYPES.add(IParameterBinding.class);
        NAME_ID_TYPES.add(ILinkSequence.class);
        NAME_ID_TYPES.add(IActionDefinition.class);
        NAME_ID_TYPES.add(IOperation.class);
        NAME_ID_TYPES.add(IPage.class);
        NAME_ID_TYPES.add(IScreenSet.class);
        NAME_ID_TYPES.add(IScreen.class);
        NAME_ID_TYPES.add(IToolbar.class);
        NAME_ID_TYPES.add(IMasterContainer.class);
        NAME_ID_TYPES.add(IAbstractPage.class);
        NAME_ID_TYPES.add(IModulePackage.class);
        NAME_ID_TYPES.add(IModuleView.class);
        NAME_ID_TYPES.add(IProperty.class);
        NAME_ID_TYPES.add(IRole.class);
        NAME_ID_TYPES.add(IParameterDeclaration.class);
        NAME_ID_TYPES.add(IAssociation.class);
        NAME_ID_TYPES.add(IAssociationRole1.class);
        NAME_ID_TYPES.add(IAssociationRole2.class);
        NAME_ID_TYPES.add(ISiteView.class);
        NAME_ID_TYPES.add(IWebView.class);
        NAME_ID_TYPES.add(IServiceView.class);
        NAME_ID_TYPES.add(ISMTPServer.class);
        NAME_ID_TYPES.add(ISubType.class);
        NAME_ID_TYPES.add(ISubUnit.class);
        NAME_ID_TYPES.add(ISubPage.class);
        NAME_ID_TYPES.add(ITrigger.class);
        NAME_ID_TYPES.add(IVariable.class);
        NAME_ID_TYPES.add(IVRule.class);
        NAME_ID_TYPES.add(ISubVRule.class);
        NAME_ID_TYPES.add(IWebServiceProvider.class);
        NAME_ID_TYPES.add(IBPMResource.class);
        NAME_ID_TYPES.add(IRunningProfile.class);
        NAME_ID_TYPES.add(IXsdProvider.class);
        NAME_ID_TYPES.add(IXsdResource.class);
        NAME_ID_TYPES.add(IReferencedProject.class);
        NAME_ID_TYPES.add(ILandingEventParameter.class);
        NAME_ID_TYPES.add(IJumpBackEventParameter.class);
        // Every event public type is a name-or-id type. Their images are registered after the
        // propagation loop and are checked at the end of this block.
        for (Class<? extends IEvent<?>> eventPublicType : AbstractEventClipboardHandler.ALL_EVENT_PUBPLIC_TYPES) {
            NAME_ID_TYPES.add(eventPublicType);
        }
        NAME_ID_TYPES.add(IPluginEvent.class);
        NAME_ID_TYPES.add(ISubEvent.class);
        NAME_ID_TYPES.add(IInputPort.class);
        NAME_ID_TYPES.add(IOutputPort.class);
        NAME_ID_TYPES.add(IInputPortDefinition.class);
        NAME_ID_TYPES.add(IOutputPortDefinition.class);
        NAME_ID_TYPES.add(ISuccessPortDefinition.class);
        NAME_ID_TYPES.add(IErrorPortDefinition.class);
        NAME_ID_TYPES.add(IPortDefinitionParameter.class);
        NAME_ID_TYPES.add(IAttributesRestrictionCondition.class);
        NAME_ID_TYPES.add(IUserAssociationRoleRestrictionCondition.class);

        // Fill common attribute names for idrefs attributes pointing to other
        // external elements inside of 'elements'
        IDREFS_TYPES.put(ILayoutAttribute.class, new String[]{"attribute", "componentId"});
        // Layout events are identified by their event, component and panel ids together. For
        // example, event=e1 and componentId=c1 give "e1 c1"; empty attributes are skipped.
        IDREFS_TYPES.put(ILayoutField.class, new String[]{"field", "componentId"});
        IDREFS_TYPES.put(ILayoutEvent.class, new String[]{"event", "componentId", "panelId"});
        IDREFS_TYPES.put(ILayoutComponent.class, new String[]{"componentId"});

        // Fill static labels
        registerWebMLStaticText(ICell.class, "Cell", true);
        // The third argument, true, also registers the text through WebMLElementHelper as the
        // generic name for new elements of that type.
        registerWebMLStaticText(ICookieStorageProvider.class, "Cookie Storage Provider", true);
        registerWebMLStaticText(IComment.class, "Comment", true);
        registerWebMLStaticText(IViewComponents.class, "View Components", true);
        registerWebMLStaticText(IViewComponent.class, "View Component", true);
        registerWebMLStaticText(IDomainModel.class, "Domain Model", true);
        registerWebMLStaticText(IDomainClass.class, "Class", true);
        registerWebMLStaticText(IDBError.class, "Error", true);
        registerWebMLStaticText(IDBMetaData.class, "Metadata", true);
        registerWebMLStaticText(IGeneralization.class, "Generalization", true);
        registerWebMLStaticText(IGrid.class, "Grid", true);
        registerWebMLStaticText(IDataFlow.class, "Data Flow", true);
        registerWebMLStaticText(INavigationFlow.class, "Navigation Flow", true);
        registerWebMLStaticText(IErrorFlow.class, "Error Flow", true);
        registerWebMLStaticText(ISuccessFlow.class, "Success Flow", true);
        registerWebMLStaticText(IOperations.class, "Operations", true);
        registerWebMLStaticText(IOperation.class, "Operation", true);
        registerWebMLStaticText(IAssociation.class, "Association", true);
        registerWebMLStaticText(IAssociationRole1.class, "Association Role 1", true);
        registerWebMLStaticText(IAssociationRole2.class, "Association Role 2", true);
        registerWebMLStaticText(IRow.class, "Row", true);
        registerWebMLStaticText(IServiceDataProvider.class, "Service/Data Provider", true);
        registerWebMLStaticText(IServiceDataProviders.class, "Service/Data Providers", true);
        registerWebMLStaticText(IRoles.class, "Roles", true);
        registerWebMLStaticText(IParameterDeclarations.class, "Parameters", true);
        registerWebMLStaticText(IParameterDeclaration.class, "Parameter", true);
        registerWebMLStaticText(ISMTPServer.class, "SMTP Server", true);
        registerWebMLStaticText(ISubPage.class, "Sub-Page", true);
        registerWebMLStaticText(IWebProject.class, "Project", true);
        registerWebMLStaticText(IWebModel.class, "Web Model", true);
        registerWebMLStaticText(IWebServiceProvider.class, "Web Service Provider", true);
        registerWebMLStaticText(IBPMResources.class, "BPMN Resources", true);
        registerWebMLStaticText(IBPMResource.class, "BPMN Resource", true);
        registerWebMLStaticText(IRunningProfiles.class, "Running Profiles", true);
        registerWebMLStaticText(IRunningProfile.class, "Running Profile", true);
        registerWebMLStaticText(IXsdProvider.class, "XSD Provider", true);
        registerWebMLStaticText(IXsdResource.class, "XSD Resource", true);
        registerWebMLStaticText(IVRules.class, "Validation Rules", true);
        registerWebMLStaticText(IEvents.class, "Events", true);
        registerWebMLStaticText(IActionDefinitionsBag.class, "Action Definitions", true);
        registerWebMLStaticText(IModuleDefinitionsBag.class, "Module Definitions", true);
        // Port definitions and action or module definitions pass false: their text is stored here
        // but is not registered as a new-element name.
        registerWebMLStaticText(IInputPortDefinition.class, "Input Port Definition", false);
        registerWebMLStaticText(IOutputPortDefinition.class, "Output Port Definition", false);
        registerWebMLStaticText(ISuccessPortDefinition.class, "Success Port Definition", false);
        registerWebMLStaticText(IErrorPortDefinition.class, "Error Port Definition", false);
        registerWebMLStaticText(IActionDefinition.class, "Action Definition", false);
        registerWebMLStaticText(IContentModuleDefinition.class, "Content Module Definition", false);
        registerWebMLStaticText(IHybridModuleDefinition.class, "Hybrid Module Definition", false);
        registerWebMLStaticText(IModulePackage.class, "Package", true);
        // Must follow the IModulePackage registration because it reads that entry, so module views
        // show the same "Package" text.
        registerWebMLStaticText(IModuleView.class, WEBML_STATIC_TEXTS.get(IModulePackage.class), true);
        registerWebMLStaticText(IAppView.class, "App View", true);
        registerWebMLStaticText(IAlternative.class, "XOR Page", true);
        registerWebMLStaticText(IDataServices.class, "Data Services", true);
        registerWebMLStaticText(IUserServices.class, "User Services", true);
        registerWebMLStaticText(IDataServiceRestriction.class, "Restriction Expression", true);
        registerWebMLStaticText(IAttributesRestrictionCondition.class, "Attributes Condition", true);
        registerWebMLStaticText(IUserAssociationRoleRestrictionCondition.class, "User Association Condition", true);
        registerWebMLStaticText(ILayoutViewer.class, "Layout", true);

        // System and plugin events also pass false, so they get display text without a new-element
        // name.
        registerWebMLStaticText(IGenericSystemEvent.class, "System Event", false);
        registerWebMLStaticText(IPluginEvent.class, "Plugin Event", false);

        // Fill image map
        registerImage(IAlternative.class, WebMLImages.Key.ALTERNATIVE);
        // registerImage fills IMAGE_KEYS, IMAGES and IMAGE_DESCRIPTORS from a single WebMLImages
        // key.
        registerImage(IArea.class, WebMLImages.Key.AREA);
        registerImage(IScreenSet.class, WebMLImages.Key.SCREEN_SET);
        registerImage(IAttribute.class, WebMLImages.Key.ATTRIBUTE);
        registerImage(IBundleKey.class, WebMLImages.Key.BUNDLE_KEY);
        // Style images come from StylesImages and are put into IMAGES and IMAGE_DESCRIPTORS
        // directly, so these types have no IMAGE_KEYS entry.
        IMAGES.put(ICell.class, StylesImages.get(StylesImages.Key.CELL));
        IMAGE_DESCRIPTORS.put(ICell.class, StylesImages.getDescriptor(StylesImages.Key.CELL));
        registerImage(ICookieStorageProvider.class, WebMLImages.Key.COOKIE_STORAGE_PROVIDER);
        registerImage(IColumn.class, WebMLImages.Key.COLUMN);
        registerImage(IComment.class, WebMLImages.Key.COMMENT);
        registerImage(ILayoutComponent.class, WebMLImages.Key.CONTENT_UNIT);
        registerImage(ILayoutModule.class, WebMLImages.Key.MODULE);
        registerImage(IConditionExpression.class, WebMLImages.Key.CONDITION_EXPRESSION);
        registerImage(IConditionalAttributeLayout.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalFieldLayout.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalEventLayout.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalGridVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalCellVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalComponentVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalAttributeVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalFieldVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalFieldDisable.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalEventVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalEventDisable.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IContentModuleDefinition.class, WebMLImages.Key.CONTENT_MODULE_DEFINITION);
        registerImage(IViewComponent.class, WebMLImages.Key.CONTENT_UNIT);
        registerImage(IContextParameter.class, WebMLImages.Key.CONTEXT_PARAMETER);
        registerImage(ICustomLinkPropagations.class, WebMLImages.Key.CUSTOM_LINK_PROPAGATIONS);
        IMAGES.put(ICustomLocation.class, StylesImages.get(StylesImages.Key.CUSTOM_LOCATION));
        IMAGE_DESCRIPTORS.put(ICustomLocation.class, StylesImages.getDescriptor(StylesImages.Key.CUSTOM_LOCATION));
        registerImage(IDBMetaData.class, WebMLImages.Key.DB_META_DATA);
        registerImage(IDatabase.class, WebMLImages.Key.DB);
        registerImage(IDomainModel.class, WebMLImages.Key.DATA_MODEL);
        // Database errors reuse the workbench's shared error task image. PlatformUI.getWorkbench()
        // needs a running workbench when this class is initialised.
        IMAGES.put(IDBError.class, PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_ERROR_TSK"));
        IMAGE_DESCRIPTORS.put(IDBError.class, PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor("IMG_OBJS_ERROR_TSK"));
        registerImage(IDomainClass.class, WebMLImages.Key.DOMAIN_CLASS);
        registerImage(IPackage.class, WebMLImages.Key.PACKAGE);
        registerImage(IGeneralization.class, WebMLImages.Key.GENERALIZATION);
        IMAGES.put(IGrid.class, StylesImages.get(StylesImages.Key.GRID));
        IMAGE_DESCRIPTORS.put(IGrid.class, StylesImages.getDescriptor(StylesImages.Key.GRID));
        registerImage(IJob.class, WebMLImages.Key.JOB);
        registerImage(IJoinColumn.class, WebMLImages.Key.JOIN_COLUMN);
        registerImage(IHybridModuleDefinition.class, WebMLImages.Key.HYBRID_MODULE_DEFINITION);
        registerImage(IErrorFlow.class, WebMLImages.Key.ERROR_FLOW);
        registerImage(ILayoutAttribute.class, WebMLImages.Key.LAYOUT_ATTRIBUTE);
        registerImage(ILayoutField.class, WebMLImages.Key.LAYOUT_FIELD);
        registerImage(ILayoutEvent.class, WebMLImages.Key.LAYOUT_EVENT);
        registerImage(ILayoutFragment.class, WebMLImages.Key.LAYOUT_FRAGMENT);
        registerImage(ILayoutParameter.class, WebMLImages.Key.LAYOUT_PARAMETER);
        registerImage(IDataFlow.class, WebMLImages.Key.DATA_FLOW);
        registerImage(INavigationFlow.class, WebMLImages.Key.NAVIGATION_FLOW);
        registerImage(ILinkedResource.class, WebMLImages.Key.LINKED_RESOURCES);
        registerImage(IParameterBinding.class, WebMLImages.Key.PARAMETER_BINDING);
        registerImage(ILinkSequence.class, WebMLImages.Key.LINK_SEQUENCE);
        registerImage(ILocale.class, WebMLImages.Key.I18N);
        registerImage(IMasterContainer.class, WebMLImages.Key.MASTER_CONTAINER);
        registerImage(IAbstractPage.class, WebMLImages.Key.ABSTRACT_PAGE);
        registerImage(IModulePackage.class, WebMLImages.Key.MODULE_PACKAGE);
        registerImage(IModuleView.class, WebMLImages.Key.MODULE_PACKAGE);
        registerImage(ISuccessFlow.class, WebMLImages.Key.SUCCESS_FLOW);
        registerImage(IActionDefinition.class, WebMLImages.Key.ACTION_DEFINITION);
        registerImage(IOperation.class, WebMLImages.Key.OPERATION_UNIT);
        registerImage(IPage.class, WebMLImages.Key.PAGE);
        registerImage(IScreen.class, WebMLImages.Key.SCREEN);
        registerImage(IToolbar.class, WebMLImages.Key.TOOLBAR);
        registerImage(IPatternConfiguration.class, WebMLImages.Key.PATTERN_CONFIGURATION);
        registerImage(IServicePort.class, WebMLImages.Key.SERVICE_PORT);
        registerImage(IProperty.class, WebMLImages.Key.PROPERTY);
        registerImage(IRole.class, WebMLImages.Key.ROLE);
        registerImage(IParameterDeclaration.class, WebMLImages.Key.PARAMETER_DECLARATION);
        registerImage(IAssociation.class, WebMLImages.Key.ASSOCIATION);
        registerImage(IAssociationRole.class, WebMLImages.Key.ASSOCIATION);
        registerImage(IAssociationRole1.class, WebMLImages.Key.ASSOCIATION);
        registerImage(IAssociationRole2.class, WebMLImages.Key.ASSOCIATION);
        IMAGES.put(IRow.class, StylesImages.get(StylesImages.Key.ROW));
        IMAGE_DESCRIPTORS.put(IRow.class, StylesImages.getDescriptor(StylesImages.Key.ROW));
        registerImage(ISiteView.class, WebMLImages.Key.SITE_VIEW);
        registerImage(IWebView.class, WebMLImages.Key.WEB_VIEW);
        registerImage(IAppView.class, WebMLImages.Key.APP_VIEW);
        registerImage(IServiceDataProvider.class, WebMLImages.Key.SERVICE_DATA_PROVIDER);
        registerImage(IServiceDataProviders.class, WebMLImages.Key.SERVICE_DATA_PROVIDERS);
        registerImage(IParameterDeclarations.class, WebMLImages.Key.PARAMETER_DECLARATIONS);
        registerImage(IRoles.class, WebMLImages.Key.ROLES);
        registerImage(IDataServices.class, WebMLImages.Key.DATA_SERVICES);
        registerImage(IUserServices.class, WebMLImages.Key.USER_SERVICES);
        registerImage(IUserServiceOperation.class, WebMLImages.Key.USER_SERVICE_OPERATION);
        registerImage(IServiceView.class, WebMLImages.Key.SERVICE_VIEW);
        registerImage(ISMTPServer.class, WebMLImages.Key.SMTP_SERVER);
        registerImage(ISubPage.class, WebMLImages.Key.LAYOUT_SUB_PAGE);
        registerImage(ISubType.class, WebMLImages.Key.SUB_TYPE);
        registerImage(ITable.class, WebMLImages.Key.TABLE);
        registerImage(IStoredProcedure.class, WebMLImages.Key.STORED_PROC);
        registerImage(IIndex.class, WebMLImages.Key.INDEX);
        registerImage(IComponentConfiguration.class, WebMLImages.Key.LAYOUT_UNIT_CONF);
        registerImage(IWebModel.class, WebMLImages.Key.WEB_MODEL);
        registerImage(IWebProject.class, WebMLImages.Key.PROJECT);
        registerImage(IWebServiceProvider.class, WebMLImages.Key.WEB_SERVICE_PROVIDER);
        registerImage(ITrigger.class, WebMLImages.Key.TRIGGER);
        registerImage(IVariable.class, WebMLImages.Key.VARIABLE);
        registerImage(IBPMResources.class, WebMLImages.Key.BPM_RESOURCES);
        registerImage(IBPMResource.class, WebMLImages.Key.BPM_RESOURCE);
        registerImage(IRunningProfiles.class, WebMLImages.Key.RUNNING_PROFILES);
        registerImage(IRunningProfile.class, WebMLImages.Key.RUNNING_PROFILE);
        registerImage(IXsdProvider.class, WebMLImages.Key.XSD_PROVIDER);
        registerImage(IXsdResource.class, WebMLImages.Key.XSD_RESOURCE);
        registerImage(ISubProject.class, WebMLImages.Key.SUB_PROJECT);
        registerImage(IReferencedProject.class, WebMLImages.Key.REFERENCED_PROJECT);
        registerImage(ILandingEventParameter.class, WebMLImages.Key.LANDING_EVENT_PARAMETER);
        registerImage(IJumpBackEventParameter.class, WebMLImages.Key.JUMP_BACK_PARAMETER);
        registerImage(IModuleDefinitionsBag.class, WebMLImages.Key.MODULE_DEFINITIONS);
        registerImage(IActionDefinitionsBag.class, WebMLImages.Key.ACTION_DEFINITIONS);
        registerImage(IServiceClass.class, WebMLImages.Key.SERVICE_CLASS);
        registerImage(IServiceRole.class, WebMLImages.Key.SERVICE_ROLE);
        registerImage(IServiceMethod.class, WebMLImages.Key.SERVICE_METHOD);
        registerImage(ILayoutViewer.class, WebMLImages.Key.LAYOUT_VIEWER);

        // Restriction conditions and validation rules take their images from the component and
        // validation image sets, again without IMAGE_KEYS entries.
        IMAGES.put(IDataServiceRestriction.class, ComponentsImages.CONDITIONAL_EXPRESSION.get());
        IMAGE_DESCRIPTORS.put(IDataServiceRestriction.class, ComponentsImages.CONDITIONAL_EXPRESSION.getDescriptor());
        IMAGES.put(IAttributesRestrictionCondition.class, ComponentsImages.ATTRIBUTES_CONDITION.get());
        IMAGE_DESCRIPTORS.put(IAttributesRestrictionCondition.class, ComponentsImages.ATTRIBUTES_CONDITION
                .getDescriptor());
        IMAGES.put(IUserAssociationRoleRestrictionCondition.class, ComponentsImages.ASSOCIATION_ROLE_CONDITION.get());
        IMAGE_DESCRIPTORS.put(IUserAssociationRoleRestrictionCondition.class, ComponentsImages.ASSOCIATION_ROLE_CONDITION
                .getDescriptor());

        IMAGES.put(IVRule.class, ValidationImage.VALIDATION_RULE.get());
        IMAGE_DESCRIPTORS.put(IVRule.class, ValidationImage.VALIDATION_RULE.getDescriptor());
        IMAGES.put(ISubVRule.class, ValidationImage.SUB_ELEMENT.get());
        IMAGE_DESCRIPTORS.put(ISubVRule.class, ValidationImage.SUB_ELEMENT.getDescriptor());

        // Propagate the registrations of each public interface to the root public types implementing it
        for (Class<? extends IMFRootElement> clazz : MFRegistry.getModelFactory("webml")
                .getRootPublicTypes()) {
            // Unchecked cast: the root public types of the webml factory are treated as WebML
            // element types.
            Class<? extends IWebMLElement> webMLClazz = (Class<? extends IWebMLElement>) clazz;
            // getInterfaces returns only the directly declared interfaces, so registrations on a
            // super-interface of those are not copied to the root type.
            for (Class<?> interF : clazz.getInterfaces()) {
                if (interF != IMFRootElement.class) {
                    Image img = IMAGES.get(interF);
                    if (img != null) {
                        IMAGES.put(webMLClazz, img);
                    }
                    ImageDescriptor imgDescr = IMAGE_DESCRIPTORS.get(interF);
                    if (imgDescr != null) {
                        IMAGE_DESCRIPTORS.put(webMLClazz, imgDescr);
                    }
                    String txt = WEBML_STATIC_TEXTS.get(interF);
                    if (txt != null) {
                        // Copied texts are always registered as new-element names, even when the
                        // interface's own text was registered with false.
                        registerWebMLStaticText(webMLClazz, txt, true);
                    }
                    String[] types = IDREFS_TYPES.get(interF);
                    if (types != null) {
                        IDREFS_TYPES.put(webMLClazz, types);
                    }
                    if (NAME_ID_TYPES.contains(interF)) {
                        NAME_ID_TYPES.add(webMLClazz);
                    }
                    AbstractCustomLabelProvider provider = CUSTOM_PROVIDERS.get(interF);
                    if (provider != null) {
                        CUSTOM_PROVIDERS.put(webMLClazz, provider);
                    }
                }
            }
        }
        // Registrations from here on come after the propagation loop, so they are stored under
        // these interfaces only and are not copied to root public types by it.
        registerImage(IEvents.class, WebMLImages.Key.EVENTS);
        registerImage(IJumpEvent.class, WebMLImages.Key.JUMP_EVENT);
        registerImage(ILandingEvent.class, WebMLImages.Key.LANDING_EVENT);
        registerImage(IOnSelectEvent.class, WebMLImages.Key.ON_SELECT_EVENT);
        registerImage(IOnSubmitEvent.class, WebMLImages.Key.ON_SUBMIT_EVENT);
        registerImage(IBackEvent.class, WebMLImages.Key.BACK_EVENT);
        registerImage(IOnLoadEvent.class, WebMLImages.Key.ON_LOAD_EVENT);
        registerImage(ISetContextEvent.class, WebMLImages.Key.SET_CONTEXT_EVENT);
        registerImage(IGenericSystemEvent.class, WebMLImages.Key.GENERIC_SYSTEM_EVENT);
        registerImage(IPluginEvent.class, WebMLImages.Key.PLUGIN_EVENT);
        registerImage(ISuccessEvent.class, WebMLImages.Key.SUCCESS_EVENT);
        registerImage(IErrorEvent.class, WebMLImages.Key.ERROR_EVENT);
        registerImage(IInputPort.class, WebMLImages.Key.INPUT_PORT);
        registerImage(IOutputPort.class, WebMLImages.Key.OUTPUT_PORT);
        registerImage(IAction.class, WebMLImages.Key.ACTION);
        registerImage(IModule.class, WebMLImages.Key.MODULE);
        registerImage(IInputPortDefinition.class, WebMLImages.Key.INPUT_PORT_DEFINITION);
        registerImage(IOutputPortDefinition.class, WebMLImages.Key.OUTPUT_PORT_DEFINITION);
        registerImage(ISuccessPortDefinition.class, WebMLImages.Key.SUCCESS_PORT_DEFINITION);
        registerImage(IErrorPortDefinition.class, WebMLImages.Key.ERROR_PORT_DEFINITION);
        registerImage(IPortDefinitionParameter.class, WebMLImages.Key.PORT_DEFINITION_PARAMETER);

        // Check that reports, on standard error, any event type left without an image or a
        // descriptor; it does not stop initialisation.
        for (Class<? extends IEvent<?>> eventPublicType : AbstractEventClipboardHandler.ALL_EVENT_PUBPLIC_TYPES) {
            Image img = IMAGES.get(eventPublicType);
            ImageDescriptor imgDescr = IMAGE_DESCRIPTORS.get(eventPublicType);
            // Both maps are tested because registerImage fills them together, while direct puts
            // could set only one of them.
            if (img == null || imgDescr == null) {
                System.err.println("Missing image for " + eventPublicType);
            }
        }

        // Assigned last so that the final field is set exactly once in the initializer. It starts
        // empty and fills as overlay images are requested.
        IMAGES_WITH_VRULES_OVR = Maps.newHashMap();

    }

    /**
     * Returns the text so callers can register it and use it in one step, as getGenericText does.
     */
    private static String registerWebMLStaticText(Class<? extends IMFElement> publicType, String text,
            boolean registeringAsNewElementName) {
        WEBML_STATIC_TEXTS.put(publicType, text);
        if (registeringAsNewElementName) {
            WebMLElementHelper.registerGenericName(publicType, text);
        }
        return text;
    }

    /**
     * Stores the key and both image forms together, so the three maps agree for these types.
     */
    private static final void registerImage(Class<? extends IWebMLElement> publicType, WebMLImages.Key imgKey) {
        IMAGE_KEYS.put(publicType, imgKey);
        IMAGES.put(publicType, WebMLImages.get(imgKey));
        IMAGE_DESCRIPTORS.put(publicType, WebMLImages.getDescriptor(imgKey));
    }

    protected WebMLElementLabelProvider() {
        super("webml");
    }

    public String getIdRefsValue(Object element) {
        if (!(element instanceof IWebMLElement))
            return "";
        IWebMLElement modelElem = (IWebMLElement) element;
        Class<? extends IMFElement> type = modelElem.getPublicType();
        if (IDREFS_TYPES.containsKey(type)) {
            String[] idRefs = IDREFS_TYPES.get(type);
            String res = "";
            for (String idRef : idRefs) {
                // Builds the attribute path, for example @componentId. Empty values are skipped,
                // so no double spaces appear in the result.
                String id = modelElem.valueOf("" + '@' + idRef);
                if (!id.equals("")) {
                    res += id + ' ';
                }
            }
            // trim removes the trailing separator. If every listed attribute is empty, the result
            // is an empty string and @id is not consulted.
            return res.trim();
        } else
            return modelElem.valueOf("@id");
    }

    /**
     * Delegates with a null project, which the two-argument form resolves from the element's model
     * file.
     */
    @Override
    public String getText(Object element) {
        return getText(element, null);
    }

    /**
     * Handles three kinds of input. Model elements use the custom, name-or-id and static text
     * chain, with the project resolved from the model file when it is null. TeamLabelInfo uses the
     * XML-based chain and never returns null. Projects use the explorer provider, and everything
     * else goes to the base class.
     */
    public String getText(Object element, IProject project) {
        if (element instanceof IWebMLElement) {
            IWebMLElement modelElem = (IWebMLElement) element;
            if (project == null) {
                IFile modelFile = MFPlugin.getDefault().getFile(modelElem.getRootElement());
                project = modelFile != null ? modelFile.getProject() : null;
            }
            // Null here means no rule in this class applied, so the base provider's text is used.
            String txt = getWebMLElementText(modelElem, project);
            if (txt != null)
                return txt;
            else
                return super.getText(element);
        } else if (element instanceof ITeamLabelManager.TeamLabelInfo) {
            ITeamLabelManager.TeamLabelInfo teamLabelInfo = (ITeamLabelManager.TeamLabelInfo) element;
            // An empty string is returned when no team label rule matches, so callers never see
            // null for team labels.
            String txt = getTeamLabelInfoText(teamLabelInfo);
            if (txt != null)
                return txt;
            else
                return "";
        } else if (element instanceof IProject)
            return LABEL_PROVIDER.getText(element);
        return super.getText(element);
    }

    private String getWebMLElementText(IWebMLElement modelElem, IProject project) {
        Class<? extends IMFElement> type = modelElem.getPublicType();
        if (CUSTOM_PROVIDERS.containsKey(type)) {
            // Repeats the project lookup for callers, such as the cell provider, that call this
            // method directly. The project can still be null when the element has no workspace
            // file, so providers must cope with null.
            if (project == null) {
                IFile file = MFPlugin.getDefault().getFile(modelElem.getRootElement());
                project = file != null ? file.getProject() : null;
            }
            String text = CUSTOM_PROVIDERS.get(type).getWebMLElementText(modelElem, project);
            if (text != null)
                return text;
        }
        // Types whose provider returned null also reach this step. For example, a plugin component
        // without a custom label shows its @name.
        if (NAME_ID_TYPES.contains(type)) {
            String name = modelElem.valueOf("@name");
            if (!name.equals(""))
                return name;
            else
                return modelElem.getFinalId();
        } else {
            // getGenericText computes and caches a text when none is registered, so this usually
            // succeeds; it is null only if that computation itself yields null.
            String staticText = getGenericText(type);
            if (staticText != null)
                return staticText;

        }
        return null;
    }

    /**
     * Same order as getWebMLElementText, but on the raw dom4j element: custom provider, then the
     * name and id attributes, then static text. A missing public type gives null.
     */
    private String getTeamLabelInfoText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
        Class<? extends IMFElement> type = teamLabelInfo.publicType;
        Element element = teamLabelInfo.modelElement;
        if (type != null) {
            if (CUSTOM_PROVIDERS.containsKey(type)) {
                String text = CUSTOM_PROVIDERS.get(type).getTeamLabelText(teamLabelInfo);
                if (text != null)
                    return text;
            }
            // A null modelElement skips the attribute lookup and goes straight to the static text.
            if (element != null && NAME_ID_TYPES.contains(type)) {
                String name = element.attributeValue("name", "");
                if (!name.equals(""))
                    return name;
                else
                    return element.attributeValue("id", "");
            } else {
                String staticText = getGenericText(type);
                if (staticText != null)
                    return staticText;

            }
        }
        return null;
    }

    public String getIdRefsAttributeAsText(IMFElement element, String attrName) {
        return getIdRefsAttributeAsStaticText(element, attrName);
    }

    /**
     * Returns "" for a null element or a blank attribute name. Otherwise it resolves the
     * attribute's id references against the element's own model root with no project, so team
     * labels are never consulted.
     */
    public static String getIdRefsAttributeAsStaticText(IMFElement elem, String attrName) {
        if (elem == null || attrName == null || attrName.trim().equals(""))
            return "";
        return getIdRefsValueAsText(elem.getRootElement(), elem.valueOf("" + '@' + attrName), null);
    }

    /**
     * One token of a rendered id reference list: the text to display and the resolved element. The
     * element is null for separators, and for ids resolved only through team labels or not at all.
     */
    public static final class WebMLIdRefInfo {
        public final String text;
        public final IMFElement element;

        private WebMLIdRefInfo(String text, IMFElement element) {
            this.text = text;
            this.element = element;
        }

        /**
         * Value equality over text and element, consistent with hashCode, so tokens can be
         * compared or stored in sets.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof WebMLIdRefInfo) {
                final WebMLIdRefInfo other = (WebMLIdRefInfo) obj;
                if (Objects.equal(text, other.text) && Objects.equal(element, other.element)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(text, element);
        }
    }

    /**
     * Splits value on spaces into references, and each reference on dots into path steps. Each
     * step becomes a token resolved through rootElement, then through the team label manager when
     * a project is given. Otherwise it is shown as invalidIdRefChar, id, invalidIdRefChar. Dot
     * tokens separate steps and "|" tokens separate references. Example: "a.b c" with all ids
     * known yields text(a), ".", text(b), "|", text(c).
     */
    public static List<WebMLIdRefInfo> getIdRefs(IMFRootElement rootElement, String value, String invalidIdRefChar,
            IProject project) {
        List<WebMLIdRefInfo> res = Lists.newArrayList();
        String[] splittedRefs = StringUtils.split(value, ' ');
        for (int j = 0, size = splittedRefs.length; j < size; j++) {
            String mainIdRef = splittedRefs[j];
            // StringUtils.split drops empty parts, so "a..b" gives two steps with a single dot
            // separator between them.
            String[] idRefs = StringUtils.split(mainIdRef, '.');
            for (int i = 0; i < idRefs.length; i++) {
                if (i > 0)
                    res.add(new WebMLIdRefInfo(".", null));
                String idRef = idRefs[i];
                // A null root element, as on team label paths, skips the model lookup entirely.
                IMFElement elem = rootElement != null ? rootElement.getElementById(idRef) : null;
                if (elem != null)
                    res.add(new WebMLIdRefInfo(INSTANCE.getText(elem), elem));
                else {
                    // Team labels cover ids that are not found in this model root. Their token
                    // carries no element, because elem is null on this branch.
                    ITeamLabelManager.TeamLabel teamLabel = project != null
                            ? WRUIPlugin.getTeamLabelManager().getTeamLabel(idRef, project) : null;
                    if (teamLabel != null)
                        res.add(new WebMLIdRefInfo(teamLabel.label, elem));
                    else
                        res.add(new WebMLIdRefInfo(invalidIdRefChar + idRef + invalidIdRefChar, null));
                }
            }
            // The separator goes only between references, never after the last one.
            if (j < size - 1)
                res.add(new WebMLIdRefInfo("|", null));
        }
        return res;
    }

    public static String getIdRefsValueAsText(IMFRootElement rootElem, String value) {
        return getIdRefsValueAsText(rootElem, value, null);
    }

    public static String getIdRefsValueAsText(IMFRootElement rootElem, String value, IProject project) {
        return INSTANCE.getIdRefsValueAsText(rootElem, value, project, false);
    }

    /**
     * Returns "" when value is blank or when both rootElem and project are null. With
     * acceptAggragate, each space-separated part may carry an aggregate. For example, an aggregate
     * labelled Count around a part whose text is Price renders as Count(Price); parts are joined
     * with "|". Without it, the tokens from getIdRefs are concatenated. The result is abbreviated
     * when PROPERTY_ABBREVIATE_WIDTH is positive.
     */
    public String getIdRefsValueAsText(IMFRootElement rootElem, String value, IProject project,
            boolean acceptAggragate) {
        if ((rootElem == null && project == null) || value == null || value.trim().equals(""))
            return "";

        String str = null;
        if (acceptAggragate) {
            List<String> list = new ArrayList<String>();
            for (String s : StringUtils.split(value, ' ')) {
                NavigationHelper.SplitInfo pair = NavigationHelper.NavigatedAttributeInfo.split(s);
                s = pair.value;
                NavigationHelper.Aggregate aggregate = pair.aggregate;
                // Each part is rendered without aggregate handling, so an aggregate is recognised
                // only at the top level of a part.
                String newS = getIdRefsValueAsText(rootElem, s, project, false);
                if (aggregate != null)
                    newS = aggregate.label + '(' + newS + ')';
                list.add(newS);
            }
            str = StringUtils.join(list, "|");
        } else {
            StringBuffer sb = new StringBuffer();
            List<WebMLIdRefInfo> idRefs = getIdRefs(rootElem, value, "?", project);
            for (WebMLIdRefInfo p : idRefs)
                sb.append(p.text);
            str = sb.toString();
        }
        str = StringUtils.defaultString(str);
        // StringUtils.abbreviate cuts longer text to the width and ends it with "..."; it rejects
        // widths below 4.
        if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0)
            str = StringUtils.abbreviate(str, IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
        return str;
    }

    public static String getIdRefsValueAsFullText(IMFRootElement rootElem, String value) {
        return getIdRefsValueAsFullText(rootElem, value, null);
    }

    /**
     * Same concatenation as the non-aggregate branch of getIdRefsValueAsText, but never
     * abbreviated, for places that need the whole text.
     */
    public static String getIdRefsValueAsFullText(IMFRootElement rootElem, String value, IProject project) {
        if ((rootElem == null && project == null) || value == null || value.trim().equals(""))
            return "";
        StringBuffer sb = new StringBuffer();
        List<WebMLIdRefInfo> idRefs = getIdRefs(rootElem, value, "?", project);
        for (WebMLIdRefInfo p : idRefs)
            sb.append(p.text);
        return sb.toString();
    }

    /**
     * Class arguments return the registered image directly, without asking any custom provider;
     * projects use the explorer image.
     */
    @Override
    public Image getImage(Object element) {
        if (element instanceof IProject)
            return LABEL_PROVIDER.getImage(element);
        else if (element instanceof Class<?>)
            return IMAGES.get(element);
        else if (!(element instanceof IWebMLElement))
            return super.getImage(element);

        IWebMLElement modelElem = (IWebMLElement) element;

        ICustomLabelProvider customLabelProvider = getCustomLabelProvider(modelElem);
        if (customLabelProvider != null) {
            // The project passed to the custom provider is always taken from the element's model
            // file here, and is null when the element has no workspace file.
            IFile modelFile = MFPlugin.getDefault().getFile(modelElem.getRootElement());
            IProject project = modelFile != null ? modelFile.getProject() : null;
            Image image = customLabelProvider.getWebMLElementImage(modelElem, project);
            if (image != null)
                return image;
        }
        // Falls back to the image for the exact public type, or null if none is registered.
        return IMAGES.get(modelElem.getPublicType());
    }

    public ICustomLabelProvider getCustomLabelProvider(IWebMLElement modelElem) {
        Class<? extends IMFElement> type = modelElem.getPublicType();
        return CUSTOM_PROVIDERS.get(type);
    }

    /**
     * Null-safe lookup for callers that need a descriptor for a type, for example to compose their
     * own overlays.
     */
    public ImageDescriptor getImageDescriptorByPublicType(Class<? extends IWebMLElement> type) {
        if (type == null)
            return null;
        return IMAGE_DESCRIPTORS.get(type);
    }

    /**
     * Builds a 16x16 image with the validation rules overlay in slot 1 of the four overlay slots,
     * and caches it per base image provider.
     */
    private static Image getImageWithVRulesOverlay(IMFImageProvider imageProvider) {
        Image img = IMAGES_WITH_VRULES_OVR.get(imageProvider);
        if (img == null) {
            ImageDescriptor descriptor = imageProvider.getDescriptor();
            // The other three slots stay null, which means no overlay there.
            ImageDescriptor[] descriptors = new ImageDescriptor[4];
            descriptors[1] = ComponentsImages.VRULES_OVR.getDescriptor();
            img = new OverlayedImageDescriptor(descriptor, descriptors, new Point(16, 16)).createImage();
            IMAGES_WITH_VRULES_OVR.put(imageProvider, img);
        }
        return img;
    }

	/**
	 * The contract that outside callers see through getCustomLabelProvider. Both methods may
	 * return null to defer to the generic handling.
	 */
	public static interface ICustomLabelProvider {
		public Image getWebMLElementImage(IWebMLElement webMLElement,
				IProject workspaceProject);

		public String getWebMLElementText(IWebMLElement webMLElement,
				IProject workspaceProject);
	}

    /**
     * Attribute icons encode key, derived, mapped and volatile state, plus an overlay when
     * validation rules are attached.
     */
    private static final class AttributeLabelProvider extends AbstractCustomLabelProvider {
        private AttributeLabelProvider() {
            super();
        }

        private static IMFImageProvider getWebMLElementImageProvider(IAttribute attribute, IProject project) {
            boolean isKey = attribute.valueOf("@key").equals("true");

            boolean isVolatile = DomainModelHelper.isVolatile(attribute.getParentDomainClass());
            IFile file = MFPlugin.getDefault().getFile(attribute.getRootElement());
            boolean isMobile = file != null && file.isAccessible()
                    && ProjectNatures.hasNature(file.getProject(), "com.cyderex.ide.MobileNature");
            // Mapped means any of: a mobile project, a volatile class, a column mapping, or a blob
            // stored in the database with a non-blank blob column.
            boolean isMapped = isMobile || isVolatile || !attribute.valueOf("@db:column").equals("")
                    || (attribute.valueOf("@type").equals("blob") && attribute.valueOf("@storageType").equals("database")
                            && !StringUtils.isBlank(attribute.valueOf("@db:blobColumn")));
            // An attribute carrying a @db:table in a non-volatile class also counts as derived.
            boolean isDerived = attribute.hasDerivationQuery()
                    || (!"".equals(attribute.valueOf("@db:table")) && !isVolatile);
            boolean isBPM = file != null && file.isAccessible() && ProjectNatures.hasNature(file.getProject(),
                    "com.cyderex.bpm.businessmodelingnature");
            boolean isSystemModelPart = isBPM && DomainModelHelper.isSystemModelPart(attribute);

            if (isKey) {
                if (isMapped)
                    if (isVolatile)
                        return WebMLImages.VOLATILE_KEY_ATTRIBUTE;
                    else
                        return WebMLImages.KEY_ATTRIBUTE;
                else if (isSystemModelPart)
                    return WebMLImages.KEY_ATTRIBUTE;
                else
                    return WebMLImages.KEY_ATTRIBUTE_UNMAPPED;
            } else {
                if (isDerived) {
                    if (DomainModelHelper.isSimpleDerived(attribute))
                        if (isVolatile)
                            return WebMLImages.VOLATILE_SIMPLE_DERIVED_ATTRIBUTE;
                        else
                            return WebMLImages.SIMPLE_DERIVED_ATTRIBUTE;
                    else if (isMapped)
                        if (isVolatile)
                            return WebMLImages.VOLATILE_DERIVED_ATTRIBUTE;
                        else
                            return WebMLImages.DERIVED_ATTRIBUTE;
                    else
                        return WebMLImages.DERIVED_ATTRIBUTE_UNMAPPED;
                } else if (isMapped)
                    if (isVolatile)
                        return WebMLImages.VOLATILE_ATTRIBUTE;
                    else
                        return WebMLImages.ATTRIBUTE;
                else if (isSystemModelPart)
                    return WebMLImages.ATTRIBUTE;
                else
                    return WebMLImages.ATTRIBUTE_UNMAPPED;
            }
        }

        @Override
        public Image getWebMLElementImage(IWebMLElement element, IProject project) {
            IAttribute attribute = (IAttribute) element;
            IMFImageProvider imageProvider = getWebMLElementImageProvider(attribute, project);
            // A validation rule on the attribute switches to the cached overlay image of the same
            // base provider.
            if (imageProvider != null)
                if (!attribute.getVRuleList().isEmpty())
                    return getImageWithVRulesOverlay(imageProvider);
                else
                    return imageProvider.get();
            return null;
        }

    }

    private static final class DomainClassLabelProvider extends AbstractCustomLabelProvider {
        private DomainClassLabelProvider() {
            super();
        }

        /**
         * Subclasses, meaning classes whose generalization has a super class, choose between
         * volatile, derived and mapped subclass icons. Top classes choose only between volatile,
         * mapped and unmapped. Being a system model part in a business modeling project counts as
         * mapped only for top classes.
         */
        private static IMFImageProvider getWebMLElementImageProvider(IDomainClass dClass, IProject project) {
            IGeneralization gen = dClass.getGeneralization();

            boolean isMapped = isMapped(dClass, project);
            IFile file = MFPlugin.getDefault().getFile(dClass.getRootElement());
            boolean isBPM = file != null && file.isAccessible() && ProjectNatures.hasNature(file.getProject(),
                    "com.cyderex.bpm.businessmodelingnature");
            boolean isSystemModelPart = isBPM && DomainModelHelper.isSystemModelPart(dClass);
            if (gen != null && gen.getSuperDomainClass() != null)
                if (DomainModelHelper.isVolatile(dClass))
                    return dClass.hasDerivationQuery() ? WebMLImages.VOLATILE_DERIVED_DOMAIN_CLASS
                            : WebMLImages.VOLATILE_SUB_DOMAIN_CLASS;
                else
                    return dClass.hasDerivationQuery() ? (isMapped ? WebMLImages.DERIVED_DOMAIN_CLASS
                            : WebMLImages.DERIVED_DOMAIN_CLASS_UNMAPPED)
                            : (isMapped ? WebMLImages.SUB_DOMAIN_CLASS : WebMLImages.SUB_DOMAIN_CLASS_UNMAPPED);
            else if (DomainModelHelper.isVolatile(dClass))
                return WebMLImages.VOLATILE_DOMAIN_CLASS;
            else
                return isMapped || isSystemModelPart ? WebMLImages.DOMAIN_CLASS : WebMLImages.DOMAIN_CLASS_UNMAPPED;
        }

        @Override
        public Image getWebMLElementImage(IWebMLElement element, IProject project) {
            IDomainClass dClass = (IDomainClass) element;
            IMFImageProvider imageProvider = getWebMLElementImageProvider(dClass, project);
            if (imageProvider != null) {
                // Classes with validation rules get the cached variant with the rules overlay in
                // slot 1.
                if (dClass.hasVRules())
                    return getImageWithVRulesOverlay(imageProvider);
                return imageProvider.get();
            }
            return null;

        }

        private static boolean isMapped(IDomainClass dClass, IProject project) {
            if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"))
                return true;
            if (dClass.valueOf("@db:database").equals("") || dClass.valueOf("@db:table").equals(""))
                return false;
            return true;
        }
    }

	private static final class AssociationLabelProvider extends AbstractCustomLabelProvider {
		private AssociationLabelProvider() {
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IAssociation association = (IAssociation) element;
			IDomainClass sourceEntity = association.getSourceDomainClass();
			IDomainClass targetEntity = association.getTargetDomainClass();
			boolean isVolatile = sourceEntity != null && targetEntity != null //
					&& DomainModelHelper.isVolatile(sourceEntity) && DomainModelHelper.isVolatile(targetEntity);
			boolean isDer = association.hasDerivationQuery()
					|| "true".equals(association.valueOf("@db:isView"));
			IFile file = MFPlugin.getDefault().getFile(association.getRootElement());
			boolean isBPM = //
					(file != null && file.isAccessible() && ProjectNatures.hasNature(file.getProject(),
							"com.cyderex.bpm.businessmodelingnature")); //
			boolean isSystemModelPart = isBPM && DomainModelHelper.isSystemModelPart(association);
			if (isVolatile) {
				if (isDer) {
					return WebMLImages.get(WebMLImages.Key.VOLATILE_DERIVED_ASSOCIATION);
				}
				return WebMLImages.get(WebMLImages.Key.VOLATILE_ASSOCIATION);
			}
			// Reached only for non-volatile associations; the mapping test then separates mapped
			// and unmapped icons.
			boolean isMapped = isMapped(association, project);
			if (isDer) {
				return WebMLImages.get(isMapped
						? WebMLImages.Key.DERIVED_ASSOCIATION
						: WebMLImages.Key.DERIVED_ASSOCIATION_UNMAPPED);
			}
			return WebMLImages.get(isMapped || isSystemModelPart
					? WebMLImages.Key.ASSOCIATION
					: WebMLImages.Key.ASSOCIATION_UNMAPPED);
		}

		private boolean isMapped(IAssociation rel, IProject project) {
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
				return true;
			}
			IDomainClass sourceEntity = rel.getSourceDomainClass();
			if (sourceEntity == null || DomainModelHelper.isVolatile(sourceEntity)) {
				return true;
			}
			IDomainClass targetEntity = rel.getTargetDomainClass();
			if (targetEntity == null || DomainModelHelper.isVolatile(targetEntity)) {
				return true;
			}
			if (rel.valueOf("@db:database").equals("")) {
				return false;
			}
			if (rel.valueOf("@db:table").equals("")) {
				return false;
			}
			// Collects the attribute ids that role 1's join columns reference; the target side
			// repeats this with role 2.
			Set<String> ids = new HashSet<>();
			for (IJoinColumn joinCol : rel.getAssociationRole1().getJoinColumnList()) {
				ids.add(joinCol.valueOf("@attribute"));
			}
			for (IAttribute attr : DomainClassHelper.getKeyAttributes(sourceEntity)) {
				if (!ids.contains(attr.valueOf("@id"))) {
					return false;
				}
			}
			ids = new HashSet<>();
			for (IJoinColumn joinCol : rel.getAssociationRole2().getJoinColumnList()) {
				ids.add(joinCol.valueOf("@attribute"));
			}
			for (IAttribute attr : DomainClassHelper.getKeyAttributes(targetEntity)) {
				if (!ids.contains(attr.valueOf("@id"))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Role icons show volatile, derived or plain association state, without the mapped or unmapped
	 * distinction made for associations.
	 */
	private static final class AssociationRoleLabelProvider extends AbstractCustomLabelProvider {
		private AssociationRoleLabelProvider() {
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IAssociationRole role = (IAssociationRole) element;
			IAssociation rel = role.getParentAssociation();
			// A role outside an association gets no custom image, so the registered association
			// image is used.
			if (rel == null) {
				return null;
			}
			IDomainClass sourceEntity = rel.getSourceDomainClass();
			IDomainClass targetEntity = rel.getTargetDomainClass();
			boolean isVolatile = sourceEntity != null && targetEntity != null //
					&& DomainModelHelper.isVolatile(sourceEntity) && DomainModelHelper.isVolatile(targetEntity);
			if (isVolatile) {
				return WebMLImages.get(WebMLImages.Key.VOLATILE_ASSOCIATION);
			}
			boolean isDer = rel.hasDerivationQuery()
					|| "true".equals(rel.valueOf("@db:isView"));
			if (isDer) {
				return WebMLImages.get(WebMLImages.Key.DERIVED_ASSOCIATION);
			}
			return WebMLImages.get(WebMLImages.Key.ASSOCIATION);
		}
	}

	/**
	 * Shared logic for conditional layouts. The text is the type's local name with the layout
	 * attribute's value in brackets, and the icon is always the conditional one.
	 */
	private static abstract class AbstractConditionalLayoutLabelProvider extends AbstractCustomLabelProvider {

		private final String baseText;
		private final String attributeName;

		AbstractConditionalLayoutLabelProvider(Class<? extends IConditionalLayout> publicType,
				String attributeName) {
			// Takes what follows ":" in the qualified name. A name without a prefix gives "", so
			// the check below throws IllegalArgumentException while the static block builds
			// providers, failing class initialisation.
			baseText = StringUtils.substringAfter(MFElementHelper.readQualifiedName(publicType),
					":");
			this.attributeName = attributeName;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.baseText));
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.attributeName));
		}

		@Override
		public final String getWebMLElementText(IWebMLElement element, IProject project) {
			return baseText + " [" + element.valueOf("@" + attributeName) + "]";
		}

		@Override
		public final String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// Team labels show "?" inside the brackets when the attribute is missing, while the
			// element text shows empty brackets.
			return baseText + " [" + teamLabelInfo.modelRootElement.attributeValue(attributeName, "?")
					+ "]";
		}

		@Override
		public final Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return WebMLImages.CONDITIONAL.get();
		}
	}

	/**
	 * Visibility and disable conditions: the text is the element's local name, plus the resolved
	 * condition reference in brackets.
	 */
	private static final class ConditionalVisibilityLabelProvider extends AbstractCustomLabelProvider {
		private ConditionalVisibilityLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IMFElement elem = element;
			// getIdRefsAttributeAsStaticText resolves against the model root only, so ids found in
			// no loaded model show as "?id?".
			return elem.getQName().getName() + " [" + getIdRefsAttributeAsStaticText(elem, "condition") + "]";
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			Element element = teamLabelInfo.modelRootElement;
			String value = element.valueOf("@condition");
			// Team labels have no model root, so the condition is resolved only through the
			// project's team labels. The qualified name here may include a namespace prefix,
			// unlike the local name used for element text.
			return element.getQualifiedName() + " [" + getIdRefsValueAsText(null, value, teamLabelInfo.project) + "]";
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return WebMLImages.get(WebMLImages.Key.CONDITIONAL);
		}

	}

	private static final class CellLabelProvider extends AbstractCustomLabelProvider {
		private CellLabelProvider() {
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			WebMLImages.Key baseKey = WebMLImages.Key.CELL;
			ICell cell = (ICell) element;
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE
					.getCurrentLayoutSystem(cell);
			boolean isGrid = layoutSystem instanceof GridSystem;
			boolean hasVisCond = VisibilityConditionTypes.hasDefinedVisibilityConditions(element);
			// overlay keys by position; only the last one is used
			WebMLImages.Key[] keys = new WebMLImages.Key[4];
			// Only slot 3 is set, for the visibility condition overlay; the other three slots stay
			// empty.
			keys[3] = hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null;
			return WebMLImages.get(baseKey, keys);
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			ICell cell = (ICell) element;
			String label = cell.valueOf("@label");
			if (!Strings.isNullOrEmpty(label)) {
				return label;
			}
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE
					.getCurrentLayoutSystem(cell);
			// A detached cell skips the grid lookups, which need a model root and the parent
			// chain.
			if (layoutSystem instanceof GridSystem && cell.getRootElement() != null) {
				// Fall back to the text of the enclosing custom location, or of the
				// single component laid out in the cell.
				IMFElement ancestor = cell.getParentElement().getParentElement().getParentElement();
				if (ancestor instanceof ICustomLocation) {
					return INSTANCE.getWebMLElementText((ICustomLocation) ancestor, project);
				}
				// When descendants reference different components, no single component can name
				// the cell.
				String commonUnitId = computeCommonUnitId(cell);
				IMFElement layoutUnit = commonUnitId != null ? element.getElementById(commonUnitId) : null;
				if (layoutUnit != null) {
					return INSTANCE.getText(layoutUnit);
				}
				return "Cell";
			}
			return null;
		}

		/**
		 * Returns the {@code componentId} shared by all descendants of {@code cell} that have one, or {@code null}
		 * if these ids differ.
		 */
		private static final String computeCommonUnitId(ICell cell) {
			String commonUnitId = null;
			// Searches all descendants. Example: componentIds c1, none, c1 give c1; c1 then c2
			// give null; no ids at all give null.
			for (IMFElement child : cell.selectElements(".//*")) { //$NON-NLS-1$
				String componentId = child.valueOf("@componentId"); //$NON-NLS-1$
				if (Strings.isNullOrEmpty(componentId)) {
					// Descendants without a component are not considered.
					continue;
				} else if (commonUnitId == null) {
					// We found the first unit: consider its id for the common id.
					commonUnitId = componentId;
				} else if (!commonUnitId.equals(componentId)) {
					// This unit has a different id than the common one: go null.
					return null;
				}
			}
			return commonUnitId;
		}
	}

	private static final class DomainModelLabelProvider extends AbstractCustomLabelProvider {
		private DomainModelLabelProvider() {
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IDomainModel domainModel = (IDomainModel) element;
			// A domain model owned by another project is drawn like a referenced data model
			// sub-project, without the error overlay.
			if (!Strings.isNullOrEmpty(domainModel.valueOf("@ownerProjectId"))) {
				return SubProjectLabelProvider.getWebMLElementImage("com.cyderex.ide.DataModelNature", false);
			}
			return WebMLImages.get(WebMLImages.Key.DATA_MODEL);
		}
	}

	private static final class TableLabelProvider extends AbstractCustomLabelProvider {
		private TableLabelProvider() {
		}

		/**
		 * Qualified as schema.name when a schema is set, for example sales.ORDERS; otherwise just
		 * the name.
		 */
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String schema = element.valueOf("@schema");
			String name = element.valueOf("@name");
			if (schema.equals("")) {
				return name;
			}
			return schema + '.' + name;
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String schema = teamLabelInfo.modelRootElement.attributeValue("schema", "");
			String name = teamLabelInfo.modelRootElement.attributeValue("name", "");
			if (schema.equals("")) {
				return name;
			}
			return schema + '.' + name;
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// Only the exact type VIEW selects the view icon; every other value shows a table.
			if (element.valueOf("@type").equals("VIEW")) {
				return WebMLImages.get(WebMLImages.Key.VIEW);
			}
			return WebMLImages.get(WebMLImages.Key.TABLE);
		}
	}

	private static final class StoredProcedureLabelProvider extends AbstractCustomLabelProvider {
		private StoredProcedureLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String schema = element.valueOf("@schema");
			String name = element.valueOf("@name");
			// A blank schema, including one made only of spaces, is treated as no schema for
			// element text.
			if (!StringUtils.isBlank(schema)) {
				return schema + '.' + name;
			} else {
				return name;
			}
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String schema = teamLabelInfo.modelRootElement.attributeValue("schema", "");
			String name = teamLabelInfo.modelRootElement.attributeValue("name", "");
			if (schema.equals("")) {
				return name;
			}
			return schema + '.' + name;
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return WebMLImages.get(WebMLImages.Key.STORED_PROC);
		}
	}

	private static final class IndexLabelProvider extends AbstractCustomLabelProvider {
		private IndexLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return element.valueOf("@name");
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return teamLabelInfo.modelRootElement.attributeValue("name", "");
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return WebMLImages.get(WebMLImages.Key.INDEX);
		}
	}

	/**
	 * Labels parameter flows by name, or by the element they lead to.
	 */
	private static class ParameterFlowLabelProvider extends AbstractCustomLabelProvider {
		private ParameterFlowLabelProvider() {
		}

		@Override
		public final String getWebMLElementText(IWebMLElement element, IProject project) {
			IParameterFlow flow = (IParameterFlow) element;
			String name = flow.valueOf("@name");
			if (!name.equals("")) {
				return name;
			}
			ITargetParameterFlowElement target = flow.getTargetElement();
			if (target != null) {
				return getGenericText(element.getPublicType()) + " to " + INSTANCE.getText(target);
			}
			String to = flow.valueOf("@to");
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(to, project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return "?" + to + "?";
		}

		@Override
		public final String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String name = teamLabelInfo.modelElement.attributeValue("name", "");
			if (!name.equals("")) {
				return name;
			}
			String to = teamLabelInfo.modelElement.attributeValue("to");
			// Unlike the element text, a missing or empty @to gives a bare "?".
			if (Strings.isNullOrEmpty(to)) {
				return "?";
			}
			final ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(to,
					teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return "?" + to + "?";
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// Navigation flows leaving a success or an error event borrow the success or error
			// flow image. Others get null, so the image registered for the flow type is used.
			if (element instanceof INavigationFlow) {
				ISourceNavigationFlowElement src = ((INavigationFlow) element).getSourceElement();
				if (src instanceof ISuccessEvent) {
					return INSTANCE.getGenericImage(ISuccessFlow.class);
				}
				if (src instanceof IErrorEvent) {
					return INSTANCE.getGenericImage(IErrorFlow.class);
				}
			}
			return super.getWebMLElementImage(element, project);
		}
	}


	/**
	 * Actions show their definition's custom image when it has one; otherwise the action icon with
	 * overlays, or the registered action image.
	 */
	private static final class ActionLabelProvider extends GenericDefinitionReferenceLabelProvider {

		private ActionLabelProvider() {
			super();
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject contextProject) {
			IAction action = (IAction)element;
			// The definition may be null for an unresolved reference, and only the overlay logic
			// then applies.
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
			// The overlay argument order is protected, home, landmark, default, with null for each
			// absent flag. With none of the flags set, the registered action image is used.
			if (isHome || isLandmark || isDefault || isProtected) {
				return WebMLImages.ACTION.get(
					!isProtected ? null : WebMLImages.PROTECTED_OVR,
					!isHome ? null : WebMLImages.HOME_OVR,
					!isLandmark ? null : WebMLImages.LANDMARK_OVR,
					!isDefault ? null : WebMLImages.DEFAULT_OVR);
			}
			return super.getWebMLElementImage(element, contextProject);
		}
	}

	/**
	 * Action definitions add the action type in brackets in business modeling projects; their
	 * images come from the module definition logic.
	 */
	private static final class ActionDefinitionLabelProvider extends GenericModuleLabelProvider {

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String txt = teamLabelInfo.modelElement.attributeValue("name");
			if (Strings.isNullOrEmpty(txt)) {
				txt = teamLabelInfo.modelElement.attributeValue("id");
			}
			IProject project = teamLabelInfo.project;
			// Example: a definition named Approve whose type is known to ActionDefinitionType
			// shows "Approve [label of that type]"; an unknown type X shows "Approve [?X?]".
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
			// Same rule as the team label, reading the element's @type and falling back from @name
			// to the final id.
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

	/**
	 * Labels references to definitions, such as events, ports, actions and modules, by their own
	 * name or by the definition they point to.
	 */
	private static class GenericDefinitionReferenceLabelProvider extends AbstractCustomLabelProvider {

		private GenericDefinitionReferenceLabelProvider() {
			super();
		}

		@Override
		public final String getWebMLElementText(IWebMLElement element, IProject project) {
			IGenericDefinitionReference<IGenericDefinitionElement> genericDefinitionReference = (IGenericDefinitionReference<IGenericDefinitionElement>)element;
			String name = genericDefinitionReference.valueOf("@name"); //$NON-NLS-1$
			if (!name.equals("")) { //$NON-NLS-1$
				return name;
			}
			// No definition id at all gives "?". An id that resolves neither in the model nor in
			// team labels gives "?id?".
			String defId = genericDefinitionReference.getDefinitionIdRef();
			if (Strings.isNullOrEmpty(defId)) {
				return "?";
			}
			IMFElement definition = genericDefinitionReference.getDefinition();
			if (definition != null) {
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

	/**
	 * Layout components are labelled after their own label or name, and otherwise after the view
	 * component they reference.
	 */
	private static final class LayoutComponentLabelProvider extends AbstractCustomLabelProvider {

		private LayoutComponentLabelProvider() {
			super();
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String label = element.valueOf("@label");
			if (!label.equals("")) {
				return label;
			}
			String name = element.valueOf("@name");
			if (!name.equals("")) {
				return name;
			}
			IViewComponent viewComponent = ((ILayoutComponent)element).getReferenceElement();
			if (viewComponent != null) {
				return WebMLElementLabelProvider.INSTANCE.getText(viewComponent, project);
			}
			return "<Unknown>";
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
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
			IViewComponent viewComponent = ((ILayoutComponent)element).getReferenceElement();
			if (viewComponent != null) {
				ComponentsProjectType componentsProjectType;
				// Without a project, no component project type can be determined, so the unknown
				// component image is shown.
				if (project == null) {
					componentsProjectType = null;
				} else {
					componentsProjectType = ComponentsProjectType.getSupportedType(project);
				}
				if (componentsProjectType == null) {
					return ComponentsImages.UNKNOWN_COMPONENT.get();
				}
				// The top plugin type identifies the component's kind; without it, the unknown
				// component image is shown.
				ITopPluginType unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
				if (unitType != null) {
					IMFImageProvider[] overlays = null;
					// Only the visibility condition overlay, in slot 3, is used for layout
					// components.
					boolean hasVisibilityConditions = VisibilityConditionTypes.hasDefinedVisibilityConditions(element);
					if (hasVisibilityConditions) {
						overlays = new IMFImageProvider[4];
						overlays[3] = ComponentsImages.VIS_COND_OVR;
					}
					// "16" requests the small size. false lets getUnitImage fall back to the type
					// icon when no workspace icon exists.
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
			// Overlay slot 0 marks protected and slot 2 landmark, while slots 1 and 3 stay empty.
			// Without either flag, the registered module image is used.
			boolean isLandmark = module.contributeLandmarks();
			boolean isProtected = module.isProtected();
			if (isLandmark || isProtected) {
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
			if (project == null) {
				return null;
			}
			ComponentsProjectType supportedType = ComponentsProjectType.getSupportedType(project);
			ITopPluginType componentType = UnitHelper.getTopPluginType(element, supportedType);
			String unitTag = componentType != null ? componentType.getName() : null;
			String name = null;
			try {
				if (componentType != null) {
					if (CustomComponentLabelProviders.hasCustomLabelProvider(componentType)) {
						if (Strings.isNullOrEmpty(element.valueOf("@name"))) {
							return resolveLabel(componentType, ((MFElement)element).getDOMElement(), new Function<String, String>() {

								@Override
								public String apply(String xPath) {
									String text = null;
									// The token &element.name() asks for the element's final id;
									// any other request is evaluated as an XPath on the element.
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
			// Reached when no custom label was produced, including after a logged failure above.
			if (componentType != null) {
				if (!componentType.canBeNamed()) {
					throw new RuntimeException("Missing implementation for " + unitTag);
				}
			}
			return name;
		}

		/**
		 * Team label variant: the component type is looked up by the XML element's qualified name.
		 * XPath requests from the label provider resolve to empty strings, because there is no
		 * model to query.
		 */
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			if (teamLabelInfo.modelRootElement == null) {
				return null;
			}
			if (teamLabelInfo.modelElement != null) {
				String unitTag = teamLabelInfo.modelElement.getQualifiedName();
				ComponentsProjectType supportedType = ComponentsProjectType.getSupportedType(teamLabelInfo.project);
				// Only top-level plugin types qualify; a sub type leaves componentType null, which
				// skips the custom label and the naming check.
				IPluginPropertyHolder type = UnitHelper.getTypeByName(unitTag, null, supportedType);
				ITopPluginType componentType = type instanceof ITopPluginType
					? (ITopPluginType) type
					: null;
				try {
					if (CustomComponentLabelProviders.hasCustomLabelProvider(componentType)) {
						if (Strings.isNullOrEmpty(teamLabelInfo.modelElement.attributeValue("name"))) {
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
		 * Returns "" when no custom provider is registered for the type, so an empty label is
		 * possible.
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
				// The match on Solicit uses the type's qualified name, and the token flag is
				// compared ignoring case.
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

		// The two label-token functions (an XPath to the label of the element it selects, and the
		// XPath as written); nothing creates them yet, and their first-commit names are kept.
		class WebMLElementLabelProvider$PluginComponentLabelProvider$1 implements
				Function<String, String> {
			final WebMLElementLabelProvider.PluginComponentLabelProvider provider;

			private final IWebMLElement element;

			WebMLElementLabelProvider$PluginComponentLabelProvider$1(
					WebMLElementLabelProvider.PluginComponentLabelProvider provider,
					IWebMLElement element) {
				this.provider = provider;
				this.element = element;
			}

			@Override
			public String apply(String xPath) {
				// Resolves the XPath to a single element and labels it through INSTANCE; a blank
				// XPath or no match gives "?".
				IMFElement refElem = !Strings.isNullOrEmpty(xPath) ? element
						.selectSingleElement(xPath) : null;
				if (refElem == null)
					return "?"; //$NON-NLS-1$
				return WebMLElementLabelProvider.INSTANCE.getText(refElem);
			}
		}

		class WebMLElementLabelProvider$PluginComponentLabelProvider$2 implements
				Function<String, String> {
			final WebMLElementLabelProvider.PluginComponentLabelProvider provider;

			WebMLElementLabelProvider$PluginComponentLabelProvider$2(
					WebMLElementLabelProvider.PluginComponentLabelProvider provider) {
				this.provider = provider;
			}

			/**
			 * Returns the XPath text unchanged.
			 */
			@Override
			public String apply(String xPath) {
				return new StringBuilder().append(xPath).toString();
			}
		}
	}

	/**
	 * Plugin events take their image from the event type's small icon. Their text always defers to
	 * the generic name-or-id handling unless the type cannot be named, which throws.
	 */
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
			// Without a project type, the generic plugin event image is shown.
			if (componentsProjectType == null) {
				return WebMLImages.PLUGIN_EVENT.get();
			}
			ITopPluginType eventType = UnitHelper.getTopPluginType(element, componentsProjectType);
			if (eventType != null) {
				IPluginEvent event = (IPluginEvent)element;
				IMFImageProvider[] overlays = null;
				boolean isProtected = event instanceof IProtectedElement
					&& ((IProtectedElement)event).isProtected();
				// Only the protected overlay, in slot 0, applies to plugin events.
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
			// A non-null hook result takes precedence over the name.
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
	 * Layout modules: label, name, the referenced module's text, then "<Unknown>". The image is
	 * always the referenced module's image.
	 */
	private static final class LayoutModuleLabelProvider extends AbstractCustomLabelProvider {
		
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String label = element.valueOf("@label");
			if (!label.equals(""))
				return label;
			String name = element.valueOf("@name");
			if (!name.equals(""))
				return name;
			IModule module = ((ILayoutModule)element).getReferenceElement();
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
			// Team labels resolve the module through @moduleId in the project's team labels.
			String moduleId = teamLabelInfo.modelRootElement.attributeValue("moduleId", "");
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(moduleId, teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return "<Unknown>";
		}
		
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IModule module = ((ILayoutModule) element).getReferenceElement();
			return INSTANCE.getImage(module);
		}
		
	}

	private static final class LayoutFragmentLabelProvider extends AbstractCustomLabelProvider {

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			ILayoutFragment layoutFragment = (ILayoutFragment) element;
			LayoutFragmentHelper.LayoutFragmentType type = layoutFragment.getType();
			// Only the application name and screen title types have a label. Other types log an
			// error and return null, which defers to generic text.
			return getFragmentTypeLabel(type);
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String typeValue = teamLabelInfo.modelRootElement.attributeValue("type", "");
			// The attribute value is converted back to the enum and goes through the same label
			// mapping as the element text.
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
			if (!Strings.isNullOrEmpty(pageComponentName)) {
				label = pageComponentName;
			} else {
				label = pageComponentId;
			}
			// Shows "ComponentComputation [x]", where x is the page component's text, or else its
			// id; for example "ComponentComputation [c3]" for an unresolved id c3.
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

	/**
	 * Join columns show the referenced attribute's text, or the raw attribute id when it does not
	 * resolve.
	 */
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
				if (parent instanceof IGenericPanelLike) {
					return "Main Grid";
				}
				return "Grid";
			}
			String label = element.valueOf("@label");
			if (!label.equals(""))
				return label;
			// The inherited method returns null here, so the static "Grid" text is used.
			return super.getWebMLElementText(element, project);
		}
		
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			boolean hasVisCond = VisibilityConditionTypes.hasDefinedVisibilityConditions(element);
			WebMLImages.Key baseKey = WebMLImages.Key.GRID;
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(element);
			// Grid layouts use the grid container icon from the grid tree instead of the style
			// grid icon.
			if (layoutSystem instanceof GridSystem) {
				baseKey = GridTreeNodes.GridContainer.IMAGE_KEY;
			}
			WebMLImages.Key[] keys = new WebMLImages.Key[4];
			keys[3] = hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null;
			return WebMLImages.get(baseKey, keys);
		}
		
	}

	/**
	 * Layout elements that point to a model element through one attribute: field, event and
	 * sub-page, plus attribute in the subclass.
	 */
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
			String idRef = element.valueOf('@' + attrName);
			String text = INSTANCE.getText(element.getElementById(idRef), project);
			if (!StringUtils.isEmpty(text)) {
				return text;
			}
			if (attrName.equals("event")) {
				IMFElement parent = element.getParentElement();
				String viewComponentId = null;
				if (parent instanceof ILayoutComponent)
					viewComponentId = ((ILayoutComponent) parent).getReferenceValue();
				// Event ids may carry their component's id as a prefix. For example, idRef
				// cmp1-evt2 under component cmp1 becomes evt2, which is then looked up; if that
				// fails, evt2 itself is shown.
				if (!Strings.isNullOrEmpty(viewComponentId) && idRef.startsWith(viewComponentId)) {
					String str = idRef.substring(viewComponentId.length());
					if (str.startsWith("-"))
						str = str.substring(1);
					text = INSTANCE.getText(element.getElementById(str));
					if (!StringUtils.isEmpty(text)) {
						return text;
					}
					return str;
				}
				// Roaming events have no referenced element. Their text is the descriptor name for
				// @eventType, or "?" when the type is unknown.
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
		
		/**
		 * Slot 0 shows the display mode (label, value, error or full) and slot 3 a visibility
		 * condition. The base image depends on the attribute kind, and selection and
		 * multi-selection fields get their own icons. Events use the roaming descriptor's image or
		 * the referenced event's image when one exists, and those images carry no mode overlays.
		 */
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			boolean hasVisCond = VisibilityConditionTypes.hasDefinedVisibilityConditions(element);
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
			// No branch matches the attribute name, so null sends getImage to the registered
			// image.
			return null;
		}
	}

	/**
	 * Layout attributes may reference navigated attribute paths with aggregates, so their text
	 * goes through the aggregate-aware id reference rendering.
	 */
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
			// The model root is used for id lookups only when it is a web project; otherwise only
			// team labels resolve the ids.
			IMFRootElement rootElement = element.getRootElement();
			if (!(rootElement instanceof IWebProject))
				rootElement = null;
			return INSTANCE.getIdRefsValueAsText(rootElement, value, project, true);
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String label = teamLabelInfo.modelRootElement.attributeValue("label", "");
			if (!label.equals(""))
				return label;
			return INSTANCE.getIdRefsValueAsText(null,
					teamLabelInfo.modelRootElement.attributeValue(attrName, ""), teamLabelInfo.project, true);
		}

	}


	/**
	 * Custom link propagations show the text of their navigated link, or its raw id when it does
	 * not resolve.
	 */
	private static final class CustomLinkPropagationsProvider extends AbstractCustomLabelProvider {
		private CustomLinkPropagationsProvider() {
		}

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
			String navigatedLinkId = teamLabelInfo.modelRootElement.attributeValue("navigatedLink", "");
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(navigatedLinkId, teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return navigatedLinkId;
		}
	}

	private static final class CustomLocationLabelProvider extends AbstractCustomLabelProvider {
		private CustomLocationLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(element);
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
			// Only slot 3 is used, for the visibility condition overlay.
			return WebMLImages.get(WebMLImages.Key.CUSTOM_LOCATION, new WebMLImages.Key[] { null, null, null,
					hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null });
		}
	}

	private static final class PatternConfigurationLabelProvider extends AbstractCustomLabelProvider {
		private PatternConfigurationLabelProvider() {
		}

		/**
		 * Pattern configurations show the text of their type element, the raw type id when that
		 * text is empty, or "<NoType>" when no type is set.
		 */
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String idRef = element.valueOf("@type");
			if (idRef.equals("")) {
				return "<NoType>";
			}
			String text = INSTANCE.getText(element.getElementById(idRef));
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

			return StringUtils.defaultIfEmpty(text, idRef);
		}

	}

	private static final class ServiceClassProvider extends AbstractCustomLabelProvider {
		private ServiceClassProvider() {
		}

		/**
		 * Service classes show their domain class text, "?" when there is no reference, or "?id?"
		 * for an unresolved one.
		 */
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
			return new StringBuilder().append('?').append(idRef).append('?').toString();
		}
	}

	private static final class ServiceRoleProvider extends AbstractCustomLabelProvider {
		private ServiceRoleProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IServiceRole sRole = (IServiceRole) element;
			String idRef = sRole.getRoleId();
			// A service role without a role reference reads "Authenticated User".
			if (Strings.isNullOrEmpty(idRef)) {
				return "Authenticated User";
			}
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

	private static final class UserServiceOperationProvider extends AbstractCustomLabelProvider {

		private UserServiceOperationProvider() {
		}

		/**
		 * The text is the operation type's label, or "?". Login, register and update operations
		 * have their own icons, and other types use the registered one.
		 */
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IUserServiceOperation userServiceOperation = (IUserServiceOperation) element;
			IUserServiceOperation.Type type = userServiceOperation.getType();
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
			return super.getWebMLElementImage(element, project);
		}
	}

	private static final class SubUnitLabelProvider extends AbstractCustomLabelProvider {
		private SubUnitLabelProvider() {
		}

		/**
		 * Sub units have text only when their sub type, found through the element's name path, is
		 * a conditional expression. Other cases return null and use the name-or-id fallback.
		 */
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
			ISubPluginType subUnitType = UnitsPlugin.getUnitModel(type).getSubPluginTypeByNamePath(path, referencedProjects);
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
			// Team labels pass null instead of the referenced projects to the sub type lookup.
			ISubPluginType subUnitType = UnitsPlugin.getUnitModel(type).getSubPluginTypeByNamePath(path, null);
			if (subUnitType instanceof IConditionalExpression) {
				return subUnitType.getLabel();
			}
			return null;
		}

		/**
		 * The base image is found by name path, else chosen by the sub type's condition kind, else
		 * the unknown sub component image is used. Validation rules add an overlay in slot 1;
		 * otherwise a Slot gets output (slot 2) and label (slot 3) overlays. With overlays, the
		 * icon is built by the unit model from the type of the closest plugin component.
		 */
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			ISubUnit subUnit = (ISubUnit) element;
			IPluginComponent<?> unit = subUnit.getClosestPluginComponent();

			String path = UnitHelper.getNamePath(element);
			if (Strings.isNullOrEmpty(path)) {
				return ComponentsImages.UNKNOWN_SUB_COMPONENT.get();
			}

			IMFRootElement rootElement = element.getRootElement();
			IProject[] referencedProjects = (rootElement != null) ? MFPlugin.getDefault().getReferencedProjects(rootElement) : null;
			ComponentsProjectType componentsProjectType = project != null ? ComponentsProjectType.getSupportedType(project) : null;
			if (componentsProjectType == null) {
				return ComponentsImages.UNKNOWN_SUB_COMPONENT.get();
			}
			ISubPluginType subUnitType = UnitsPlugin.getUnitModel(componentsProjectType).getSubPluginTypeByNamePath(path, referencedProjects);

			IMFImageProvider[] overlays = null;
			boolean hasValidationRules = !subUnit.getVRuleList().isEmpty();
			if (hasValidationRules) {
				overlays = new IMFImageProvider[] { null, hasValidationRules ? ComponentsImages.VRULES_OVR
						: null, null, null };
			} else if ("Slot".equals(subUnit.getQName().getQualifiedName())) {
				// Slots always get an overlay array, even when both flags are false, so their
				// icons are always built through the unit model.
				boolean isLabel = "true".equals(subUnit.valueOf("@label"));
				boolean isOutput = "true".equals(subUnit.valueOf("@output"));
				overlays = new IMFImageProvider[] { null, null,
						isOutput ? ComponentsImages.SLOT_OUTPUT_OVR
								: null,
						isLabel ? ComponentsImages.SLOT_LABEL_OVR
								: null };
			}
			Image baseImg = ComponentsImages.getByNamePath(path, referencedProjects, componentsProjectType);
			ImageDescriptor baseDescr = ComponentsImages.getDescriptorByNamePath(path, referencedProjects,
					componentsProjectType);

			// No image is registered for the name path, so the condition kind of the sub type
			// picks one.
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

			if ((overlays != null) && (overlays.length > 0)) {
				ITopPluginType unitType = UnitHelper.getTopPluginType(unit, componentsProjectType);
				return UnitsPlugin.getUnitModel(componentsProjectType).getIcon(unitType, subUnitType.getElementName(),
						overlays, baseDescr);
			}

			return baseImg;
		}
	}

	private static final class SubEventLabelProvider extends AbstractCustomLabelProvider {

		private SubEventLabelProvider() {
		}

		/**
		 * Sub events mirror sub units for text. Their images never get overlays, so the base image
		 * or a fallback is returned.
		 */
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

	/*
	 * Label provider for WebML model elements. The nested custom label providers
	 * supply text and images for specific kinds of model element.
	 */

	private static final class BundleKeyProvider extends AbstractCustomLabelProvider {
		/**
		 * The text is "Bundle Key " followed by the name, in both the element and team label
		 * paths.
		 */
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return new StringBuilder().append("Bundle Key ").append(element.valueOf("@name")).toString();
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return new StringBuilder().append("Bundle Key ").append(teamLabelInfo.modelRootElement.attributeValue("name", "")).toString();
		}
	}

	private static final class ToolbarLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IToolbar pk = (IToolbar)element;
			return WebMLImages.get(WebMLImages.Key.TOOLBAR);
		}
	}

	private static final class ServiceDataProviderLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			if (teamLabelInfo.modelElement != null) {
				String type = teamLabelInfo.modelElement.attributeValue("type", "");
				String label = type;
				if (teamLabelInfo.project != null) {
					ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(teamLabelInfo.project);
					IServiceDataProviderType serviceDataProviderType = UnitHelper.getServiceDataProviderType(type, null, componentsProjectType);
					if (serviceDataProviderType != null) {
						label = serviceDataProviderType.getLabel();
					}
				}
				return StringUtils.defaultIfEmpty(teamLabelInfo.modelElement.attributeValue("name", ""), label);
			}
			return super.getTeamLabelText(teamLabelInfo);
		}
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IServiceDataProvider serviceDataProvider = (IServiceDataProvider)element;
			if (serviceDataProvider != null) {
				String type = serviceDataProvider.valueOf("@type");
				String label = type;
				if (project != null) {
					ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
					IServiceDataProviderType serviceDataProviderType = UnitHelper.getServiceDataProviderType(type, null, componentsProjectType);
					if (serviceDataProviderType != null) {
						label = serviceDataProviderType.getLabel();
					}
				}
				return StringUtils.defaultIfEmpty(serviceDataProvider.valueOf("@name"), label);
			}
			return super.getWebMLElementText(element, project);
		}
		/**
		 * Without a project, the generic service or data provider image is shown. With one, the
		 * provider type's icon for this provider's name is used when the type resolves and
		 * supplies it.
		 */
		@Override
		public Image getWebMLElementImage(IWebMLElement element,IProject project) {
			if (project == null) {
				return WebMLImages.SERVICE_DATA_PROVIDER.get();
			}
			IServiceDataProvider serviceDataProvider = (IServiceDataProvider)element;
			String type = serviceDataProvider.valueOf("@type");
			ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
			IServiceDataProviderType serviceDataProviderType = UnitHelper.getServiceDataProviderType(type, null, componentsProjectType);
			if (serviceDataProviderType != null) {
				Image icon = serviceDataProviderType.getIcon(element.valueOf("@name"));
				if (icon != null) {
					return icon;
				}
			}
			return WebMLImages.SERVICE_DATA_PROVIDER.get();
		}
	}

	private static final class DataServiceRestrictionProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IDataServiceRestriction restriction = (IDataServiceRestriction) element;
			// never true: the expression-based text is disabled
			if ("".equals("xxxxx")) {
				String txt = null;
				try {
					String expression = restriction.valueOf("@expression");
					if (!Strings.isNullOrEmpty(expression)) {
						LabelConditionalExpressionCustom labelCondExp = LabelConditionalExpressionCustom.getLabelConditionalExpressionCustom(restriction, expression,  WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH, INSTANCE);
						txt = labelCondExp != null ? labelCondExp.label : null;
					} else {
						List<SelectionExpressionToken> currentExpTokens = SelectionExpressionToken.getResultAsToken(restriction);
						if (currentExpTokens != null) {
							List<String> list = Lists.newArrayList();
							for (SelectionExpressionToken p : currentExpTokens) {
								list.add(p.label);
							}
							txt = Joiner.on(' ').join(list);
						}
					}
				}catch (Exception e) {Logs.logError(e, WRUIPlugin.getDefault().getBundle());}
				if (!Strings.isNullOrEmpty(txt)) {
					return txt;
				}
			}
			// The branch above never runs, so this returns the inherited null and restrictions
			// show the static "Restriction Expression" text.
			return super.getWebMLElementText(element, project);
		}
	}

	/**
	 * Supplies nothing of its own: layouts fall back to the static "Layout" text and the
	 * registered layout viewer image.
	 */
	private static final class LayoutViewerProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return null;
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return null;
		}
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return null;
		}
	}

	private static final class LocaleLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String country = element.valueOf("@country");
			String language = element.valueOf("@language");
			String txt = getWebMLElementText(country, language);
			if (txt != null) {
				return txt;
			}
			return element.valueOf("@id");
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String country = teamLabelInfo.modelRootElement.attributeValue("country", "");
			String language = teamLabelInfo.modelRootElement.attributeValue("language", "");
			String txt = getWebMLElementText(country, language);
			if (txt != null) {
				return txt;
			}
			return teamLabelInfo.modelRootElement.attributeValue("id", "");
		}
		/**
		 * Builds the English display names. For example, language it and country IT give "Italian
		 * [ Italy ]", and language en with no country gives "English".
		 */
		private static String getWebMLElementText(String country, String language) {
			Locale locale = new Locale(language, country);
			String countryName = locale.getDisplayCountry(Locale.ENGLISH).equals("") ?
					"" : new StringBuilder().append(" [ ").append(locale.getDisplayCountry(Locale.ENGLISH)).append(" ]").toString();
			return (new StringBuilder()).append(locale.getDisplayLanguage(Locale.ENGLISH)).append(countryName).toString();
		}
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			ILocale locale = (ILocale)element;
			if (locale.isDefaultLocale()) {
				// The default locale gets an overlay in slot 2.
				return WebMLImages.get(WebMLImages.Key.I18N, null, null, WebMLImages.Key.DEFAULT2_OVR, null);
			}
			return WebMLImages.get(WebMLImages.Key.I18N);
		}
	}

	private static final class LayoutParameterProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return new StringBuilder().append("LayoutParameter [").append(element.valueOf("@name")).append("]").toString();
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return new StringBuilder().append("LayoutParameter [").append(teamLabelInfo.modelRootElement.attributeValue("name", "")).append("]").toString();
		}
	}

	private static final class LinkedResourcesProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return new StringBuilder().append("Linked Resources ").append(element.valueOf("@path")).toString();
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return new StringBuilder().append("Linked Resources ").append(teamLabelInfo.modelRootElement.attributeValue("path", "")).toString();
		}
	}

	private static final class PageLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IPage p = (IPage)element;
			// Content pages always show the content page icon. Top-level pages may show protected,
			// home, landmark and default overlays, while nested pages never show home. With no
			// flag set, the plain page icon is used.
			if (p.isContentPage()) {
				return WebMLImages.get(WebMLImages.Key.CONTENT_PAGE);
			}
			if (p.isTopLevel()) {
				boolean home = p.isHome();
				boolean landmark = p.contributeLandmarks();
				boolean def = p.isDefault();
				boolean prot = p.isProtected();
				if (home || landmark || def || prot) {
					return WebMLImages.get(WebMLImages.Key.PAGE, prot ? WebMLImages.Key.PROTECTED_OVR : null, home ? WebMLImages.Key.HOME_OVR : null, landmark ? WebMLImages.Key.LANDMARK_OVR : null, def ? WebMLImages.Key.DEFAULT_OVR : null);
				}
			}
			else {
				boolean landmark = p.contributeLandmarks();
				boolean def = p.isDefault();
				boolean prot = p.isProtected();
				if (landmark || def || prot) {
					return WebMLImages.get(WebMLImages.Key.PAGE, prot ? WebMLImages.Key.PROTECTED_OVR : null, null, landmark ? WebMLImages.Key.LANDMARK_OVR : null, def ? WebMLImages.Key.DEFAULT_OVR : null);
				}
			}
			return WebMLImages.get(WebMLImages.Key.PAGE);
		}
	}

	private static final class ScreenLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IScreen p = (IScreen)element;
			boolean home = p.isHome();
			boolean prot = p.isProtected();
			boolean login = p.isLogin();
			if (home || prot || login) {
				// Slot 0 shows protected, or login when the screen is not protected; slot 1 shows
				// home.
				return WebMLImages.get(WebMLImages.Key.SCREEN, prot ? WebMLImages.Key.PROTECTED_OVR : login ? WebMLImages.Key.LOGIN_OVR : null, home ? WebMLImages.Key.HOME_OVR : null, null, null);
			}
			return WebMLImages.get(WebMLImages.Key.SCREEN);
		}
	}

	private static final class ScreenSetLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IScreenSet p = (IScreenSet)element;
			boolean prot = p.isProtected();
			if (prot) {
				return WebMLImages.get(WebMLImages.Key.SCREEN_SET, prot ? WebMLImages.Key.PROTECTED_OVR : null, null, null, null);
			}
			return WebMLImages.get(WebMLImages.Key.SCREEN_SET);
		}
	}

	private static final class SiteViewLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			ISiteView p = (ISiteView)element;
			boolean home = p.isHomeSiteView();
			boolean prot = p.isProtected();
			if (home || prot) {
				// Slot 0 marks protected and slot 1 home; without either flag the plain site view
				// icon is shown.
				return WebMLImages.get(WebMLImages.Key.SITE_VIEW, prot ? WebMLImages.Key.PROTECTED_OVR : null, home ? WebMLImages.Key.HOME_OVR : null, null, null);
			}
			return WebMLImages.get(WebMLImages.Key.SITE_VIEW);
		}
	}

	private static final class WebViewLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IWebView p = (IWebView)element;
			boolean home = p.isHomeWebView();
			boolean prot = p.isProtected();
			if (home || prot) {
				// Same layout as site views, through the WEB_VIEW provider: protected in slot 0,
				// home in slot 1.
				return WebMLImages.WEB_VIEW.get(prot ? WebMLImages.PROTECTED_OVR : null, home ? WebMLImages.HOME_OVR : null, null, null);
			}
			return WebMLImages.WEB_VIEW.get();
		}
	}

	private static final class AreaLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IArea area = (IArea)element;
			boolean landmark = area.contributeLandmarks();
			boolean def = area.isDefault();
			boolean prot = area.isProtected();
			if (landmark || def || prot) {
				// Slots 0, 2 and 3 mark protected, landmark and default; slot 1 stays empty.
				return WebMLImages.get(WebMLImages.Key.AREA, prot ? WebMLImages.Key.PROTECTED_OVR : null, null, landmark ? WebMLImages.Key.LANDMARK_OVR : null, def ? WebMLImages.Key.DEFAULT_OVR : null);
			}
			return WebMLImages.get(WebMLImages.Key.AREA);
		}
	}

	private static final class WebModelLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			// The project's nature decides the model name, tested in the order mobile, data
			// service, business modeling. Other projects use the static "Web Model" text.
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
				return "Mobile Model";
			}
			else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
				return "Service Model";
			}
			else if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
				return "Action Model";
			}
			return super.getWebMLElementText(element, project);
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			if (teamLabelInfo != null) {
				if (ProjectNatures.hasNature(teamLabelInfo.project, "com.cyderex.ide.MobileNature")) {
					return "Mobile Model";
				}
				else if (ProjectNatures.hasNature(teamLabelInfo.project, "com.cyderex.ide.DataServiceNature")) {
					return "Service Model";
				}
				else if (ProjectNatures.hasNature(teamLabelInfo.project, "com.cyderex.bpm.businessmodelingnature")) {
					return "Action Model";
				}
			}
			return super.getTeamLabelText(teamLabelInfo);
		}
	}

	private static final class ComponentConfigurationLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			// The text is @componentType, or "<Unknown>" when it is empty.
			String name = element.valueOf("@componentType");
			if (name.equals("")) {
				return "<Unknown>";
			}
			return name;
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String name = teamLabelInfo.modelRootElement.attributeValue("componentType", "");
			if (name.equals("")) {
				return "<Unknown>";
			}
			return name;
		}
	}

	@SuppressWarnings("restriction")
	private static final class VRuleElementLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// Without a project the validation container cannot be looked up, so the unknown rule
			// icon is shown.
			if (project == null) {
				return com.cyderex.ide.components.ui.graphics.ValidationImage.UNKNOWN_VALIDATION_RULE.get();
			}
			IValidationContainer vRule = project != null ? VRuleHelper.getValidationContainer((ISubVRulesContainer)element, project) : null;
			if (vRule instanceof com.cyderex.ide.components.core.model.validation.IKeyCondition) {
				return ComponentsImages.KEY_CONDITION.get();
			}
			if (vRule instanceof com.cyderex.ide.components.core.model.validation.IAttributesCondition) {
				return ComponentsImages.ATTRIBUTES_CONDITION.get();
			}
			if (vRule instanceof com.cyderex.ide.components.core.model.validation.IAssociationRoleCondition) {
				return ComponentsImages.ASSOCIATION_ROLE_CONDITION.get();
			}
			if (vRule instanceof com.cyderex.ide.components.core.model.validation.IConditionalExpression) {
				return ComponentsImages.CONDITIONAL_EXPRESSION.get();
			}
			// Other container kinds take their image from the components label provider.
			if (vRule != null) {
				return com.cyderex.ide.components.ui.viewers.ComponentsViewers.LABEL_PROVIDER.getImage(vRule);
			}
			return com.cyderex.ide.components.ui.graphics.ValidationImage.UNKNOWN_VALIDATION_RULE.get();
		}
		/**
		 * Only conditional expressions get text from the components label provider; others fall
		 * back to the name or id.
		 */
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IValidationContainer vRule = VRuleHelper.getValidationContainer((ISubVRulesContainer)element, project);
			if (vRule instanceof com.cyderex.ide.components.core.model.validation.IConditionalExpression) {
				return com.cyderex.ide.components.ui.viewers.ComponentsViewers.LABEL_PROVIDER.getText(vRule);
			}
			return super.getWebMLElementText(element, project);
		}
	}


	private static final class BackEventLabelProvider extends
			AbstractCustomLabelProvider {
		private static final String DEFAULT_NAME = "Back";

		private BackEventLabelProvider() {
		}

		/**
		 * An unnamed back event reads "Back".
		 */
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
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
			if (Strings.isNullOrEmpty(landingEventId)) {
				return JUMP_TO_DYNAMIC_MODEL_ELEMENT;
			}
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager()
					.getTeamLabel(landingEventId, teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			// Adding a char to a String concatenates them, so an unresolved id le1 gives ?le1?.
			return '?' + landingEventId + '?';
		}

		/**
		 * Only backward jumps get a custom icon; others use the registered jump event image.
		 */
		@Override
		public Image getWebMLElementImage(IWebMLElement webMLElement,
				IProject workspaceProject) {
			// test jump back
			if("true".equals(webMLElement.valueOf(String.valueOf('@') + JumpEventClipboardHandler.BACKWARD.getAttributeName()))){
				return WebMLImages.get(WebMLImages.Key.JUMP_BACK_EVENT);
			}
			return null;
		}
		/**
		 * Same order as the team label, except that a landing event in this model reads "Jump to
		 * <its text>", while a team label is used as it is.
		 */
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
			// An unnamed event reads "Reset Context Parameters" when its reset attribute is true,
			// and "Set Context Parameters" otherwise.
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

	/**
	 * Returns the image for a roaming event, or the image registered for the
	 * given public type or for the public type of the given element.
	 */
	public Image getGenericImage(Object object) {
		// Roaming descriptors are matched by identity against the back and home singletons; any
		// other descriptor gets the layout event icon.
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
		// A non-Class argument makes the cast throw; the error is logged, and the element's public
		// type is used instead.
		try {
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
		// Computes and caches the text lazily, also registering it as the generic new-element
		// name.
		String staticText = WEBML_STATIC_TEXTS.get(publicType);
		if(staticText == null){
			staticText = MFElementHelper.getGenericText(publicType);
			registerWebMLStaticText(publicType, staticText, true);
		}
		return staticText;
	}

	/**
	 * Order: the roaming descriptor's name; a Class through the static method, where any failure
	 * gives ""; "" for non-model objects; the registered or computed text. Only if that is null
	 * come the plugin component or sub unit type label, and finally the simple type name split
	 * into words.
	 */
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
		if(staticText != null){
			return staticText;
		}
		IFile modelFile = MFPlugin.getDefault().getFile(
				element.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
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
		// Example: IDomainClass drops its first character and becomes "Domain Class", since each
		// later upper-case letter starts a new word.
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
		if (!subType.equals("")) {
			return INSTANCE.getText(attr.getElementById(subType));
		}
		return attr.valueOf("@type");
	}

	/**
	 * Returns null for a null event, and the generic plugin event image when the type is unknown.
	 * Otherwise it returns the type's small icon, with overlays when some are given.
	 */
	public static final Image getEventSmallImage(IPluginEvent event,
			IMFImageProvider[] overlays,
			ComponentsProjectType componentsProjectType, IProject project) {
		if (event == null) {
			return null;
		}
		IEventType eventType = (IEventType) UnitHelper.getTopPluginType(event,
				componentsProjectType);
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
		if (unitType == null) {
			if (is16) {
				return ComponentsImages.UNKNOWN_COMPONENT.get();
			}
			return ComponentsImages.UNKNOWN_COMPONENT_32.get();
		}
		try {
			// With no project the name is empty, so no workspace path can be built.
			String projectName = project != null ? project.getName() : "";
			String workspaceFilePath = getWorkspaceUnitCustomImagePath(unit,
					componentsProjectType, projectName);
			if (!StringUtils.isBlank(workspaceFilePath)) {
				Image image = getWorkspaceUnitCustomImage(workspaceFilePath,
						webMLImageOverlays, is16);
				if (image != null) {
					return image;
				}
			}
			if (nullIfNoCustom) {
				return null;
			}
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		if (webMLImageOverlays == null) {
			return is16 ? unitType.getSmallIcon() : unitType.getBigIcon();
		}
		return is16 ? unitType.getImage("16", webMLImageOverlays) : unitType
				.getImage("32", webMLImageOverlays);
	}

	private static final Image getWorkspaceUnitCustomImage(
			String workspaceFilePath, IMFImageProvider[] webMLImageKeys,
			boolean is16) {
		// Overlays are passed by name, with "." for an empty slot; the overlay array must have at
		// least four entries.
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
		// Any failure to load or resize the file gives null, so the caller falls back to the type
		// icon.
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
		// Only types that declare custom icon support consult @gr:icon.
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
		// Example: project shop with @gr:icon icons/cart.png gives shop/icons/cart.png. A blank
		// icon or project name gives null.
		String iconName = element.valueOf("@gr:icon");
		if (StringUtils.isBlank(iconName) || StringUtils.isBlank(projectName)) {
			return null;
		}
		return new StringBuilder(String.valueOf(projectName)).append('/')
				.append(iconName).toString();
	}

	/**
	 * Labels referenced sub-projects. Its static image methods are also used for domain models
	 * owned by another project.
	 */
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
		 * Each known nature id puts its nature overlay in slot 0 over the referenced sub-project
		 * image, and withError adds the error overlay in slot 3. Unknown ids, and any logged
		 * failure, give null.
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
	 * Maps the two known fragment types to labels. Anything else, including null, is logged as an
	 * error and gives null.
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
