/*
 * Supplies the model-documentation generator with the web-project-specific behaviour it needs:
 * display labels, icon paths, id-reference resolution, element ordering, parameter couplings,
 * appendix pages and attribute tab types. The static factory splits the user's selection into
 * models and diagram models through the base class, then builds the context. The constructor
 * builds a coupling helper from the project's directory, and coupling and unit-parameter lookups
 * are delegated to that helper. getText is the shared labelling routine: the flat comparator and
 * the XPath branch of getIdRefs both rely on it, so a change to labels also changes sort order and
 * reference text.
 */
package com.cyderex.ide.ui.jobs.modeldoc;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAppendix;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.LabelConditionalExpressionCustom;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.modeldoc.AbstractWebMLDocContext;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.WebMLDocCoupling;
import com.cyderex.ide.core.modeldoc.WebMLDocPropertyFactory;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.grid.std.editparts.StdOutlineEditPartFactory;
import com.cyderex.ide.ui.jobs.modeldoc.appendix.I18NPage;
import com.cyderex.ide.ui.jobs.modeldoc.appendix.ReportPage;
import com.cyderex.ide.ui.jobs.modeldoc.appendix.StatisticsPage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubPluginType;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

public final class WebMLDocContext extends AbstractWebMLDocContext {

	/**
	 * Passes the selection, the elements to skip and the comparator to the base class, which
	 * returns a pair of the ordered model list and the set of diagram models; both are handed with
	 * every other argument to the private constructor.
	 */
	public final static WebMLDocContext createWebMLDocContext(final List<IMFElement> selectedElements, final Set<IMFElement> elementsToSkip, final IFile projectFile, final IGenerationMode mode, final GenerationSettings generationSettings, final MFUIPlugin.ImageFormat imageFormat,
			                                                  final boolean generateAppendix, final Comparator<Object> baseObjectComparator, final Writer log, final IProgressMonitor modelDocContextCreationMonitor) {
		final Pair<List<IMFElement>, Set<IMFElement>> pair = AbstractWebMLDocContext.getElements(selectedElements, elementsToSkip, baseObjectComparator);
		final List<IMFElement> models = pair.first;
		final Set<IMFElement> diagramModels = pair.second;
		return new WebMLDocContext(models, diagramModels, projectFile, mode, generationSettings, imageFormat, generateAppendix, baseObjectComparator, log, modelDocContextCreationMonitor);
	}

	/**
	 * An instance field rather than a static one, because it calls getText and
	 * getBaseObjectComparator on this context. When sorting is globally disabled, every pair
	 * compares equal, so a stable sort keeps the input order. Otherwise nulls go last, and two web
	 * elements of the same public type are ordered by label ignoring case, e.g. "orders" before
	 * "Products". Mixed types fall back to the base comparator.
	 */
	private final Comparator<IMFElement> FLAT_ELEMENT_COMPARATOR = new Comparator<IMFElement>() {

		@Override
		@SuppressWarnings("unchecked")
		public final int compare(final IMFElement elem1, final IMFElement elem2) {
			if (!ModelDocSheet.ENABLE_ELEMENT_SORTING) {
				return 0;
			} else {
				if (elem1 == elem2) {
					return 0;
				} else if (elem1 == null) {
					// A null first argument is greater than any element, which places nulls at the
					// end of a sorted list.
					return 1;
				} else if (elem2 == null) {
					return -1;
				} else {
					final Class<? extends IMFElement> type1 = elem1.getPublicType();
					final Class<? extends IMFElement> type2 = elem2.getPublicType();
					// Class objects are compared by identity. Elements of different public types
					// are never compared by label.
					if (type1 == type2 && elem1 instanceof IWebMLElement && elem2 instanceof IWebMLElement) {
						return String.CASE_INSENSITIVE_ORDER.compare(getText(elem1), getText(elem2));
					} else {
						return getBaseObjectComparator().compare(elem1, elem2);
					}
				}
			}
		}
	};

	@SuppressWarnings("unchecked")
	private final WebMLDocCouplingHelper webMLDocCouplingHelper;

