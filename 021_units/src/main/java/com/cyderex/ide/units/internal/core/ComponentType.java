/*
 * Describes a component type read from a definition folder or given by name. setLocalValues turns
 * the definition root into flags, script texts and registered sub-types, service data providers
 * and input/output descriptions. It computes the content and operation flags first: layout,
 * placement and navigation features depend on content, and success and error flows depend on
 * operation. Icons come from the type's own images by size and fall back to shared defaults. The
 * layout stub template is read lazily from the Layout folder and cached.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.IUnitType;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

final class ComponentType extends AbstractTopPluginType<IComponentProperty, IComponentType, ISubComponentType>
		implements IUnitType {

	/**
	 * These fields are filled by setLocalValues and hold false or null until it has run.
	 */
	private boolean onlyForServiceView;
	private boolean content;
	private boolean operation;
	private boolean isValidationAware;
	private String beanDescription;
	private String layoutAttributesScriptText;
	private String layoutFieldsScriptText;
	private String layoutEventsScriptText;
	private boolean formBased;
	private boolean canPlaceLayoutComponent;
	private boolean canPlaceLayoutAttributes;
	private boolean canPlaceLayoutFields;
	private boolean canPlaceLayoutEvents;
	private boolean autoPlaceLayoutUnit;
	private boolean forbidPassingBindings;
	/**
	 * null means not yet read; an empty string means no template file was found.
	 */
	private String layoutStubComponentTemplate;
	/**
	 * Holds the subComponentOrder attribute, or an empty string when it is absent.
	 */
	private String subElementOrder;

	public ComponentType(IFolder folder, File componentDir, IPluginModel componentModel, IPluginModelElement parent) {
		// The folder's name becomes the type name.
		super(folder.getName(), folder, componentDir, componentModel, parent);
	}

	public ComponentType(String name, File componentDir, IPluginModel componentModel, IPluginModelElement parent) {
		// No folder is given; the type name comes from the caller.
		super(name, null, componentDir, componentModel, parent);
	}

	@Override
	public String getRootElementDefinitionTag() {
		return "Component";
	}

	@Override
	protected String getDefaultIdPrefix() {
		return "comp";
	}

	@Override
	protected IComponentProperty buildProperty(Element childElem) {
		return ComponentProperty.build(childElem, getPluginModel(), this);
	}

	@Override
	public String getDefinitionsDirName() {
		return "Components";
	}

	@Override
	public String getDefinitionFileName() {
		return "Component.xml";
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return ComponentsImages.COMPONENT.getDescriptor();
	}

	@Override
	public final Image getIcon() {
		return getSmallIcon();
	}

	@Override
	public final Image getSmallIcon() {
		// Uses the type's own 16 image when one exists and otherwise the shared unknown-component
		// icon; the 32 lookups below follow the same pattern.
		Image img = getImage("16");
		if (img != null) {
			return img;
		}
		return ComponentsImages.UNKNOWN_COMPONENT.get();
	}

	@Override
	public final ImageDescriptor getSmallIconDescriptor() {
		ImageDescriptor descr = getImageDescriptor("16");
		if (descr != null) {
			return descr;
		}
		return ComponentsImages.UNKNOWN_COMPONENT.getDescriptor();
	}

	@Override
	public final Image getBigIcon() {
		Image img = getImage("32");
		if (img != null) {
			return img;
		}
		return ComponentsImages.UNKNOWN_COMPONENT_32.get();
	}

	@Override
	public final ImageDescriptor getBigIconDescriptor() {
		ImageDescriptor descr = getImageDescriptor("32");
		// Unlike the other lookups, this one also requires loadable image data, so a descriptor
		// whose image cannot be read falls back to the default.
		if (descr != null && descr.getImageData() != null) {
			return descr;
		}
		return ComponentsImages.UNKNOWN_COMPONENT_32.getDescriptor();
	}

	@Override
	public final ImageDescriptor getIconDescriptor24() {
		ImageDescriptor descr = getImageDescriptor("24");
		if (descr != null) {
			return descr;
		}
		// With no own 24 image, the model supplies one; the cast throws ClassCastException if the
		// model is not a PluginsModel.
		return ((PluginsModel) getPluginModel()).getIconDescriptor24(this);
	}

	@Override
	protected void setLocalValues(Element rootElement) {
		// operation and content are computed first because most of the flags below combine with
		// them.
		this.operation = PluginTypeHelper.isOperation(rootElement);
		this.content = PluginTypeHelper.isContent(rootElement);
		this.autoPlaceLayoutUnit = content && PluginTypeHelper.isAutoPlaceLayoutUnit(rootElement);
		// Compared case-insensitively, whereas the other attribute flags here need exactly "true".
		this.onlyForServiceView = "true".equalsIgnoreCase(rootElement.attributeValue("onlyForServiceView"));
		// Operations are never validation-aware, whatever the element says.
		this.isValidationAware = !operation && PluginTypeHelper.isValidationAware(rootElement);
		this.subElementOrder = rootElement.attributeValue("subComponentOrder", "");
		// Takes the string value of the first BeanDescription child, or an empty string when there
		// is none.
		this.beanDescription = rootElement.valueOf("string(BeanDescription[1])");
		// Script texts stay null for non-content components, which makes supportsLayoutAttributes
		// and supportsLayoutFields return false.
		this.layoutAttributesScriptText = content ? PluginTypeHelper.getScriptText(rootElement, "LayoutAttributes") : null;
		this.layoutFieldsScriptText = content ? PluginTypeHelper.getScriptText(rootElement, "LayoutFields") : null;
		this.layoutEventsScriptText = content ? PluginTypeHelper.getScriptText(rootElement, "LayoutEvents") : null;
		// Each placement flag needs both content and an attribute equal to exactly "true".
		this.canPlaceLayoutComponent = content && "true".equals(rootElement.attributeValue("canPlaceLayoutComponent"));
		this.canPlaceLayoutAttributes = content && "true".equals(rootElement.attributeValue("canPlaceLayoutAttributes"));
		this.canPlaceLayoutFields = content && "true".equals(rootElement.attributeValue("canPlaceLayoutFields"));
		this.canPlaceLayoutEvents = content && "true".equals(rootElement.attributeValue("canPlaceLayoutEvents"));
		this.forbidPassingBindings = "true".equals(rootElement.attributeValue("forbidPassingBindings"));

		// Data-flow flags apply to any component, while navigation flows require content.
		setDataFlowSource(PluginTypeHelper.isDataFlowSource(rootElement));
		setDataFlowTarget(PluginTypeHelper.isDataFlowTarget(rootElement));
		setNavigationFlowSource(content && PluginTypeHelper.isNavigationFlowSource(rootElement));
		setNavigationFlowTarget(content && PluginTypeHelper.isNavigationFlowTarget(rootElement));

		// Success and error flows require operation, but their multiple-cardinality flags are read
		// for every component.
		setSuccessFlowSource(operation && PluginTypeHelper.isSuccessFlowSource(rootElement));
		setSuccessFlowTarget(operation && PluginTypeHelper.isSuccessFlowTarget(rootElement));
		setMultipleSuccessFlowCardinality(PluginTypeHelper.isMultipleSuccessFlowCardinality(rootElement));

		setErrorFlowSource(operation && PluginTypeHelper.isErrorFlowSource(rootElement));
		setErrorFlowTarget(operation && PluginTypeHelper.isErrorFlowTarget(rootElement));
		setMultipleErrorFlowCardinality(PluginTypeHelper.isMultipleErrorFlowCardinality(rootElement));

		this.formBased = "true".equals(rootElement.attributeValue("formBased"));
		// Form-based content components get the validation-links property element appended to the
		// root; a second call would only log, since the helper skips an existing child.
		if (content && formBased) {
			ComponentProperty.addValidationLinksProperty(rootElement);
		}
		IPluginModel pluginModel = getPluginModel();
		// Children are dispatched by element name, and names not listed here are ignored by this
		// loop.
		for (Element elem : Elements.elements(rootElement)) {
			String name = elem.getName();
			if ("ConditionalExpression".equals(name)) {
				addSubPluginType(new ComponentConditionalExpression(elem, this, pluginModel, this));
			} else if ("KeyCondition".equals(name)) {
				addSubPluginType(new ComponentKeyCondition(elem, this, pluginModel, this));
			} else if ("AttributesCondition".equals(name)) {
				addSubPluginType(new ComponentAttributesCondition(elem, this, pluginModel, this));
			} else if ("AssociationRoleCondition".equals(name)) {
				addSubPluginType(new ComponentAssociationRoleCondition(elem, this, pluginModel, this));
			} else if ("SubComponent".equals(name)) {
				addSubPluginType(new SubComponentType(elem, this, pluginModel, this));
			} else if ("ServiceDataProvider".equals(name)) {
				addServiceDataProviderType(new ComponentServiceDataProviderType(elem, this, pluginModel, this));
			} else if ("InputDescription".equals(name)) {
				addInputDescription(new InputDescription(elem, pluginModel, this));
			} else if ("OutputDescription".equals(name)) {
				addOutputDescription(new OutputDescription(elem, pluginModel, this));
			}
		}
	}

	@Override
	public final String getSubPluginOrder() {
		return subElementOrder;
	}

	@Override
	public final boolean isContent() {
		return content;
	}

	@Override
	public final boolean isOperation() {
		return operation;
	}

	@Override
	public final boolean isValidationAware() {
		return isValidationAware;
	}

	@Override
	public final boolean isEnabledForViewType(String graphEditorInputElementQualifiedName, String projectNatureId) {
		// Without a nature the type is hidden and an error is logged.
		if (Strings.isNullOrEmpty(projectNatureId)) {
			Logs.logError("Missing project nature");
			return false;
		}
		// An unsupported nature makes checkNotNull throw NullPointerException rather than return
		// false.
		ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(
				ComponentsProjectType.getSupportedType(projectNatureId), "Missing components project type for nature %s",
				projectNatureId);
		// A type is offered only in projects of the same components project type as its model.
		if (getPluginModel().getType() != componentsProjectType) {
			return false;
		}
		// Service-view-only types appear solely for editor input named "ServiceView", in any case,
		// and skip the job-name check below.
		if (onlyForServiceView) {
			return "ServiceView".equalsIgnoreCase(graphEditorInputElementQualifiedName);
		}
		// In this business modeling nature, the four job components named here are hidden.
		if ("com.cyderex.bpm.businessmodelingnature".equals(projectNatureId)
				&& ("ScheduleJob".equals(getName()) || "CancelJob".equals(getName()) || "InitJob".equals(getName()) || "JobStatus"
						.equals(getName()))) {
			return false;
		}
		return true;
	}

	@Override
	public final String getBeanDescription() {
		return beanDescription;
	}

	@Override
	public final boolean supportsLayoutAttributes() {
		if (this.layoutAttributesScriptText != null) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean supportsLayoutFields() {
		if (this.layoutFieldsScriptText != null) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean isFormBased() {
		return formBased;
	}

	@Override
	public final boolean canPlaceLayoutComponent() {
		return canPlaceLayoutComponent;
	}

	@Override
	public final boolean canPlaceLayoutAttributes() {
		return canPlaceLayoutAttributes;
	}

	@Override
	public final boolean canPlaceLayoutFields() {
		return canPlaceLayoutFields;
	}

	@Override
	public final boolean canPlaceLayoutEvents() {
		return canPlaceLayoutEvents;
	}

	@Override
	public final String getLayoutAttributesScriptText() {
		return this.layoutAttributesScriptText;
	}

	@Override
	public final String getLayoutFieldsScriptText() {
		return this.layoutFieldsScriptText;
	}

	@Override
	public final String getLayoutEventsScriptText() {
		return this.layoutEventsScriptText;
	}

	@Override
	public final boolean isAutoPlaceLayoutUnit() {
		return this.autoPlaceLayoutUnit;
	}

	@Override
	public final boolean forbidPassingBindings() {
		return this.forbidPassingBindings;
	}

	@Override
	public final boolean supportsLayoutEvents() {
		// Returns true for every component, independent of layoutEventsScriptText.
		return true;
	}

	@Override
	public final String getLayoutStubComponentTemplate() {
		// nullToEmpty caches a missing file as "", so the file is read at most once per instance.
		if (this.layoutStubComponentTemplate == null) {
			layoutStubComponentTemplate = Strings.nullToEmpty(readLayoutStubComponentTemplate());
		}
		return this.layoutStubComponentTemplate;
	}

	private String readLayoutStubComponentTemplate() {
		try {
			// Resolves to the type's absolute path followed by Layout/Sample.template.
			File file = new File(getAbsolutePath() + IOUtils.DIR_SEPARATOR + "Layout"
					+ IOUtils.DIR_SEPARATOR + "Sample." + "template");
			// A missing file or a directory gives null, not an error.
			if (!file.isFile()) {
				return null;
			}
			// Read with the platform default charset.
			return Files.toString(file, Charset.defaultCharset());
		} catch (Exception exception) {
			// Read failures are logged and then treated like a missing file.
			Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
			return null;
		}
	}

}
