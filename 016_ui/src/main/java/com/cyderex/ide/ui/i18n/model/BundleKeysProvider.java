/*
 * Builds a dom4j document rooted at "BundleKeys" that lists the message keys a web project uses.
 * For the main project (id empty or "prj0"), the Global, Components, ValidationRules and Custom
 * sections are filled from a temporary I18NInfo. The localizable model tree and the extension root
 * nodes are then mirrored recursively. Each node carries the element's name and a "keys" attribute
 * joined with "|". Any Throwable is logged and makes the method return null.
 */
package com.cyderex.ide.ui.i18n.model;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.i18n.I18NExtensionHelper;
import com.cyderex.commons.mf.ui.i18n.I18NObjectInfo;
import com.cyderex.commons.mf.ui.i18n.I18NRootNodeInfo;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Generator for the internationalization keys.
 *
 */
@SuppressWarnings("restriction")
public class BundleKeysProvider {
    public static final Document createBundleKeysDocument(IWebProject webProject, IProject project) {
        try {
            ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
            ModelBundleEntryProvider modelBundleEntryProvider = new ModelBundleEntryProvider(componentsProjectType);
            Document doc = DocumentFactory.getInstance().createDocument();
            Element rootNode = doc.addElement("BundleKeys");
            String webProjectId = webProject.valueOf("@id");
            // The Global, Components, ValidationRules and Custom sections are written only when
            // the web project id is empty or "prj0". Their keys come from the first locale flagged
            // as default, or from the first locale when none is flagged, as in I18NInfo.
            if (Strings.isNullOrEmpty(webProjectId) || "prj0".equals(webProjectId)) {
                // When the web model has no locales, this list stays empty, getDefaultLocale
                // returns null, and the exception raised in the Global loop ends in the catch
                // below, so the method returns null.
                List<ILocale> locales = Lists.newArrayList();
                for (ILocale locale : webProject.getWebModel().getLocaleList()) {
                    if (locale.isDefaultLocale()) {
                        locales.add(locale);
                        break;
                    }
                }
                if (locales.isEmpty() && !webProject.getWebModel().getLocaleList().isEmpty()) {
                    locales.add(webProject.getWebModel().getLocaleList().get(0));
                }
                I18NInfo i18n = new I18NInfo(webProject, locales);
                LocaleInfo localeInfo = i18n.getDefaultLocale();
                // Global
                Element global = rootNode.addElement("Global");
                for (BundleEntryInfo info : localeInfo.getGlobalBundle()) {
                    global.addElement("Key").setText(info.getKey());
                }
                // Components
                Element components = rootNode.addElement("Components");
                for (ITopPluginType unitType : localeInfo.getLocalizedUnitTypes()) {
                    Element component = components.addElement("Component").addAttribute("name", unitType.getName());
                    for (BundleEntryInfo info : localeInfo.getComponentBundle(unitType)) {
                        component.addElement("Key").setText(info.getKey());
                    }
                }
                // Validation Rules
                Element vRules = rootNode.addElement("ValidationRules").addAttribute("name", "Validation Rules");
                for (IValidationRule vRuleType : localeInfo.getLocalizedValidationRules()) {
                    Element vRule = vRules.addElement("ValidationRule").addAttribute("name", vRuleType.getName());
                    for (BundleEntryInfo info : localeInfo.getValidationRuleBundle(vRuleType)) {
                        vRule.addElement("Key").setText(info.getKey());
                    }
                }
                // Custom
                Element custom = rootNode.addElement("Custom");
                for (String key : localeInfo.getCustomBundleKeys()) {
                    custom.addElement("Key").setText(key);
                }
            }
            // The same ModelBundleEntryProvider and its childrenCache are shared by the whole
            // walk, so children are resolved through one cache.
            for (Object child : LocalizableElementProvider.getChildren(webProject, modelBundleEntryProvider.childrenCache, componentsProjectType)) {
                processModelElement(child, rootNode, modelBundleEntryProvider, componentsProjectType);
            }
            List<I18NRootNodeInfo> rootNodes = new ArrayList<>();
            // Null root nodes are skipped, and a node equal to one already processed is written
            // only once.
            for (I18NRootNodeInfo rootNodeInfo : I18NExtensionHelper.getRootNodes(webProject)) {
                if (rootNodeInfo != null && !rootNodes.contains(rootNodeInfo)) {
                    rootNodes.add(rootNodeInfo);
                    processModelElement(rootNodeInfo, rootNode, modelBundleEntryProvider, componentsProjectType);
                }
            }
            return doc;
        } catch (Throwable e) {
            Logs.logError(e, "Unable to compute the database bundle keys document", WRUIPlugin.getDefault().getBundle());
            return null;
        }
    }

