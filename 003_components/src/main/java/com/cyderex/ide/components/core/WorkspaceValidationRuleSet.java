/*
 * Workspace counterpart of the plugin rule set. It keeps validation rules keyed by their IFile and
 * fills them lazily from ValidationRules/<folder>/ValidationRule.xml inside the project. add, get
 * and remove let callers update single files incrementally. A file that fails to parse is logged,
 * yields null, and is not stored.
 */
package com.cyderex.ide.components.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationMetaModel;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

final class WorkspaceValidationRuleSet {

    private IProject project;

    /**
     * Null until the first access. It is then a synchronized map.
     */
    private Map<IFile, IValidationRule> validationRules;

    public WorkspaceValidationRuleSet(IProject project) {
        this.project = project;
    }

    public Iterable<IValidationRule> getAll() {
        initValidationRules();
        // Returns a snapshot copy of the current rules.
        return ImmutableList.copyOf(validationRules.values());
    }

    public IValidationRule get(IFile file) {
        initValidationRules();
        return validationRules.get(file);
    }

    /**
     * Re-parses the file and replaces any rule already stored for it. If parsing fails, null is
     * returned and the previous entry stays in place.
     */
    public IValidationRule add(IFile file) {
        initValidationRules();
        return doAdd(file);
    }

    public IValidationRule remove(IFile file) {
        initValidationRules();
        // Returns the removed rule, or null if the file had none.
        return validationRules.remove(file);
    }

    private IValidationRule doAdd(IFile file) {
        try {
            IValidationRule validationRule = parse(file);
            // Stored only after parsing succeeds, so failures leave the map unchanged.
            validationRules.put(file, validationRule);
            return validationRule;
        }
        catch (IOException e) {
            Logs.logError(e, "Unable to load validation rule from file " + file.getFullPath(), ComponentsCore.getDefault().getBundle());
        }
        catch (CoreException e) {
            Logs.logError(e, "Unable to load validation rule from file " + file.getFullPath(), ComponentsCore.getDefault().getBundle());
        }
        catch (DocumentException e) {
            Logs.logError(e, "Unable to load validation rule from file " + file.getFullPath(), ComponentsCore.getDefault().getBundle());
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls build the map only once.
     */
    private synchronized void initValidationRules() {
        if (validationRules == null) {
            validationRules = Collections.synchronizedMap(Maps.<IFile, IValidationRule> newHashMap());
            IFolder validationRulesFolder =
                project.getFolder("ValidationRules");
            // An inaccessible ValidationRules folder leaves the map empty.
            if (validationRulesFolder.isAccessible()) {
                try {
                    for (IFolder folder : Workspaces.getFolders(validationRulesFolder)) {
                        if (folder.isAccessible()) {
                            // For example, ValidationRules/Foo/ValidationRule.xml. Folders without
                            // an accessible file of that name are skipped.
                            IFile validationRuleFile =
                                folder.getFile("ValidationRule.xml");
                            if (validationRuleFile.isAccessible()) {
                                doAdd(validationRuleFile);
                            }
                        }
                    }
                }
                catch (CoreException e) {
                    // folder listing failed: keep the rules loaded so far
                }
            }
        }
    }

    /**
     * Root elements other than IValidationRule cause a DocumentException. A valid rule is bound to
     * its IFile, where the plugin set binds a BundleEntry.
     */
    private IValidationRule parse(IFile file) throws CoreException,
            DocumentException,
            IOException {
        IModelDocument modelDoc =
            new ModelReader(ComponentsModel.VALIDATION_MODEL_PRE_VISITOR).loadDocument(Workspaces.asByteSource(file),
                ValidationMetaModel.INSTANCE);
        Object rootElement = modelDoc.getRootElement();
        if (!(rootElement instanceof IValidationRule)) {
            throw new DocumentException("Invalid XML root element");
        }
        IValidationRule validationRule = (IValidationRule) rootElement;
        ComponentsCore.getDefault().bind(validationRule, file);
        return validationRule;
    }
}
