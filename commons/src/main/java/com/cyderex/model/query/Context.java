package com.cyderex.model.query;

import com.cyderex.commons.transform.groovy.GroovyRunner;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.ElementRetriever;
import com.cyderex.model.ModelDocuments;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.mobile.MobileExplorer;
import com.cyderex.model.query.webnew.NewWebExplorer;
import com.cyderex.model.query.webold.OldWebExplorer;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Set;

import org.dom4j.Element;

/**
 * Everything the model queries need to know about one project: its type and folder, the root
 * element of its model, how ids are resolved, the component and style plugins it uses. The
 * explorer answers the queries; values it computes are kept in the cache until a setting changes.
 */
public class Context {

	private final ProjectType projectType;
	private File projectDir;
	private Element project;
	private ElementRetriever elementRetriever;
	private ImmutableSet<File> componentsPluginDirs;
	private BiMap<String, File> stylePluginDirs;
	private final StylingProfile stylingProfile;
	private final Cache cache = new Cache();
	private Explorer explorer;
	private final File enterpriseProjectDir;
	private final ResourceLocator resourceLocator;
	private final String[] targetPlatforms;

	private Context(Builder builder) {
		this.enterpriseProjectDir = builder.enterpriseProjectDir;
		this.resourceLocator = builder.resourceLocator;
		this.targetPlatforms = builder.targetPlatforms;
		this.projectType = builder.projectType;
		this.projectDir = builder.projectDir;
		this.project = builder.project;
		this.elementRetriever = builder.elementRetriever;
		this.componentsPluginDirs = builder.componentsPluginDirs.build();
		this.stylePluginDirs = ImmutableBiMap.copyOf(builder.stylePluginDirs);
		this.stylingProfile = builder.stylingProfile;
		registerRetriever();
	}

	/**
	 * Lets the element helpers resolve ids of the project's document through the retriever, as
	 * the queries do.
	 */
	private void registerRetriever() {
		if (project != null && project.getDocument() != null && elementRetriever != null) {
			ModelDocuments.setElementRetriever(project.getDocument(), elementRetriever);
		}
	}

	/** A builder for a context with no project folder, for queries that need only plugins. */
	public static Builder builder(ApplicationType applicationType) {
		ProjectType projectType = applicationType == ApplicationType.MOBILE ? ProjectType.MOBILE
				: applicationType == ApplicationType.WEB_CLIENT ? ProjectType.WEB : ProjectType.WEBPROJECT;
		return new Builder(projectType, null, null, null);
	}

	public static Builder builder(ProjectType projectType, File projectDir) {
		return new Builder(projectType, projectDir, null, null);
	}

	public static Builder builder(ProjectType projectType, File projectDir, Element project,
			ElementRetriever elementRetriever) {
		return new Builder(projectType, projectDir, project, elementRetriever);
	}

	public ProjectType getProjectType() {
		return projectType;
	}

	public File getProjectDir() {
		return projectDir;
	}

	/** The root element of the project's model. */
	public Element getProject() {
		return project;
	}

	public ElementRetriever getElementRetriever() {
		return elementRetriever;
	}

	public Set<File> getComponentsPluginDirs() {
		return componentsPluginDirs;
	}

	public BiMap<String, File> getStylePluginDirs() {
		return stylePluginDirs;
	}

	public StylingProfile getStylingProfile() {
		return stylingProfile;
	}

	public File getEnterpriseProjectDir() {
		return enterpriseProjectDir;
	}

	public ResourceLocator getResourceLocator() {
		return resourceLocator;
	}

	public String[] getTargetPlatforms() {
		return targetPlatforms.clone();
	}

	public Cache getCache() {
		return cache;
	}

	public void setProjectDir(File projectDir) {
		this.projectDir = projectDir;
		cache.clear();
	}

	public void setProject(Element project) {
		this.project = project;
		registerRetriever();
		cache.clear();
	}

	public void setElementRetriever(ElementRetriever elementRetriever) {
		this.elementRetriever = elementRetriever;
		registerRetriever();
		cache.clear();
	}

	public void setComponentsPluginDirs(ImmutableSet<File> componentsPluginDirs) {
		this.componentsPluginDirs = componentsPluginDirs;
		cache.clear();
	}

	public void setStylePluginDirs(BiMap<String, File> stylePluginDirs) {
		this.stylePluginDirs = ImmutableBiMap.copyOf(stylePluginDirs);
		cache.clear();
	}

	/** The explorer for the project type: mobile, web client (WEB) or web (the other kinds). */
	public synchronized Explorer getExplorer() {
		if (explorer == null) {
			switch (projectType) {
			case MOBILE:
				explorer = new MobileExplorer(this);
				break;
			case WEB:
				explorer = new NewWebExplorer(this);
				break;
			default:
				explorer = new OldWebExplorer(this);
			}
		}
		return explorer;
	}

	/** Runs Groovy scripts with the model bound: "context", "explorer", "project". */
	public GroovyRunner getDefaultGroovyRunner() {
		GroovyRunner runner = new GroovyRunner();
		runner.bind("context", this);
		runner.bind("explorer", getExplorer());
		runner.bind("project", project);
		return runner;
	}

	public static final class Builder {
		private final ProjectType projectType;
		private final File projectDir;
		private final Element project;
		private final ElementRetriever elementRetriever;
		private final ImmutableSet.Builder<File> componentsPluginDirs = ImmutableSet.builder();
		private final BiMap<String, File> stylePluginDirs = HashBiMap.create();
		private StylingProfile stylingProfile;
		private File enterpriseProjectDir;
		private ResourceLocator resourceLocator;
		private String[] targetPlatforms = new String[0];

		private Builder(ProjectType projectType, File projectDir, Element project, ElementRetriever elementRetriever) {
			this.projectType = Preconditions.checkNotNull(projectType);
			this.projectDir = projectDir;
			this.project = project;
			this.elementRetriever = elementRetriever;
		}

		public Builder addComponentsPlugin(File dir) {
			componentsPluginDirs.add(dir);
			return this;
		}

		public Builder addStylePlugin(String name, File dir) {
			stylePluginDirs.put(name, dir);
			return this;
		}

		public Builder stylingProfile(StylingProfile profile) {
			this.stylingProfile = profile;
			return this;
		}

		/** The folder of the enterprise project a sub project belongs to. */
		public Builder enterpriseProjectDir(File dir) {
			this.enterpriseProjectDir = dir;
			return this;
		}

		public Builder resourceLocator(ResourceLocator locator) {
			this.resourceLocator = locator;
			return this;
		}

		/** The platforms a mobile application is built for. */
		public Builder targetPlatforms(String[] platforms) {
			this.targetPlatforms = platforms.clone();
			return this;
		}

		public Context build() {
			return new Context(this);
		}
	}
}