    private static final void processModelElement(Object element, Branch branch, ModelBundleEntryProvider modelBundleEntryProvider, ComponentsProjectType componentsProjectType) {
        // An element with a non-blank ownerProjectId is left out together with its whole subtree,
        // because the recursion never reaches its children.
        if (element instanceof IMFElement && !StringUtils.isBlank(((IMFElement) element).valueOf("@ownerProjectId"))) {
            // Skip elements owned by another project
            return;
        }
        String tagName = getTagName(element);
        if (StringUtils.isBlank(tagName)) {
            return;
        }
        // The node is added to the parent before its children are processed, so the nesting in the
        // XML follows the model tree.
        Element elementNode = branch.addElement(tagName);
        String name = getName(element);
        if (!StringUtils.isBlank(name)) {
            elementNode.addAttribute("name", name);
        }
        Set<Pair<String,String>> pairs = null;
        if (element instanceof I18NObjectInfo) {
            pairs = ((I18NObjectInfo)element).getEntries(false);
        } else {
            pairs = modelBundleEntryProvider.getEntries(element, false);
        }
        if (pairs != null) {
        	// A LinkedHashSet drops repeated keys but keeps the order of the first occurrence; the
        	// attribute is omitted when no keys remain.
        	Set<String> keys = new LinkedHashSet<>();
        	for (Pair<String,String> pair : pairs) {
        		keys.add(pair.first);
        	}
        	if (!keys.isEmpty()) {
        		elementNode.addAttribute("keys", StringUtils.join(keys, "|"));
        	}
        }
        for (Object child : LocalizableElementProvider.getChildren(element, modelBundleEntryProvider.childrenCache, componentsProjectType)) {
            processModelElement(child, elementNode, modelBundleEntryProvider, componentsProjectType);
        }
        // For a plugin component, keys already listed on any direct child node are removed from
        // the component's own list, and then its name is appended. Example: own keys "a|b|c",
        // child keys "b", name "X" gives "a|c|X". addAttribute replaces the existing "keys" value.
        if (element instanceof IPluginComponent) {
        	Set<String> childKeys = new HashSet<>();
        	for (Iterator<?> iterator = elementNode.elementIterator(); iterator.hasNext(); ) {
        		Element node = (Element) iterator.next();
        		childKeys.addAll(Arrays.asList(StringUtils.split(node.valueOf("@keys"), "|")));

        	}
        	// remove duplicated keys
        	Set<String> keys = new LinkedHashSet<>(Arrays.asList(StringUtils.split(elementNode.valueOf("@keys"), "|")));
        	keys.removeAll(childKeys);
        	keys.add(elementNode.valueOf("@name"));
    		elementNode.addAttribute("keys", StringUtils.join(keys, "|"));
        }
    }

    private static String getName(Object element) {
        if (element instanceof IWebProject || element instanceof IDomainModel || element instanceof IWebModel) {
            IFile file = MFPlugin.getDefault().getFile(((IMFElement) element).getRootElement());
            return file != null ? file.getProject().getName() : ((IMFElement) element).getRootElement().valueOf("@projectName");
        }
        if (element instanceof IMFElement) {
            return ((IMFElement) element).valueOf("@name");
        }
        if (element instanceof I18NRootNodeInfo) {
            IMFRootElement rootElement = ((I18NRootNodeInfo)element).rootElement;
            return rootElement != null ? rootElement.valueOf("@projectName") : element.toString();
        }
        if (element instanceof I18NObjectInfo) {
            return element.toString();
        }
        return null;
    }

    /**
     * The tag name is the element's qualified local name, the type of an I18NObjectInfo, or
     * toString for other objects; a blank result makes processModelElement skip the element.
     */
    private static String getTagName(Object element) {
        if (element instanceof IMFElement) {
            return ((IMFElement) element).getQName().getName();
        }
        if (element instanceof I18NObjectInfo) {
            return ((I18NObjectInfo)element).type;
        }
        return element != null ? element.toString() : null;
    }

}
