/*
 * Produces model documentation by calling a static generate(String, Map) method, loaded by class
 * name at run time, with the project name and a settings map. configure parses the job properties
 * into fields, and doRun copies those fields in a fixed order into a LinkedHashMap, so configure
 * must run first. The document format and target path are required, and the other text settings
 * fall back to empty strings. Each custom boolean preference listed by the WebML settings factory
 * becomes a true or false entry.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.ide.core.modeldoc.WebMLGenerationSettingsFactory;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class GenerateDocumentatioJob extends AbstractDeploymentJob {

	private IGenerationModeKindFactory.Kind kind;
	private String targetPath;
	private String author;
	private String title;
	private String companyName;
	private String logoFilePath;
	/**
	 * configure replaces this default with the property value, or with an empty string when the
	 * property is missing. The same holds for diagramFormatStr.
	 */
	private String maxDiagramWidthStr = Integer.toString(1200);
	private String diagramFormatStr = "PNG";
	private GenerationSettings.SectionFilter summarySectionFilter = GenerationSettings.SectionFilter.SHOW_ALL;
	private GenerationSettings.SectionFilter detailsSectionFilter = GenerationSettings.SectionFilter.SHOW_ALL;
	private Set<String> xPathsViews;
	/**
	 * Null together with xPathsViews when no custom XPath mode is selected.
	 */
	private Boolean includingXPathMode;
	private Map<String, Boolean> customSettings = Maps.newHashMap();

	public GenerateDocumentatioJob(DeployContext deployContext) {
		super(DeploymentTaskType.GENERATE_DOCUMENTATION, deployContext);
	}

	@Override
	protected String getStartName() {
		return "Generating documentation";
	}

	@Override
	protected String getCompletionName(boolean succeded) {
		return "Documentation generation " + (succeded ? "done" : "error");
	}

	@Override
	protected void configure(Map<String, String> properties)
			throws CoreException {
		// emptyToNull makes a missing or empty docFormat fail checkNotNull with a
		// NullPointerException. A name that matches no Kind constant makes valueOf throw
		// IllegalArgumentException.
		kind = IGenerationModeKindFactory.Kind.valueOf(Preconditions.checkNotNull(Strings.emptyToNull(properties
				.get("docFormat"))));
		targetPath = Preconditions.checkNotNull(Strings.emptyToNull(properties
				.get("targetPath")));
		author = Strings.nullToEmpty(properties.get("author"));
		title = Strings.nullToEmpty(properties.get("title"));
		companyName = Strings.nullToEmpty(properties.get("companyName"));
		logoFilePath = Strings.nullToEmpty(properties.get("logoFilePath"));
		maxDiagramWidthStr = Strings.nullToEmpty(properties.get("maxDiagramWidthStr"));
		diagramFormatStr = Strings.nullToEmpty(properties
				.get("diagramFormatStr"));
		// Clearing the map first means keys from an earlier configure call do not survive. Only
		// the exact value "true" yields true, so an absent preference is stored as false.
		customSettings.clear();
		for (GenerationSettings.CustomBooleanPref customBooleanPref : WebMLGenerationSettingsFactory.INSTANCE
				.getCustomBooleanPrefList()) {
			boolean value = "true".equals(properties.get(customBooleanPref.key));
			customSettings.put(customBooleanPref.key, value);
		}
		// Both section filter properties must name a SectionFilter constant, because valueOf
		// throws on null or on an unknown name.
		summarySectionFilter = GenerationSettings.SectionFilter
				.valueOf(properties
						.get("summarySectionFilter"));
		detailsSectionFilter = GenerationSettings.SectionFilter
				.valueOf(properties
						.get("detailsSectionFilter"));
		String customXPathContent = properties
				.get("customXPathInfo");
		// Both custom modes use the single path /WebProject/DomainModel. ONLY_DOMAIN_MODEL sets
		// includingXPathMode to true and ONLY_WEB_MODEL sets it to false. Any other value, or
		// none, leaves both fields null.
		if (DeploymentTaskType.DocumentXPathContentProperty.Mode.ONLY_DOMAIN_MODEL.name().equals(
				customXPathContent)) {
			xPathsViews = Sets.newHashSet();
			xPathsViews.add("/WebProject/DomainModel");
			includingXPathMode = Boolean.valueOf(true);
		} else if (DeploymentTaskType.DocumentXPathContentProperty.Mode.ONLY_WEB_MODEL.name()
				.equals(customXPathContent)) {
			xPathsViews = Sets.newHashSet();
			xPathsViews.add("/WebProject/DomainModel");
			includingXPathMode = Boolean.valueOf(false);
		} else {
			xPathsViews = null;
			includingXPathMode = null;
		}
	}

	@Override
	protected void doRun(IProgressMonitor monitor, int socketPort)
			throws CoreException {
		try {
			// The class is looked up by name through this class's own loader. If that loader
			// cannot see it, the checked exception is wrapped below.
			Class<?> clazz = getClass().getClassLoader().loadClass(
					"com.cyderex.ide.ui.IFMLDocGeneratorApplication");
			Method method = clazz.getMethod("generate", String.class,
					Map.class);
			String projectName = getDeployContext().getProject().getName();
			Map<String, Object> info = Maps.newLinkedHashMap();
			info.put("documentFormat", kind);
			info.put("includingXPathMode",
					includingXPathMode);
			info.put("xPathsViews", xPathsViews);
			info.put("targetPath", targetPath);
			info.put("author", author);
			info.put("title", title);
			info.put("companyName", companyName);
			info.put("logoFilePath", logoFilePath);
			info.put("maxDiagramWidthStr",
					maxDiagramWidthStr);
			info.put("diagramFormatStr", diagramFormatStr);
			info.put("summarySectionFilter", summarySectionFilter);
			info.put("detailsSectionFilter", detailsSectionFilter);
			// Custom preferences are added after the fixed keys, so a custom key equal to a fixed
			// key would replace that key's value.
			if ((customSettings != null) && (!customSettings.isEmpty())) {
				for (Map.Entry<String, Boolean> entry : customSettings.entrySet()) {
					info.put(entry.getKey(), entry.getValue());
				}
			}
			// The null receiver works because generate is static.
			method.invoke(null, new Object[] { projectName, info });
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			if (!(e instanceof CoreException)) {
				e = new CoreException(Statuses.getErrorStatus(e,
						e.getLocalizedMessage(), DeployCore.getDefault()
								.getBundle()));
			}
			throw ((CoreException) e);
		} finally {
			monitor.done();
		}
	}
}
