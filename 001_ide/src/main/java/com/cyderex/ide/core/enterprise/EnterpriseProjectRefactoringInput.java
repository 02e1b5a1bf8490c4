/*
 * Captures, once at construction, what a refactoring of an enterprise project needs: its name, the
 * ids of its used projects, every id already present in their model files, and the bundle key
 * names, locales and protectBLOB flag of the enterprise model. A failure while collecting ids
 * aborts construction with a RuntimeException naming the project or file. The bundle key, locale
 * and protectBLOB readers instead log the error and fall back to an empty set or false. All set
 * fields are exposed unmodifiable.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.io.CharSource;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebMLElementHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.search.ui.text.FileTextSearchScope;

public final class EnterpriseProjectRefactoringInput {

	public final String name;
	public final IProject enterpriseProject;
	public final Map<IProject, String> projectIds;
	public final Set<String> reservedIds;
	public final Set<String> bundleKeyNames;
	public final Set<ImmutablePair<String, String>> locales;
	public final boolean hasProtectBlob;

	public EnterpriseProjectRefactoringInput(IProject enterpriseProject) {
		super();
		this.enterpriseProject = enterpriseProject;
		Preconditions.checkNotNull(enterpriseProject);
		// An inaccessible project or one without the enterprise nature makes checkArgument throw
		// IllegalArgumentException.
		Preconditions.checkArgument(enterpriseProject.isAccessible() && ProjectNatures.hasNature(enterpriseProject, "com.cyderex.ide.EnterpriseNature"));
		this.name = enterpriseProject.getName();
		IEnterpriseProject ep = (EnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(enterpriseProject);
		this.projectIds = ep.getUsedProjectIds();
		Set<String> allIds = Sets.newHashSet();
		// Reserved ids start from the unchangeable ids, then gain every id found in the used
		// projects' model files.
		allIds.addAll(WebMLElementHelper.getUnchangeableIds());
		computeAllIds(projectIds.keySet(), allIds);
		this.reservedIds = Collections.unmodifiableSet(allIds);
		this.bundleKeyNames = Collections.unmodifiableSet(getCurrentBundleKeyNames(enterpriseProject));
		this.locales = Collections.unmodifiableSet(getCurrentLocales(enterpriseProject));
		this.hasProtectBlob = readProtectBlobValue(enterpriseProject);
	}

	private static void computeAllIds(Set<IProject> projects, Set<String> allIds) {
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			WRCoreDebug.ENTERPRISE_PROJECT.debug("Retrieve ids of %s projects", projects.size());
		}
		// Stops at the first project that fails; the constructor then fails, so ids already
		// gathered are discarded with it.
		for (IProject project : projects) {
			try {
				computeAllIdsInProject(allIds, project);
			} catch (Throwable exception) {
				throw new RuntimeException(
						new StringBuilder("Cannot retrieve all used ids by ").append(project).toString(),
						exception);
			}
		}
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			WRCoreDebug.ENTERPRISE_PROJECT.debug("Retrieved %s ids", allIds.size());
		}
	}

	/**
	 * Reads the project's Model.wr, then every *.wr file under the Model folder; the true flag
	 * includes derived resources in the search scope.
	 */
	private static void computeAllIdsInProject(Set<String> ids, IProject project) {
		computeAllIdsInFile(ids, project.getFile("Model.wr"));
		IFolder folder = project.getFolder("Model");
		FileTextSearchScope searchScope = FileTextSearchScope.newSearchScope(
				new IResource[] {folder}, new String[] {"*.wr"}, true);
		IFile[] files = searchScope.evaluateFilesInScope(null);
		if (files != null) {
			for (IFile file : files) {
				computeAllIdsInFile(ids, file);
			}
		}
	}

	/**
	 * Finds id attributes by text, without parsing: for <Page id="page1" name="x"> the group is
	 * page1. The greedy [^>]+ takes only the last id attribute of a tag, and \b keeps names such
	 * as sid= from matching.
	 */
	private static final Pattern ID_PROJECT_PATTERN = Pattern
			.compile("<[^>]+\\bid\\s*=\\s*\"([^\"]+)\"");

	private static void computeAllIdsInFile(Set<String> ids, IFile file) {
		// A missing or inaccessible file adds nothing instead of raising an error.
		if (file == null || !file.isAccessible()) {
			return;
		}
		try {
			CharSource content = Workspaces.asCharSource(file);
			String string = content.read();
			Matcher matcher = ID_PROJECT_PATTERN.matcher(string);
			while (matcher.find()) {
				String id = matcher.group(1);
				ids.add(id);
				// Both the raw id and its final form are added, so each form counts as taken.
				String finalId = MFElementHelper.getFinalId(id);
				ids.add(finalId);
			}
		} catch (Throwable exception) {
			throw new RuntimeException(
					new StringBuilder("Cannot retrieve ids from ").append(file).toString(), exception);
		}
	}

	/**
	 * Collects the non-empty name attributes of BundleKey children of the enterprise Model.wr
	 * root. On a read or parse failure the error is logged and the names gathered so far are
	 * returned.
	 */
	private static Set<String> getCurrentBundleKeyNames(IProject enterpriseProject) {
		Set<String> epBundleKeyNames = Sets.newHashSet();
		try {
			IFile modelFile = enterpriseProject.getFile("Model.wr");
			Element epModelRoot = Documents.parse(Workspaces.asByteSource(modelFile),
					MFRegistry.getDocumentFactory("webml")).getRootElement();
			List<?> epBundleKeyNodes = epModelRoot.selectNodes("BundleKey");
			for (Object n : epBundleKeyNodes) {
				String bundleKeyName = ((Element) n).attributeValue("name");
				if (!Strings.isNullOrEmpty(bundleKeyName)) {
					epBundleKeyNames.add(bundleKeyName);
				}
			}
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
		}
		return epBundleKeyNames;
	}

	/**
	 * Reads Locale children of the WebModel element inside Model.wr, or of the root of
	 * Model/WebModel/Properties.wr when that element is absent. Missing attributes become empty
	 * strings, so <Locale language="en"/> yields ("en", ""), and duplicate pairs collapse in the
	 * set.
	 */
	private static Set<ImmutablePair<String, String>> getCurrentLocales(IProject enterpriseProject) {
		Set<ImmutablePair<String, String>> locales = Sets.newHashSet();
		try {
			IFile modelFile = enterpriseProject.getFile("Model.wr");
			Element webModelProperties = (Element) Documents.parse(Workspaces.asByteSource(modelFile),
					MFRegistry.getDocumentFactory("webml")).getRootElement().selectSingleNode("WebModel");
			if (webModelProperties == null) {
				IFile webModelPropertiesFile = enterpriseProject.getFile("Model/WebModel/Properties.wr");
				webModelProperties = Documents.parse(Workspaces.asByteSource(webModelPropertiesFile),
						MFRegistry.getDocumentFactory("webml")).getRootElement();
			}
			if (webModelProperties != null) {
				// A fallback root with any other name fails this check; the catch below logs it
				// and the set stays empty.
				Preconditions.checkState("WebModel".equals(webModelProperties.getQualifiedName()));
				List<?> epLocales = webModelProperties.selectNodes("Locale");
				for (Object o : epLocales) {
					Element localeElement = (Element) o;
					String language = localeElement.attributeValue("language", "");
					String country = localeElement.attributeValue("country", "");
					locales.add(ImmutablePair.of(language, country));
				}
			}
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
		}
		return locales;
	}

	/**
	 * Only the exact attribute value "true" sets the flag; a missing attribute, any other value or
	 * an unreadable model gives false.
	 */
	private static boolean readProtectBlobValue(IProject enterpriseProject) {
		try {
			IFile modelFile = enterpriseProject.getFile("Model.wr");
			String protectBlob = Documents.parse(Workspaces.asByteSource(modelFile),
					MFRegistry.getDocumentFactory("webml")).getRootElement().attributeValue("protectBLOB");
			return "true".equals(protectBlob);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			return false;
		}
	}
}
