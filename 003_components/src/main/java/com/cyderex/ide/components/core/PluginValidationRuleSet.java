/*
 * Loads validation rules from a plugin bundle on first use. Each direct subfolder of
 * /ValidationRules that holds a ValidationRule.xml is parsed with ModelReader against
 * ValidationMetaModel. The result is bound to a BundleEntry for this bundle and collected. Files
 * that fail to load are logged and skipped, and the result is frozen as an immutable list.
 */
package com.cyderex.ide.components.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;
import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationMetaModel;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

final class PluginValidationRuleSet {

    private Bundle bundle;

    private List<IValidationRule> validationRules;

    public PluginValidationRuleSet(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The first call does the loading. Later calls return the same immutable list.
     */
    public Iterable<IValidationRule> getAll() {
        initValidationRules();
        return validationRules;
    }

    @SuppressWarnings("unchecked")
    private synchronized void initValidationRules() {
        if (validationRules == null) {
            validationRules = Lists.newArrayList();
            // With recursion off, only direct children are returned. findEntries may give null,
            // for example when the folder is absent, which the next check handles.
            Enumeration<?> en =
                bundle.findEntries("/ValidationRules", "*",
                    false);
            if (en != null) {
                while (en.hasMoreElements()) {
                    URL url = (URL) en.nextElement();
                    String path = url.getPath();
                    // Only folder entries end in "/". For example, "/ValidationRules/Foo/" leads
                    // to "/ValidationRules/Foo/ValidationRule.xml". Folders without that file are
                    // skipped silently.
                    if (path.endsWith("/")) {
                        URL entry =
                            bundle.getEntry(path + "ValidationRule.xml");
                        if (entry != null) {
                            try {
                                validationRules.add(parse(entry));
                            }
                            catch (CoreException e) {
                                Logs.logError(e, "Unable to load validation rule from " + url.getPath(), ComponentsCore.getDefault().getBundle());
                            }
                            catch (DocumentException e) {
                                Logs.logError(e, "Unable to load validation rule from " + url.getPath(), ComponentsCore.getDefault().getBundle());
                            }
                            catch (IOException e) {
                                Logs.logError(e, "Unable to load validation rule from " + url.getPath(), ComponentsCore.getDefault().getBundle());
                            }
                        }
                    }
                }
            }
            // Replaces the working list with an immutable copy, so callers of getAll cannot modify
            // it.
            validationRules = ImmutableList.copyOf(validationRules);
        }
    }

    /**
     * Throws DocumentException when the document's root is not an IValidationRule.
     */
    private IValidationRule parse(URL url) throws CoreException,
            DocumentException,
            IOException {
        IModelDocument modelDoc =
            new ModelReader(ComponentsModel.VALIDATION_MODEL_PRE_VISITOR).loadDocument(Resources.asByteSource(url),
                ValidationMetaModel.INSTANCE);
        Object rootElement = modelDoc.getRootElement();
        if (!(rootElement instanceof IValidationRule)) {
            throw new DocumentException("Invalid XML root element");
        }
        IValidationRule validationRule = (IValidationRule) rootElement;
        ComponentsCore.getDefault().bind(validationRule,
            new BundleEntry(bundle, new Path(url.getPath())));
        return validationRule;
    }

}
