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

@SuppressWarnings("restriction")
public final class WebMLElementLabelProvider  extends AbstractMFElementLabelProvider implements
		IWebMLElementLabelProvider {

	/**
	 * Every default returns null, so subclasses override only the parts they customize.
	 */
	private abstract static class AbstractCustomLabelProvider implements
			ICustomLabelProvider {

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

	public static class GenericModuleLabelProvider extends AbstractCustomLabelProvider {

		public static Image getGenericModuleDefinitionImage(IGenericModuleDefinition<?> module, IProject project) {
			// A null project is passed on as a null project name.
			return getGenericModuleDefinitionImage(module, project != null ? project.getName() : null);
		}

		public static Image getGenericModuleDefinitionImage(
				IGenericModuleDefinition<?> module, String projectName) {
			try {
				// The login check runs before the custom image lookup, so login modules get the
				// LOGIN image even when a custom image path exists.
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
					return getWorkspaceUnitCustomImage(workspaceFilePath, null, true);
				}
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
			return null;
		}

@Override
		@SuppressWarnings("unchecked")
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// The element must be a generic module definition; any other type fails with a
			// ClassCastException.
			IGenericModuleDefinition<DefinitionTypes.GenericModuleType> module = (IGenericModuleDefinition<DefinitionTypes.GenericModuleType>) element;
			return getGenericModuleDefinitionImage(module, project != null ? project.getName() : null);
		}

	}

	private static final class InputPortDefinitionLabelProvider extends
			GenericPortDefinitionLabelProvider<IInputPortDefinition> {

		private static final String INPUT_PORT_DEFINITION = "Input Port";

		private InputPortDefinitionLabelProvider() {
			super(null, null);
		}

@Override
		protected String getPortDefinitionText(
				IInputPortDefinition portDefinition) {
			if (portDefinition.getParentGenericModuleDefinition() instanceof IActionDefinition) {
				return INPUT_PORT_DEFINITION;
			}
			return super.getPortDefinitionText(portDefinition);
		}

@Override
		protected String getPortDefinitionTeamLabelText(
				ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			Element parent = teamLabelInfo.modelRootElement.getParent();
			// Team labels check the parent XML element's qualified name instead of the model type.
			// This test must stay in step with the one in getPortDefinitionText.
			if (parent != null && "ActionDefinition".equals(parent.getQualifiedName())) {
				return INPUT_PORT_DEFINITION;
			}
			return super.getPortDefinitionTeamLabelText(teamLabelInfo);
		}
	}

	public static final class ParameterBindingProvider extends
			AbstractCustomLabelProvider {

@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// Only an explicit name is used here. Otherwise the inherited default returns null.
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
			String name = doComputeLabel(parameterBinding, true, project);
			// when the system property is set, the computed label is stored as the binding's name
			if ("true".equalsIgnoreCase(System.getProperty("provaSetCouplingNames"))) {
    		((MFElement)parameterBinding).setAttribute("name", name);
    	}
			return name;
		}

		/**
		 * A stored name always wins. A label is computed only when the name is empty and the
		 * binding has a root element.
		 */
		private static String doComputeLabel(IParameterBinding parameterBinding, boolean showPassingLabel, IProject project) {
			String name = parameterBinding.valueOf("@name");
			if (name.equals("") && parameterBinding.getRootElement()!=null){				
				if (project != null && project.isAccessible()) {
					IParameterFlow flow = parameterBinding.getParentParameterFlow();
					return doComputeLabel(parameterBinding, ParametersLabels.get(flow, project), showPassingLabel, project);
				} else {
					// Without an accessible project there are no parameter labels, so the raw
					// attribute values are joined instead. Each empty attribute still adds a
					// space: source "a" and target "b" alone give "a    b".
					StringBuilder sb = new StringBuilder();
					for (String attrName: new String[]{"source", "sourceValue", "blank", "sourceParameterBinding", "target", "passing", "targetVariable"}) {
						sb.append(parameterBinding.valueOf('@' + attrName)).append(" ");
					}
					return sb.toString().trim();
				}
			} else {
				return name;
			}
		}

		public static String computeLabel(IParameterBinding parameterBinding, ParametersLabels parametersLabels, IProject project) {
			return doComputeLabel(parameterBinding, parametersLabels, true, project);
		}

		/**
		 * Builds "source - target". The source comes from the first set attribute in this order:
		 * source, sourceValue, blank, sourceParameterBinding. The target comes from target, then
		 * targetVariable, then passing. If nothing is set, a side shows "?". For example, if
		 * source and target map to labels "oid" and "key", the result is "oid - key".
		 */
		private static String doComputeLabel(IParameterBinding parameterBinding, ParametersLabels parametersLabels, boolean showPassingLabel, IProject project) {
			String sourceLabel;
			String source = parameterBinding.valueOf("@source");
			String sourceParameterBindingId = parameterBinding.valueOf("@sourceParameterBinding");
			
			String sourceValue = parameterBinding.valueOf("@sourceValue");
			if (!Strings.isNullOrEmpty(source)) {
				// The second argument is false on the source side and true on the target side. A
				// key that is set but has no label shows "??", which keeps it distinct from the
				// "?" used when nothing is set.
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
					// Literal values are shown in double quotes. A blank binding therefore shows
					// as an empty pair of quotes.
					sourceLabel = "\"" + sourceValue + "\"";
				}
			} else if ("true".equals(parameterBinding.valueOf("@blank"))) {
				sourceLabel = "\"\"";
			} else if (!Strings.isNullOrEmpty(sourceParameterBindingId)) {
				com.cyderex.commons.mf.IMFElement sourceParameterBinding = parameterBinding.getElementById(sourceParameterBindingId);
				if (sourceParameterBinding instanceof IParameterBinding) {
					// A referenced binding is labeled with showPassingLabel false. If it is a
					// passing binding, only its source part appears.
					sourceLabel = doComputeLabel((IParameterBinding)sourceParameterBinding, false, project);
				} else {
					sourceLabel = "?" + sourceParameterBinding + "?";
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
				// The target variable is found by id and labeled through the shared INSTANCE.
				if(targetVariable!=null)
					targetLabel = INSTANCE.getText(targetVariable);
				else 
					targetLabel = "?" + targetVariable + "?";
			} else if (isPassing) {
				targetLabel = "PASSING";
			} else {
				targetLabel = "?";
			}
			// A passing binding shown without its passing label gives just the source label, with
			// no " - " separator.
			if (isPassing && !showPassingLabel) {
				return sourceLabel;
			} else {
				return sourceLabel + " - " + targetLabel;
			}
		}
	}
public static final WebMLElementLabelProvider INSTANCE = new WebMLElementLabelProvider();
	private static final WRExplorerLabelProvider LABEL_PROVIDER = WRExplorerView.createLabelProvider();
	private static final Map<Class<? extends IWebMLElement>, AbstractCustomLabelProvider> CUSTOM_PROVIDERS = Maps.newHashMap();
	private static final Map<Class<? extends IWebMLElement>, WebMLImages.Key> IMAGE_KEYS = Maps.newHashMap();
	private static final Map<Class<? extends IWebMLElement>, Image> IMAGES = Maps.newHashMap();
	private static final Map<Class<? extends IWebMLElement>, ImageDescriptor> IMAGE_DESCRIPTORS = Maps.newHashMap();
	private static final Set<Class<? extends IWebMLElement>> NAME_ID_TYPES = Sets.newHashSet();
	private static final Map<Class<? extends IMFElement>, String> WEBML_STATIC_TEXTS = Maps.newHashMap();
	private static final Map<Class<? extends IWebMLElement>, String[]> IDREFS_TYPES = Maps.newHashMap();
	private static final Map<IMFImageProvider, Image> IMAGES_WITH_VRULES_OVR;
}