	private WebMLDocContext(final List<IMFElement> models, final Set<IMFElement> diagramModels, final IFile projectFile, final IGenerationMode mode, final GenerationSettings generationSettings,
			                final MFUIPlugin.ImageFormat imageFormat, final boolean generateAppendix, final Comparator<Object> baseObjectComparator, final Writer log, final IProgressMonitor modelDocContextCreationMonitor) {
		super(models, diagramModels, projectFile, mode, generationSettings, imageFormat, generateAppendix, baseObjectComparator, log);
		try {
			// The project directory is the absolute path of the parent folder of the file that
			// backs the project root element.
			final String projectDir = MFPlugin.getDefault().getFile(getProjectRootElement()).getLocation().toFile().getParentFile().getAbsolutePath();
			// The cast requires the project root element to be an IWebProject; any other root type
			// throws ClassCastException here.
			this.webMLDocCouplingHelper = new WebMLDocCouplingHelper(projectDir, (IWebProject)getProjectRootElement(), getModels(), modelDocContextCreationMonitor);
		} finally {
			if (modelDocContextCreationMonitor != null) {
				modelDocContextCreationMonitor.done();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final List<Pair<String, IMFElement>> getIdRefs(final IMFRootElement rootElem, final String value, final String invalidIdRefChar) {
		final List<Pair<String, IMFElement>> res = Lists.newArrayList();
		final String xpath = "@XPATH_EXPRESSION@";
		if (value.startsWith(xpath)) {
			final String xpathValue = value.substring(xpath.length());
			for (final String xPath : StringUtils.split(xpathValue)) {
				final IMFElement elem = rootElem.selectSingleElement(xPath);
				if (elem instanceof IWebMLElement) {
					final IWebMLElement webMLElement = (IWebMLElement)elem;
					res.add(new Pair<String, IMFElement>(getText(webMLElement), webMLElement));
					res.add(new Pair<String, IMFElement>("|", null));
				}
			}
			// The guard prevents calling remove(-1) when no path produced an entry.
			if (!res.isEmpty()) {
				res.remove(res.size() - 1); // remove trailing separator
			}
		} else {
			for (final WebMLElementLabelProvider.WebMLIdRefInfo info : WebMLElementLabelProvider.getIdRefs(rootElem, value, invalidIdRefChar, null)) {
				res.add(new Pair<String, IMFElement>(info.text, info.element));
			}
		}
		return res;
	}

	@Override
	public final String getImagePath(final Object object) {
		String tag = "EMPTY_ICON";
		Image image = MFImages.get(MFImages.Key.BLANK);
		if (object instanceof IWebMLElement) {
			final IWebMLElement elem = (IWebMLElement)object;
			if (elem instanceof IPluginComponent) {
				final IPluginComponent unit = (IPluginComponent)elem;
				tag = UnitHelper.getNamePath(unit);
				image = WebMLElementLabelProvider.getUnitImage(unit, "16", null, false, ComponentsProjectType.WEB_OLD, null);
			} else if (elem instanceof ISubUnit) {
				final ISubUnit sub = (ISubUnit)elem;
				tag = UnitHelper.getNamePath(sub);
				final ISubPluginType subUnitType = (ISubPluginType)UnitHelper.getSubComponentType(sub, ComponentsProjectType.WEB_OLD);
				// An unknown sub-component type leaves the image null; the blank fallback below
				// replaces it.
				image = (subUnitType != null) ? subUnitType.getIcon() : null;
			} else if (elem instanceof IServiceDataProvider) {
				final IServiceDataProvider serviceDP = (IServiceDataProvider)elem;
				tag = serviceDP.getQName().getQualifiedName();
				final IServiceDataProviderType serviceDataProviderType = UnitHelper.getServiceDataProviderType(serviceDP, ComponentsProjectType.WEB_OLD);
				if (serviceDataProviderType != null) {
					final String name = serviceDP.valueOf("@name");
					// Appends the provider type and, when the element has a non-blank name, "$"
					// plus that name. A qualified name "p:a" with type "T" and name "n" gives
					// "p:a/T$n", which the replacements below turn into "p_a_T$n".
					tag = tag + '/' + serviceDataProviderType.getType() + (!StringUtils.isBlank(name) ? "$" + name : "");
					image = serviceDataProviderType.getIcon(name);
				} else {
					image = WebMLElementLabelProvider.INSTANCE.getGenericImage(elem.getPublicType());
				}
			} else if (elem instanceof IDataFlow) {
				tag = "Transport" + elem.getQName().getQualifiedName();
				image = WebMLImages.get(WebMLImages.Key.TRANSPORT_LINK);
			} else if (elem instanceof ILayoutComponent) {
				final IViewComponent refElem = ((ILayoutComponent)elem).getReferenceElement();
				// The tag joins the layout component's own qualified name with the name path of
				// the component it references. A reference that is not a plugin component gets the
				// unknown-component icon.
				tag = elem.getQName().getQualifiedName() + "_" + UnitHelper.getNamePath(refElem);
				image = refElem instanceof IPluginComponent ? WebMLElementLabelProvider.getUnitImage((IPluginComponent)refElem, "16", null, false, ComponentsProjectType.WEB_OLD, null) : ComponentsImages.UNKNOWN_COMPONENT.get();
			} else {
				tag = elem.getQName().getQualifiedName();
				image = WebMLElementLabelProvider.INSTANCE.getGenericImage(elem.getPublicType());
			}
			if (image == null) {
				image = MFImages.get(MFImages.Key.BLANK);
			}
			// Slashes and colons become underscores, then the text is Java-escaped. This is done
			// only for web elements and for Class objects; attribute-type, component-type and
			// sub-plugin-type tags are passed through as built.
			tag = tag.replace('/', '_');
			tag = tag.replace(':', '_');
			tag = StringEscapeUtils.escapeJava(tag);
		} else if (object instanceof ModelDocAttributeType) {
			final ModelDocAttributeType type = (ModelDocAttributeType)object;
			// The prefix is always the simple name of ModelDocAttributeType, e.g.
			// "ModelDocAttributeType_GENERAL", even for WebMLDocAttributeType constants.
			tag = ModelDocAttributeType.class.getSimpleName() + "_" + type.name();
			// Attribute types are matched by identity, one constant or pair of constants per tab
			// icon.
			if (object == ModelDocAttributeType.GENERAL) {
				image = WebMLImages.get(WebMLImages.Key.TAB_GENERAL);
			} else if (object == WebMLDocAttributeType.MAPPING) {
				image = WebMLImages.get(WebMLImages.Key.TAB_MAPPING);
			} else if (object == WebMLDocAttributeType.BLOB) {
				image = WebMLImages.get(WebMLImages.Key.TAB_BLOB);
			} else if (object == WebMLDocAttributeType.ADVANCED_MAPPING) {
				image = WebMLImages.get(WebMLImages.Key.TAB_ADV_MAPPING);
			} else if (object == WebMLDocAttributeType.RUNTIME_MAPPING) {
				image = WebMLImages.get(WebMLImages.Key.TAB_RT_MAPPING);
			} else if (object == WebMLDocAttributeType.LAYOUT) {
				image = WebMLImages.get(WebMLImages.Key.TAB_LAYOUT);
			} else if (object == WebMLDocAttributeType.AJAX) {
				image = WebMLImages.get(WebMLImages.Key.TAB_AJAX);
			} else if (object == WebMLDocAttributeType.CONDITION) {
				image = WebMLImages.get(WebMLImages.Key.TAB_CONDITION);
			} else if (object == WebMLDocAttributeType.SECURITY) {
				image = WebMLImages.get(WebMLImages.Key.TAB_SECURITY);
			} else if (object == WebMLDocAttributeType.SERVICES) {
				image = WebMLImages.get(WebMLImages.Key.TAB_SERVICES);
			} else if (object == WebMLDocAttributeType.LOCALIZATION) {
				image = WebMLImages.get(WebMLImages.Key.TAB_LOCALIZATION);
			} else if (object == WebMLDocAttributeType.STATISTICS) {
				image = WebMLImages.get(WebMLImages.Key.TAB_STATISTICS);
			} else if (object == WebMLDocAttributeType.ADVANCED) {
				image = WebMLImages.get(WebMLImages.Key.TAB_ADVANCED);
			} else if (object == WebMLDocAttributeType.DEPLOYMENT) {
				image = WebMLImages.get(WebMLImages.Key.TAB_DEPLOYMENT);
			} else if (object == ModelDocAttributeType.APPEARANCE) {
				image = WebMLImages.get(WebMLImages.Key.TAB_APPEARANCE);
			} else if (object == WebMLDocAttributeType.INCOMING_PARAMETER || object == WebMLDocAttributeType.OUTGOING_PARAMETER) {
				image = WebMLImages.get(WebMLImages.Key.PARAMETER_BINDING);
			} else if (object == WebMLDocAttributeType.BPM) {
				image = WebMLImages.get(WebMLImages.Key.TAB_BPM);
			} else if (object == WebMLDocAttributeType.BAM) {
				image = WebMLImages.get(WebMLImages.Key.TAB_BAM);
			} else if (object == WebMLDocAttributeType.VALIDATION) {
				image = WebMLImages.get(WebMLImages.Key.TAB_VALIDATION);
			}
			// An attribute type with no matching branch, or an image lookup that returns null, is
			// reported on standard error and falls back to the blank image.
			if (image == null) {
				System.err.println("Missing image for " + tag + " in " + getClass() + ".getImagePath");
				image = MFImages.get(MFImages.Key.BLANK);
			}
		} else if (object instanceof Class) {
			// The cast is unchecked; any Class reaching this branch is treated as an element type
			// for the generic image lookup.
			final Class<? extends IMFElement> type = (Class<? extends IMFElement>)object;
			tag = type.getSimpleName();
			image = WebMLElementLabelProvider.INSTANCE.getGenericImage(type);
			if (image == null) {
				image = MFImages.get(MFImages.Key.BLANK);
			}
			tag = tag.replace('/', '_');
			tag = tag.replace(':', '_');
			tag = StringEscapeUtils.escapeJava(tag);
		} else if (object instanceof IComponentType) {
			// No blank fallback is applied in this branch or the next, so the icon getter's result
			// goes to registerIconForTag as it is.
			final IComponentType unit = (IComponentType)object;
			tag = unit.getName();
			image = unit.getSmallIcon();
		} else if (object instanceof ISubPluginType) {
			final ISubPluginType subUnit = (ISubPluginType)object;
			tag = subUnit.getElementName();
			image = subUnit.getIcon();
		}

		return registerIconForTag(image, tag);
	}

	@Override
	public final String getText(final Object object) {
		if (object instanceof IWebProject) {
			return "Project";
		} else if (object instanceof Class) {
			return WebMLElementLabelProvider.getGenericText((Class<? extends IMFElement>)object);
		} else if (object instanceof IWebMLElement) {
			final IWebMLElement webMLElem = (IWebMLElement)object;
			// The label comes from the outline tree-node configuration registered for the
			// element's public type. Types without an AbstractMFTreeNodeConfig use the generic
			// label provider.
			final IMFTreeNodeConfig nodeConfig = StdOutlineEditPartFactory.TREE_NODE_CONFIGS.get(webMLElem.getPublicType());
			if (nodeConfig instanceof AbstractMFTreeNodeConfig<?>) {
				// A null label from the tree-node configuration becomes the empty string.
				String txt = StringUtils.defaultString(((AbstractMFTreeNodeConfig<IWebMLElement>)nodeConfig).getText(webMLElem, null));
				// A grid whose direct parent is a generic page is prefixed with "Main ", e.g.
				// "Main Grid1" for a grid labelled "Grid1".
				if (webMLElem instanceof IGrid && webMLElem.getParentElement() instanceof IGenericPage) {
					txt = "Main " + txt;
				}
				return txt;
			} else {
				final String genericText = WebMLElementLabelProvider.INSTANCE.getText(webMLElem);
				return genericText;
			}
		} else {
			return WebMLElementLabelProvider.INSTANCE.getText(object);
		}
	}

	@Override
	public final String getPropertyLabel(final Object prop) {
		if (prop instanceof IPluginProperty) {
			return ((IPluginProperty)prop).getLabel();
		} else if (prop instanceof IValidationProperty) {
			return ComponentsViewers.LABEL_PROVIDER.getText(prop);
		} else {
			throw new RuntimeException("Unknown property " + prop);
		}
	}

	@Override
	public final String getLabelConditionalExpressionCustom(final IMFElement selector, final String xmlAttrValue) {
		// Only the label of the computed result is returned, abbreviated to the label provider's
		// default width.
		return LabelConditionalExpressionCustom.getLabelConditionalExpressionCustom(selector, xmlAttrValue, WebMLElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH, WebMLElementLabelProvider.INSTANCE).label;
	}

	@Override
	public final String getLabelDerivationQuery(final IMFElement element) {
		String derivationQuery = element.valueOf("@derivationQuery");
		if (StringUtils.isNotBlank(derivationQuery)) {
			try {
				derivationQuery = DerivationPlugin.getUserFriendlyDerivationQuery(element);
			} catch (final DerivationException e) {
				System.err.println("Invalid derivation query " + derivationQuery + " \n" + e.getMessage());
			}
		}
		return derivationQuery;
	}

	@Override
	public final Comparator<IMFElement> getFlatElementComparator() {
		return FLAT_ELEMENT_COMPARATOR;
	}

	@Override
	public final ModelDocPropertyFactory getModelDocPropertyFactory() {
		return WebMLDocPropertyFactory.INSTANCE;
	}

	@Override
	public final Set<WebMLDocCoupling> getCouplings(final IWebMLElement element, final boolean inputFlag) {
		return webMLDocCouplingHelper.getCouplings(element, inputFlag);
	}

	@Override
	public final WebMLDocCoupling.UnitParameter getUnitParameter(final IPluginComponent unit, final String parameterName) {
		return webMLDocCouplingHelper.getUnitParameter(unit, parameterName);
	}

	@Override
	public final ModelDocAppendix createModelDocAppendix(final IModelDocContext.AppendixInfo appendixInfo) {
		return createWebMLDocAppendix(this, appendixInfo);
	}

	private final static ModelDocAppendix createWebMLDocAppendix(final IModelDocContext modelDocContext, final IModelDocContext.AppendixInfo appendixInfo) {
		final ModelDocAppendix modelDocAppendix = new ModelDocAppendix(modelDocContext.getTitle(), modelDocContext.getMode());
		modelDocAppendix.addModelDocAppendixSheet(modelDocContext, appendixInfo);
		return modelDocAppendix;
	}

	@Override
	public AbstractAppendixPage createAppendixPage(final AppendixInfoKind appendixInfoKind) {
		return createWebMLDocAppendixPage(this, appendixInfoKind);
	}

	/**
	 * Maps the statistics, report and I18N kinds to their page classes. Any other kind returns
	 * null, so callers must handle a missing page.
	 */
	private final static AbstractAppendixPage createWebMLDocAppendixPage(final IModelDocContext modelDocContext, final AppendixInfoKind appendixInfoKind) {
		AbstractAppendixPage appendixPage = null;
		if (appendixInfoKind == STATISTICS) {
			appendixPage = new StatisticsPage(appendixInfoKind, modelDocContext);
		} else if (appendixInfoKind == REPORT) {
			appendixPage = new ReportPage(appendixInfoKind, modelDocContext);
		} else if (appendixInfoKind == I18N) {
			appendixPage = new I18NPage(appendixInfoKind, modelDocContext);
		}
		return appendixPage;
	}

	@Override
	protected List<ModelDocAttributeType> createModelDocAttributeTypes() {
		final List<ModelDocAttributeType> list = new ArrayList<ModelDocAttributeType>();
		list.add(WebMLDocAttributeType.INCOMING_PARAMETER);
		list.add(WebMLDocAttributeType.OUTGOING_PARAMETER);
		list.add(WebMLDocAttributeType.MAPPING);
		list.add(WebMLDocAttributeType.BLOB);
		list.add(WebMLDocAttributeType.ADVANCED_MAPPING);
		list.add(WebMLDocAttributeType.RUNTIME_MAPPING);
		list.add(WebMLDocAttributeType.LAYOUT);
		list.add(WebMLDocAttributeType.AJAX);
		list.add(WebMLDocAttributeType.CONDITION);
		list.add(WebMLDocAttributeType.SECURITY);
		list.add(WebMLDocAttributeType.SERVICES);
		list.add(WebMLDocAttributeType.LOCALIZATION);
		list.add(WebMLDocAttributeType.STATISTICS);
		list.add(WebMLDocAttributeType.ADVANCED);
		list.add(WebMLDocAttributeType.DEPLOYMENT);
		list.add(WebMLDocAttributeType.BPM);
		list.add(WebMLDocAttributeType.BAM);
		list.add(WebMLDocAttributeType.VALIDATION);
		return list;
	}

}
