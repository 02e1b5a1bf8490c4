/*
 * Upgrades the XML model document of a project to the current schema and provides version and
 * control-code helpers for that document. createConverters lists one step per schema version, and
 * each step edits the dom4j tree in place. Most steps are WebMLSubModelConverter subclasses, which
 * route every step through subConvert into its own doSubConvert. After the steps, postConvert adds
 * hidden helper elements chosen by the project's Eclipse natures and lets the enterprise core
 * update the document. The static helpers compare a document version against fixed step versions,
 * and they derive a Base64 control code from the WebModel element.
 */
package com.cyderex.ide.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.mf.UnsupportedProjectTypeExceptionHelper;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.DocumentUpdaterException;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IncongruousSubProjectDeclarationException;
import com.cyderex.ide.core.grid.GridCustomLocation;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.mobile.DataServiceAligner;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.core.operations.ContextParameterClipboardHandler;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.model.Constants;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public final class WebMLModelConverter extends AbstractMFModelConverter {
	/**
	 * The namespace URIs bound to the layout, BPM and graph prefixes; every QName built with these
	 * must use the matching prefix so that dom4j finds the existing attributes.
	 */
	private static final String LAYOUT_NS = "http://www.cyderex.com/2006/WebML/Layout";
	private static final String BPM_NS = "http://www.cyderex.com/2009/WebML/BPM";
	private static final String GR_NS = "http://www.cyderex.com/2006/WebML/Graph";
	
	/**
	 * Names that a BPM-based model must reference; Converter_4_2_1 adds any that are not already
	 * present as ReferencedProject entries. Both sets are wrapped unmodifiable in the static
	 * block, so callers cannot change them.
	 */
	private static final Set<String> REQUIRED_BPM_STYLE_PROJECTS;
	public static final Set<String> REQUIRED_BPM_UNITS_PROJECTS;
	static {
		Set<String> requiredStyleProjectNames = Sets.newHashSet();
		requiredStyleProjectNames.add("BPM");
		REQUIRED_BPM_STYLE_PROJECTS = Collections.unmodifiableSet(requiredStyleProjectNames);
		Set<String> requiredUnitsProjectNames = Sets.newHashSet();
		requiredUnitsProjectNames.add("com.cyderex.components.web.bpm");
		REQUIRED_BPM_UNITS_PROJECTS = Collections.unmodifiableSet(requiredUnitsProjectNames);
	}

	/**
	 * Attribute name read by computeEditingControlValue as the first token of the editing control
	 * code.
	 */
	@SuppressWarnings("UnusedDeclaration") 
	public	static final String	EDITING_LEVEL_BASE_ATTRIBUTE_NAME	= "edtLvl";
	@SuppressWarnings("UnusedDeclaration") 
	public	static final String	EDITING_LEVEL_CRC_ATTRIBUTE_NAME	= "edtLvlCtrl";
	/**
	 * Rejects a name when any dot-separated segment, lowercased, is exactly "bpm". For example,
	 * "com.cyderex.components.web.bpm" and "BPM" are rejected, while "mybpm.styles" is accepted.
	 * A null name is accepted.
	 */
	public static final Predicate<String> 	NO_BPM_PROJECTS_VALIDATOR    	= new Predicate<String>() {
		@Override
		public boolean apply(String name) {
			if (name != null) {
				String projectName = name.toLowerCase();
				// Splitting on dots means only a whole segment counts, so "bpm" inside a longer
				// segment never matches.
				Set<String> projectBubbles = Sets.newHashSet(Splitter.on('.')
						                                             .split(projectName));
				if (projectBubbles.contains("bpm"))
					return false;
			}
			return true;
		}
	};


	

	protected List<SubModelConverter> createConverters() {
		List<SubModelConverter> converters = new ArrayList<SubModelConverter>();

		// The first four entries take their version from the constructor argument; all later
		// entries fix their own version.
		converters.add(new EmptyConverter("4.0.0"));
		converters.add(new EmptyConverter("4.0.1"));
		converters.add(new Converter_4_0_2("4.0.2"));
		converters.add(new Converter_4_0_3("4.0.3"));

		// Converter_4_1_0 always throws, so any conversion that runs this step fails with
		// "Unsupported version.".
		converters.add(new Converter_4_1_0());
		converters.add(new Converter_4_1_1());
		converters.add(new Converter_4_1_2());
		converters.add(new Converter_4_1_3());
		converters.add(new Converter_4_1_4());
		converters.add(new Converter_4_1_5());

		converters.add(new Converter_4_2_0());
		converters.add(new Converter_4_2_1());
		converters.add(new Converter_4_2_2());
		converters.add(new Converter_4_2_3());
		converters.add(new Converter_4_2_4());
		converters.add(new Converter_4_2_5());

		converters.add(new Converter_4_2_5_1());
		converters.add(new Converter_4_2_6());
		converters.add(new Converter_4_2_6_1());
		converters.add(new Converter_4_2_7());
		converters.add(new Converter_4_2_7_1());

		converters.add(new Converter_7_1_0_0());
		converters.add(new Converter_7_2_0_1());
		converters.add(new Converter_7_2_0_2());
		converters.add(new Converter_7_2_0_3());
		converters.add(new Converter_7_2_0_4());

		converters.add(new Converter_7_3_0_0());
		converters.add(new Converter_7_3_0_1());

		converters.add(new Converter_7_9_9_9());

		converters.add(new Converter_8_0_0_0());
		converters.add(new Converter_8_0_0_1());

		converters.add(new Converter_8_1_0_0());

		converters.add(new Converter_8_2_0_0());

		converters.add(new Converter_8_3_0_0());
		converters.add(new Converter_8_3_0_1());
		converters.add(new Converter_8_3_1_0());
		converters.add(new Converter_8_3_1_1());
		converters.add(new Converter_8_6_0_0());

		return converters;
	}

	/**
	 * Registers the converter under the "webml" model type with the given model id.
	 */
	protected WebMLModelConverter(String modelId) {
		super("webml", modelId);
	}

	/**
	 * Runs after the version steps and decides everything from the project's natures, so a project
	 * with no matching nature gets the document back unchanged apart from the super call.
	 */
	@Override
	protected void postConvert(Document doc, IProject project)
			throws IMFModelConverter.ModelConverterException {
		super.postConvert(doc, project);

		if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
				|| ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
				|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
				|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
			// Enterprise, data-model, web-model and module projects cannot be opened without the
			// enterprise core; this fails fast with the edition-specific exception instead of
			// updating the document.
			if (!EnterpriseCore.isEnabled())
				throw UnsupportedProjectTypeExceptionHelper.getException(
						WRUIStartupPlugin.EditionId.Enterprise_Platform, project);
			// IncongruousSubProjectDeclarationException is passed through unchanged.
			// DocumentUpdaterException becomes a plain RuntimeException carrying only its message,
			// and any other failure is just logged, so conversion continues.
			try {
				EnterpriseCore.getDefault().updateDocument(project, doc);
			} catch (IncongruousSubProjectDeclarationException e) {
				throw e;
			} catch (DocumentUpdaterException exception) {
				RuntimeException exc = new RuntimeException(exception.getMessage());
				// An empty stack trace means only the message reaches whoever reports the
				// exception.
				exc.setStackTrace(new StackTraceElement[0]);
				throw exc;
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(),
						WRCorePlugin.getDefault().getBundle());
			}
		}

		// The two flags pick which hidden "temp:" bag elements and matching ModuleView entries get
		// added; the nature lists differ, and only action definitions cover mobile and
		// business-modeling projects.
		boolean supportModuleDefinitions = false;
		boolean supportActionDefinitions = false;

		// HACK: Add an hidden view containing al the module definitions
		if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.wrprojectnature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.WebNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.WebModelNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.ModuleNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.DataServiceNature"))
			supportModuleDefinitions = true;

		if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.wrprojectnature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.WebNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.WebModelNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.ModuleNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.MobileNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.DataServiceNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.bpm.businessmodelingnature"))
			supportActionDefinitions = true;

		if (supportModuleDefinitions || supportActionDefinitions) {

			Element rootElement = doc.getRootElement();
			if (supportModuleDefinitions)
				rootElement.addElement(MFElementHelper.getQName(
						"temp:ModuleDefinitionsBag", "webml"));
			if (supportActionDefinitions)
				rootElement.addElement(MFElementHelper.getQName(
						"temp:ActionDefinitionsBag", "webml"));

			// A document without WebModel still gets the bag elements on its root, but no
			// ModuleView entries; the error is only logged.
			Element webModelElement = rootElement.element("WebModel");
			if (webModelElement == null)
				Logs.logError("Missing WebModel element",
						WRCorePlugin.getDefault().getBundle());
			else {
				String rootElementId = rootElement.attributeValue("id");
				// A root id of "r1" gives the prefix "r1" followed by Constants.ID_SEPARATOR_PATH;
				// with no root id the prefix is empty and the view ids are just "tlads0" and
				// "tlmds0".
				rootElementId = !Strings.isNullOrEmpty(rootElementId) ? rootElementId
						+ Constants.ID_SEPARATOR_PATH
						: "";

				String amvId = rootElementId + "tlads0";
				// The XPath lookup by id keeps a second conversion of the same document from
				// adding a duplicate ModuleView.
				if (supportActionDefinitions
						&& webModelElement.selectSingleNode("ModuleView['"
								+ amvId + "' = @id]") == null)
					webModelElement
							.addElement("ModuleView")
							.addAttribute("id", amvId)
							.addAttribute("name",
									"Top-level Action Definitions")
							.addAttribute("definitionsBagType",
									"temp:ActionDefinitionsBag");

				String mmvId = rootElementId + "tlmds0";
				if (supportModuleDefinitions
						&& webModelElement.selectSingleNode("ModuleView['"
								+ mmvId + "' = @id]") == null)
					webModelElement
							.addElement("ModuleView")
							.addAttribute("id", mmvId)
							.addAttribute("name",
									"Top-level Module Definitions")
							.addAttribute("definitionsBagType",
									"temp:ModuleDefinitionsBag");

			}
		}

		// Layout viewer
		if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.wrprojectnature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.WebModelNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.ModuleNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.MobileNature")) {
			// A hidden layout-viewer element is appended for every project that has one of these
			// four natures.
			Element rootElement = doc.getRootElement();
			rootElement.addElement(MFElementHelper.getQName(
					"temp:LayoutViewer", "webml"));
		}
		
		// Only projects that support a style project have their stale layout custom locations
		// pruned.
		if(!Strings.isNullOrEmpty(CydeRexNatures.getSupportedStyleProjectNature(project))) {
			Element rootElement = doc.getRootElement();
			// Remove old custom locations
			GridCustomLocation.removeUselessCustomLocations(rootElement);
		}

	}

	/**
	 * A true result from checkModifyAccess means the element may not be modified. The thrown
	 * message reads as qualified name, quoted name and id in brackets, for example "Page 'Home'
	 * [sv1#page1]", or "Unknown element" when mfElement is null.
	 */
	public void doCheckModifyAccess(IMFElement mfElement) {
		if (EnterpriseCore.getDefault().checkModifyAccess(mfElement))
			throw new ModelAccessException(mfElement != null ? mfElement
					.getQName().getQualifiedName()
					+ " "
					+ "'"
					+ mfElement.valueOf("@name")
					+ "' ["
					+ mfElement.valueOf("@id") + "]" : "Unknown element");
	}

	/**
	 * Base for the version steps. Subclasses implement doSubConvert and inherit the final
	 * subConvert wrapper.
	 */
	private static abstract class WebMLSubModelConverter extends SubModelConverter {

		public WebMLSubModelConverter(String version) {
			super(version);
		}

		/**
		 * The finally block writes the debug trace even when doSubConvert throws, and the
		 * exception still propagates. The trace is written only when the enterprise core, its
		 * debug option and the project's enterprise-componing check are all enabled.
		 */
		public final void subConvert(Document doc, MFFactory factory,
				IProject project, String currentVersion, String lastVersion) throws Throwable {
			try {
				doSubConvert(doc, factory, project);
			} finally {
				if(EnterpriseCore.isEnabled() &&
						WRCoreDebug.ENTERPRISE_PROJECT.isEnabled() &&
						CydeRexNatures.isGenericEnterpriseComponingProject(project)) {
					WRCoreDebug.ENTERPRISE_PROJECT.debug(
							"Converted document of project %s from %s to %s", project, currentVersion, lastVersion);
				}
			}
		}
		protected abstract void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable;
	}

	/**
	 * Makes sure the root has a ServiceDataProviders child. When one already exists, the step
	 * changes nothing.
	 */
	private static class Converter_4_0_2 extends WebMLSubModelConverter {

		private Converter_4_0_2(String version) {
			super(version);
		}

		@SuppressWarnings("unused")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			{
				Element root = doc.getRootElement();
				if (root.element("ServiceDataProviders") == null) {
					Element newElem = MFFactory.DOC_FACTORY
							.createElement("ServiceDataProviders");
					root.add(newElem);
				}
			}
		}
	}

	/**
	 * Gives every LinkedResource an id that is unique in the document, then records each holder's
	 * child order in a linkedResourceOrder attribute.
	 */
	private static class Converter_4_0_3 extends WebMLSubModelConverter {

		private Converter_4_0_3(String version) {
			super(version);
		}

		@SuppressWarnings("unused")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			{
				Element root = doc.getRootElement();

				Set<String> usedIds = new HashSet<String>();
				{
					// Ids already in use are collected first, so that generated ids never collide
					// with existing ones; elements with an empty id are not matched by the filter.
					List<?> idElements = root.selectNodes(".//*[@id != '']");
					if (idElements != null && !idElements.isEmpty()) {
						for (Object obj : idElements) {
							Node element = (Node) obj;
							String id = element.valueOf("@id");
							usedIds.add(id);
						}
					}
				}

				Set<Element> parents = new HashSet<Element>();
				{
					List<?> linkedResources = root
							.selectNodes(".//LinkedResource");
					for (Object obj : linkedResources) {
						// The generated id is added to usedIds at once, so the next LinkedResource
						// gets the next free number.
						String id = getFreeLinkedResourceId(usedIds);
						((Element) obj).addAttribute("id", id);
						usedIds.add(id);

						Element parent = ((Element) obj).getParent();
						// Parents are collected in a set, so a holder with several resources gets
						// its order computed once, after all of its children have ids.
						if (parent != null)
							parents.add(parent);
					}
				}

				for (Element parent : parents) {
					String order = getLinkedResourceOrder(parent);
					parent.addAttribute("linkedResourceOrder", order);
				}
			}
		}

		/**
		 * Concatenates the ids of direct LinkedResource children in document order, separated by
		 * spaces; children "lr1" and "lr3" give "lr1 lr3", and a holder without such children
		 * gives "".
		 */
		private static final String getLinkedResourceOrder(Element holder) {
			String res = "";
			for (Object obj : holder.elements()) {
				Element child = (Element) obj;
				if (child.getQualifiedName().equals("LinkedResource"))
					res += child.valueOf("@id") + ' ';
			}
			return res.trim();
		}

		/**
		 * Counts up from 1 until the candidate is unused. With usedIds {"lr1","lr2"} the
		 * candidates are lr1, lr2 and then lr3, which is returned.
		 */
		private static final String getFreeLinkedResourceId(Set<String> usedIds) {
			String prefix = "lr";
			int cnt = 1;
			String id = "";
			do {
				id = prefix + cnt;
				cnt++;
			} while (usedIds.contains(id));
			return id;
		}
	}

	private static class Converter_4_1_0 extends WebMLSubModelConverter {

		private Converter_4_1_0() {
			super("4.1.0");
		}

		@SuppressWarnings("unused")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			throw new RuntimeException("Unsupported version.");
		}
	}

	/**
	 * Moves the old BPM linking attributes onto the uniform bpm:uuids or bpm:uuid attributes for
	 * site views, activity module views and activity parameters.
	 */
	private static class Converter_4_1_1 extends WebMLSubModelConverter {

		private Converter_4_1_1() {
			super("4.1.1");
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {

			Element root = doc.getRootElement();

			List<Element> siteViews = root.selectNodes("WebModel/SiteView");
			for (Element siteView : siteViews) {
				// On site views, bpm:laneIds becomes bpm:uuids with the same value.
				Attribute laneIds = siteView.attribute(QName.get("bpm:laneIds",
						BPM_NS));
				if (laneIds != null) {
					siteView.addAttribute(
							QName.get("bpm:uuids", BPM_NS),
							laneIds.getValue());
					laneIds.detach();
				}
			}
			List<Element> bpmViews = root.selectNodes("WebModel/ModuleView");
			for (Element bpmView : bpmViews) {
				Attribute actView = bpmView.attribute(QName.get(
						"bpm:activityView", BPM_NS));
				// Only module views flagged bpm:activityView="true" have their modules rewritten.
				if (actView != null && "true".equals(actView.getValue())) {
					Iterator<Element> hybridIterator = bpmView
							.elementIterator("HybridModule");
					while (hybridIterator.hasNext()) {
						Element module = hybridIterator.next();
						Attribute taskId = module.attribute(QName.get(
								"bpm:taskId", BPM_NS));
						if (taskId != null) {
							module.addAttribute(QName.get("bpm:uuids",
									BPM_NS), taskId.getValue());
							taskId.detach();
						}
					}
					Iterator<Element> operationIterator = bpmView
							.elementIterator("OperationModule");
					while (operationIterator.hasNext()) {
						Element module = operationIterator.next();
						Attribute taskId = module.attribute(QName.get(
								"bpm:taskId", BPM_NS));
						Attribute distributedIds = module.attribute(QName.get(
								"bpm:distributedElementIds", BPM_NS));
						Attribute notifiedIds = module.attribute(QName.get(
								"bpm:notifiedElementIds", BPM_NS));
						// The first non-blank of taskId, distributedElementIds and
						// notifiedElementIds decides the module: it supplies the uuids and sets
						// moduleType to "activity", "distribution" or "notification". If all three
						// are blank, neither attribute is added.
						if (taskId != null && !StringUtils.isBlank(taskId.getValue())) {
							module.addAttribute(
									QName.get("bpm:uuids", BPM_NS),
									taskId.getValue());
							module.addAttribute(QName.get("bpm:moduleType",
									BPM_NS), "activity");
						} else if (distributedIds != null && !StringUtils.isBlank(distributedIds.getValue())) {
							module.addAttribute(
									QName.get("bpm:uuids", BPM_NS),
									distributedIds.getValue());
							module.addAttribute(QName.get("bpm:moduleType",
									BPM_NS), "distribution");
						} else if (notifiedIds != null && !StringUtils.isBlank(notifiedIds.getValue())) {
							module.addAttribute(
									QName.get("bpm:uuids", BPM_NS),
									notifiedIds.getValue());
							module.addAttribute(QName.get("bpm:moduleType",
									BPM_NS), "notification");
						}
						// All three source attributes are detached whether or not they were used,
						// so the old attributes never survive this step.
						if(taskId != null)
							taskId.detach();
						if(notifiedIds != null)
							notifiedIds.detach();
						if(distributedIds != null)
							distributedIds.detach();
					}
				}
			}
			List<Element> actParams = root
					.selectNodes(".//ActivityParametersUnit/ActivityParameter");
			for (Element actParam : actParams) {
				Attribute parameterId = actParam.attribute(QName.get(
						"bpm:parameterId", BPM_NS));
				if (parameterId != null) {
					actParam.addAttribute(QName.get("bpm:uuid",
							BPM_NS), parameterId.getValue());
					parameterId.detach();
				}
			}

		}
	}

	/**
	 * Scales stored graph coordinates and, for BPM-based models, rewrites old ids throughout every
	 * attribute using a bundled replacement table.
	 */
	private static class Converter_4_1_2 extends WebMLSubModelConverter {

		private Converter_4_1_2() {
			super("4.1.2");
			// The skip list holds names, titles, labels, style classes and layout references, so
			// free text and layout names are left out of the id replacement.
			ATTRIBUTES_TO_SKIP.add("name");
			ATTRIBUTES_TO_SKIP.add("title");
			ATTRIBUTES_TO_SKIP.add("label");
			ATTRIBUTES_TO_SKIP.add("layout:style");
			ATTRIBUTES_TO_SKIP.add("layout:attributeLayout");
			ATTRIBUTES_TO_SKIP.add("layout:cellLayout");
			ATTRIBUTES_TO_SKIP.add("layout:fieldLayout");
			ATTRIBUTES_TO_SKIP.add("layout:frameLayout");
			ATTRIBUTES_TO_SKIP.add("layout:gridLayout");
			ATTRIBUTES_TO_SKIP.add("layout:linkLayout");
			ATTRIBUTES_TO_SKIP.add("layout:pageLayout");
			ATTRIBUTES_TO_SKIP.add("layout:unitLayout");
			ATTRIBUTES_TO_SKIP.add("layout:errorPage");
			ATTRIBUTES_TO_SKIP.add("layout:loginPage");
			ATTRIBUTES_TO_SKIP.add("styleClass");
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			Element root = doc.getRootElement();

			// Convert graph visual positions
			{
				for (Object node : root
						.selectNodes("//*[self::ContentModule or self::OperationModule or self::HybridModule]")) {
					Element genericModule = ((Element) node);
					try {
						// Integer division scales the coordinates down. gr:x="410" becomes "102"
						// (410/4) and gr:y="700" becomes "100" (700/7); a missing or non-numeric
						// value throws and is left as it is.
						String grx = genericModule.valueOf("@gr:x");
						grx = Integer.toString((Integer.parseInt(grx) / 4));
						genericModule.addAttribute(
								QName.get("gr:x", GR_NS), grx);
					} catch (Throwable e) {
					}
					try {
						String gry = genericModule.valueOf("@gr:y");
						gry = Integer.toString((Integer.parseInt(gry) / 7));
						genericModule.addAttribute(
								QName.get("gr:y", GR_NS), gry);
					} catch (Throwable e) {
					}
				}
			}

			// Convert BPM ids
			{
				Attribute bpmBased = root.attribute(QName.get(
						"bpm:bpmBased", BPM_NS));
				if (bpmBased != null && "true".equals(bpmBased.getValue())) {
					// A LinkedHashMap keeps the table's line order, which matters because later
					// replacements run on the output of earlier ones.
					Map<String, String> ids = new LinkedHashMap<String, String>();
					InputStream input = null;
					try {
						input = WebMLModelConverter.class
								.getResourceAsStream("4.1.2_IdConversionMap.txt");
						LineIterator i = IOUtils.lineIterator(
								new InputStreamReader(input));
						while (i.hasNext()) {
							// Each non-blank line "old = new" is split at its first "=" and both
							// sides are trimmed; a line with no "=" maps its whole text to "".
							String row = i.nextLine();
							if (!StringUtils.isBlank(row))
								ids.put(
										StringUtils.substringBefore(row, "=")
												.trim(),
										StringUtils.substringAfter(row, "=")
												.trim());
						}
					} finally {
						IOUtils.closeQuietly(input);
					}

					updateBPMIDs(doc.getRootElement(), ids);
				}
			}
		}

		/**
		 * Walks the whole subtree depth-first and applies every table entry as a plain substring
		 * replacement to each non-skipped, non-blank attribute value. An entry "a=b" also changes
		 * "a" inside longer values.
		 */
		private void updateBPMIDs(Element element, Map<String, String> ids) {
			Iterator<?> attributeIterator = element.attributeIterator();
			while (attributeIterator.hasNext()) {
				Attribute attr = (Attribute) attributeIterator.next();
				if (!ATTRIBUTES_TO_SKIP.contains(attr.getQualifiedName())) {
					String value = attr.getValue();
					if (!StringUtils.isBlank(value)) {
						for (Map.Entry<String, String> entry : ids.entrySet())
							value = StringUtils.replace(value, entry.getKey(),
									entry.getValue());
						// Each attribute whose value changed is printed to standard output as
						// "name: old -> new".
						if (!attr.getValue().equals(value))
							System.out.println(attr.getName() + ": "
									+ attr.getValue() + " -> " + value);
						attr.setValue(value);
					}
				}
			}
			Iterator<?> childIterator = element.elementIterator();
			while (childIterator.hasNext())
				updateBPMIDs((Element) childIterator.next(), ids);
		}

		private static final Set<String> ATTRIBUTES_TO_SKIP = new HashSet<String>();
	}

	/**
	 * Marks the switch to the new validation-rule format; isNewValidationRulesDocument compares a
	 * document version against VERSION.
	 */
	private static class Converter_4_1_3 extends WebMLSubModelConverter {
		public static final String VERSION = "4.1.3";

		private Converter_4_1_3() {
			super(VERSION);
		}

		@SuppressWarnings("unused")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			{
				// Converts the model validation rules to the new paradigm
				NewValidationRuleConverter vruleconverter = new NewValidationRuleConverter(
						doc, factory, project);
				vruleconverter.convert();
			}

			// Adds the style and inheritParameters attributes in the root
			// element
			{
				Element rootElem = doc.getRootElement();
				rootElem.addAttribute(
						QName.get("layout:style", LAYOUT_NS), null);
				rootElem.addAttribute(QName.get("layout:inheritParameters",
						LAYOUT_NS), null);
			}
		}
	}

	/**
	 * Splits an "IgnoreCase" suffix off comparison predicates into a separate ignoreCase flag.
	 * isNewSelectorConditionDocument compares against VERSION.
	 */
	private static class Converter_4_1_4 extends WebMLSubModelConverter {
		public static final String VERSION = "4.1.4";
		
		private Converter_4_1_4() {
			super(VERSION);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			for (Iterator<?> attrsCondIterator = doc.selectNodes("//AttributesCondition").iterator(); attrsCondIterator.hasNext(); ) {
				Element attrsCond = (Element) attrsCondIterator.next();
				String predicate = attrsCond.attributeValue("predicate");
				// A predicate such as "containsIgnoreCase" becomes predicate "contains" with
				// ignoreCase="true"; predicates without the suffix, or a missing predicate, are
				// left as they are.
				if (StringUtils.endsWith(predicate, "IgnoreCase")) {
					attrsCond.addAttribute("predicate", StringUtils.removeEnd(predicate, "IgnoreCase"));
					attrsCond.addAttribute("ignoreCase", "true");
				}
			}
			
			// Only these three validation-rule kinds carry a predicate that gets split; other rule
			// elements under VRules are left alone.
			Set<String> vrulesToConvert = new HashSet<String>();
			vrulesToConvert.add("CollectionValidationRule");
			vrulesToConvert.add("CompareValidationRule");
			vrulesToConvert.add("LikeValidationRule");
			
			for (Iterator<?> vruleIterator = doc.selectNodes("//VRules/*").iterator(); vruleIterator.hasNext(); ) {
				Element vrule = (Element) vruleIterator.next();
				if (vrulesToConvert.contains(vrule.getName())) {
					String predicate = vrule.attributeValue("predicate");
					if (StringUtils.endsWith(predicate, "IgnoreCase")) {
						vrule.addAttribute("predicate", StringUtils.removeEnd(predicate, "IgnoreCase"));
						vrule.addAttribute("ignoreCase", "true");
					}
				}
			}	
		}
	}

	/**
	 * Renames BPM custom locations and process-unit modes, and gives process diagrams a default
	 * unit layout.
	 */
	private static class Converter_4_1_5 extends WebMLSubModelConverter {
		public static final String VERSION = "4.1.5";
		
		private Converter_4_1_5() {
			super(VERSION);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			Element webModel = (Element) doc.getRootElement().selectSingleNode("WebModel");
			if (webModel == null)
				return;
			// Custom locations are renamed only when the WebModel uses the "BPM" layout style;
			// unit fixes apply to every style.
			if ("BPM".equals(webModel.attributeValue(QName.get("layout:style", "http://www.cyderex.com/2006/WebML/Layout"))))
				fixCustomLocations(webModel);
			fixUnits(webModel);
		}

		@SuppressWarnings("unchecked")
		private void fixCustomLocations(Element element) {
			// A page qualifies if its layout:pageLayout is empty, "BPM/Default" or
			// "BPM/BAM_Default". defaultIfEmpty turns an empty value into the compared constant,
			// so an empty layout also matches.
			if ((element.getName().equals("Page") || element.getName().equals("MasterPage")) &&
					("BPM/Default".equals(StringUtils.defaultIfEmpty(
					        element.attributeValue(QName.get("layout:pageLayout", "http://www.cyderex.com/2006/WebML/Layout")),
					        "BPM/Default")) || 
				    "BPM/BAM_Default".equals(StringUtils.defaultIfEmpty(
					        element.attributeValue(QName.get("layout:pageLayout", "http://www.cyderex.com/2006/WebML/Layout")),
					        "BPM/BAM_Default")))) {
				Iterator<?> customLocationIterator = element.elementIterator(
						QName.get("layout:CustomLocation"	, "http://www.cyderex.com/2006/WebML/Layout"));
				while (customLocationIterator.hasNext()) {
					Element cl = (Element)customLocationIterator.next();
					// LoggedUser becomes User and LoggedRole becomes Group; other custom locations
					// keep their names.
					if (cl.valueOf("@name").equals("LoggedUser"))
						cl.addAttribute("name", "User");
					else if (cl.valueOf("@name").equals("LoggedRole"))
						cl.addAttribute("name", "Group");
				}
			}
			// Recursion continues into every child, so nested pages are also visited.
			Iterator<?> childIterator = element.elementIterator();
			while (childIterator.hasNext())
				fixCustomLocations((Element) childIterator.next());
		}

		@SuppressWarnings("unchecked")
		private void fixUnits(Element element) {
			if (element.getName().equals("ProcessUnit")) {
				// Mode normalFlow maps to completeActivity and cancelActivity to leaveActivity;
				// other modes are kept.
				if (element.valueOf("@mode").equals("normalFlow"))
					element.addAttribute("mode", "completeActivity");
				else if (element.valueOf("@mode").equals("cancelActivity"))
					element.addAttribute("mode", "leaveActivity");
			} else if (element.getName().equals("ProcessDiagramUnit")) {
				String unitId = element.valueOf("@id");
				// The diagram unit's grandparent is taken as its page. Every layout:Unit there
				// that refers to this unit's id and has no unit layout gets "BPM/Default".
				Element page = element.getParent().getParent();
				Iterator<?> layoutUnitIterator = page.selectNodes(".//*[name()='layout:Unit' and @unitId='" + unitId + "']").iterator();
				while (layoutUnitIterator.hasNext()) {
					Element layoutUnit = (Element) layoutUnitIterator.next();
					if (StringUtils.isBlank(
							layoutUnit.attributeValue(
							QName.get("layout:unitLayout", "http://www.cyderex.com/2006/WebML/Layout"))))
						layoutUnit.addAttribute(QName.get("layout:unitLayout", "http://www.cyderex.com/2006/WebML/Layout"), "BPM/Default");
				}
			} else {
				// Recursion stops at ProcessUnit and ProcessDiagramUnit elements; only other
				// elements have their children visited.
				Iterator<?> childIterator = element.elementIterator();
				while (childIterator.hasNext())
					fixUnits((Element) childIterator.next());
			}
		}
	}
	
	/**
	 * Moves deployment data out of the model: it optionally exports deploy launch configurations,
	 * drops the deployment elements and moves the current running profile onto the root.
	 */
	private static class Converter_4_2_0 extends WebMLSubModelConverter {
		public static final String VERSION = "4.2.0";
		
		private Converter_4_2_0() {
			super(VERSION);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			// Every failure, including a failed export, is only logged, so this step never stops
			// the conversion chain.
			try {
				// Export runs only when the deploy plugin is available and the project has the
				// wrprojectnature nature.
				if (WebProjectClipboardHandler.DEPLOY_PLUGIN_ENABLED && ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature"))
					exportDeploys(project);
			
				Set<Element> elementsToRemove = Sets.newHashSet();
				String runningProfile = null;
				for (Object child : doc.getRootElement().elements()) {
					if (child instanceof Element) {
						Element elem = (Element) child;
						final String tag = elem.getQualifiedName();
						if ("DeploymentConfiguration".equals(tag)
							|| "DeploymentPlan".equals(tag)) {
								// Matches are collected first and removed after the loop, so the
								// child list being iterated is not changed during iteration.
								elementsToRemove.add(elem);
						} else if ("RunningProfiles".equals(tag)) {
							runningProfile = elem.attributeValue("current");
							// Passing null to addAttribute makes dom4j remove the attribute, so
							// "current" leaves RunningProfiles once its value is saved.
							elem.addAttribute("current", null);
						}
					}
				}
				if (!Strings.isNullOrEmpty(runningProfile))
					doc.getRootElement().addAttribute("runningProfile", runningProfile);

				for (Element elem : elementsToRemove)
					doc.getRootElement().remove(elem);
			} catch (Throwable exc) {
				Logs.logError(exc,
						exc.getLocalizedMessage(),
						WRCorePlugin.getDefault().getBundle());
			}
		}

		/**
		 * The deploy UI class is reached by reflection, so this step needs no compile-time
		 * dependency on it. The static method receives the project and "OVERWRITE", and any
		 * reflection failure propagates to the caller's catch.
		 */
		private static void exportDeploys(IProject project) throws Throwable {
			Method exportDeployLaunchConfigurationsMethod = WebProjectClipboardHandler.DEPLOY_UI_PLUGIN_CLASS
					.getMethod("exportDeployLaunchConfigurations",
							IProject.class, String.class
					);
			exportDeployLaunchConfigurationsMethod.invoke(null, project, "OVERWRITE");
		}
	}
	/**
	 * Writes ReferencedProject entries for projects that were formerly picked up implicitly, when
	 * the root has enableProjectDependencies="true".
	 */
	private static class Converter_4_2_1 extends WebMLSubModelConverter {
		public static final String VERSION = "4.2.1";
		
		private Converter_4_2_1() {
			super(VERSION);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			try {
				Element rootElement = doc.getRootElement();
				
				// Referenced projects are migrated only when dependencies are enabled, and only
				// for CydeRex or enterprise projects.
				if ("true".equals(rootElement.attributeValue("enableProjectDependencies"))) { 
					if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature") ||
						ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
						// Names already declared are gathered first so that no project is listed
						// twice; retrieveReferencedProjectByOldSystem also adds to this set.
						Set<String> alreadyExistingRefPrjNames = Sets.newHashSet();
						for(Object obj : rootElement.elements()) {
							Element child = (Element) obj;
							final String tag = child.getQualifiedName();
							if("ReferencedProject".equals(tag))
								alreadyExistingRefPrjNames.add(child.attributeValue("name", ""));
						}

						boolean isBPMBased = "true".equals(
								rootElement.attributeValue(
										QName.get("bpm:bpmBased", "http://www.cyderex.com/2009/WebML/BPM")
								)
						);
						
						// Non-BPM models pass NO_BPM_PROJECTS_VALIDATOR so that BPM projects are
						// not added; BPM-based models pass null and accept every name.
						Map<String, String> map = retrieveReferencedProjectByOldSystem(project, 
																					   alreadyExistingRefPrjNames,
																					   isBPMBased ? null : NO_BPM_PROJECTS_VALIDATOR
						                                                               );
						
						for (Map.Entry<String, String> entry : map.entrySet()) {
							String name = entry.getKey();
							String natureId = entry.getValue();
							{
								addReferencedProject(name, natureId, rootElement, "ReferencedProject");
								alreadyExistingRefPrjNames.add(name);
							}
						}
						
						// BPM-based models also get the required BPM style and unit projects when
						// they are still missing, with fixed nature ids.
						if(isBPMBased) {
							Set<String> missingStyleProjectNames = Sets.newHashSet(REQUIRED_BPM_STYLE_PROJECTS);
							Set<String> missingUnitsProjectNames = Sets.newHashSet(REQUIRED_BPM_UNITS_PROJECTS);
							missingStyleProjectNames.removeAll(alreadyExistingRefPrjNames);
							missingUnitsProjectNames.removeAll(alreadyExistingRefPrjNames);

							for (String missingProjectName : missingStyleProjectNames) {
								addReferencedProject(missingProjectName, "com.cyderex.ide.styles.wrstylenature", rootElement, "ReferencedProject");
								alreadyExistingRefPrjNames.add(missingProjectName);
							}

							for (String missingProjectName : missingUnitsProjectNames) {
								addReferencedProject(missingProjectName, "com.cyderex.ide.units.wrunitsnature", rootElement, "ReferencedProject");
								alreadyExistingRefPrjNames.add(missingProjectName);
							}
						}
					}
				} else
					rootElement.attributeValue("enableProjectDependencies", null);
			} catch (Throwable exc) {
				Logs.logError(exc,
						exc.getLocalizedMessage(),
						WRCorePlugin.getDefault().getBundle());
			}
		}

		/**
		 * Appends a new element named by tag to the root; the natureId attribute is written only
		 * when it is non-empty.
		 */
		private static void addReferencedProject(String name, String natureId, Element rootElement, String tag) {
			Element referencedProject = MFFactory.DOC_FACTORY.createElement(tag);
			referencedProject.addAttribute("name"	 , name);
			if (!Strings.isNullOrEmpty(natureId))
				referencedProject.addAttribute("natureId", natureId);
			rootElement.add(referencedProject);
		}
		
	}
	/**
	 * Builds a name-to-nature map from three sources in order: the Eclipse project's referenced
	 * projects, then non-workspace unit projects of each component type, then non-workspace style
	 * projects. Each name is added to alreadyExistingRefPrjNames even when the validator rejects
	 * it, so a rejected or earlier name is never picked up from a later source.
	 */
	static final Map<String, String> retrieveReferencedProjectByOldSystem(IProject project, 
																		  Set<String> alreadyExistingRefPrjNames, 
																		  Predicate<String> projectNameValidator) 
			throws CoreException {
		Map<String, String> map = Maps.newHashMap();
		for(IProject prj : project.getReferencedProjects()) {
			String name = prj.getName();

			if(!alreadyExistingRefPrjNames.contains(name)) {
				// For Eclipse references the nature value comes from getGenericWRNature and may be
				// empty; addReferencedProject then omits natureId.
				String natureId = CydeRexNatures.getGenericWRNature(prj);
				if (null == projectNameValidator || projectNameValidator.apply(name)) {
					map.put(name, natureId);
				}
				alreadyExistingRefPrjNames.add(name);
			}
		}
		
		for (ComponentsProjectType type : ComponentsProjectType.values()) {
			for (IUnitProject prj : UnitsPlugin.getUnitModel(type)
											   .getUnitProjects(null)) {
				// Workspace and implicit plugin projects are skipped; only the remaining,
				// externally installed ones become explicit references.
				if(prj.isWorkspaceProject() || prj.isImplicitPluginProject())
					continue;
				String name = prj.getInternalName();
				if(!alreadyExistingRefPrjNames.contains(name)) {
					if (projectNameValidator == null || projectNameValidator.apply(name))
						map.put(name, type.projectNatureId);
					alreadyExistingRefPrjNames.add(name);
				}
			}
		}

		for(IStyleProject prj : StylesPlugin.getAllStyleProjects()) {
			if(prj.isWorkspaceProject() || prj.isImplicitPluginProject())
				continue;
			String name = prj.getName();
			if(!alreadyExistingRefPrjNames.contains(name)) {
				if (projectNameValidator == null || projectNameValidator.apply(name))
					map.put(name, prj.getNatureId());
				alreadyExistingRefPrjNames.add(name);
			}
		}
		

		return map;
	}
	
	/**
	 * Renames the admin password attribute, then moves web-service parameter types onto xsdType
	 * and turns xmlSchema file paths into shared XsdProvider and XsdResource elements.
	 */
	private static class Converter_4_2_2 extends WebMLSubModelConverter {
		public static final String VERSION = "4.2.2";
		
		private Converter_4_2_2() {
			super(VERSION);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			Element root = doc.getRootElement();

			Attribute cryptedPassword = root.attribute("cryptedPassword");
			if (cryptedPassword != null) {
				root.addAttribute("adminCryptedPassword", cryptedPassword.getValue());
				cryptedPassword.detach();
			}
			
			List<?> wsParameters = doc.selectNodes(
							  "//SolicitUnit/SolicitParameter|"+
							  "//ResponseUnit/ResponseParameter|" +
							  "//ErrorResponseUnit/ErrorResponseParameter"
			);

			// Without any web-service parameters no provider is created; only the password rename
			// above applies.
			if(wsParameters.isEmpty())
				return;

			// Keyed by schema path, so parameters that name the same file share one XsdResource,
			// and one XsdProvider is created lazily for all of them.
			Map<String, Element> xsdResources = new HashMap<String, Element>();
			Element servDatProviders = (Element) doc.getRootElement().selectSingleNode("ServiceDataProviders");
			Element xsdProvider = null;
			
			for (Iterator<?> parameterIterator = wsParameters.iterator(); parameterIterator.hasNext(); ) {
				Element parameter = (Element) parameterIterator.next();
				
				Attribute typeAttribute = parameter.attribute("type");
				if (typeAttribute != null) {
					parameter.addAttribute("xsdType", typeAttribute.getValue());
					typeAttribute.detach();
				}
				
				Attribute schemaAttribute = parameter.attribute("xmlSchema");

				if (schemaAttribute != null) {
					String path = schemaAttribute.getValue();
					
					schemaAttribute.detach();
					
					Element xsdResource = xsdResources.get(path);
					if (xsdResource == null) {
						if (servDatProviders == null)
							servDatProviders = doc.getRootElement().addElement("ServiceDataProviders");
						if (xsdProvider == null) {
							xsdProvider = servDatProviders.addElement("XsdProvider");
							xsdProvider.addAttribute("id", computeId(servDatProviders, "xsdp"));
							xsdProvider.addAttribute("name", "Web Services XSD Provider");
						}
						// The resource name is the file name without its extension;
						// "schemas/order.xsd" gives "order" and a plain "order" stays "order".
						String name = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(path, "/"), path);
						name = StringUtils.defaultIfEmpty(StringUtils.substringBeforeLast(name, "."), name);
						xsdResource = xsdProvider.addElement("XsdResource");
						// The resource id is the provider id, "#", then a fresh "xsdr" id, for
						// example "xsdp1#xsdr1".
						xsdResource.addAttribute("id", xsdProvider.valueOf("@id") + "#" + computeId(servDatProviders, "xsdr"));
						xsdResource.addAttribute("name", name);
						xsdResource.addAttribute("file", "WebContent/" + path);
						xsdResources.put(path, xsdResource);
					}
					parameter.addAttribute("xsdResource", xsdResource.valueOf("@id"));
					
					String type = parameter.attributeValue("xsdType");
					// A type already in "{namespace}local" form is left as it is; otherwise the
					// schema file is parsed to find the target namespace.
					if (!StringUtils.isBlank(type) && !type.startsWith("{")) {
						InputStream input = null;
						try {
							IFile file = project.getFile("WebContent/" + path);
							if (file.exists()) {
								input = file.getContents();
								SAXReader reader = new SAXReader();
								// Do not resolve external entities
								reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
								reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								Document xsd = reader.read(input);
								String targetNamespace = xsd.getRootElement().valueOf("@targetNamespace");
								if (!StringUtils.isBlank(targetNamespace)) {
									// A bracketed suffix is ignored when matching:
									// "Order[Element]" is looked up as "Order" among top-level
									// schema children, and on a match becomes
									// "{tns}Order[Element]".
									String name = StringUtils.defaultIfEmpty(StringUtils.substringBeforeLast(type, "["), type);
									if(xsd.getRootElement().selectSingleNode("*[@name='" + name + "']") != null)
										parameter.addAttribute("xsdType", "{" + targetNamespace + "}" + type);
								}
							}
						} catch (Exception e) {
							Logs.logError(e,
									"Unable to compute the qualified type name of the parameter " +
											parameter.valueOf("@name") + "[id:" + parameter.valueOf("@id") + "]",
											WRCorePlugin.getDefault().getBundle()
							);
						} finally {
							IOUtils.closeQuietly(input);
						}
					}
				} else if (StringUtils.isBlank(parameter.valueOf("@xsdProvider")) &&
						   StringUtils.isBlank(parameter.valueOf("@xsdResource"))) {
					String type = parameter.attributeValue("xsdType");
					if (!StringUtils.isBlank(type) && !type.startsWith("{"))
						parameter.addAttribute("xsdType", "{http://www.w3.org/2001/XMLSchema}" + type);
				}
			}
		}

	}
	
	/**
	 * Replaces xsdResource references with the id of the resource's provider, on validation rules,
	 * web-service parameters and data-model entities.
	 */
	private static class Converter_4_2_3 extends WebMLSubModelConverter {
		public static final String VERSION = "4.2.3";
		
		private Converter_4_2_3() {
			super(VERSION);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			Element root = doc.getRootElement();
			
			Map<String, String> resToProviderIdMap = new HashMap<String, String>();
						
			for (Iterator<?> resourceIterator = root.selectNodes("ServiceDataProviders/XsdProvider/XsdResource").iterator(); resourceIterator.hasNext(); ) {
				Element xsdRes = (Element) resourceIterator.next();
				resToProviderIdMap.put(xsdRes.valueOf("@id"), xsdRes.getParent().valueOf("@id"));
			}
			
			// A model with no providers of its own falls back to the enterprise project's
			// Model.wr, read through a sibling path and parsed with external entities disabled.
			if (resToProviderIdMap.isEmpty() && !StringUtils.isBlank(root.valueOf("@enterpriseProject"))) {
				IFile file = project.getFile("../" + root.valueOf("@enterpriseProject") + "/Model.wr");
				if (file.exists()) {
					SAXReader reader = new SAXReader();
					// Do not resolve external entities
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Element eRoot = reader.read(file.getLocation().toFile()).getRootElement();
					for (Iterator<?> eResourceIterator = eRoot.selectNodes("ServiceDataProviders/XsdProvider/XsdResource").iterator(); eResourceIterator.hasNext(); ) {
						Element xsdRes = (Element) eResourceIterator.next();
						resToProviderIdMap.put(xsdRes.valueOf("@id"), xsdRes.getParent().valueOf("@id"));
					}
				}
			}
			
			List<Object> elementsToFix = new ArrayList<Object>();
			elementsToFix.addAll(root.selectNodes("//XsdTypeValidationRule"));
			elementsToFix.addAll(root.selectNodes("//SolicitUnit/SolicitParameter"));
			elementsToFix.addAll(root.selectNodes("//ResponseUnit/ResponseParameter"));
			elementsToFix.addAll(root.selectNodes("//ErrorResponseUnit/ErrorResponseParameter"));
			
			for (Iterator<?> elementToFixIterator = elementsToFix.iterator(); elementToFixIterator.hasNext(); ) {
				Element element = (Element) elementToFixIterator.next();
				Attribute xsdRes = element.attribute("xsdResource");
				if (xsdRes != null && !StringUtils.isBlank(xsdRes.getValue())) {
					// An unknown resource id maps to null, which dom4j takes as removal, so the
					// element ends up with neither attribute.
					element.addAttribute("xsdProvider", resToProviderIdMap.get(xsdRes.getValue()));
					xsdRes.detach();
				}
			}
			for (Iterator<?> entityIterator = root.selectNodes("DataModel//Entity").iterator(); entityIterator.hasNext(); ) {
				Element element = (Element) entityIterator.next();
				Attribute xsdRes = element.attribute(
						QName.get("wrxsd:resource", "http://www.cyderex.com/2012/WebML/WRXSD"));
				if (xsdRes != null && !StringUtils.isBlank(xsdRes.getValue())) {
					element.addAttribute(
							QName.get("wrxsd:provider", "http://www.cyderex.com/2012/WebML/WRXSD"), 
							resToProviderIdMap.get(xsdRes.getValue()));
					xsdRes.detach();
				}
			}
		}

	}
	
	/**
	 * Replaces the old Ajax compute flags with computationMode on content units and
	 * UnitComputation children on links, and drops preserveForm where it no longer applies.
	 */
	private static class Converter_4_2_4 extends WebMLSubModelConverter {
		public static final String VERSION = "4.2.4";
		
		private Converter_4_2_4() {
			super(VERSION);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			Element root = doc.getRootElement();
			
			for(Object obj : root.selectNodes("//ContentUnits/*")) {
				Element unit = (Element) obj;
				if("true".equals(unit.attributeValue("ajaxComputeAlways"))) {
					unit.addAttribute("computationMode", ComputationMode.EXECUTE.attributeValue);
				}
				// ajaxComputeAlways is removed from every content unit, including units where it
				// was false.
				unit.addAttribute("ajaxComputeAlways", null);
			}
			
			for (Object obj : root.selectNodes("//*[self::Link or self::OKLink or self::KOLink]")) {
				Element link = (Element) obj;
				
				String ajaxComputedUnits = link.attributeValue("ajaxComputedUnits");
				if(!Strings.isNullOrEmpty(ajaxComputedUnits)) {
					// Only ids of content units on the link target's top-level page are accepted;
					// unknown ids, empty tokens from double spaces, and repeated ids are dropped.
					Set<String> availableUnitIds = getAvailableUnitsForComputation(link);
					Set<String> idRefs = Sets.newHashSet();
					
					for(String idRef : Splitter.on(' ').split(ajaxComputedUnits)) {
						if(!idRefs.contains(idRef) && 
							!Strings.isNullOrEmpty(idRef) &&
							availableUnitIds.contains(idRef)) {
							link.addElement("UnitComputation")
								.addAttribute("unitId", idRef)
								.addAttribute("mode", ComputationMode.EXECUTE.attributeValue);
							idRefs.add(idRef);
						}
					}
				}
				link.addAttribute("ajaxComputedUnits", null);
				// preserveForm="true" is kept only on links whose target is a page, content
				// module, master container or content unit.
				if("true".equals(link.attributeValue("preserveForm")) && !isChainEndingGenericLink(link)) {
					link.addAttribute("preserveForm", null);
				}
			}
		}

	}
	
	/**
	 * True exactly when getTargetChainEndingGenericLink finds a target.
	 */
	private static final boolean isChainEndingGenericLink(Element link) { 
		Element targetElement = getTargetChainEndingGenericLink(link);
		if (targetElement != null)
			return true;
		else return false;
	}
	
	/**
	 * Returns the target element when a non-transport Link, OKLink or KOLink points at a Page,
	 * ContentModule, MasterContainer or a direct child of ContentUnits, and null for every other
	 * case, including a missing "to".
	 */
	private static final Element getTargetChainEndingGenericLink(Element link) { 
		if(link == null)
			return null;
		final String qualifiedName = link.getQualifiedName();
		if (!"Link".equals(qualifiedName)   && 
			!"OKLink".equals(qualifiedName) && 
			!"KOLink".equals(qualifiedName))
			return null;
		if ("transport".equals(link.attributeValue("type")))
			return null;
		final String to = link.attributeValue("to");
		if (StringUtils.isEmpty(to))
			return null;
		Element rootElement = link.getDocument()
				                  .getRootElement();
		if (rootElement == null)
			return null;
		Element targetElement = findLinkTarget(rootElement, to);
		if (targetElement != null) {
			// findLinkTarget returns only an element whose id equals "to", so this check states
			// the lookup's guarantee.
			Preconditions.checkState(to.equals(targetElement.attributeValue("id")));
		}
		
		if (targetElement == null)
			return null;
		final String targetElementQualifiedName = targetElement.getQualifiedName();
		if ("Page".equals(targetElementQualifiedName) ||
			"ContentModule".equals(targetElementQualifiedName) ||
			"MasterContainer".equals(targetElementQualifiedName))
			return targetElement;
		Element parentTargetElement = targetElement.getParent();
		if ("ContentUnits".equals(parentTargetElement.getQualifiedName()))
			return targetElement;
		else return null;
	}
	
	/**
	 * Searches level by level under each element: all direct children are checked for the id
	 * before any child's subtree is searched. Subtrees of DataModel, layout:Grid and
	 * layout:CustomLocation are never entered, though such an element still matches by its own id.
	 */
	private static Element findLinkTarget(Element element, String idValue) {
		if(element == null)
			return null;
		
		Collection<Element> children = Lists.newArrayList();
		for (Object obj : element.elements()) {
			if (!(obj instanceof Element))
				continue;
			final Element child = (Element) obj;
			if(idValue.equals(child.attributeValue("id")))
				return child;
			
			final String tag = child.getQualifiedName();
			if (!"DataModel".equals(tag) &&
				!"layout:Grid".equals(tag) &&
				!"layout:CustomLocation".equals(tag))
			children.add(child);
		}
		
		for (Element child : children) {
			Element e = findLinkTarget(child, idValue);
			if(e != null)
				return e;
		}
		
		return null;
	}
	
	/**
	 * Walks up from the link target to its top-level page and returns the ids of all content units
	 * below it; a target that is not found, or has no such ancestor, gives an empty set.
	 */
	private static final Set<String> getAvailableUnitsForComputation(Element link) {
		Element linkTargetElement = getTargetChainEndingGenericLink(link);
		if (linkTargetElement == null)
			return Collections.emptySet();
		
		Element topLevelPage = null;
		for(Element parent = linkTargetElement; parent != null; parent = parent.getParent()) {
			final String parentTag = parent.getQualifiedName();
			// A Page counts as top-level only when its parent is a SiteView, Area or HybridModule;
			// nested pages are passed over on the way up.
			if("Page".equals(parentTag)) {
				Element parent2 = parent.getParent();
				if(parent2 == null)
					break;
				final String parentTag2 = parent2.getQualifiedName();
				if("SiteView".equals(parentTag2) || "Area".equals(parentTag2) || "HybridModule".equals(parentTag2)) {
					topLevelPage = parent;
					break;
				}
			} else if("ContentModule".equals(parentTag) || "MasterContainer".equals(parentTag)) {
				topLevelPage = parent;
				break;
			}
		}
		
		if(topLevelPage == null)
			return Collections.emptySet();
		
		Set<String> ids = new HashSet<String>();
		for (Object obj : topLevelPage.selectNodes(".//ContentUnits/*")) {
			ids.add(((Element) obj).valueOf("@id"));
		}
		// Units without an id contribute "" through valueOf, which is removed here.
		ids.remove("");
		return ids;
	}
	
	/**
	 * Moves the old container-based layout to the grid system: marked containers are wrapped in a
	 * one-row, one-cell grid, then single-cell grids are widened and orphan cell spans cleared.
	 */
	private static class Converter_4_2_5 extends WebMLSubModelConverter {
		private final static boolean DEBUG = "".equals("x");
		private static Map<Class<? extends IMFElement>, IMFClipboardHandler> WEBML_CLIPBOARD_HANDLERS = null;
		/**
		 * Fetches the clipboard handlers from the registry on first use and caches them in a
		 * static field for later calls.
		 */
		public static Map<Class<? extends IMFElement>, IMFClipboardHandler> getWEBML_CLIPBOARD_HANDLERS() {
			if(WEBML_CLIPBOARD_HANDLERS == null)
				WEBML_CLIPBOARD_HANDLERS = MFRegistry.getClipboardHandlers("webml"); 
			return Preconditions.checkNotNull(WEBML_CLIPBOARD_HANDLERS);
		}
		public static final String	VERSION	= "4.2.5";
		/**
		 * Set on each converted container to prevent it from being converted twice during process,
		 * then removed from the document at the end of doSubConvert.
		 */
		private static final String CONVERTED_ATTRIBUTE_FLAG = "Converted4.2.5";
		/**
		 * Refilled on each run from the cell clipboard handler; only attributes named here are
		 * copied onto new cells.
		 */
		private static Set<String> CELL_ATTRIBUTE_NAMES;

		private Converter_4_2_5() {
			super(VERSION);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			{
				AbstractMFClipboardHandler cellClipboardHandler = (AbstractMFClipboardHandler) getWEBML_CLIPBOARD_HANDLERS().get(ICell.class);
				CELL_ATTRIBUTE_NAMES = Collections.unmodifiableSet(cellClipboardHandler.getAttributeNamesToCopy());
			}
			Element root = doc.getRootElement();
			Element webModelNode = (Element) root.selectSingleNode("WebModel");
			// A WebModel without a layout manager gets "standard"; for a new project, marked by
			// wrTempNewProject="true" on the root, that attribute is instead removed from the
			// WebModel node and no manager is set.
			if (webModelNode != null 
				&& Strings.isNullOrEmpty(webModelNode.attributeValue(QName.get("layout:layoutManager", "http://www.cyderex.com/2006/WebML/Layout")))) {
				if ("true".equals(root.attributeValue("wrTempNewProject")))
					webModelNode.addAttribute("wrTempNewProject", null);
				else
					webModelNode.addAttribute(QName.get("layout:layoutManager", "http://www.cyderex.com/2006/WebML/Layout"), "standard");
			}
			
			if (DEBUG && "".equals("xxxx")) {
				for(Object obj : root.selectNodes("//*")) {
					Element container = (Element) obj;
					final String tag = container.getQualifiedName();
					if ("layout:CustomLocation".equals(tag)) {
						String parentId = container.getParent()
								                  .valueOf("@id");
						String name = container.valueOf("@name");
						System.out.println("CL: " + project + " "+ parentId + " " + name);
					}
				}
			}
			
			// Must run before the flag cleanup and grid fixes below, because it creates the grids
			// they inspect.
			process(root, project);
			{
				for(Object obj : root.selectNodes("//*[string(@"+CONVERTED_ATTRIBUTE_FLAG+") = 'true']")) {
					Element element = (Element) obj;
					element.addAttribute(CONVERTED_ATTRIBUTE_FLAG, null);
				}
			}
			
			// A grid with exactly one row holding one cell of span 1x1 is widened: with a required
			// count of c, the cell gets colspan c and c-1 new empty cells are inserted right after
			// it.
			final int columnRequired = GridSystem.ColumnCount.DEFAULT.count;  
			// Fix grid
			for(Object obj : root.selectNodes("//*[string(@containerType) = 'grid']")) {
				try { 
					Element subGrid = (Element) obj;
					if (subGrid == null)
						continue;
					List<?> rows = subGrid.elements(QName.get("layout:Row", "http://www.cyderex.com/2006/WebML/Layout"));
					// Grids with more than one row or cell, or with explicit spans, are left
					// unchanged.
					if (rows.size() != 1)
						continue;
					Element row = (Element) rows.get(0);
					List<?> cells = row.elements(QName.get("layout:Cell", "http://www.cyderex.com/2006/WebML/Layout"));
					if (cells.size() != 1)
						continue;
					Element cell = (Element) cells.get(0);
					String rowspan = cell.attributeValue("rowspan", "1");
					String colspan = cell.attributeValue("colspan", "1");
					
					if ("1".equals(rowspan) && "1".equals(colspan)) {
						int currentColSpan;
						try {
							currentColSpan = Integer.parseInt(colspan);
						} catch (Throwable e) {
							continue;
						}
						int missingCells = columnRequired - currentColSpan;
						if (missingCells > 0) {
							cell.addAttribute("colspan", Integer.toString(columnRequired));
							List list = row.content();
							// indexOf works on the row's full content list, so text nodes are
							// counted and the new cells land right after the original cell.
							int index = list.indexOf(cell) + 1;
							Preconditions.checkState(index > 0);
							
							for (int cnt = 0; cnt < missingCells; ++cnt) {
								Element newCell = MFFactory.DOC_FACTORY.createElement(QName.get("layout:Cell", "http://www.cyderex.com/2006/WebML/Layout"));
								list.add(index, newCell);
							}
							
							if(DEBUG)
								System.out.println(subGrid.asXML());
						}
					}
				} catch (Throwable e) {
					Logs.logError(e, "Error converting project " + project,
							WRCorePlugin.getDefault().getBundle()
					);
				}
			}
			// fix orphan cells
			for(Object obj : Lists.newArrayList(root.selectNodes("//*"))) {
				try { 
					Element elem = (Element) obj;
					if("layout:Cell".equals(elem.getQualifiedName())) {
						Element subGrid = elem.getParent()
								              .getParent();
						if (!"cell".equals(subGrid.attributeValue("containerType")))
							continue;
						elem.addAttribute("rowspan", null);
						elem.addAttribute("colspan", null);
					}
				} catch (Throwable e) {
					Logs.logError(e, "Error converting project " + project,
							WRCorePlugin.getDefault().getBundle()
					);
				}
			}
		}
		
		/**
		 * Visits the tree depth-first and converts each element whose current layout system is
		 * "grid", skipping MasterPage elements themselves though their children are still visited.
		 * Children are copied before iterating because convertContainer moves them.
		 */
		private static void process(Element element, IProject project) {
			if(element == null)
				return;
			
			String tag = element.getQualifiedName();
			if(!"MasterPage".equals(tag)) {
				boolean isGrid = "grid".equals(LayoutSystemManager.doReadCurrentLayoutSystemName(element));
				if(isGrid)
					convertContainer(element, project);
			}
			for (Object child : Lists.newArrayList(element.elements())) {
				if(child instanceof Element)
					process((Element) child, project);
			}
		}
		
		@SuppressWarnings("unchecked")
		private static boolean convertContainer(Element container, IProject project) {
			String tag = container.getQualifiedName();
			final boolean isCustomLocation = "layout:CustomLocation".equals(tag);
			final boolean isCell = "layout:Cell".equals(tag);
			final boolean isPage = "ContentModule".equals(tag) || "Page".equals(tag) || "layout:SubPage".equals(tag);
			if(!isCustomLocation && !isCell && !isPage)
				return false;
			
			Element subGrid = container.element(QName.get("layout:Grid", "http://www.cyderex.com/2006/WebML/Layout"));
			// A page that already holds a layout:Grid child is accepted as it is; custom
			// locations, cells and pages without a grid must pass isContainer.
			if(subGrid != null && !isCustomLocation && !isCell) {
				if (isPage)
					;
				else {
					Logs.logError("Invalid container for project " + project
							+ " :\n" + container.asXML(),
							WRCorePlugin.getDefault().getBundle()
					);
					return false;
				}
			} else if(!isContainer(container))
				return false;
			
			if("true".equals(container.attributeValue(CONVERTED_ATTRIBUTE_FLAG)))
				return false;
			// The flag is set before any restructuring, so a recursive call on a nested cell
			// cannot convert this container again.
			container.addAttribute(CONVERTED_ATTRIBUTE_FLAG, "true");
			
			if(subGrid != null) {
				if(!Strings.isNullOrEmpty(subGrid.attributeValue("containerType")))
					return false;
				// An existing page grid is just marked as a "grid" container; the wrapping below
				// runs only when there is no grid or the element is a custom location.
				subGrid.addAttribute("containerType", "grid");
			}
			
			if(subGrid == null || isCustomLocation) {
				List<Element> singleContainerCells; 
				List<Element> fullWidthCells;
				if(isCustomLocation) {
					// For custom locations the existing grid is analyzed first: a single
					// full-width container cell is preferred, and full-width cells are looked at
					// only when that search returns null.
					singleContainerCells = findSingleContainerCell(subGrid);
					fullWidthCells = singleContainerCells != null ? null : findFullWidthCells(subGrid);
				} else {
					singleContainerCells = fullWidthCells = null;
				}
				
				// Create new grid
				Element newGrid = MFFactory.DOC_FACTORY.createElement(QName.get("layout:Grid", "http://www.cyderex.com/2006/WebML/Layout"));
				newGrid.addAttribute("containerType"	, "cell");
				Element newRow = MFFactory.DOC_FACTORY.createElement(QName.get("layout:Row", "http://www.cyderex.com/2006/WebML/Layout"));
				newGrid.add(newRow);
				Element newCoreCell = MFFactory.DOC_FACTORY.createElement(QName.get("layout:Cell", "http://www.cyderex.com/2006/WebML/Layout"));
				newCoreCell.addAttribute(CONVERTED_ATTRIBUTE_FLAG	, "true");
				newRow.add(newCoreCell);
				
				// Copy/move attributes and elements to the new grid structure
				for (Object attrObj : Lists.newArrayList(container.attributes())) {
					Attribute attr = (Attribute) attrObj;
					final QName attrQName = attr.getQName();
					final String attrName = attrQName.getQualifiedName();
					
					// Identity, span and layout-manager attributes stay on the container; every
					// other non-empty attribute moves to the new cell if cells support it and is
					// otherwise logged as a warning. All of them are then removed from the
					// container.
					if("rowspan".equals(attrName) ||
						"colspan".equals(attrName) ||
						"isContainer".equals(attrName) ||
						"id".equals(attrName) ||
						"name".equals(attrName) ||
						"layout:layoutManager".equals(attrName) ||
						CONVERTED_ATTRIBUTE_FLAG.equals(attrName)) 
						continue;
					
					
					final String value = attr.getValue();
					if (!Strings.isNullOrEmpty(value)) {
						if (CELL_ATTRIBUTE_NAMES.contains(attrName))
							newCoreCell.addAttribute(attrQName, value);
						else {
							Logs.logWarning("Cannot copy attribute "+attrName + "=" + value +" from:\n" + container,
									WRCorePlugin.getDefault().getBundle()
							);
						}
					}
					container.addAttribute(attrQName, null);
				}
				
				// Move children in the new grid
				for (Object childObj : Lists.newArrayList(container.elements())) {
					Element child = (Element) childObj;
					
					container.remove(child);
					
					// The custom location's old grid is removed but not moved into the new cell
					// here; it is merged or re-added further down.
					if(isCustomLocation && subGrid == child)
						continue;
					
					newCoreCell.add(child);
				}

				// Fill new grid
				container.add(newGrid);
				
				// if ok keep grid reference
				boolean done = false;
				if(isCustomLocation) {
					String parentId = container.getParent()
							                  .valueOf("@id");
					String name = container.valueOf("@name");
					// An empty list means every old cell was empty, so nothing needs moving and
					// the conversion still counts as done.
					if(singleContainerCells != null) {
						if (DEBUG)
							System.out.println("T1: " + project + " "+ parentId + " " + name);
						
						done = true;
						if(!singleContainerCells.isEmpty()) {
							if(singleContainerCells.size() != 1) {
								Logs.logError("Wrong conversione of " + project + " "+ parentId+" "+name,
										WRCorePlugin.getDefault().getBundle()
								);
							}
							
							// Only the first container cell's non-layout attributes and child
							// elements are merged into the core cell; a second one is only logged.
							Element srcCell = singleContainerCells.iterator()
									                .next();
							for (Object attrObj : Lists.newArrayList(srcCell.attributes())) {
								Attribute attr = (Attribute) attrObj;
								final QName attrQName = attr.getQName();
								final String attrName = attrQName.getQualifiedName();
								
								if("rowspan".equals(attrName) ||
									"colspan".equals(attrName) ||
									"isContainer".equals(attrName) ||
									"id".equals(attrName) ||
									"name".equals(attrName) ||
									"layout:layoutManager".equals(attrName) ||
									CONVERTED_ATTRIBUTE_FLAG.equals(attrName)) 
									continue;

								final String value = attr.getValue();
								if (!Strings.isNullOrEmpty(value)) {
									if (CELL_ATTRIBUTE_NAMES.contains(attrName))
										newCoreCell.addAttribute(attrQName, value);
									else {
										Logs.logWarning("Cannot copy attribute "+attrName + "=" + value +" from:\n" + srcCell,
												WRCorePlugin.getDefault().getBundle()
										);
									}
								}
							}
							
							for(Object child : srcCell.selectNodes("*")) {
								if(child instanceof Element) {
									Element elemToMove = (Element) child;
									elemToMove.getParent()
											  .remove(elemToMove);
									newCoreCell.add(elemToMove);
								}
							}
						}
					} else if(fullWidthCells != null) {
						if (DEBUG)
							System.out.println("T2: " + project + " "+ parentId + " " + name);
						
						// Container cells are converted first, then their grid is moved; plain
						// cells move their first layout-placed element. Once done is set, each
						// later cell's loop ends after its first child.
						for(Element srcCell : fullWidthCells) {
							boolean srcCellIsContainer = isContainer(srcCell);
							if(srcCellIsContainer) {
								convertContainer(srcCell, project);
							}
							for(Object child : Lists.newArrayList(srcCell.elements())) {
								if(!(child instanceof Element))
									continue;
								Element elemToMove = (Element) child;
								String elemToMoveTag = elemToMove.getQualifiedName();
								if(srcCellIsContainer) {
									if ("layout:Grid".equals(elemToMoveTag)) {
										done = true;
										elemToMove.getParent()
												  .remove(elemToMove);
										newCoreCell.add(elemToMove);
									}
								} else {
									if(isLayoutPlacedElement(elemToMove)) {
										done = true;
										elemToMove.getParent()
												  .remove(elemToMove);
										newCoreCell.add(elemToMove);
									}
								}

								if(done)
									break;
							}
						}
					}
					if (!done)
						Logs.logWarning(
								project
										+ ": I cannot convert wery well the following container:\n"
										+ container.asXML(),
								WRCorePlugin.getDefault().getBundle()
						);
				}
				// When nothing could be merged, the original grid is kept inside the new cell, so
				// no layout content is lost.
				if(!done && subGrid != null) {
					newCoreCell.add(subGrid);
				}
			}
			
			// remove attributes 
			container.addAttribute("isContainer", null);
			// isContainer is removed from all converted elements; pages keep their layout manager
			// and other containers lose it.
			if (!isPage)
				container.addAttribute(QName.get("layout:layoutManager", "http://www.cyderex.com/2006/WebML/Layout"), null);
			return true;
		}
		
		/**
		 * An element counts as a container when it is flagged isContainer="true", holds a
		 * layout:Grid, or has more than one layout-placed child element.
		 */
		private static boolean isContainer(Element container) {
			if("true".equals(container.attributeValue("isContainer")))
				return true;
			
			Element subGrid = container.element(QName.get("layout:Grid", "http://www.cyderex.com/2006/WebML/Layout"));
			if (subGrid != null)
				return true;
			
			Set<Element> layoutPlacedElements = Sets.newHashSet();
			for(Object child : container.selectNodes("*")) {
				if(child instanceof Element) {
					Element e = (Element) child;
					if(isLayoutPlacedElement(e))
						layoutPlacedElements.add(e);
				}
			}
			if(layoutPlacedElements.size() > 1)
				return true;
			
			return false;
		}

		/**
		 * Returns every non-empty cell of the grid's rows, or null as soon as a non-empty cell
		 * lacks colspan="12"; a grid with only empty cells gives an empty list.
		 */
		private static List<Element> findFullWidthCells(Element subGrid) {
			if(subGrid == null)
				return null;
			List<Element> containerCells = Lists.newArrayList();
			for(Object rowObj : subGrid.selectNodes("*")) {
				if(!(rowObj instanceof Element))
					continue;
				Element row = (Element) rowObj;
				if("layout:Row".equals(row.getQualifiedName())) {
					for(Object cellObj : row.selectNodes("*")) {
						if(!(cellObj instanceof Element))
							continue;
						Element cell = (Element) cellObj;
						if("layout:Cell".equals(cell.getQualifiedName()) &&
								!isEmpty(cell)) {
							if(!"12".equals(cell.attributeValue("colspan")))
								return null;
							containerCells.add(cell);
						}
					}
				}
			}
			return containerCells;
		}

		/**
		 * Returns a list with the one non-empty cell when it is flagged isContainer="true" with
		 * colspan="12", an empty list when every cell is empty, and null in all other cases,
		 * including a second non-empty cell.
		 */
		private static List<Element> findSingleContainerCell(Element subGrid) {
			if(subGrid == null)
				return null;
			List<Element> containerCells = Lists.newArrayList();
			
			List<Element> cells = Lists.newArrayList();
			for(Object rowObj : subGrid.selectNodes("*")) {
				if(!(rowObj instanceof Element))
					continue;
				Element row = (Element) rowObj;
				if("layout:Row".equals(row.getQualifiedName())) {
					for(Object cellObj : row.selectNodes("*")) {
						if(!(cellObj instanceof Element))
							continue;
						Element cell = (Element) cellObj;
						if("layout:Cell".equals(cell.getQualifiedName()))
							cells.add(cell);
					}
				}
			}
			boolean foundNotEmptyCell = false;
			for (Element cell : cells) {
				if(isEmpty(cell))
					continue;
				if(foundNotEmptyCell)
					return null;
				if(!"true".equals(cell.attributeValue("isContainer")))
					return null;
				if(!"12".equals(cell.attributeValue("colspan")))
					return null;
				containerCells.add(cell);
				foundNotEmptyCell = true;
			}
			return containerCells;
		}
		
		/**
		 * A cell counts as empty when it has no layout-placed child element, even if it holds
		 * other children.
		 */
		private static boolean isEmpty(Element cell) {
			for(Object child : cell.selectNodes("*")) {
				if(!(child instanceof Element))
					continue;
				final Element e = (Element) child;
				if(isLayoutPlacedElement(e))
					return false;
			}
			return true;
		}
		
		private static boolean isLayoutPlacedElement(Element e) {
			final String tag = e.getQualifiedName();
			if("layout:Unit".equals(tag))
				return true;
			if("layout:Attribute".equals(tag))
				return true;
			if("layout:Field".equals(tag))
				return true;
			if ("layout:Link".equals(tag))
				return true;
			if ("layout:Grid".equals(tag))
				return true;
			if ("layout:SubPage".equals(tag))
				return true;
			return false;
		}
		
	}
	
	/**
	 * Moves open-window settings from links that open a window onto the result links that actually
	 * reach a page, and renames or drops outdated window attributes.
	 */
	private static class Converter_4_2_6 extends WebMLSubModelConverter {
		public static final String VERSION = "4.2.6";
		
		private Converter_4_2_6() {
			super(VERSION);
		}

		/**
		 * ajaxOpenWindow itself is in this set, so moving or clearing the properties also moves or
		 * clears the open-window flag.
		 */
		private static final Set<String> OPEN_WINDOW_PROPERTIES = new HashSet<String>();
		static {
			OPEN_WINDOW_PROPERTIES.add("ajaxOpenWindow");
			OPEN_WINDOW_PROPERTIES.add("ajaxCloseWindow");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowUseTitle");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowTitle");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowWidth");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowHeight");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowResizable");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowAutoResizing");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowClosable");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowMaximizable");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowMinimizable");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowDraggable");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowModal");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowClassName");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowShowEffect");
			OPEN_WINDOW_PROPERTIES.add("ajaxWindowHideEffect");
		}
		
		/**
		 * ajaxCloseWindow is renamed to ajaxReplaceWindow both when it is moved and when it stays
		 * on the link.
		 */
		private static final Map<String, String> ATTR_NAME_CONVERSION_MAP = new HashMap<String, String>();
		static {
			ATTR_NAME_CONVERSION_MAP.put("ajaxCloseWindow", "ajaxReplaceWindow");
			ATTR_NAME_CONVERSION_MAP.put("ajaxShowWindowBeforeRequest", "ajaxOpenWaitingDialog");
		}
		
		private static final Set<String> OBSOLETE_WINDOW_PROPERTIES = new HashSet<String>();
		static {
			OBSOLETE_WINDOW_PROPERTIES.add("ajaxWindowUseLinkAsTitle");
		}
		
		private static final Set<String> TOPLEVEL_PAGE_CONTAINERS_NAMES = new HashSet<String>();
		static {
			TOPLEVEL_PAGE_CONTAINERS_NAMES.add("Area");
			TOPLEVEL_PAGE_CONTAINERS_NAMES.add("SiteView");
			TOPLEVEL_PAGE_CONTAINERS_NAMES.add("HybridModule");
		}
		
		@Override
		public void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			Map<String, Element> elementsById = new HashMap<String, Element>();
			fillElementsById(doc.getRootElement(), elementsById);

			for (Object obj : doc.selectNodes("//Link[@ajaxOpenWindow='true']")) {
				Element link = (Element) obj;
				Element targetElement = elementsById.get(link.valueOf("@to"));
				// A link that already targets a page keeps its properties; otherwise Ajax-enabled
				// links move them to result links and all other links just lose them.
				if (!isTargetPage(targetElement, elementsById)) {
					if ("true".equals(link.valueOf("@ajaxEnabled"))) {
						moveOpenWindowProperties(link, elementsById);
					} else {
						clearOpenWindowProperties(link);
					}
				}
				convertAttributeNames(link);
				removeObsoleteAttributes(link);
			}
		}

		private void convertAttributeNames(Element link) {
			for (Map.Entry<String, String> entry : ATTR_NAME_CONVERSION_MAP.entrySet()) {
				Attribute attribute = link.attribute(entry.getKey());
				if (attribute != null) {
					link.addAttribute(entry.getValue(), attribute.getValue());
					attribute.detach();
				}
			}
		}

		private void removeObsoleteAttributes(Element link) {
			for (String attributeName : OBSOLETE_WINDOW_PROPERTIES) {
				Attribute attribute = link.attribute(attributeName);
				if (attribute != null) {
					attribute.detach();
				}
			}
		}
		
		/**
		 * Maps non-blank ids to elements in depth-first document order, excluding the root; for a
		 * repeated id, the element visited last wins.
		 */
		public void fillElementsById(Element parent, Map<String, Element> elementsById) {
			Iterator<?> childIterator = parent.elementIterator();
			while (childIterator.hasNext()) {
				Element child = (Element) childIterator.next();
				String id = child.attributeValue("id");
				if (!StringUtils.isBlank(id))
					elementsById.put(id, child);
				fillElementsById(child, elementsById);
			}
		}
		
		/**
		 * Copies each window property onto every collected result link whose target page differs
		 * from the source link's top-level page, then clears the properties from the source link.
		 */
		private void moveOpenWindowProperties(Element link, Map<String, Element> elementsById) {
			Element sourcePage = getAncestorTopLevelPage(link);
			Set<Element> links = collectResultLinks(link, elementsById);
			for (Element resultLink : links) {
				Element resultLinkTargetPage = getAncestorTopLevelPage(elementsById.get(resultLink.valueOf("@to")));
				// A result link that returns to the same top-level page the source link came from
				// gets no window properties.
				if (sourcePage != null && sourcePage == resultLinkTargetPage)
					continue;
				for (String attrName : OPEN_WINDOW_PROPERTIES) {
					Attribute attribute = link.attribute(attrName);
					if (attribute != null) {
						String name = StringUtils.defaultIfEmpty(ATTR_NAME_CONVERSION_MAP.get(attribute.getName()), attribute.getName());
						resultLink.addAttribute(name, attribute.getValue());
					}
				}
			}
			clearOpenWindowProperties(link);
		}

		private void clearOpenWindowProperties(Element link) {
			for (String attrName : OPEN_WINDOW_PROPERTIES)
				 {
				Attribute attribute = link.attribute(attrName);
				if (attribute != null)
					attribute.detach();
			}
		}

		private Set<Element> collectResultLinks(Element openWindowLink, Map<String, Element> elementsById) {
			Set<Element> result = new HashSet<Element>();
			Element target = elementsById.get(openWindowLink.valueOf("@to"));
			
			Set<Element> visitedElements = Sets.newHashSet();
			findResultLinks(target, result, elementsById, visitedElements);
			return result;
		}

		@SuppressWarnings("unchecked")
		private void findResultLinks(Element source, Set<Element> result, Map<String, Element> elementsById, Set<Element> visitedElements) {
			if(source == null || visitedElements.contains(source))
				return;
			visitedElements.add(source);
			for (Iterator<?> i = source.selectNodes("OKLink|KOLink").iterator(); i.hasNext(); ) {
				Element resultLink = (Element) i.next();
				if(result.contains(resultLink))
					continue;
				
				Element targetElement = elementsById.get(resultLink.valueOf("@to"));
				if (isTargetPage(targetElement, elementsById)) {
					result.add(resultLink);
				} else {
					findResultLinks(targetElement, result, elementsById, visitedElements);
				}
			}
		}

		@SuppressWarnings("unchecked")
		private boolean isTargetPage(Element targetElement, Map<String, Element> elementsById) {
			if (targetElement == null)
				return false;
			if (targetElement.getName().equals("Page")) {
				return true;
			} else if (targetElement.getParent().getName().equals("ContentUnits")) {
				return true;
			} else if (targetElement.getName().equals("MasterPage")) {
				return true;
			} else if (targetElement.getName().equals("ModuleInstanceUnit")) {
				Element module = elementsById.get(targetElement.valueOf("@moduleId"));
				if (module != null && module.getName().equals("HybridModule") && StringUtils.isBlank(module.valueOf("@contentPage")))
					return true;
				else
					return false;
			}
			return false;
		}
		
		/**
		 * Returns the nearest Page directly under an Area, SiteView or HybridModule, or the
		 * nearest ContentModule or MasterPage, or null when no ancestor qualifies.
		 */
		private Element getAncestorTopLevelPage(Element element) {
			if (element != null) {
				Element parent = element.getParent();
				String elementName = element.getName();
				if ("Page".equals(elementName)) {
					if (parent != null && TOPLEVEL_PAGE_CONTAINERS_NAMES.contains(parent.getName()))
						return element;
				} else if ("ContentModule".equals(elementName) || "MasterPage".equals(elementName)) {
					return element;
				}
				return getAncestorTopLevelPage(parent);
			}
			return null;
			
		}
	}
	
	/**
	 * Sets the projectId attribute on each SubProject and removes the old misspelled projetId
	 * attribute.
	 */
	private static class Converter_4_2_7 extends WebMLSubModelConverter {
		public static final String VERSION = "4.2.7";
		
		private Converter_4_2_7() {
			super(VERSION);
		}

		@Override
		public void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			Element root = doc.getRootElement();
			
			for(Object child : root.elements("SubProject")) {
				Element subProjectElement = (Element) child;
			
				try {
					String projectId = subProjectElement.attributeValue("projectId", null);
					if(Strings.isNullOrEmpty(projectId)) { 
						String prjId = subProjectElement.attributeValue("projetId", null);
						// The fallback id is the text after the last Constants.ID_SEPARATOR_PATH
						// in the element's id. It is used when projetId is empty or agrees with
						// it.
						String prjId2 = Strings2.substringAfterLast(
										  subProjectElement.attributeValue("id", ""), 
										  Constants.ID_SEPARATOR_PATH);
						
						if (!Strings.isNullOrEmpty(prjId2) && (Strings.isNullOrEmpty(prjId) || Objects.equal(prjId2, prjId)))
							prjId = prjId2;
						else
							throw new RuntimeException("Invalid ids " + prjId2 + " vs " +prjId  + " for element " + subProjectElement.asXML());
						if(Strings.isNullOrEmpty(prjId))
							throw new RuntimeException("Cannot retrieve project id of " + project + " for element " + subProjectElement.asXML());
						subProjectElement.addAttribute("projectId", prjId);
					}
					subProjectElement.addAttribute("projetId", null);
				
				} catch (Throwable exception) {
					Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
				}
			}
		}
	}
	
	/**
	 * Moves every VRValidationLink out of its VRules element and appends it to the VRules
	 * element's parent. The subclasses below reuse this move at three versions, and after the
	 * first run no link is left under VRules.
	 */
	private static abstract class Converter_VRValidationLink extends WebMLSubModelConverter {

		private Converter_VRValidationLink(String version) {
			super(version);
		}

		@Override
		protected final void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			List<Element> vRulesList = doc.getRootElement().selectNodes("WebModel//VRules");
			for (Element vRules : vRulesList) {
				Element vRulesParent = vRules.getParent();
				for (Iterator<?> validationLinkIterator = vRules.elementIterator("VRValidationLink"); validationLinkIterator.hasNext();) {
					Element validationLink = (Element) validationLinkIterator.next();
					vRulesParent.add(validationLink.detach());
				}
			}
		}

	}

	private static class Converter_4_2_5_1 extends Converter_VRValidationLink {
		public static final String VERSION = "4.2.5.1";
		
		private Converter_4_2_5_1() {
			super(VERSION);
		}
	}

	private static class Converter_4_2_6_1 extends Converter_VRValidationLink {
		public static final String VERSION = "4.2.6.1";
		
		private Converter_4_2_6_1() {
			super(VERSION);
		}

	}

	private static class Converter_4_2_7_1 extends Converter_VRValidationLink {
		public static final String VERSION = "4.2.7.1";
		
		private Converter_4_2_7_1() {
			super(VERSION);
		}
	}
	
	/**
	 * Changes no content; the document is only marked with this version.
	 */
	protected static final class Converter_7_1_0_0 extends WebMLSubModelConverter {
		public static final String VERSION = "7.1.0.0";
		
		private Converter_7_1_0_0() {
			super(VERSION);
		}
		
		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
		}
	}

	/**
	 * Removes ajaxEventAlwaysFire from all field kinds.
	 */
	protected static final class Converter_7_2_0_1 extends WebMLSubModelConverter {
		public static final String VERSION = "7.2.0.1";
		
		private Converter_7_2_0_1() {
			super(VERSION);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			List<Element> fieldsList = doc.getRootElement().selectNodes("//*[self::Field or self::SelectionField or self::MultiSelectionField]");
			for (Element field : fieldsList) {
				Attribute attribute = field.attribute("ajaxEventAlwaysFire");
				if (attribute != null)
					attribute.detach();
			}
		}
	}

	/**
	 * Renames WSDL attributes on web-service providers, turns one-way units into request-response
	 * units, normalizes timeout and placeholder names, and tags XSD element mappings in the data
	 * model.
	 */
	protected static final class Converter_7_2_0_2 extends WebMLSubModelConverter {
		public static final String VERSION = "7.2.0.2";
		
		public Converter_7_2_0_2() {
			super(VERSION);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			for (Iterator<?> providerIterator = doc.getRootElement().selectNodes("ServiceDataProviders/WebServiceProvider").iterator(); providerIterator.hasNext();) {
				Element webServiceProvider = (Element) providerIterator.next();
				Attribute wsdlFile = webServiceProvider.attribute("wsdlFile");
				if (wsdlFile != null) {
					webServiceProvider.addAttribute("file", wsdlFile.getValue());
					wsdlFile.detach();
				}
				Attribute wsdlURL = webServiceProvider.attribute("wsdlURL");
				if (wsdlURL != null) {
					webServiceProvider.addAttribute("uri", wsdlURL.getValue());
					wsdlURL.detach();
				}
				Attribute resourceType = webServiceProvider.attribute("resourceType");
				// Providers without a resourceType default to "WSDL".
				if (resourceType == null)
					webServiceProvider.addAttribute("resourceType", "WSDL");
			}
			
			for (Iterator<?> operationUnitIterator = doc.getRootElement().selectNodes(".//OperationUnits/*").iterator(); operationUnitIterator.hasNext();) {
				Element operationUnit = (Element) operationUnitIterator.next();

				if ("OneWayUnit".equals(operationUnit.getName())) {
					// Runs before the request-response checks below, so a converted one-way unit
					// also gets its timeout renamed.
					replaceOneWayUnitWithRequestResponseUnit(operationUnit);
				}
				
				if ("RequestResponseUnit".equals(operationUnit.getName())) {
					// Both "timeOut" and "Timeout" are mapped to "timeout"; if both are present,
					// the "Timeout" value is written last and wins.
					Attribute timeout = operationUnit.attribute("timeOut");
					if (timeout != null) {
						operationUnit.addAttribute("timeout", timeout.getValue());
						timeout.detach();
					}
				}
				if ("RequestResponseUnit".equals(operationUnit.getName())) {
					Attribute timeout = operationUnit.attribute("Timeout");
					if (timeout != null) {
						operationUnit.addAttribute("timeout", timeout.getValue());
						timeout.detach();
					}
				} else if ("MailUnit".equals(operationUnit.getName())) {
					for (Iterator<?> placeholderIterator = operationUnit.selectNodes("PlaceHolder").iterator(); placeholderIterator.hasNext();)
						((Element) placeholderIterator.next()).setName("Placeholder");
				}
			}
			
			for (Iterator<?> dataModelIterator = doc.getRootElement().selectNodes("DataModel//*").iterator(); dataModelIterator.hasNext();) {
				Element dataModelElement = (Element) dataModelIterator.next();
				if ("Attribute".equals(dataModelElement.getName())) {
					Attribute xsdMappingAttribute = dataModelElement.attribute(QName.get("wrxsd:element", "http://www.cyderex.com/2012/WebML/WRXSD"));
					// A mapping "{tns}Order" becomes "{tns}Order[Element]"; a value that already
					// ends with "]" is left as it is.
					if (xsdMappingAttribute != null && !xsdMappingAttribute.getValue().endsWith("]"))
						xsdMappingAttribute.setValue(xsdMappingAttribute.getValue() + "[Element]");
					
				} else if ("Relationship".equals(dataModelElement.getName())) {
					Attribute xsdMappingAttribute = dataModelElement.attribute(QName.get("wrxsd:element", "http://www.cyderex.com/2012/WebML/WRXSD"));
					if (xsdMappingAttribute != null && !xsdMappingAttribute.getValue().endsWith("]"))
						xsdMappingAttribute.setValue(xsdMappingAttribute.getValue() + "[Element]");
				}
			}
		}

		@SuppressWarnings("unchecked")
		private static void replaceOneWayUnitWithRequestResponseUnit(Element element) {
			element.setName("RequestResponseUnit");
			element.addAttribute("oneWay", "true");

			for (Object obj : element.selectNodes("OneWayParameter"))
				((Element) obj).setName("RequestResponseParameter");
		}
	}

	/**
	 * Normalizes web-service operation units: parameters get minCard and maxCard and qualified
	 * simple types, headers become SoapHeader, and content types get explicit defaults.
	 */
	protected static final class Converter_7_2_0_3 extends WebMLSubModelConverter {
		public static final String VERSION = "7.2.0.3";
		
		public Converter_7_2_0_3() {
			super(VERSION);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			for (Iterator<?> operationUnitIterator = doc.getRootElement().selectNodes(".//OperationUnits/*").iterator(); operationUnitIterator.hasNext();) {
				Element operationUnit = (Element) operationUnitIterator.next();
				if ("SolicitUnit".equals(operationUnit.getName())) {
					for (Iterator<?> solicitIterator = operationUnit.selectNodes("SolicitParameter").iterator(); solicitIterator.hasNext();)
						convertParameter((Element) solicitIterator.next());
					// "SOAP XML" becomes "SOAP" with SoapHeader children; REST units with PUT or
					// POST get contentType JSON.
					if ("SOAP XML".equals(operationUnit.attributeValue("invocationStyle"))) {
						operationUnit.addAttribute("invocationStyle", "SOAP");
						for (Iterator<?> headerIterator = operationUnit.selectNodes("Header").iterator(); headerIterator.hasNext();)
							((Element) headerIterator.next()).setName("SoapHeader");
					} else if ("REST".equals(operationUnit.attributeValue("invocationStyle"))) {
						String requestMethod = operationUnit.valueOf("@requestMethod");
						if ("PUT".equals(requestMethod) || "POST".equals(requestMethod))
							operationUnit.addAttribute("contentType", "JSON");
					}
				} else if ("ResponseUnit".equals(operationUnit.getName())) {
					for (Iterator<?> responseIterator = operationUnit.selectNodes("ResponseParameter").iterator(); responseIterator.hasNext();)
						convertParameter((Element) responseIterator.next());
					// A response unit's responseType becomes contentType, which defaults to "XML"
					// when responseType is missing.
					Attribute responseType = operationUnit.attribute("responseType");
					if (responseType == null)
						operationUnit.addAttribute("contentType", "XML");
					else {
						operationUnit.addAttribute("contentType", responseType.getValue());
						responseType.detach();
					}
				} else if ("RestfulRequestResponseUnit".equals(operationUnit.getName())) {
					for (Iterator<?> requestIterator = operationUnit.selectNodes("RequestParameter").iterator(); requestIterator.hasNext();)
						convertParameter((Element) requestIterator.next());
					for (Iterator<?> responseIterator = operationUnit.selectNodes("ResponseParameter").iterator(); responseIterator.hasNext();)
						convertParameter((Element) responseIterator.next());
					String requestMethod = operationUnit.valueOf("@requestMethod");
					if ("PUT".equals(requestMethod) || "POST".equals(requestMethod))
						operationUnit.addAttribute("requestContentType", "JSON");
				} else if ("RequestResponseUnit".equals(operationUnit.getName())) {
					for (Iterator<?> headerIterator = operationUnit.selectNodes("Header").iterator(); headerIterator.hasNext();)
						((Element) headerIterator.next()).setName("SoapHeader");
				} else if ("ErrorResponseUnit".equals(operationUnit.getName())) {
					Attribute contentType = operationUnit.attribute("contentType");
					if (contentType == null)
						operationUnit.addAttribute("contentType", "XML");
				}
			}
		}

		@SuppressWarnings("unchecked")
		private static void convertParameter(Element element) {
			removeAttribute(element, "useAsRoot");
			
			fixCardinality(element);
			fixSimpleType(element);
			
			Iterator<?> iterator = element.elementIterator();
			while (iterator.hasNext())
				convertParameter((Element) iterator.next());
		}

		/**
		 * mandatory="true" forces minCard 1; otherwise minOccurs is used, defaulting to "1".
		 * maxCard is -1 for arrays or unbounded, otherwise maxOccurs, defaulting to "1". For
		 * example minOccurs="0" with isArray="true" gives minCard 0 and maxCard -1.
		 */
		private static void fixCardinality(Element element) {
			if ("true".equals(element.attributeValue("mandatory")))
				element.addAttribute("minCard", "1");
			else
				element.addAttribute("minCard", StringUtils.defaultIfEmpty(element.attributeValue("minOccurs"), "1"));
			
			if ("true".equals(element.attributeValue("isArray")))
				element.addAttribute("maxCard", "-1");
			else if ("true".equals(element.attributeValue("maxOccursUnbounded")))
				element.addAttribute("maxCard", "-1");
			else
				element.addAttribute("maxCard", StringUtils.defaultIfEmpty(element.attributeValue("maxOccurs"), "1"));
			
			removeAttribute(element, "minOccurs");
			removeAttribute(element, "maxOccurs");
			removeAttribute(element, "mandatory");
			removeAttribute(element, "isArray");
			removeAttribute(element, "maxOccursUnbounded");
		}

		/**
		 * jsonType "jsonObject" drops xsdType, "string" leaves xsdType alone, and any other value
		 * such as "integer" becomes the XML Schema qualified name with a "[SimpleType]" suffix.
		 * jsonType is always removed.
		 */
		private static void fixSimpleType(Element element) {
			String jsonType = element.attributeValue("jsonType");
			if (!StringUtils.isBlank(jsonType)) {
				if ("jsonObject".equals(jsonType))
					removeAttribute(element, "xsdType");
				else if (!"string".equals(jsonType))
					element.addAttribute("xsdType", "{http://www.w3.org/2001/XMLSchema}" + jsonType + "[SimpleType]");
			}
			removeAttribute(element, "jsonType");
		}

		private static void removeAttribute(Element element, String name) {
			Attribute attribute = element.attribute(name);
			if (attribute != null)
				attribute.detach();
		}
	}


	/**
	 * Splits web-service parameters into query-string, request-body and response-body kinds, and
	 * rewrites the link parameter paths that point into body parameters.
	 */
	protected static final class Converter_7_2_0_4 extends WebMLSubModelConverter {
		public static final String VERSION = "7.2.0.4";
		
		public Converter_7_2_0_4() {
			super(VERSION);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			for (Iterator<?> operationUnitIterator = doc.getRootElement().selectNodes(".//OperationUnits/*").iterator(); operationUnitIterator.hasNext();) {
				Element operationUnit = (Element) operationUnitIterator.next();
				if ("SolicitUnit".equals(operationUnit.getName())) {
					// SOAP units always count as POST; other solicit units use requestMethod,
					// defaulting to POST.
					String method = "SOAP".equals(operationUnit.attributeValue("invocationStyle")) ? 
															"POST" : 
															StringUtils.defaultIfEmpty(operationUnit.attributeValue("requestMethod"), "POST");
					for (Iterator<?> parameterIterator = operationUnit.selectNodes("SolicitParameter").iterator(); parameterIterator.hasNext();) {
						Element parameter = (Element) parameterIterator.next();
						// For GET and DELETE, parameters become QueryStringParameter and their
						// parameter fragments are removed; every other method gives
						// RequestBodyParameter.
						if ("GET".equals(method) || "DELETE".equals(method)) { 
							parameter.setName("QueryStringParameter");
							for (Iterator<?> fragmentIterator = parameter.selectNodes("ComplexParameterFragment|SimpleParameterFragment").iterator(); fragmentIterator.hasNext();)
								((Element) fragmentIterator.next()).detach();
						} else
							parameter.setName("RequestBodyParameter");
					}
					// Runs after the renaming, because it looks up RequestBodyParameter children
					// by id.
					fixRequestBodyParametersCoupling(operationUnit);
				} else if ("ResponseUnit".equals(operationUnit.getName())) {
					for (Iterator<?> responseIterator = operationUnit.selectNodes("ResponseParameter").iterator(); responseIterator.hasNext();)
						((Element) responseIterator.next()).setName("ResponseBodyParameter");
					fixResponseBodyParametersCoupling(operationUnit);
				} else if ("ErrorResponseUnit".equals(operationUnit.getName())) {
					for (Iterator<?> errorIterator = operationUnit.selectNodes("ErrorResponseParameter").iterator(); errorIterator.hasNext();)
						((Element) errorIterator.next()).setName("ResponseBodyParameter");
					fixResponseBodyParametersCoupling(operationUnit);
				} else if ("RestfulRequestResponseUnit".equals(operationUnit.getName())) {
					// Unlike solicit units, no default method is applied here, so an empty
					// requestMethod gives request-body parameters.
					String method = operationUnit.valueOf("@requestMethod");
					for (Iterator<?> requestIterator = operationUnit.selectNodes("RequestParameter").iterator(); requestIterator.hasNext();) {
						Element parameter = (Element) requestIterator.next();
						if ("GET".equals(method) || "DELETE".equals(method)) { 
							parameter.setName("QueryStringParameter");
							for (Iterator<?> fragmentIterator = parameter.selectNodes("ComplexParameterFragment|SimpleParameterFragment").iterator(); fragmentIterator.hasNext();)
								((Element) fragmentIterator.next()).detach();
						} else 
							parameter.setName("RequestBodyParameter");
					}
					for (Iterator<?> responseIterator = operationUnit.selectNodes("ResponseParameter").iterator(); responseIterator.hasNext();) {
						Element parameter = (Element) responseIterator.next();
						parameter.setName("ResponseBodyParameter");
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		private void fixRequestBodyParametersCoupling(Element operationUnit) {
			Map<String, Element> bodyParameterMap = new HashMap<String, Element>();
			for (Iterator<?> bodyIterator = operationUnit.elementIterator("RequestBodyParameter"); bodyIterator.hasNext();) {
				Element bodyParameter = (Element) bodyIterator.next();
				bodyParameterMap.put(bodyParameter.valueOf("@id"), bodyParameter);
			}
			List<Element> linkParameters = operationUnit.selectNodes(".//LinkParameter");
			for (Element linkParameter : linkParameters) {
				String src = linkParameter.valueOf("@source");
				if (src.startsWith("map(")) {
					// Without "_" the id runs to the closing parenthesis, so "map(p1)" gives parId
					// "p1".
					String parId = src.indexOf("_") > 0 ? StringUtils.substringBetween(src, "map(", "_") : StringUtils.substringBetween(src, "map(", ")");
					if (bodyParameterMap.containsKey(parId)) {
						String xsdFragment = StringUtils.removeEnd(StringUtils.substringAfter(src, "_"), ")");
						Element parameter = bodyParameterMap.get(parId);
						if (parameter == null)
							continue;
						src = "map(" + parId;
						if (!isSimpleParameter(parameter)) {
							String name = parameter.valueOf("@name");
							String type = parameter.valueOf("@xsdType");
							// Element-typed parameters take the local type name as the path root;
							// other complex parameters keep their @name.
							if (type.endsWith("[Element]")) {
								type = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(type, "}"), type);
								name = StringUtils.substringBefore(type, "[");
							}
							src += '_' + name;
							// Only the part from the first "$" onward is kept, and only when "$"
							// is not the fragment's first character.
							if (!StringUtils.isBlank(xsdFragment) && xsdFragment.indexOf("$") > 0)
								src += xsdFragment.substring(xsdFragment.indexOf("$"));
						}
						src += ')';
						linkParameter.addAttribute("source", src);
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		private void fixResponseBodyParametersCoupling(Element operationUnit) {
			Map<String, Element> bodyParameterMap = new HashMap<String, Element>();
			for (Iterator<?> bodyIterator = operationUnit.elementIterator("ResponseBodyParameter"); bodyIterator.hasNext();) {
				Element bodyParameter = (Element) bodyIterator.next();
				bodyParameterMap.put(bodyParameter.valueOf("@id"), bodyParameter);
			}
			List<Element> linkParameters = new ArrayList<Element>();
			for (Object link : operationUnit.selectSingleNode("ancestor::Port").selectNodes(".//*[name()='Link' or name()='OKLink' or name()='KOLink'][@to='" + operationUnit.valueOf("@id") + "']"))
				linkParameters.addAll(((Element) link).selectNodes("LinkParameter"));
			String unitPrefix = operationUnit.valueOf("@id") + '.';
			for (Element linkParameter : linkParameters) {
				String trg = StringUtils.removeStart(linkParameter.valueOf("@target"), unitPrefix);
				String parId = StringUtils.defaultIfEmpty(StringUtils.substringBefore(trg, "."), trg);
				if (bodyParameterMap.containsKey(parId)) {
					String xsdFragment = StringUtils.substringAfter(trg, ".");
					Element parameter = bodyParameterMap.get(parId);
					if (parameter == null)
						continue;
					trg = parId;
					if (!isSimpleParameter(parameter)) {
						String name = parameter.valueOf("@name");
						String type = parameter.valueOf("@xsdType");
						if (type.endsWith("[Element]")) {
							type = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(type, "}"), type);
							name = StringUtils.substringBefore(type, "[");
						}
						trg += '.' + name;
						if (!StringUtils.isBlank(xsdFragment) && xsdFragment.indexOf("$") > 0)
							trg += xsdFragment.substring(xsdFragment.indexOf("$"));
					}
					linkParameter.addAttribute("target", trg);
				}
			}
		}

		/**
		 * A parameter is simple when it has no fragment children and its xsdType is empty, or ends
		 * with "[SimpleType]" while nsURI is blank.
		 */
		private boolean isSimpleParameter(Element parameter) {
			if (parameter.selectNodes("SimpleParameterFragment|ComplexParameterFragment").size() > 0)
				return false;
			String type = parameter.valueOf("@xsdType");
			if (!StringUtils.isEmpty(type) && (!type.endsWith("[SimpleType]") || !StringUtils.isBlank(parameter.valueOf("@nsURI"))))
				return false;
			return true;
		}
	}

	/**
	 * Changes content type "mail" to "email" on url-typed data-model attributes and web-model
	 * fields.
	 */
	protected static final class Converter_7_3_0_0 extends WebMLSubModelConverter {
		public static final String VERSION = "7.3.0.0";
		
		private Converter_7_3_0_0() {
			super(VERSION);
		}

		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			Element root = doc.getRootElement();
			Element dataModel = root.element("DataModel");
			Element webModel = root.element("WebModel");

			if (dataModel != null) {
				for(Object obj : dataModel.selectNodes(".//Attribute[(string(@type) = 'url') and (string(@contentType) = 'mail')]")) {
					Element element = (Element) obj;
					element.addAttribute("contentType", "email");
				}
			}
			if (webModel != null) {
				for(Object obj : webModel.selectNodes(".//Field[(string(@type) = 'url') and (string(@contentType) = 'mail')]")) {
					Element element = (Element) obj;
					element.addAttribute("contentType", "email");
				}
			}
		}
	}
	
	protected static final class Converter_7_3_0_1 extends WebMLSubModelConverter {
		public static final String VERSION = "7.3.0.1";
		
		private Converter_7_3_0_1() {
			super(VERSION);
		}

		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
		}
	}

	protected static final class Converter_7_9_9_9 extends WebMLSubModelConverter {
		private Converter_7_9_9_9() {
			super(VERSION_7_9_9_9);
		}
		
		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
		}
	}

	public static final String	VERSION_7_9_9_9	        = "7.9.9.9";

	/**
	 * Changes no content, but names the UI class that performs the manual part of moving to this
	 * version.
	 */
	public static final class Converter_8_0_0_0 extends WebMLSubModelConverter {
		public static final String VERSION							= "8.0.0.0";
		public static final String	MANUAL_CONVERSION_HANDLER_CLASS_NAME	= "com.cyderex.ide.ui.editors.WebMLManualModelConversionHandler";
		
		private Converter_8_0_0_0() {
			super(VERSION);
		}

		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
		}
		
		@Override
		public String getManualConversionHandlerClassName() {
			return MANUAL_CONVERSION_HANDLER_CLASS_NAME;
		}
	}

	protected static final class Converter_8_0_0_1 extends WebMLSubModelConverter {
		public static final String VERSION = "8.0.0.1";

		private Converter_8_0_0_1() {
			super(VERSION);
		}

		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
		}
	}

	/**
	 * For data-service projects, adds a Device class and a User-to-Device association to the
	 * DomainModel, unless they already exist.
	 */
	protected static final class Converter_8_1_0_0 extends WebMLSubModelConverter {
		public static final String VERSION = "8.1.0.0";

		private Converter_8_1_0_0() {
			super(VERSION);
		}

		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
				final Element domainModel = doc.getRootElement().element("DomainModel");
				ensureDeviceClassExists(domainModel);
				ensureUser2DeviceAssociationExists(domainModel);
			}
		}

		private static void ensureDeviceClassExists(Element domainModel) {
			// An existing Device class is kept as it is and only a warning is logged; the
			// association check works the same way.
			if (domainModel.selectSingleNode(".//Class[string(@id) = 'Device']") != null) {
				Logs.logWarning("The class 'Device' already exists");
				return;
			}
			
			DocumentFactory df = domainModel.getQName()
					.getDocumentFactory();
			final QName grXQName = df.createQName("gr:x", "http://www.cyderex.com/2006/WebML/Graph");
			final QName grYQName = df.createQName("gr:y", "http://www.cyderex.com/2006/WebML/Graph");
			
			final Element userClass = Elements.selectSingleElement(domainModel, ".//Class[string(@id) = 'User']");
			// A missing User class or non-numeric coordinates leave 0. Device is placed 15 right
			// of and 210 above User, so User at (100, 300) gives (115, 90).
			int userX = 0;
			try {
				userX = Integer.parseInt(userClass.attributeValue(grXQName));
			} catch (Exception e) {}
			int userY = 0;
			try {
				userY = Integer.parseInt(userClass.attributeValue(grYQName));
			} catch (Exception e) {}
			
			final Element deviceClass = domainModel.addElement("Class")
					.addAttribute("id", "Device")
					.addAttribute("name", "Device")
					.addAttribute("duration", "persistent")
					.addAttribute("attributeOrder", "deviceOid deviceId notificationDeviceId deviceModel devicePlatform devicePlatformVersion deviceBrowser")
					.addAttribute(grXQName, Integer.toString(userX + 15))
					.addAttribute(grYQName, Integer.toString(userY - 210));
			deviceClass.addElement("Attribute")
					.addAttribute("id", "deviceOid")
					.addAttribute("name", "oid")
					.addAttribute("type", "integer")
					.addAttribute("key", "true");
			deviceClass.addElement("Attribute")
					.addAttribute("id", "deviceId")
					.addAttribute("name", "Device ID")
					.addAttribute("type", "string");
			deviceClass.addElement("Attribute")
					.addAttribute("id", "notificationDeviceId")
					.addAttribute("name", "Notification Device ID")
					.addAttribute("type", "string");
			deviceClass.addElement("Attribute")
					.addAttribute("id", "deviceModel")
					.addAttribute("name", "Model")
					.addAttribute("type", "string");
			deviceClass.addElement("Attribute")
					.addAttribute("id", "devicePlatform")
					.addAttribute("name", "Platform")
					.addAttribute("type", "string");
			deviceClass.addElement("Attribute")
					.addAttribute("id", "devicePlatformVersion")
					.addAttribute("name", "Platform Version")
					.addAttribute("type", "string");
			deviceClass.addElement("Attribute")
					.addAttribute("id", "deviceBrowser")
					.addAttribute("name", "Browser")
					.addAttribute("type", "string");
		}

		private static void ensureUser2DeviceAssociationExists(Element domainModel) {
			if (domainModel.selectSingleNode(".//Association[string(@id) = 'User2Device_Device2User']") != null) {
				Logs.logWarning("The association 'User2Device_Device2User' already exists");
				return;
			}
			
			// The association's first role allows many devices per user ("N") and its second role
			// one user per device.
			final Element association = domainModel.addElement("Association")
					.addAttribute("id", "User2Device_Device2User")
					.addAttribute("name", "User_Device")
					.addAttribute("sourceClass", "User")
					.addAttribute("targetClass", "Device");
			association.addElement("AssociationRole1")
					.addAttribute("id", "User2Device")
					.addAttribute("name", "UserToDevice")
					.addAttribute("maxCard", "N");
			association.addElement("AssociationRole2")
					.addAttribute("id", "Device2User")
					.addAttribute("name", "DeviceToUser")
					.addAttribute("maxCard", "1");
		}
	}

	/**
	 * For mobile projects, gives each WebModel Locale without any PatternConfiguration one default
	 * for each of seven value types; a locale with at least one existing configuration is left as
	 * it is.
	 */
	protected static final class Converter_8_2_0_0 extends WebMLSubModelConverter {
		public static final String VERSION = "8.2.0.0";

		private Converter_8_2_0_0() {
			super(VERSION);
		}

		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
				final Element webModel = doc.getRootElement().element("WebModel");
				
				if(webModel != null) {
					for(Element localeElement : Elements.elements(webModel, "Locale")) {
						convertLocaleElement(localeElement);
					}
				}
			}
		}

		private static void convertLocaleElement(Element localeElement) {
			if(localeElement.element("PatternConfiguration") != null)
				return;
			
			addPatternConfiguration(localeElement, "timestamp")
				.addAttribute("pattern", "M/d/yy h:mm:ss a");
			addPatternConfiguration(localeElement, "time")
				.addAttribute("pattern", "h:mm:ss a");
			addPatternConfiguration(localeElement, "integer")
				.addAttribute("useThousandSeparator", "true")
				.addAttribute("minInteger", "1");
			addPatternConfiguration(localeElement, "boolean")
				.addAttribute("pattern", "yes|no");
			addPatternConfiguration(localeElement, "date")
				.addAttribute("pattern", "M/d/yy");
			addPatternConfiguration(localeElement, "float")
				.addAttribute("useThousandSeparator", "true")
				.addAttribute("maxDecimal", "3")
				.addAttribute("minDecimal", "0")
				.addAttribute("minInteger", "1");
			addPatternConfiguration(localeElement, "decimal")
				.addAttribute("useThousandSeparator", "true")
				.addAttribute("maxDecimal", "3")
				.addAttribute("minDecimal", "0")
				.addAttribute("minInteger", "1");
		}

		/**
		 * Appends a PatternConfiguration of the given type marked deviceDefault="true" and returns
		 * it, so callers can chain the type-specific attributes.
		 */
		private static Element addPatternConfiguration(Element localeElement, String type) {
			return localeElement.addElement("PatternConfiguration")
					.addAttribute("type", type)
					.addAttribute("deviceDefault", "true");
		}
	}

	/**
	 * For non-mobile projects, turns IsNotNull components in module and service views into Switch
	 * components and rewires their outgoing and incoming flows.
	 */
	protected static final class Converter_8_3_0_0 extends WebMLSubModelConverter {
		public static final String VERSION = "8.3.0.0";

		private Converter_8_3_0_0() {
			super(VERSION);
		}
		
		private static final Set<String> FLOW_TAGS = ImmutableSet.<String>builder().add("NavigationFlow", "DataFlow", "SuccessFlow", "ErrorFlow").build();
		
		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"))
				return;
			
			final Element webModel = doc.getRootElement().element("WebModel");
			if (webModel == null)
				return;
			
			final DocumentFactory documentFactory = webModel.getQName().getDocumentFactory();
			final QName switchQName = documentFactory.createQName("Switch");
			final QName successFlowQName = documentFactory.createQName("SuccessFlow");
			
			// Filled by process in one pass: the IsNotNull elements, plus every flow grouped by
			// its "to" target, so incoming flows can be found after the components are renamed.
			Set<Element> isNotNullComponents = Sets.newHashSet();
			Multimap<String, Element> enteringFlowsByTarget = HashMultimap.create();
			
			for(Element view : Elements.elements(webModel, "ModuleView")) {
				process(view, isNotNullComponents, enteringFlowsByTarget);
			}
			for(Element view : Elements.elements(webModel, "ServiceView")) {
				process(view, isNotNullComponents, enteringFlowsByTarget);
			}
			
			Set<String> isNotNullIds = Sets.newHashSet();
			for(Element isNotNullComponent : isNotNullComponents) {
				final String id = isNotNullComponent.attributeValue("id");
				isNotNullIds.add(id);
				
				convertIsNotNullComponentAndExitingFlows(isNotNullComponent, switchQName, successFlowQName);
			}

			// Only flows whose target was an IsNotNull component are rewritten; the ids are
			// collected before renaming, so the lookup still matches.
			for(Map.Entry<String, Collection<Element>> entry : enteringFlowsByTarget.asMap().entrySet()) {
				final String to = entry.getKey();
				if(!isNotNullIds.contains(to))
					continue;
				
				for(Element flow : entry.getValue()) {
					convertIsNotNullComponentEnteringFlow(flow);
				}
			}
		}

		@SuppressWarnings("unchecked")
		private static void convertIsNotNullComponentEnteringFlow(Element flow) {
			final String to = flow.attributeValue("to");
			final String targetToReplace = to + ".isnotnull";
			final String newTarget = to + ".switch";
			
			for(Element parameterBinding : Elements.elements(flow, "ParameterBinding")) {
				if(targetToReplace.equals(parameterBinding.attributeValue("target")))
					parameterBinding.addAttribute("target", newTarget);
			}
		}

		@SuppressWarnings("unchecked")
		private static void convertIsNotNullComponentAndExitingFlows(Element isNotNullComponent, QName switchQName, QName successFlowQName) {
			isNotNullComponent.setQName(switchQName);
			
			for(Element child: Elements.elements(isNotNullComponent)) {
				final String childTag = child.getQualifiedName();
				if("ErrorFlow".equals(childTag)) {
					child.setQName(successFlowQName);
					child.addAttribute("code", "<EMPTY>");
				} else if(!"SuccessFlow".equals(childTag) && !"DataFlow".equals(childTag)) {
					continue;
				}
				
				for(Element parameterBinding : Elements.elements(child, "ParameterBinding")) {
					if("inputValue".equals(parameterBinding.attributeValue("source")))
						parameterBinding.addAttribute("source", "switch");
				}
			}
		}

		@SuppressWarnings("unchecked")
		private static void process(Element element, Set<Element> isNotNullComponents, Multimap<String, Element> enteringFlowsByTarget) {
			final String tag = element.getQualifiedName();
			if(tag.startsWith("layout:"))
				return;
			if(FLOW_TAGS.contains(tag)) {
				enteringFlowsByTarget.put(element.attributeValue("to"), element);
				return;
			} else if("IsNotNull".equals(tag)) {
				isNotNullComponents.add(element);
			}
			
			for(Element child : Elements.elements(element)) {
				process(child, isNotNullComponents, enteringFlowsByTarget);
			}
		}
	}

	/**
	 * For mobile projects, checks that the linked data-service project can be aligned; otherwise
	 * it stops conversion with an exception that a UI handler can act on.
	 */
	public static final class Converter_8_3_0_1 extends WebMLSubModelConverter {
		public static final String	VERSION			    = "8.3.0.1";
		public static final String	EXCEPTION_HANDLER	= "com.cyderex.ide.ui.editors.NotAlignedMobileMappingExceptionHandler";
		
		private Converter_8_3_0_1() {
			super(VERSION);
		}
		
		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			if (!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"))
				return;
			try {
				final String dataServiceProjectName = DataServiceProject.getDataServiceProjectDepName(doc);
				if (Strings.isNullOrEmpty(dataServiceProjectName))
					return;
				final IProject dataServiceProject = Workspaces.getRoot()
						                                      .getProject(dataServiceProjectName);
				// An accessible data-service project has its info aligned into the DomainModel; a
				// closed or missing one fails the conversion unless the project was marked ready
				// to be opened.
				if (dataServiceProject.isAccessible()) {
					Element domainModel = doc.getRootElement()
							                 .element("DomainModel");
				    if (domainModel != null) 
					    DataServiceAligner.alignInfo(domainModel, dataServiceProject);
				} else {
					if(!DataServiceAligner.isReadyToBeOpen(project))
						throw new IMFModelConverter.ModelConverterException(project.getName() + " not aligned with " + dataServiceProjectName,
								project,
								new _ModelFiller(dataServiceProjectName),
								EXCEPTION_HANDLER,
								null
						);
				}
			} finally {
				// The ready flag is reset on every run, including after the exception, so it
				// allows only one conversion without alignment.
				DataServiceAligner.setReadyToBeOpen(project, false);
			}
		}
		
		/**
		 * Reads back the data-service project name that _ModelFiller stored on a root element.
		 */
		public static final String getDataServiceProjectName(IMFRootElement rootElement) {
			return rootElement.valueOf("@" + _ModelFiller.DATA_SERVICE_PROJECT_ATTRIBUTE_NAME);
		}
		
		/**
		 * Given to the conversion exception so the failed model's root carries the data-service
		 * project name under a fixed attribute; a null name is stored as "".
		 */
		private static final class _ModelFiller implements IMFModelConverter.ModelConverterException.IModelFiller {
			private static final String	DATA_SERVICE_PROJECT_ATTRIBUTE_NAME	= "wrExceptionDataServiceProjectName";
			private final String dataServiceProjectName;

			private _ModelFiller(String dataServiceProjectName) {
				this.dataServiceProjectName = Strings.nullToEmpty(dataServiceProjectName);
			}
			
			public void fill(@Nonnull IMFRootElement rootElement) {
				((MFElement) rootElement).setAttribute(DATA_SERVICE_PROJECT_ATTRIBUTE_NAME, this.dataServiceProjectName);
			}
		}
	}

	/**
	 * For mobile projects, lowercases the RestfulRequestResponse responseContentType values JSON
	 * and TEXT and updates matching binding sources on their success and error flows.
	 */
	public static final class Converter_8_3_1_0 extends WebMLSubModelConverter {
		public static final String VERSION = "8.3.1.0";

		private Converter_8_3_1_0() {
			super(VERSION);
		}
		
		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			if (!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"))
				return;
			final Element webModel = doc.getRootElement().element("WebModel");
			if (webModel == null)
				return;
			for (Element view : Elements.elements(webModel, "ModuleView"))
				fixRestfulRequestResponseJasonValue(view);
			
		}

		/**
		 * Recursion stops at each RestfulRequestResponse element; values other than JSON and TEXT
		 * are left unchanged.
		 */
		private static void fixRestfulRequestResponseJasonValue(Element element) {
			final String tag = element.getQualifiedName();
			if ("RestfulRequestResponse".equals(tag)) {
				String oldResponseContentTypeValue = element.attributeValue("responseContentType");
				String newResponseContentTypeValue = null;
				if("JSON".equals(oldResponseContentTypeValue))
					newResponseContentTypeValue = "json";
				else if("TEXT".equals(oldResponseContentTypeValue))
					newResponseContentTypeValue = "text";
				
				if (newResponseContentTypeValue != null) {
					element.addAttribute("responseContentType", newResponseContentTypeValue);
					for(Element flow : Elements.elements(element)) {
						if(!("SuccessFlow".equals(flow.getQualifiedName()) || "ErrorFlow".equals(flow.getQualifiedName())))
							continue;
						
						for(Element parameterBinding : Elements.elements(flow, "ParameterBinding")) {
							// A binding whose source equals the old value, such as "JSON", gets
							// the new lowercase value; other sources are kept.
							if(oldResponseContentTypeValue.equals(parameterBinding.attributeValue("source"))) {
								parameterBinding.addAttribute("source", newResponseContentTypeValue);
							}
						}
					}
				}
			} else {
				for(Element child : Elements.elements(element)){
					fixRestfulRequestResponseJasonValue(child);
				}
			}
		}
	}
	
	/**
	 * For mobile projects, sets requestContentType on each RestfulRequestResponse that lacks one:
	 * FORM_DATA when an incoming flow binds "attachmentBlobs", otherwise JSON.
	 */
	public static final class Converter_8_3_1_1 extends WebMLSubModelConverter {
		private static final String	VERSION			= "8.3.1.1";
		private static final Set<String> FLOW_TAGS  = ImmutableSet.<String>builder()
				.add("NavigationFlow")
				.add("DataFlow")
				.add("SuccessFlow")
				.add("ErrorFlow")
				.build();

		private Converter_8_3_1_1() {
			super(VERSION);
		}
		
		@Override
		protected void doSubConvert(Document doc, MFFactory factory, IProject project) throws Throwable {
			if (!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"))
				return;
			final Element webModel = doc.getRootElement().element("WebModel");
			if (webModel == null)
				return;
			Collection<Element> compsToFix = Sets.newHashSet();
			Multimap<String, Element> enteringFlowsByTarget = HashMultimap.create();
			
			for (Element view : Elements.elements(webModel, "ModuleView")) {
				process(view, compsToFix, enteringFlowsByTarget);
			}
			
			for(Element element : compsToFix) {
				boolean done = false;
				
				final Collection<Element> incomingFlows = enteringFlowsByTarget.get(element.attributeValue("id"));
				// The labeled break ends both loops at the first "attachmentBlobs" binding; a
				// component with no incoming flows gets JSON.
				l1 : for (Element flow : incomingFlows) {
					if (done)
						break l1;
					for (Element parameterBinding : Elements.elements(flow, "ParameterBinding")) {
						if ("attachmentBlobs".equals(parameterBinding.attributeValue("target"))) {
							element.addAttribute("requestContentType", "FORM_DATA");
							done = true;
							break l1;
						}
					}
				}

				if(!done)
					element.addAttribute("requestContentType", "JSON");
			}
			
			
		}

		@SuppressWarnings("unchecked")
		private static void process(Element element, Collection<Element> compsToFix, Multimap<String, Element> enteringFlowsByTarget) {
			final String tag = element.getQualifiedName();
			if (tag.startsWith("layout:"))
				return;
			
			if ("RestfulRequestResponse".equals(tag)) {
				if (Strings.isNullOrEmpty(element.attributeValue("requestContentType")))
					compsToFix.add(element);
			}

			if (FLOW_TAGS.contains(tag)) {
				enteringFlowsByTarget.put(element.attributeValue("to"), element);
				return;
			}

			for (Element child : Elements.elements(element)) {
				process(child, compsToFix, enteringFlowsByTarget);
			}
		}
	}
	
	/**
	 * For mobile projects, moves the old DomainModel data-sync flags to the newer manual, periodic
	 * and on-reopen settings.
	 */
	public static final class Converter_8_6_0_0 extends WebMLSubModelConverter {
		public static final String	VERSION						= "8.6.0.0";
		
		private Converter_8_6_0_0() {
			super(VERSION);
		}

		@Override
		protected void doSubConvert(Document doc, MFFactory factory,
				IProject project) throws Throwable {
			if (!ProjectNatures.hasNature(project,
					"com.cyderex.ide.MobileNature"))
				return;

			final Element domainModel = doc.getRootElement().element(
						"DomainModel");
			if (domainModel == null)
				return;
			
			Collection<Element> elementsToClear = Sets.newHashSet();
			process(domainModel, elementsToClear);
			
			// Elements with id MUser or MRole are only collected during the walk and cleared
			// afterwards; they get no replacement setting.
			for(Element element : elementsToClear) {
				clearDataSyncOldProperties(element);
			}
		}
		
		/**
		 * Passing null removes each of the three old flags.
		 */
		private static void clearDataSyncOldProperties(Element element) {
			element.addAttribute("dataSyncOnStartup", null);
			element.addAttribute("dataSyncOnResume", null);
			element.addAttribute("dataSyncPeriodically", null);
		}
		
		@SuppressWarnings("unchecked")
		private static void process(Element element, Collection<Element> elementsToClear) {
			final String tag = element.getQualifiedName();
			
			if("MUser".equals(element.valueOf("@id")) || "MRole".equals(element.valueOf("@id"))) {
				elementsToClear.add(element);
			} else if("Class".equals(tag) && "true".equalsIgnoreCase(element.valueOf("Property[@name = 'DisableDataRestore']/@value"))) {
				clearDataSyncOldProperties(element);
				element.addAttribute("dataSyncManual", "true");
			} else {
				final String dataSyncPeriodicallyValue = getDataSyncValue(element);
				if(!Strings.isNullOrEmpty(dataSyncPeriodicallyValue)) {
					clearDataSyncOldProperties(element);
					element.addAttribute("dataSyncPeriodically", "true");
					element.addAttribute("dataSyncInterval", dataSyncPeriodicallyValue);
				} else if("DomainModel".equals(tag)) {
					clearDataSyncOldProperties(element);
					element.addAttribute("dataSyncOnReopen", "true");
				}
			}
			
			// Stop at the first class level
			if("Class".equals(tag))
				return;
			
			for (Element child : Elements.elements(element)) {
				process(child, elementsToClear);
			}
		}

		/**
		 * Returns null for a missing, empty or case-insensitively "false" value, and the raw value
		 * otherwise.
		 */
		private static String getDataSyncValue(Element element) {
			String value = element.attributeValue("dataSyncPeriodically");
			if("false".equalsIgnoreCase(value))
				value = null;
			return Strings.emptyToNull(value);
		}
	}

	/**
	 * Returns the first of prefix1, prefix2 and so on that does not occur within any id under the
	 * element. The match is by substring, so an existing "xsdp12" also rules out "xsdp1" and
	 * "xsdp2".
	 */
	private static String computeId(Element element, final String prefix) {
		int pos = 1;
		String id = prefix + pos++;
		while (element.selectSingleNode(".//*[contains(@id,'" + id + "')]") != null)
			id = prefix + pos++;
		return id;
	}

	/**
	 * Returns the result of isMultiFileDocument for the file's project, wrapping any failure,
	 * including a failed read of the file, in MFException.
	 */
	public static final boolean isMultiFileProject(IFile projectFile)
			throws MFException {
		InputStream inStream = null;
		try {
			inStream = projectFile.getContents();
			return isMultiFileDocument(projectFile.getProject());
		} catch (Throwable e) {
			throw new MFException(e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Looks up the registered "webml" converter once and caches it in a static field; checkNotNull
	 * throws if none is registered.
	 */
	private static AbstractMFModelConverter getWebMLModelConverter() {
		if(webMLModelConverter == null) {
			webMLModelConverter = Preconditions.checkNotNull((AbstractMFModelConverter) MFRegistry.getModelConverter("webml"));
		}
		return webMLModelConverter;
	}

	private static AbstractMFModelConverter webMLModelConverter = null;
	
	/**
	 * A project counts as multi-file when its "Model" folder is accessible.
	 */
	public static final boolean isMultiFileDocument(IProject project) {
		return project.getFolder("Model")
				      .isAccessible();
	}

	/**
	 * True when the version is at or above 4.1.3, the step that introduced the new validation-rule
	 * format.
	 */
	public static final boolean isNewValidationRulesDocument(String version)
			throws MFException {
		if (getWebMLModelConverter().compareVersions(version,
				Converter_4_1_3.VERSION) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("unused")
	@Deprecated
	public static final boolean isNewValidationRulesDocument(Document doc)
			throws MFException {
		try {
			// Retrieves the WebML Converter
			AbstractMFModelConverter converter = getWebMLModelConverter();
			String version = getVersion(doc, converter);
			if (converter.compareVersions(version, Converter_4_1_3.VERSION) >= 0) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable e) {
			throw new MFException(e);
		}
	}

	/**
	 * True when the version is at or above 4.1.4, the step that split IgnoreCase predicates.
	 */
	public static final boolean isNewSelectorConditionDocument(String version)
			throws MFException {
		if (getWebMLModelConverter().compareVersions(version,
				Converter_4_1_4.VERSION) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("unused")
	@Deprecated
	public static final boolean isNewSelectorConditionDocument(Document doc)
			throws MFException {
		try {
			// Retrieves the WebML Converter
			AbstractMFModelConverter converter = getWebMLModelConverter();
			String version = getVersion(doc, converter);
			if (converter.compareVersions(version, Converter_4_1_4.VERSION) >= 0) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable e) {
			throw new MFException(e);
		}
	}

	/**
	 * Any failure while reading the version is wrapped in MFException.
	 */
	public static final String getWebMLVersion(Document doc) throws MFException {
		try {
			return getWebMLModelConverter().getVersion(doc);
		} catch (Throwable e) {
			throw new MFException(e);
		}
	}

	/**
	 * For a WebProject root the WebModel child owns the control code, and a WebModel root owns it
	 * itself; any other root gives null.
	 */
	private static Element retrieveControlCodeOwnerElement(Document doc) {
		Element rootElem = doc.getRootElement();
		final String rootTag = rootElem.getQualifiedName();
		Element webModel = null;
		if ("WebProject".equals(rootTag))
			webModel = (Element) rootElem.selectSingleNode("WebModel");
		else if ("WebModel".equals(rootTag))
			webModel = rootElem;
		return webModel;
	}

	public final static ControlCode computeControlValue(Document doc) {
		return doComputeControlValue(doc, "baseVersion");
	}

	public final static ControlCode computeEditingControlValue(Document doc) {
		return doComputeControlValue(doc, EDITING_LEVEL_BASE_ATTRIBUTE_NAME);
	}
	
	/**
	 * Concatenates the owner's attribute value with at most five context-parameter names and
	 * Base64-encodes the result. Non-reserved names come first, then reserved ones, each group
	 * sorted. Base "v1" with non-reserved "b" and "a" and reserved "x" gives "v1abx" before
	 * encoding. Returns null when there is no owner element.
	 */
	public final static ControlCode doComputeControlValue(Document doc, String attributeName) {
		Element element = retrieveControlCodeOwnerElement(doc);
		if (element == null)
			return null;
		List<String> tokens = Lists.newArrayList();
		tokens.add(element.valueOf('@' + attributeName));

		List<String> notPredefinedCtxParamNames = new ArrayList<String>();
		List<String> predefinedCtxParamNames = new ArrayList<String>();
		for (Object obj : element.selectNodes("ContextParameter")) {
			Element ctxParam = (Element) obj;
			String ctxParamId = ctxParam.valueOf("@id");
			String ctxParamName = ctxParam.valueOf("@name");
			if (ContextParameterClipboardHandler.RESERVED_IDS.contains(ctxParamId)) {
				predefinedCtxParamNames.add(ctxParamName);
			} else {
				notPredefinedCtxParamNames.add(ctxParamName);
			}
		}
		// Sorting makes the code independent of the order parameters appear in the document.
		Collections.sort(notPredefinedCtxParamNames);
		Collections.sort(predefinedCtxParamNames);

		List<String> result = new ArrayList<String>();
		result.addAll(notPredefinedCtxParamNames);
		result.addAll(predefinedCtxParamNames);

		int cnt = 0;
		for (String ctxParamName : result) {
			tokens.add(ctxParamName);
			cnt++;
			if (cnt >= 5)
				break;
		}

		String controlCodeValue = encodeControlValue(
				StringUtils.join(tokens, "")
		);
		return new ControlCode(attributeName, controlCodeValue, element);
	}

	/**
	 * Holds a control-code attribute name, its computed value and its owner element; equality and
	 * the precomputed hash cover all three.
	 */
	public static final class ControlCode {
		private final String	controlCodeName;
		public final String		controlCodeValue;
		public final Element	controlCodeOwnerElement;
		private final int hashCode;
		private String asString;
		
		private ControlCode(String controlCodeName, String controlCodeValue, Element controlCodeOwnerElement) {
			this.controlCodeName    = controlCodeName;
			// The name must be non-empty; a null value is stored as "", and a null owner throws.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(controlCodeName));
			this.controlCodeValue   = Strings.nullToEmpty(controlCodeValue);
			this.controlCodeOwnerElement = Preconditions.checkNotNull(controlCodeOwnerElement);
			this.hashCode = com.google.common.base.Objects.hashCode(controlCodeName, 
																	controlCodeValue, 
																	controlCodeOwnerElement);
		}
		
		/**
		 * The text is built lazily by toString and cached in asString; the owner is shown as its
		 * XPath.
		 */
		private String computeAsString() {
			return getClass().getSimpleName() + "."+controlCodeName + " {v=" + controlCodeValue + "; e=" + (controlCodeOwnerElement != null ? 
					MFElementHelper.computeXPath(controlCodeOwnerElement) : null);
		}
		
		@Override
		public final String toString() {
			if (asString == null)
				asString = computeAsString();
			if (asString == null)
				asString = super.toString();
			return asString;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof ControlCode) {
				ControlCode other = (ControlCode) obj;
				if (com.google.common.base.Objects.equal(this.controlCodeName, other.controlCodeName) &&
					com.google.common.base.Objects.equal(this.controlCodeValue, other.controlCodeValue) &&
					com.google.common.base.Objects.equal(this.controlCodeOwnerElement, other.controlCodeOwnerElement))
					return true;
				else 
					return false;
			}
			return false;
			
		}
		
		@Override
		public int hashCode() {
			return hashCode;
		}
	}

	/**
	 * Writes the base control code into the owner's "control" attribute and returns it; returns
	 * null without changes when no owner element exists.
	 */
	public final static String updateControlCode(Document doc) {
		ControlCode cc = computeControlValue(doc);
		if (cc == null)
			return null;
		String controlCode = cc.controlCodeValue;
		cc.controlCodeOwnerElement.addAttribute("control", controlCode);
		return controlCode;
	}

	private final static String encodeControlValue(String value) {
		String newControlValue = "";
		try {
			// Java replaces characters outside ASCII with '?' here, so the encoded value depends
			// only on the ASCII content of the input.
			value = new String(value.getBytes("ASCII"));
			newControlValue = new String(Base64.encodeBase64(value.getBytes("ISO-8859-1")), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
		}
		return newControlValue;
	}
}
