/*
 * Validates the project root element of web projects and web models, reporting problems through
 * the inherited createProblem builder. doCheck returns early for any other projectType. Otherwise
 * it runs five checks in a fixed order: home site view, global URL fragment, output path with its
 * RTXConfig.properties file, locales, and custom URL name collisions. Each check reads attributes
 * of the project or its WebModel child, or queries the inherited explorer, and passes nothing to
 * the others, so a problem found by one does not stop the rest.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.OutputProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.WebInteractionProblem;
import com.cyderex.ide.model.validation.web.WebSecurityProblem;
import com.cyderex.model.ProjectType;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.elements.WebProjectElements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ProjectCheck extends AbstractWebCheck {

	public ProjectCheck() {
		super("WebProject");
	}

	@Override
	protected void doCheck(Element project) {
		// projectType is inherited; any value other than WEBPROJECT or WEBMODEL skips every check
		// below.
		if (!projectType.equals(ProjectType.WEBPROJECT)
				&& !projectType.equals(ProjectType.WEBMODEL)) {
			return;
		}
		checkHomeSiteView(project);
		checkURLFragment(project);
		checkPath(project);
		checkLocales(project);
		checkAdministrationPathAndCustomURLNames(project);
	}

	/**
	 * Check if home siteview is defined on the project.
	 * 
	 * @param project
	 */
	private void checkHomeSiteView(Element project) {
		// The problem is attached to the WebModel child rather than the project, and it names the
		// General property tab.
		final Element webModel = Elements.selectSingleElement(project, "WebModel");
		String homeSiteView = webModel.attributeValue("homeSiteView");
		if (Strings.isNullOrEmpty(homeSiteView)) {
			createProblem(StructureProblem.REFERENCE_MISSING, "Missing Home Site View")
					.propertyTabId(MFCommonPropertyGroup.GENERAL.getId()).addTo(webModel);
		}
	}

	/**
	 * Check if the custom URL name of site views, areas, top pages, operations,
	 * port definitions, floating events, modules and actions is duplicated and
	 * if it is equal to the administration path.
	 * 
	 * @param project
	 */
	private void checkAdministrationPathAndCustomURLNames(Element project) {
		// Keys are lowercased custom URL names, so names differing only in case collide; an
		// element whose customURLName is empty or absent never enters the map.
		Multimap<String, Element> customNames = ArrayListMultimap.create();
		List<Element> elements = Lists.newArrayList();
		List<Element> siteViews = Elements.selectElements(project, "WebModel/SiteView");
		for (Element sv : siteViews) {
			if (!Strings.isNullOrEmpty(sv.attributeValue("customURLName"))) {
				elements.add(sv);
			}
		}
		Collection<Element> areas = explorer.intModel().getAllAreas();
		for (Element area : areas) {
			if (!Strings.isNullOrEmpty(area.attributeValue("customURLName"))) {
				elements.add(area);
			}
		}
		Collection<Element> topLevelPages = explorer.intModel().getAllTopPages();
		for (Element topPage : topLevelPages) {
			if (!Strings.isNullOrEmpty(topPage.attributeValue("customURLName"))) {
				elements.add(topPage);
			}
		}
		List<Element> operations = Lists.newArrayList();
		operations.addAll(explorer.intModel().getAllOperations());
		operations.addAll(explorer.intModel().getAllPortDefinitions());
		operations.addAll(explorer.intModel().getAllFloatingEvents());
		// Modules and actions whose parent is a panel are left out; the others are compared along
		// with operations, port definitions and floating events.
		for (Element module : explorer.intModel().getAllModules()) {
			if (!PanelElements.is(module.getParent())) {
				operations.add(module);
			}
		}
		for (Element action : explorer.intModel().getAllActions()) {
			if (!PanelElements.is(action.getParent())) {
				operations.add(action);
			}
		}
		for (Element operation : operations) {
			if (!Strings.isNullOrEmpty(operation.attributeValue("customURLName"))) {
				elements.add(operation);
			}
		}
		for (Element elem : elements) {
			String customName = elem.attributeValue("customURLName").toLowerCase();
			customNames.put(customName, elem);
		}
		// Every element in a group of two or more gets its own problem, so elements named "Home"
		// and "home" produce two reports.
		for (String key : customNames.keySet()) {
			Collection<Element> elementsByKey = customNames.get(key);
			if (elementsByKey.size() > 1) {
				for (Element e : elementsByKey) {
					createProblem(
							WebInteractionProblem.IMPLEMENTATION,
							"The custom URL name %s specified for %s is duplicated.",
							e.attributeValue("customURLName"),
							e.attributeValue("name", "")).add();
				}
			}
		}
		// The administration path comparison runs only when adminArea is exactly "true"; the
		// duplicate reports above are added regardless.
		boolean isAdminArea = project.attributeValue("adminArea", "").equals("true");
		if (!isAdminArea) {
			return;
		}
		// One leading slash is stripped and the rest lowercased before the lookup, so an adminPath
		// of "/Admin" matches a customURLName of "ADMIN".
		String adminPath = StringUtils.removeStart(project.attributeValue("adminPath", ""), "/")
				.toLowerCase();
		if (Strings.isNullOrEmpty(adminPath)) {
			return;
		}	
		Collection<Element> elementsByName = customNames.get(adminPath);
		if (elementsByName != null && elementsByName.size() > 0) {
			for (Element elem : elementsByName) {
				String customURLName = elem.attributeValue("customURLName");
				createProblem(
						WebInteractionProblem.IMPLEMENTATION,
						"The custom URL name %s specified for %s is equals to the administration path.",
						customURLName, elem.attributeValue("name", "")).add();
			}
		}
	}
	
	/**
	 * Check if at least one locale is defined in the project.
	 * 
	 * @param project
	 */
	private void checkLocales(Element project) {
		List<Element> locales = Elements.selectElements(project, "WebModel/Locale");
		if (locales.isEmpty()) {
			createProblem(InteractionProblem.INCONSISTENCY,	"No locales defined in the project.").add();
			return;
		}
	}

	/**
	 * It checks whether the output path is defined and its final part contains
	 * no whitespace, then it checks the RTXConfig.properties file found under
	 * it.
	 * 
	 * @param project
	 */
	private void checkPath(Element project) {
		final String outputPath = project.attributeValue("outputPath");
		if (Strings.isNullOrEmpty(outputPath)) {
			createProblem(OutputProblem.DESTINATION, "The output path is not defined.").add();
			return;
		}
		// Platform separators become "/" so the last segment is found the same way everywhere;
		// "C:\out\my app" gives "my app", which is reported. With no separator at all,
		// substringAfterLast yields an empty string and nothing is reported.
		String normalizedPath = StringUtils.replace(outputPath, File.separator, "/");
		if (StringUtils.substringAfterLast(normalizedPath, "/").indexOf(" ") != -1) {
			createProblem(OutputProblem.DESTINATION, "The final part of the output path contains a whitespace.").add();
		}
		checkRTXConfigProperties(outputPath);
	}

	/**
	 * Check if the client is configured correctly in the RTXConfig.properties.
	 */
	private void checkRTXConfigProperties(final String outputPath) {
		FileInputStream inStream = null;
		// The file is read only when it exists; a read failure is printed and adds no problem.
		File configFile = new File(outputPath + "/WEB-INF/conf/RTXConfig.properties");
		if (configFile != null && configFile.exists()) {
			try {
				inStream = new FileInputStream(configFile);
				Properties confProps = new Properties();
				confProps.load(inStream);
				// A relative upload directory containing ".." may point
				// outside of the intended folder
				boolean uploadABS = "true".equals(confProps.getProperty("uploadDirectoryIsAbsolute", "false"));
				String workDir = confProps.getProperty("workDirectory", "").trim();
				String uploadDir = confProps.getProperty("uploadDirectory", "").trim();
				// c1 fails only when the upload directory is relative, workDirectory is set and
				// uploadDirectory contains "..". c2 fails only when it is relative, workDirectory
				// is empty and ".." first appears at index 2 or later: "up/../x" gives 3 and is
				// reported, while "../x" gives 0 and passes, as does a value without "..", where
				// indexOf returns -1.
				boolean c1 = uploadABS || workDir.equals("") || !uploadDir.contains("..");
				boolean c2 = uploadABS || !workDir.equals("") || uploadDir.indexOf("..") < 2;
				if (c1 && c2) {
					return;
				}
				String msg = "It is recommended to set 'uploadDirectoryIsAbsolute=true' in the 'RTXConfig.properties' file.";
				createProblem(WebSecurityProblem.SERVER_VULNERABILITY, msg).add();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the stream whether loading succeeds, a problem is
				// added or an exception is caught.
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds urlFragment from its whitespace-separated tokens, keeping the literal targetURLName
	 * and each token that resolves to an element id; if the result differs, a problem is added
	 * with a fix writing it back. For "a1 x9 targetURLName" with x9 unresolved, the fix sets "a1
	 * targetURLName". Because tokens are rejoined with single spaces, a value whose tokens all
	 * resolve but are separated by other whitespace also differs and is reported.
	 */
	private void checkURLFragment(Element project) {
		Element webModel = WebProjectElements.getInteractionModel(project);
		String oldURLFragment = webModel.attributeValue("urlFragment");
		if (Strings.isNullOrEmpty(oldURLFragment)) {
			return;
		}
		List<String> newURLFragmentList = Lists.newArrayList();
		for (String token : StringUtils.split(oldURLFragment)) {
			if ("targetURLName".equals(token)) {
				newURLFragmentList.add(token);
				continue;
			}
			Optional<Element> element = explorer.getByIdOptional(token);
			if (element.orNull() != null) {
				newURLFragmentList.add(token);
			}
		}
		String newURLFragment = StringUtils.join(newURLFragmentList, ' ');
		if (!oldURLFragment.equals(newURLFragment)) {
			IFix<?> fix = fixFactory.changeAttribute("Clear invalid references from the 'Global URL Fragment' property.", "urlFragment", newURLFragment);
			// The attribute change is wrapped with the path "WebModel", the element whose
			// urlFragment it rewrites.
			fix = fixFactory.distributed("WebModel", fix);
			createProblem(StructureProblem.REFERENCE_INVALID, "Invalid Global URL Fragment.").withFix(fix).add();
		}
	}
}
