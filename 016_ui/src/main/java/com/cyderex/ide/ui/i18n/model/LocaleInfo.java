/*
 * Builds and holds, for one language and country of a web project's i18n setup, the translatable
 * bundle entries keyed by entry key, plus one pattern configuration per attribute or sub-type. The
 * main constructor seeds the entries in a fixed order: plugin Layout bundles filtered by keys the
 * interaction model knows, component type bundles, validation rule bundles, model-provided keys,
 * custom BundleKey elements, a project bundle file and extension root nodes; it then fills the
 * patterns. Every source goes through addBundleEntry, which merges by key, keeps the first
 * non-empty message and default message, and accumulates type flags, so earlier and more specific
 * files win. A copy constructor clones another instance's entries and patterns under a new Locale
 * instead of rereading files. The query methods filter the one shared entries map by type flag,
 * component type, validation rule or key set.
 */
package com.cyderex.ide.ui.i18n.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.i18n.I18NExtensionHelper;
import com.cyderex.commons.mf.ui.i18n.I18NObjectInfo;
import com.cyderex.commons.mf.ui.i18n.I18NRootNodeInfo;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentProjectSearchingFilter;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.core.PatternConfigurationInfo;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPatternConfiguration;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.model.query.AbstractInteractionModelExplorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

/**
 * A supported language for a WebApp project i18n support.
 * 
 */
public class LocaleInfo {

	public LocaleInfo(ILocale locale, I18NInfo i18n) {
		this(locale.valueOf("@language"), locale.valueOf("@country"), i18n,
				locale.selectElements("PatternConfiguration"));
	}

	/**
	 * Passes no stored pattern configurations, so initPatterns builds a default
	 * PatternConfigurationInfo for every type.
	 */
	public LocaleInfo(Locale locale, I18NInfo i18n) {
		this(locale.getLanguage(), locale.getCountry(), i18n,
				EMPTY_PATTERN_CONF_LIST);
	}

	/**
	 * Clones localeInfo under another Locale without reading any bundle file or running the init
	 * steps; the I18NInfo reference is shared, not copied.
	 */
	public LocaleInfo(Locale locale, LocaleInfo localeInfo) {
		language = StringUtils.defaultString(locale.getLanguage());
		country = StringUtils.defaultString(locale.getCountry());
		i18n = localeInfo.i18n;
		this.locale = locale;

		// initialization
		entries = Maps.newHashMap();
		for (Entry<String, BundleEntryInfo> entry : localeInfo.entries
				.entrySet()) {
			// createCopy receives this, so each copied entry belongs to the new instance while
			// keeping the same map key.
			entries.put(entry.getKey(), entry.getValue().createCopy(this));
		}
		// init patterns
		for (Entry<String, PatternConfigurationInfo> entry : localeInfo.patterns
				.entrySet()) {
			// Each pattern is rebuilt against the new Locale rather than shared with the source
			// instance.
			PatternConfigurationInfo copy = new PatternConfigurationInfo(
					entry.getValue(), locale);
			patterns.put(entry.getKey(), copy);
		}
		// init component types list
		this.componentTypes = new HashSet<ITopPluginType>(
				localeInfo.componentTypes);
	}

	/**
	 * The order of the init calls matters: addBundleEntry keeps the first non-empty message and
	 * default per key, so earlier sources win for texts, while every source still adds its own
	 * type flag.
	 */
	private LocaleInfo(String language, String country, I18NInfo i18n,
			List<IMFElement> patternConfs) {
		this.language = StringUtils.defaultString(language);
		this.country = StringUtils.defaultString(country);
		this.i18n = i18n;
		// The Locale is built from the raw arguments, while the fields hold the defaultString
		// versions.
		this.locale = new Locale(language, country);

		// initialization
		this.entries = new HashMap<String, BundleEntryInfo>();
		// The interaction model explorer supplies the key sets that filter the global,
		// notifications and global validation bundles; the other sources are not filtered by key.
		AbstractInteractionModelExplorer<?> intModel = i18n.context
				.getExplorer().intModel();
		initGlobalBundle(intModel.getGenericBundleKeys());
		initNotificationsBundle(intModel.getNotificationsBundleKeys());
		// Must run before any addComponentBundleEntry call, because it creates the componentTypes
		// set that method adds to.
		initComponentBundle(i18n.referencedProjects, i18n.componentsProjectType);
		initValidationBundle(i18n.project, i18n.referencedProjects);
		initGlobalValidationBundle(intModel.getValidationBundleKeys());
		initModelBundle();
		initCustomBundle();
		// The project bundle supplies translations rather than defaults, so for keys created by
		// the steps above it only fills an empty message.
		initProjectBundle();
		initPatterns(patternConfs, i18n.attributeTypesSupportingLocalePattern);
		// External root-node entries come last, so for keys already present they only fill a
		// default that no earlier source supplied.
		initExternalBundles(i18n.getWebProject());
	}

	/**
	 * Tries the three fallback files from most to least specific; for it/IT that is
	 * Layout/Bundle_it_IT.xml, then Layout/Bundle_it.xml, then Layout/Bundle.xml, and where they
	 * overlap the default from Bundle_it_IT.xml is kept.
	 */
	private void initGlobalBundle(Set<String> availableKeys) {
		Bundle wrPlugin = Platform.getBundle("com.cyderex.ide.ui");
		loadGlobalBundle(wrPlugin, language, country, availableKeys);
		loadGlobalBundle(wrPlugin, language, "", availableKeys);
		loadGlobalBundle(wrPlugin, "", "", availableKeys);
	}

