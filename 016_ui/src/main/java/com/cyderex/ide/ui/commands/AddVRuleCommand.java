/*
 * Undoable command that adds a validation rule, shaped by an IValidationRule template, to one
 * selected rule container. canExecute checks the selection and the project-dependent
 * calculateEnabled, and it caches the container in source. execute builds the rule and creates a
 * VRules wrapper when the container has none. It then copies the template's default attribute
 * values, adds automatic selectors with optional key conditions and runs the model updater. The
 * updater's follow-up operations are stored and replayed by undo and redo, which also depend on
 * the newNode and parent fields set by execute.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IConditionalExpression;
import com.cyderex.ide.components.core.model.validation.IKeyCondition;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVRulesContainer;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubComponentType;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class AddVRuleCommand extends SelectionCommand {
    /**
     * Follow-up changes returned by the model updater; null until execute runs.
     */
    private RedoUndoOperations postOperations;
    private IMFElement parent;
    /**
     * The element actually attached: either the rule itself or a new VRules wrapper that holds it,
     * with parent as its attachment point.
     */
    private IMFElement newNode;
    /**
     * Filled only by a successful canExecute and cleared at the start of each check.
     */
    protected IVRulesContainer source;

    protected final IValidationRule validationRule;

    public AddVRuleCommand(IValidationRule validationRule) {
        super("webml");
        this.validationRule = validationRule;
    }

    @Override
    public boolean canExecute() {
    	// Cleared first so that a failed check leaves no container from an earlier call.
    	source = null;
    	IMFElement model = getSingleSelectedModel();
        if (!(model instanceof IVRulesContainer))
            return false;
        if (getSelection() == null || getSelection().size() != 1)
            return false;
        if (!calculateEnabled(model))
            return false;
        source = (IVRulesContainer) model;
        return true;
    }

    /**
     * Decides from the model and its project alone whether rules may be added. Null, non-editable
     * projects, system model parts and web-nature projects are refused, and so are mobile projects
     * when the target is a domain class or an attribute. After that, a matching plugin property
     * holder decides; otherwise the container type does.
     */
    public static final boolean calculateEnabled(IMFElement model) {
        if (model == null)
            return false;
        if (!MFMultiEditor.isEditableProject(model)) {
            return false;
        }
        if (DomainModelHelper.isSystemModelPart(model))
            return false;
        // The project is taken from the file that holds the model's root element.
        IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
        IProject project = modelFile.getProject();
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature"))
            return false;
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature") && (model instanceof IDomainClass || model instanceof IAttribute))
            return false;
        
        
        ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
        IPluginPropertyHolder<?,?,?> pluginPropertyHolder = UnitHelper.getPluginPropertyHolder(model, componentsProjectType);
        // A component type allows rules only when it is form based, and a sub-component type only
        // when its validation-rules flag is on; both override the container-type fallback.
        if (pluginPropertyHolder instanceof IComponentType) {
            return ((IComponentType)pluginPropertyHolder).isFormBased();
        }
        if (pluginPropertyHolder instanceof ISubComponentType) {
            return ((ISubComponentType)pluginPropertyHolder).isEnableValidationRules();
        }

        // Used when no plugin property holder matches either type.
        return model instanceof IVRulesContainer;
    }

    @Override
    public void execute() {
        MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
        // Rerunning canExecute refreshes source from the current selection; if the selection no
        // longer qualifies, checkState throws IllegalStateException.
        Preconditions.checkState(canExecute());
        Preconditions.checkNotNull(source);
        setRootElement(source);
        newNode = null;
        parent = null;
        IMFIdProvider idProvider = getRootElement().getIdProvider();
        String sourceId = source.valueOf("@id");
        // The element name comes from the template, so the element's tag follows the rule kind.
        IVRule vRule = (IVRule) createGenericElement(IVRule.class, validationRule.getName(), getModelId());
        // The id is allocated under the container's id with the template's id prefix, and the name
        // joins the template's name prefix with the same index.
        IMFIdProvider.FirstFreeId firstFreeId = idProvider.getFirstFreeId(sourceId, validationRule.getNormalizedIdPrefix(), null, true);
        setAttribute(vRule, "id", firstFreeId.idValue);
        setAttribute(vRule, "name", validationRule.getNormalizedNamePrefix() + firstFreeId.idIndex);
        IVRules vRules = source.getVRules();
        // When the container has no VRules, the rule goes into a new wrapper first and the wrapper
        // is attached, so one addChild inserts the whole subtree. Otherwise the rule is attached
        // directly to the existing VRules.
        if (vRules == null) {
            vRules = (IVRules) createGenericElement(IVRules.class, "VRules", getModelId());
            addChild(vRule, vRules, null);
            newNode = vRules;
            parent = source;
        } else {
            newNode = vRule;
            parent = vRules;
        }
        addChild(newNode, parent, null);
        // Copies the template defaults onto the rule, skipping properties whose attribute name is
        // blank or whose default is empty; for example, attributeName "message" with default "x"
        // sets message="x".
        for (IValidationProperty prop : validationRule.getPropertyList()) {
            String attrName = prop.valueOf("@attributeName");
            if (StringUtils.isBlank(attrName))
                continue;
            String defaultValue = prop.valueOf("@defaultValue");
            if (defaultValue.equals(""))
                continue;
            setAttribute(vRule, attrName, defaultValue);
        }
        // Only selectors whose Automatic value is exactly "true" are created. Each gets an id
        // under the rule's id and the "and" operator, and it gets defaultPolicy "fill" only when
        // its DefaultPolicy value is "true".
        for (IConditionalExpression selector : validationRule.getConditionalExpressionList()) {
        	if (!"true".equals(selector.getStringValue(IConditionalExpression.Automatic.class)))
        		continue;
        	IMFElement selectorElement = createGenericElement(ISubVRule.class, selector.getElementName(), getModelId());
            // This relies on the rule's id having been set above; computing it earlier would read
            // an unset id.
            IMFIdProvider.FirstFreeId selectorFirstFreeId = idProvider.getFirstFreeId(vRule.valueOf("@id"), selector.getNormalizedIdPrefix(), null, true);
            setAttribute(selectorElement, "id", selectorFirstFreeId.idValue);
            if ("true".equals(selector.getStringValue(IConditionalExpression.DefaultPolicy.class)))
            	setAttribute(selectorElement, "defaultPolicy", "fill");
    		setAttribute(selectorElement, "booleanOperator", "and");
            addChild(selectorElement, vRule, null);
            
            // An optional key condition becomes the selector's child, with a numbered name, the
            // fixed predicate "in" and implied "false".
            IKeyCondition keyCondition = selector.getKeyCondition();
            if (keyCondition != null) {
	            IMFElement keyCondElement = createGenericElement(ISubVRule.class, keyCondition.getElementName(), getModelId());
	            IMFIdProvider.FirstFreeId conditionFirstFreeId = idProvider.getFirstFreeId(selectorElement.valueOf("@id"), keyCondition.getNormalizedIdPrefix(), null, true);
	            setAttribute(keyCondElement, "id", conditionFirstFreeId.idValue);
	            setAttribute(keyCondElement, "name", keyCondition.getNormalizedNamePrefix() + conditionFirstFreeId.idIndex);
	            setAttribute(keyCondElement, "predicate", "in");
	            setAttribute(keyCondElement, "implied", "false");
	            addChild(keyCondElement, selectorElement, null);
            }
        }
        // The updater is told about newNode, which is the wrapper or the rule, and update(false)
        // returns the follow-up operations that undo and redo replay.
        MFUpdater updater = parent.getRootElement().getModelUpdater();
        updater.added(newNode, getClass(), debugInfo);
        postOperations = updater.update(false);
        endOperationSession();
        setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newNode));
        // Direct editing targets the rule even when the wrapper was the node added.
        directEdit(vRule);
    }

    @Override
    public void undo() {
        // Reverses the follow-up operations before deleting the node, the mirror image of redo's
        // order.
        if (postOperations != null)
            executeOperations(postOperations.getUndoOperations());
        delete(newNode);
        endOperationSession();
        select(source);
    }

    @Override
    public void redo() {
    	// Reattaches the node first so that the replayed follow-up operations find it in the
    	// model.
    	addChild(newNode, parent, null);
    	if (postOperations != null)
    		executeOperations(postOperations.getRedoOperations());
        endOperationSession();
        select(newNode);
    }
}