	/**
	 * Reads the same Layout bundle files of the ui plugin as initGlobalBundle, but keeps only keys
	 * in the validation key set and flags them VALIDATION_RULE.
	 */
	private void initGlobalValidationBundle(Set<String> availableKeys) {
		Bundle wrPlugin = Platform.getBundle("com.cyderex.ide.ui");
		loadGlobalValidationBundle(wrPlugin, language, country, availableKeys);
		loadGlobalValidationBundle(wrPlugin, language, "", availableKeys);
		loadGlobalValidationBundle(wrPlugin, "", "", availableKeys);
	}

	/**
	 * Reads the same files once more, filtered by the notifications key set; a key that is in
	 * several sets ends up with several type flags.
	 */
	private void initNotificationsBundle(Set<String> availableKeys) {
		Bundle wrPlugin = Platform.getBundle("com.cyderex.ide.ui");
		loadNotificationsBundle(wrPlugin, language, country, availableKeys);
		loadNotificationsBundle(wrPlugin, language, "", availableKeys);
		loadNotificationsBundle(wrPlugin, "", "", availableKeys);
	}

	/**
	 * Walks every top plugin type of every unit project found among referencedProjects; with a
	 * null componentsProjectType no component bundle is read and componentTypes stays empty.
	 */
	private void initComponentBundle(IProject[] referencedProjects,
			ComponentsProjectType componentsProjectType) {
		this.componentTypes = new HashSet<ITopPluginType>();
		if (componentsProjectType != null) {
			for (IUnitProject componentProject : UnitsPlugin.getUnitModel(
					componentsProjectType).getUnitProjects(referencedProjects)) {
				for (ITopPluginType componentType : componentProject
						.getTopPluginTypes()) {
					// Workspace types are read through the Eclipse resource API from their folder,
					// others through java.io from their absolute path; both try the same three
					// fallback names in the same order.
					if (componentType.isWorkspaceType()) {
						IFolder folder = componentType.getFolder();
						loadWorkspaceComponentWorspaceBundle(folder,
								componentType, language, country);
						loadWorkspaceComponentWorspaceBundle(folder,
								componentType, language, "");
						loadWorkspaceComponentWorspaceBundle(folder,
								componentType, "", "");
					} else {
						File dir = new File(componentType.getAbsolutePath());
						loadInternalComponentBundle(dir, componentType,
								language, country);
						loadInternalComponentBundle(dir, componentType,
								language, "");
						loadInternalComponentBundle(dir, componentType, "", "");
					}
				}
			}
		}
	}

	/**
	 * For each rule found, loads ValidationRules/<rule
	 * name>/Layout/Bundle_<language>_<country>.xml, then Bundle_<language>.xml, then Bundle.xml
	 * from the rule's project, with no key filtering.
	 */
	private void initValidationBundle(IProject project,
			IProject[] referencedProjects) {
		ValidationSearchCriteria validationSearchCriteria = new ValidationSearchCriteria.Builder(
				ComponentProjectSearchingFilter.of(project, referencedProjects))
				.ignoreContexts().build();

		for (IValidationRule validationRule : ComponentsCore.getDefault()
				.findValidationRules(validationSearchCriteria)) {
			String basePath = new StringBuilder().append("ValidationRules") //$NON-NLS-1$
					.append('/').append(validationRule.getName()).append('/')
					.append("Layout").append('/').append("Bundle").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			String[] pathArray = { new StringBuilder(basePath).append("_") //$NON-NLS-1$
					.append(language).append("_").append(country).append(".xml") //$NON-NLS-1$//$NON-NLS-2$
					.toString(),
					new StringBuilder(basePath).append("_").append(language) //$NON-NLS-1$
							.append(".xml").toString(), //$NON-NLS-1$
					new StringBuilder(basePath).append(".xml").toString() }; //$NON-NLS-1$
			for (String path : pathArray) {
				try {
					// A null input is skipped inside loadValidationRuleBundle, so a missing
					// fallback file is passed over without logging.
					loadValidationRuleBundle(validationRule, validationRule
							.getProject().getResourceInput(path));
				} catch (IOException e) {
					// Read and parse failures are logged for that path only, and the loop goes on
					// to the next fallback file.
					Logs.logError(e,
							new StringBuilder(
									"Unable to read the bundle file ").append(
									path).toString(), //$NON-NLS-1$
							WRUIPlugin.getDefault().getBundle());
				} catch (DocumentException e) {
					Logs.logError(e,
							new StringBuilder(
									"Unable to parse the bundle file ").append(
									path).toString(), //$NON-NLS-1$
							WRUIPlugin.getDefault().getBundle());
				}
			}
		}
	}

	/**
	 * A file absent from the plugin gives a null URL and is skipped silently; read and parse
	 * errors are logged, not thrown, so one bad file never stops the constructor.
	 */
	private void loadGlobalBundle(Bundle plugin, String language,
			String country, Set<String> availableKeys) {
		// load the bundle file relative to the current locale
		String bundleFileName = getBundleFileName(language, country);
		URL url = plugin.getEntry(new StringBuilder().append("Layout") //$NON-NLS-1$
				.append('/').append(bundleFileName).toString());
		if (url != null) {
			InputStream inStream = null;
			try {
				// read the bundle file
				inStream = url.openStream();
				loadGlobalBundle(inStream, availableKeys);
			} catch (IOException e) {
				Logs.logError(
						e,
						new StringBuilder(
								"Unable to read the global bundle file ")
								.append(bundleFileName).toString(), //$NON-NLS-1$
						WRUIPlugin.getDefault().getBundle());
			} catch (DocumentException e) {
				Logs.logError(
						e,
						new StringBuilder(
								"Unable to parse the global bundle file ")
								.append(bundleFileName).toString(), //$NON-NLS-1$
						WRUIPlugin.getDefault().getBundle());
			} finally {
				// closeQuietly also accepts the null left when openStream failed.
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	/**
	 * Only /Bundle/Entry elements are read; an Entry without a key attribute gets the key "",
	 * which is dropped unless availableKeys contains it, and the element's text from valueOf(".")
	 * becomes the default message.
	 */
	private void loadGlobalBundle(InputStream inStream, Set<String> availableKeys)
        throws DocumentException {
        SAXReader saxReader = createSAXReader();
        Document doc = saxReader.read(inStream);
        // read all the <Entry> elements and add the corresponding
        // bundle entries
        for (Iterator<?> i = doc.selectNodes("/Bundle/Entry").iterator(); i //$NON-NLS-1$
                .hasNext();) {
            Element bundleElem = (Element) i.next();
            String key = bundleElem.attributeValue("key", ""); //$NON-NLS-1$ //$NON-NLS-2$
            if (!availableKeys.contains(key)) continue;
            String defaultMsg = bundleElem.valueOf("."); //$NON-NLS-1$
            addGlobalBundleEntry(key, defaultMsg);
        }
	}
	
    private void loadGlobalValidationBundle(Bundle plugin, String language,
    		String country, Set<String> availableKeys) {
    	// load the bundle file relative to the current locale
    	String bundleFileName = getBundleFileName(language, country);
    	URL url = plugin.getEntry(new StringBuilder().append("Layout") //$NON-NLS-1$
    			.append('/').append(bundleFileName).toString());
    	if (url != null) {
    		InputStream inStream = null;
    		try {
    			// read the bundle file
    			inStream = url.openStream();
    			// Same parsing as the global variant; each kept key goes to
    			// addGlobalValidationBundleEntry and is flagged VALIDATION_RULE.
    			loadGlobalValidationBundle(inStream, availableKeys);
    		} catch (IOException e) {
    			Logs.logError(
    					e,
    					new StringBuilder(
    							"Unable to read the global validation bundle file ")
    					.append(bundleFileName).toString(), //$NON-NLS-1$
    					WRUIPlugin.getDefault().getBundle());
    		} catch (DocumentException e) {
    			Logs.logError(
    					e,
    					new StringBuilder(
    							"Unable to parse the global validation bundle file ")
    					.append(bundleFileName).toString(), //$NON-NLS-1$
    					WRUIPlugin.getDefault().getBundle());
    		} finally {
    			IOUtils.closeQuietly(inStream);
    		}
    	}
    }

    private void loadGlobalValidationBundle(InputStream inStream, Set<String> availableKeys)
        throws DocumentException {
        SAXReader saxReader = createSAXReader();
        Document doc = saxReader.read(inStream);
        // read all the <Entry> elements and add the corresponding
        // bundle entries
        for (Iterator<?> i = doc.selectNodes("/Bundle/Entry").iterator(); i //$NON-NLS-1$
                .hasNext();) {
            Element bundleElem = (Element) i.next();
            String key = bundleElem.attributeValue("key", ""); //$NON-NLS-1$ //$NON-NLS-2$
            if (!availableKeys.contains(key)) continue;
            String defaultMsg = bundleElem.valueOf("."); //$NON-NLS-1$
            addGlobalValidationBundleEntry(key, defaultMsg);
        }
    }
	
	private void loadNotificationsBundle(Bundle plugin, String language,
			String country, Set<String> availableKeys) {
		// load the bundle file relative to the current locale
		String bundleFileName = getBundleFileName(language, country);
		URL url = plugin.getEntry(new StringBuilder().append("Layout") //$NON-NLS-1$
				.append('/').append(bundleFileName).toString());
		if (url != null) {
			InputStream inStream = null;
			try {
				// read the bundle file
				inStream = url.openStream();
				loadNotificationsBundle(inStream, availableKeys);
			} catch (IOException e) {
				// The messages say global bundle; the file read here is the same Layout bundle
				// that loadGlobalBundle reads.
				Logs.logError(
						e,
						new StringBuilder(
								"Unable to read the global bundle file ")
								.append(bundleFileName).toString(), //$NON-NLS-1$
						WRUIPlugin.getDefault().getBundle());
			} catch (DocumentException e) {
				Logs.logError(
						e,
						new StringBuilder(
								"Unable to parse the global bundle file ")
								.append(bundleFileName).toString(), //$NON-NLS-1$
						WRUIPlugin.getDefault().getBundle());
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	/**
	 * Keeps only keys in the notifications key set and adds each through
	 * addNoticationsBundleEntry.
	 */
	private void loadNotificationsBundle(InputStream inStream, Set<String> availableKeys)
        throws DocumentException {
        SAXReader saxReader = createSAXReader();
        Document doc = saxReader.read(inStream);
        // read all the <Entry> elements and add the corresponding
        // bundle entries
        for (Iterator<?> i = doc.selectNodes("/Bundle/Entry").iterator(); i //$NON-NLS-1$
                .hasNext();) {
            Element bundleElem = (Element) i.next();
            String key = bundleElem.attributeValue("key", ""); //$NON-NLS-1$ //$NON-NLS-2$
            if (!availableKeys.contains(key)) continue;
            String defaultMsg = bundleElem.valueOf("."); //$NON-NLS-1$
            addNoticationsBundleEntry(key, defaultMsg);
        }
	}

	private void loadWorkspaceComponentWorspaceBundle(IFolder unitFolder,
			ITopPluginType unitType, String language, String country) {
		IFile bundleFile = unitFolder.getFile(new StringBuilder().append(
				"Layout").append('/').append(getBundleFileName(language, //$NON-NLS-1$
				country)).toString());
		// isAccessible guards a missing file, so absent locale variants are skipped without
		// logging.
		if (bundleFile.isAccessible()) {
			InputStream inStream = null;
			try {
				// getContents failures arrive as CoreException and are logged with the file.
				inStream = bundleFile.getContents();
				loadComponentBundle(unitType, inStream);
			} catch (CoreException e) {
				Logs.logError(e, new StringBuilder().append(
						"Unable to read the bundle file ").append(bundleFile)
						.toString(), WRUIPlugin.getDefault().getBundle()); //$NON-NLS-1$
			} catch (DocumentException e) {
				Logs.logError(e, new StringBuilder().append(
						"Unable to parse the bundle file ").append(bundleFile)
						.toString(), WRUIPlugin.getDefault().getBundle()); //$NON-NLS-1$
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	private void loadInternalComponentBundle(File unitDir,
			ITopPluginType componentType, String language, String country) {
		// Builds the path with the platform file separator, e.g. <dir>/Layout/Bundle_en.xml for
		// language en and no country.
		File bundleFile = new File(unitDir, new StringBuilder().append("Layout")//$NON-NLS-1$
				.append(SystemUtils.FILE_SEPARATOR).append(getBundleFileName(
						language, country)).toString());
		// exists and isFile together skip both a missing file and a directory of that name.
		if (bundleFile.exists() && bundleFile.isFile()) {
			InputStream inStream = null;
			try {
				inStream = new FileInputStream(bundleFile);
				loadComponentBundle(componentType, inStream);
			} catch (FileNotFoundException e) {
				Logs.logError(e, new StringBuilder().append(
						"Unable to read the bundle file ").append(bundleFile)
						.toString(), WRUIPlugin.getDefault().getBundle()); //$NON-NLS-1$
			} catch (DocumentException e) {
				Logs.logError(e, new StringBuilder().append(
						"Unable to parse the bundle file ").append(bundleFile)
						.toString(), WRUIPlugin.getDefault().getBundle()); //$NON-NLS-1$
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	/**
	 * Unlike the global loaders there is no key filter: every Entry is added and tagged with
	 * unitType, which also joins componentTypes.
	 */
	private void loadComponentBundle(ITopPluginType unitType,
			InputStream inStream) throws DocumentException {
		SAXReader saxReader = createSAXReader();
		Document doc = saxReader.read(inStream);
		// read all the <Entry> elements and add the corresponding
		// bundle entries
		for (Iterator<?> i = doc.selectNodes("/Bundle/Entry").iterator(); i //$NON-NLS-1$
				.hasNext();) {
			Element bundleElem = (Element) i.next();
			String key = bundleElem.attributeValue("key", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String defaultMsg = bundleElem.valueOf("."); //$NON-NLS-1$
			addComponentBundleEntry(key, defaultMsg, unitType);
		}
	}

	private void loadValidationRuleBundle(IValidationRule validationRule,
			ByteSource input) throws DocumentException, IOException {
		if (input != null) {
			// Parses through Documents.parse with the webml document factory from MFRegistry
			// rather than createSAXReader; a null input means there is no file, and nothing is
			// added.
			Document doc = Documents.parse(input,
					MFRegistry.getDocumentFactory("webml")); //$NON-NLS-1$
			// read all the <Entry> elements and add the corresponding
			// bundle entries
			for (Iterator<?> i = doc.selectNodes("/Bundle/Entry").iterator(); i //$NON-NLS-1$
					.hasNext();) {
				Element bundleElem = (Element) i.next();
				String key = bundleElem.attributeValue("key", ""); //$NON-NLS-1$ //$NON-NLS-2$
				String defaultMsg = bundleElem.valueOf("."); //$NON-NLS-1$
				// Each entry records the rule, and the rule joins validationRules, which
				// getLocalizedValidationRules returns.
				addValidationRuleBundleEntry(key, defaultMsg, validationRule);
			}
		}
	}

	/**
	 * Create an XML reader that resolves no external entities and loads no
	 * external DTDs.
	 * 
	 * @return The XML reader.
	 */
	private static SAXReader createSAXReader() {
		SAXReader reader = new SAXReader();
		// If the parser rejects one feature, the exception skips the setFeature calls after it and
		// the reader is still returned with its remaining settings.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		} catch (SAXException e) {
			// the underlying parser does not support these features
		}
		return reader;
	}

	/**
	 * Examples: ("en","US") gives Bundle_en_US.xml, ("en","") gives Bundle_en.xml and ("","")
	 * gives Bundle.xml; an empty language yields Bundle.xml whatever the country, and both
	 * arguments must be non-null.
	 */
	private String getBundleFileName(String language, String country) {
		if (!language.equals("")) { //$NON-NLS-1$
			if (!country.equals("")) { //$NON-NLS-1$
				return new StringBuilder().append("Bundle").append('_').append(language) //$NON-NLS-1$
						.append('_').append(country).append(".xml").toString(); //$NON-NLS-1$
			} else {
				return new StringBuilder().append("Bundle").append('_').append(language) //$NON-NLS-1$
						.append(".xml").toString(); //$NON-NLS-1$
			}
		} else {
			return "Bundle.xml"; //$NON-NLS-1$
		}
	}

	private void initModelBundle() {
		// The provider lists (key, default message) pairs for the whole web project, and each pair
		// becomes a MODEL entry.
		Set<Pair<String, String>> pairs = i18n.getBundleEntryProvider()
				.getEntries(i18n.getWebProject());
		for (Pair<String, String> pair : pairs) {
			addModelBundleEntry(pair.first, pair.second);
		}
	}

	private void initExternalBundles(IWebProject webProject) {
		// Each root node contributes its (key, default) pairs flagged with the root node's own
		// type value, which getRootNodeBundle and getI18NObjectBundle later filter on.
		for (I18NRootNodeInfo rootNode : I18NExtensionHelper
				.getRootNodes(webProject)) {
			for (Pair<String, String> pair : rootNode.getEntries()) {
				addBundleEntry(pair.first, null, pair.second, rootNode.getType());
			}
		}
	}

	private void initCustomBundle() {
		// Custom keys come from the @name of BundleKey elements; empty or whitespace-only names
		// are skipped, and entries start with neither message nor default.
		List<IBundleKey> bundleKeys = i18n.getWebProject().selectElements(
				"BundleKey"); //$NON-NLS-1$
		for (IBundleKey bundleKey : bundleKeys) {
			String key = bundleKey.valueOf("@name"); //$NON-NLS-1$
			if (!StringUtils.isWhitespace(key)) {
				addCustomBundleEntry(key);
			}
		}
	}

	private void initProjectBundle() {
		// Reads one file with no fallback: Config/ProjectBundle_en_US.xml for en/US, or
		// Config/ProjectBundle_en.xml for en with no country.
		String bundleFileName = new StringBuilder().append("Config") //$NON-NLS-1$
				.append('/').append("ProjectBundle").append('_').append(language) //$NON-NLS-1$
				.toString();
		if (!country.equals("")) { //$NON-NLS-1$
			bundleFileName += '_' + country;
		}
		bundleFileName += ".xml"; //$NON-NLS-1$

		IFile file = MFPlugin.getDefault().getFile(i18n.getWebProject());
		// With no backing file for the web project, or a file that does not exist, no project
		// bundle is loaded.
		if (file == null || !file.exists())
			return;

		IProject project = file.getProject();
		// When the enterprise feature is on and the project has one of the four listed natures,
		// the bundle is read from the enterprise project named by the sub-project instead of the
		// web project's own project.
		if (EnterpriseCore.isEnabled()
				&& (ProjectNatures.hasNature(project,
						"com.cyderex.ide.EnterpriseNature") //$NON-NLS-1$
						|| ProjectNatures
								.hasNature(project,
										"com.cyderex.ide.DataModelNature") //$NON-NLS-1$
						|| ProjectNatures
								.hasNature(project,
										"com.cyderex.ide.WebModelNature") //$NON-NLS-1$
						|| ProjectNatures
								.hasNature(project,
										"com.cyderex.ide.ModuleNature"))) { //$NON-NLS-1$
			// Any failure here, including the RuntimeException for a shared sub-project and a
			// failed checkState on an empty name, is caught and logged, leaving project unchanged
			// so the bundle is looked up in the original project.
			try {
				IEPSubProject subProject = EnterpriseCore.getDefault()
						.getEPSubProject(project);
				if (subProject.isShared()) {
					throw new RuntimeException("Unsupported shared project " //$NON-NLS-1$
							+ project);
				} else {
					String epName = subProject
							.getRelativeEnterpriseProjectName();
					Preconditions.checkState(!Strings.isNullOrEmpty(epName));
					project = Workspaces.getRoot().getProject(epName);
				}
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		}
		// The path is relative to the chosen project, and an inaccessible file simply adds no
		// entries.
		IFile bundleFile = project.getFile(bundleFileName);
		if (bundleFile.isAccessible()) {
			Map<String, String> map = readBundleFile(bundleFile);
			for (Entry<String, String> keyMsg : map.entrySet()) {
				addProjectBundleEntry(keyMsg.getKey(), keyMsg.getValue());
			}
		}

	}

	/**
	 * Read a bundle file.
	 * 
	 * @param bundleFile
	 *            The bundle file.
	 * @return The bundle as a map.
	 */
	public static final Map<String, String> readBundleFile(
			final IFile bundleFile) {
		// initialize the xml reader
		SAXReader xmlReader = createSAXReader();
		// read the xml document
		InputStream inStream = null;
		// doc stays null when reading or parsing fails, and the root check below turns that into
		// an empty map.
		Document doc = null;
		try {
			inStream = bundleFile.getContents();
			doc = xmlReader.read(inStream);
		} catch (DocumentException e) {
			Logs.logError(e, new StringBuilder().append(
					"Could not load bundle file: ").append( //$NON-NLS-1$
					bundleFile.getName()).toString(), WRUIPlugin.getDefault()
					.getBundle());
		} catch (CoreException e) {
			Logs.logError(e, new StringBuilder().append(
					"Could not load bundle file: ").append( //$NON-NLS-1$
					bundleFile.getName()).toString(), WRUIPlugin.getDefault()
					.getBundle());
		} finally {
			IOUtils.closeQuietly(inStream);
		}

		Element root = doc != null ? doc.getRootElement() : null;

		Map<String, String> map = new HashMap<String, String>();

		// A null or non-Bundle root is logged and yields an empty map; the method never returns
		// null.
		if (root == null || !"Bundle".equals(root.getName())) { //$NON-NLS-1$
			Logs.logError(new DocumentException("Expected <Bundle>"), //$NON-NLS-1$
					new StringBuilder().append("Invalid bundle file: ").append( //$NON-NLS-1$
							bundleFile.getName()).toString(),
					WRUIPlugin.getDefault().getBundle());
			return map;
		}

		// read all the <Entry> elements and add the corresponding
		// bundle entries
		for (Iterator<?> i = root.elementIterator("Entry"); i.hasNext();) { //$NON-NLS-1$
			// Only direct Entry children of the root are read; a missing key attribute maps to "",
			// and a repeated key keeps the last message.
			Element bundleElem = (Element) i.next();
			String key = bundleElem.attributeValue("key", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String msg = bundleElem.valueOf("."); //$NON-NLS-1$
			map.put(key, msg);
		}

		return map;
	}

	private void initPatterns(List<IMFElement> patternConfs,
			String[] attributeTypesSupportingLocalePattern) {
		// Stored configurations are indexed by their @type; if two share a type, the later one
		// wins.
		Map<String, IPatternConfiguration> patternConfByType = new HashMap<String, IPatternConfiguration>();
		for (IMFElement patternConf : patternConfs) {
			patternConfByType
					.put(patternConf.valueOf("@type"), (IPatternConfiguration) patternConf); //$NON-NLS-1$
		}
		// We first add default type to guarantee a complete settings
		for (String type : attributeTypesSupportingLocalePattern) {
			// Each supported attribute type gets either its stored configuration or a default
			// built from the type, this locale and the device-default flag, so each type in the
			// array has a pattern afterwards.
			IPatternConfiguration patternConf = patternConfByType.get(type);
			if (patternConf != null) {
				patterns.put(type, new PatternConfigurationInfo(patternConf));
			} else {
				patterns.put(type, new PatternConfigurationInfo(type, locale,
						supportDeviceDefault()));
			}
		}

		// Some types could be dynamics, we should load them from subTypes
		if (i18n != null) {
			// Sub-types are keyed by id but their defaults are built from subType.type; a stored
			// configuration whose @type equals the id wins, and an id equal to an attribute type
			// replaces the pattern set above.
			for (SubTypeInfo subType : i18n.getSubTypes()) {
				IPatternConfiguration patternConf = patternConfByType
						.get(subType.id);
				if (patternConf != null) {
					patterns.put(subType.id,
							new PatternConfigurationInfo(patternConf));
				} else {
					patterns.put(subType.id, new PatternConfigurationInfo(
							subType.type, locale, supportDeviceDefault()));
				}
			}
		}
	}

	public String getLanguage() {
		return language;
	}

	public String getCountry() {
		return country;
	}

	public Locale asLocale() {
		return locale;
	}

	/**
	 * Returns null for a type that neither initPatterns nor the copy constructor stored.
	 */
	public PatternConfigurationInfo getPattern(String type) {
		return patterns.get(type);
	}

	/**
	 * Returns the live map, so changes by callers alter this locale's patterns.
	 */
	public Map<String, PatternConfigurationInfo> getPatterns() {
		return patterns;
	}

	public List<BundleEntryInfo> getBundle() {
		// A new list on each call, holding every entry in HashMap iteration order, which is
		// unspecified.
		List<BundleEntryInfo> allEntries = new ArrayList<BundleEntryInfo>();
		for (BundleEntryInfo entry : entries.values()) {
			allEntries.add(entry);
		}
		return allEntries;
	}

	public List<BundleEntryInfo> getGlobalBundle() {
		return getBundleEntries(BundleEntryInfo.GLOBAL);
	}

	public List<BundleEntryInfo> getNotificationsBundle() {
		return getBundleEntries(BundleEntryInfo.NOTIFICATIONS);
	}

	public List<BundleEntryInfo> getComponentBundle() {
		return getBundleEntries(BundleEntryInfo.COMPONENT);
	}

	public List<BundleEntryInfo> getComponentBundle(ITopPluginType unitType) {
		// Keeps component entries that report unitType among their defining component types; a key
		// defined by several components appears for each of them.
		List<BundleEntryInfo> componentEntries = getComponentBundle();
		List<BundleEntryInfo> resultEntries = new ArrayList<BundleEntryInfo>(
				componentEntries.size());
		for (BundleEntryInfo entry : componentEntries) {
			if (entry.isDefinedForComponentType(unitType)) {
				resultEntries.add(entry);
			}
		}
		return resultEntries;
	}

	public List<BundleEntryInfo> getValidationRuleBundle() {
		// VALIDATION_RULE covers both validation-rule entries and the global validation bundle.
		return getBundleEntries(BundleEntryInfo.VALIDATION_RULE);
	}

	public List<BundleEntryInfo> getValidationRuleBundle(
			IValidationRule validationRule) {
		// Narrows the VALIDATION_RULE entries to those that isDefinedForValidationRule accepts for
		// validationRule, as recorded by addValidationRuleBundleEntry.
		List<BundleEntryInfo> validationRuleEntries = getValidationRuleBundle();
		List<BundleEntryInfo> resultEntries = new ArrayList<BundleEntryInfo>(
				validationRuleEntries.size());
		for (BundleEntryInfo entry : validationRuleEntries) {
			if (entry.isDefinedForValidationRule(validationRule)) {
				resultEntries.add(entry);
			}
		}
		return resultEntries;
	}

	public List<BundleEntryInfo> getModelBundle() {
		return getBundleEntries(BundleEntryInfo.MODEL);
	}

	public List<BundleEntryInfo> getCustomBundle() {
		return getBundleEntries(BundleEntryInfo.CUSTOM);
	}

	public List<String> getCustomBundleKeys() {
		// Collects the keys of entries currently flagged CUSTOM, in map order.
		List<String> keys = new ArrayList<String>();
		for (BundleEntryInfo entry : getBundleEntries(BundleEntryInfo.CUSTOM)) {
			keys.add(entry.getKey());
		}
		return keys;
	}

	/**
	 * Get bundle entries for a given element.
	 * 
	 * @param elem
	 *            an element of the interaction model.
	 * @return the list of related bundle entries for the supplied element.
	 */
	public List<BundleEntryInfo> getModelBundle(IWebMLElement elem) {
		// get the bundle keys related to the element.
		Set<String> elemKeys = new HashSet<String>();
		// The provider is asked for this element's pairs only, and just their keys are used to
		// pick among the MODEL entries.
		for (Pair<String, String> pair : i18n.getBundleEntryProvider()
				.getEntries(elem)) {
			elemKeys.add(pair.first);
		}
		// get the corresponding bundle entries
		List<BundleEntryInfo> modelEntries = new ArrayList<BundleEntryInfo>();
		// Returns only model entries whose key the provider lists for elem.
		for (BundleEntryInfo entry : getModelBundle()) {
			if (elemKeys.contains(entry.getKey())) {
				modelEntries.add(entry);
			}
		}
		return modelEntries;
	}

	private List<BundleEntryInfo> getBundleEntries(int type) {
		// type is a BundleEntryInfo flag; since one entry can carry several flags, it can show up
		// under several type queries.
		List<BundleEntryInfo> typeEntries = new ArrayList<BundleEntryInfo>();
		for (BundleEntryInfo entry : entries.values()) {
			if (entry.hasType(type)) {
				typeEntries.add(entry);
			}
		}
		return typeEntries;
	}

	/**
	 * Get the bundle entries that ar required to be defined in the current
	 * locale but have no translation defined.
	 * 
	 * @return the list of missing bundle entries.
	 */
	public Object getUndefinedBundle() {
		// Declared as Object, but the value returned is a List of BundleEntryInfo.
		List<BundleEntryInfo> undefinedEntries = new ArrayList<BundleEntryInfo>();
		for (BundleEntryInfo entry : entries.values()) {
			if (entry.isUndefined()) {
				undefinedEntries.add(entry);
			}
		}
		return undefinedEntries;
	}

	public List<BundleEntryInfo> getRootNodeBundle(I18NRootNodeInfo rootNode) {
		// get the bundle keys related to the element.
		Set<String> elemKeys = new HashSet<String>();
		// Keys come from the root node, and only entries flagged with that root node's type are
		// considered.
		for (Pair<String, String> pair : rootNode.getEntries()) {
			elemKeys.add(pair.first);
		}
		// get the corresponding bundle entries
		List<BundleEntryInfo> modelEntries = new ArrayList<BundleEntryInfo>();
		for (BundleEntryInfo entry : getBundleEntries(rootNode.getType())) {
			if (elemKeys.contains(entry.getKey())) {
				modelEntries.add(entry);
			}
		}
		return modelEntries;
	}

	public List<BundleEntryInfo> getI18NObjectBundle(
			I18NObjectInfo i18nObjectInfo) {
		// get the bundle keys related to the element.
		Set<String> elemKeys = new HashSet<String>();
		// The keys come from the object's own entry pairs and are matched against entries flagged
		// with the type of its root node.
		for (Pair<String, String> pair : i18nObjectInfo.getEntries(true)) {
			elemKeys.add(pair.first);
		}
		// get the corresponding bundle entries
		List<BundleEntryInfo> modelEntries = new ArrayList<BundleEntryInfo>();
		for (BundleEntryInfo entry : getBundleEntries(i18nObjectInfo.rootNode
				.getType())) {
			if (elemKeys.contains(entry.getKey())) {
				modelEntries.add(entry);
			}
		}
		return modelEntries;
	}

	public void addGlobalBundleEntry(String key, String defaultMsg) {
		// Creates or merges the entry and adds the GLOBAL flag; on an existing key the default
		// only fills an empty one.
		addBundleEntry(key, null, defaultMsg, BundleEntryInfo.GLOBAL);
	}

	public void addGlobalValidationBundleEntry(String key, String defaultMsg) {
		// Flags the entry VALIDATION_RULE without recording a rule, which is how global validation
		// keys join the validation rule entries.
		addBundleEntry(key, null, defaultMsg, BundleEntryInfo.VALIDATION_RULE);
	}
	
	public void addNoticationsBundleEntry(String key, String defaultMsg) {
		addBundleEntry(key, null, defaultMsg, BundleEntryInfo.NOTIFICATIONS);
	}

	public void addComponentBundleEntry(String key, String defaultMsg,
			ITopPluginType componentType) {
		// Besides the COMPONENT flag, records componentType on the entry and in componentTypes,
		// which getLocalizedUnitTypes returns.
		BundleEntryInfo entry = addBundleEntry(key, null, defaultMsg,
				BundleEntryInfo.COMPONENT);
		entry.addDefinedForComponentType(componentType);
		componentTypes.add(componentType);
	}

	public void addValidationRuleBundleEntry(String key, String defaultMsg,
			IValidationRule validationRule) {
		// Besides the flag, records the rule on the entry and in validationRules.
		BundleEntryInfo entry = addBundleEntry(key, null, defaultMsg,
				BundleEntryInfo.VALIDATION_RULE);
		entry.addDefinedForValidationRule(validationRule);
		validationRules.add(validationRule);
	}

	public void addModelBundleEntry(String key, String defaultMsg) {
		addBundleEntry(key, null, defaultMsg, BundleEntryInfo.MODEL);
	}

	public void addCustomBundleEntry(String key) {
		// A custom entry starts with neither message nor default; for an existing key only the
		// CUSTOM flag is added.
		addBundleEntry(key, null, null, BundleEntryInfo.CUSTOM);
	}

	/**
	 * Set translation message for a custom entry.
	 * 
	 * @param key
	 * @param message
	 */
	public void setCustomBundleEntryMessage(String key, String message) {
		// Looks up any key, not only custom ones, and does nothing when it is absent; unlike
		// addBundleEntry it overwrites an existing message.
		BundleEntryInfo entry = entries.get(key);
		if (entry != null) {
			entry.setMessage(message);
		}
	}

	/**
	 * Add a translation for an entry defined at project level.
	 * 
	 * @param key
	 *            The key of the entry.
	 * @param msg
	 *            The translation for the current localeInfo.
	 */
	public void addProjectBundleEntry(String key, String msg) {
		// The value goes in as the translation, not the default message.
		addBundleEntry(key, msg, null, BundleEntryInfo.PROJECT);
	}

	private BundleEntryInfo addBundleEntry(String key, String msg,
			String defaultMsg, int type) {
		// A new key creates the entry with both texts; an existing key only gets a message or
		// default that is null or empty, so the first non-empty value wins. Example: Bundle_it.xml
		// gives "Ciao", then Bundle.xml gives "Hello" for the same key, and the default stays
		// "Ciao". The type flag is added in both cases.
		BundleEntryInfo entry = entries.get(key);
		if (entry == null) {
			entry = new BundleEntryInfo(key, msg, defaultMsg, this);
			entries.put(key, entry);
		} else {
			if (StringUtils.isEmpty(entry.getMessage())) {
				entry.setMessage(msg);
			}
			if (StringUtils.isEmpty(entry.getDefaultMessage())) {
				entry.setDefaultMessage(defaultMsg);
			}
		}
		entry.addType(type);
		return entry;
	}

	/**
	 * Get the component unit types that localize this locale, i.e., those
	 * component bundles that define entries in this locale.
	 * 
	 * @return the localized component types
	 */
	public Set<ITopPluginType> getLocalizedUnitTypes() {
		// Returns the live set that addComponentBundleEntry fills.
		return componentTypes;
	}

	public Set<IValidationRule> getLocalizedValidationRules() {
		return validationRules;
	}

	public boolean supportDeviceDefault() {
		// Read by initPatterns when it builds default pattern configurations.
		return i18n.supportDeviceDefault;
	}

	@Override
	public String toString() {
		// Uses English display names: Locale("en","US") gives "English [United States]" and
		// Locale("en","") just "English".
		String countryName = locale.getDisplayCountry(Locale.ENGLISH)
				.equals("") ? "" : //$NON-NLS-1$ //$NON-NLS-2$
				" [" + locale.getDisplayCountry(Locale.ENGLISH) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		return locale.getDisplayLanguage(Locale.ENGLISH) + countryName;
	}

	/**
	 * Remove an entry.
	 * 
	 * @param info
	 *            The entry info.
	 */
	public void removeBundleEntry(BundleEntryInfo info) {
		// Removes by key regardless of which types the entry carries.
		entries.remove(info.getKey());
	}

	/**
	 * Remove a custom entry, if any.
	 * 
	 * @param key
	 *            The custom entry.
	 */
	public void removeCustomBundleEntry(String key) {
		BundleEntryInfo entry = entries.get(key);
		if (entry != null) {
			// Drops the CUSTOM flag first, then removes the whole entry only if isUndefined
			// reports it; otherwise the entry remains with its other types.
			entry.removeType(BundleEntryInfo.CUSTOM);
			if (entry.isUndefined()) {
				entries.remove(key);
			}
		}
	}

	/**
	 * Check if it is the default linguistic locale.
	 * 
	 * @return true if it is the default locale.
	 */
	public boolean isDefault() {
		// Identity comparison: a copy made by the copy constructor is a different object and is
		// not default, even with the same language and country.
		if (i18n.getDefaultLocale() == this)
			return true;
		return false;
	}

	/**
	 * Get the map which contains the bundle.
	 * 
	 * @return The bundle as map.
	 */
	public Map<String, String> getBundleMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (BundleEntryInfo entry : entries.values()) {
			// Only entries with a non-empty message are put in the map.
			if (!StringUtils.isEmpty(entry.getMessage())) {
				map.put(entry.getKey(), entry.getMessage());
			}
		}
		// An empty result is returned as null, not an empty map, so callers must check for null.
		if (map.isEmpty()) {
			map = null;
		}
		return map;
	}

	/**
	 * Check if two locales have the same language and country.
	 * 
	 * @param locale
	 *            The linguistic locale.
	 * @return The comparison result.
	 */
	public boolean compareToLocale(ILocale locale) {
		// Both attribute values must equal the stored fields; an empty stored country matches only
		// an empty country attribute.
		String language = locale.valueOf("@language"); //$NON-NLS-1$
		String country = locale.valueOf("@country"); //$NON-NLS-1$

		if (language.equals(StringUtils.defaultString(this.language))
				&& country.equals(StringUtils.defaultString(this.country))) {
			return true;
		}
		return false;
	}

	/**
	 * Get the bundle entry info.
	 * 
	 * @param key
	 *            The entry key.
	 * @return The related info.
	 */
	public BundleEntryInfo getBundleEntryInfo(String key) {
		// Returns null when no entry has that key.
		return entries.get(key);
	}

	/**
	 * The I18N information this info belongs to.
	 */
	private final I18NInfo i18n;

	/**
	 * The related language, may be the empty string.
	 */
	private String language;

	/**
	 * The related country, may be the empty string.
	 */
	private String country;

	/**
	 * The corresponding Java locale.
	 */
	private Locale locale;

	/**
	 * The patterns relative to this linguistic locale.
	 */
	private final Map<String, PatternConfigurationInfo> patterns = Maps
			.newHashMap();

	/**
	 * The bundle entries relative to this linguistic locale.
	 */
	private Map<String, BundleEntryInfo> entries;

	/**
	 * The component types that localize this linguistic locale.
	 */
	private Set<ITopPluginType> componentTypes;

	/**
	 * The validation rules that localize this linguistic locale.
	 */
	private final Set<IValidationRule> validationRules = Sets.newHashSet();
	/**
	 * Shared immutable empty list used by the Locale constructor, so initPatterns finds no stored
	 * configuration and builds defaults for every type.
	 */
	private static final List<IMFElement> EMPTY_PATTERN_CONF_LIST = Collections
			.emptyList();
}
