/*
 * Lets the user generate the body parameters of a selected RestfulRequestResponse component from a
 * JSON sample. The action is enabled only when a single selected edit part's model passes
 * isAvailable. run opens RequestResponseParametersWizard and, after OK, passes the sample text to
 * buildParametersFromSampleDocument, which turns the parsed JSON into a tree of JsonParameter
 * entries. buildParametersStructure then turns that tree into ComplexParameterFragment and
 * SimpleParameterFragment elements under one request or response body parameter. All of those
 * changes are queued in one MFCompositeCommand and executed on the unit's edit domain command
 * stack.
 */
package com.cyderex.ide.ui.actions;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.MFCompositeCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard;
import com.cyderex.ide.ui.wizards.RequestResponseParametersWizard;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.xsd.XsdBaseType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class RequestResponseParametersWizardAction extends PluginSelectionAction {

    @Override
    public String getModelId() {
        return "webml";
    }

    /**
     * Enabled exactly when getSelectedUnit finds a qualifying component, so enablement and run
     * apply the same checks.
     */
    @Override
    protected final boolean calculateEnabled() {
        if (getSelectedUnit() != null)
            return true;
        return false;
    }

    /**
     * Returns the selected component paired with the viewer of its edit part. It returns null
     * unless the selection holds exactly one EditPart whose model is an IPluginComponent accepted
     * by isAvailable. run calls it again, so the selection is rechecked when the action executes.
     */
    protected final Pair<IPluginComponent<?>, EditPartViewer> getSelectedUnit() {
        List<?> selection = getSelectedObjects();
        if (selection.isEmpty() || selection.size() > 1) {
            return null;
        }
        if (!(selection.get(0) instanceof EditPart)) {
            return null;
        }
        EditPart editPart = (EditPart) selection.get(0);
        EditPartViewer editPartViewer = editPart.getViewer();
        Object element = editPart.getModel();
        if (element instanceof IPluginComponent) {
            IPluginComponent<?> unit = (IPluginComponent<?>) element;
            if (isAvailable(unit)) {
                return new Pair<IPluginComponent<?>, EditPartViewer>(unit, editPartViewer);
            }
        }
        return null;
    }

    /**
     * Accepts only components whose qualified name is RestfulRequestResponse, that have a top
     * plugin type for their project's components project type, and whose project type is not
     * MOBILE.
     */
    private boolean isAvailable(IPluginComponent<?> pluginComponent) {
        String tag = pluginComponent.getQualifiedName();
        if (!"RestfulRequestResponse".equals(tag)) {
            return false;
        }
        IProject project = MFPlugin.getDefault().getFile(pluginComponent.getRootElement()).getProject();
        ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
        // A project with no supported components project type makes this throw
        // NullPointerException rather than return false. The exception propagates out of
        // calculateEnabled and out of run, whose try block starts after getSelectedUnit.
        Preconditions.checkNotNull(componentsProjectType);
        ITopPluginType selUnitType = UnitHelper.getTopPluginType(pluginComponent, componentsProjectType);
        if (selUnitType == null) {
            return false;
        }
        if (ComponentsProjectType.MOBILE == componentsProjectType) {
            return false;
        }

        return true;
    }

    @Override
    public final void run() {
        Pair<IPluginComponent<?>, EditPartViewer> pair = getSelectedUnit();
        if (pair == null) {
            return;
        }
        IPluginComponent<?> unit = pair.first;
        EditPartViewer editPartViewer = pair.second;
        if (unit == null || editPartViewer == null) {
            return;
        }
        // Any failure in the wizard or model update that doRun does not handle itself is logged
        // against the UI plugin bundle rather than shown to the user.
        try {
            doRun(unit, editPartViewer);
        } catch (Throwable e) {
            Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
        }
    }


    /**
     * Opens the wizard modally on the active shell. Only when the user confirms with OK and has
     * supplied a non-empty sample does it build and execute the parameter structure. The wizard's
     * isResponse decides whether the response or the request body is generated.
     */
    private final void doRun(IPluginComponent<?> unit, EditPartViewer editPartViewer) throws Exception {
        Shell shell = Workbenches.getActiveShell();
        RequestResponseParametersWizard wizard = new RequestResponseParametersWizard("Edit Restful Request Response Parameters");        
        wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(unit));
        // The anonymous dialog attaches the template wizard's help context to its shell and
        // creates every button with defaultButton forced to false.
        WizardDialog dialog = new WizardDialog(shell, wizard) {
            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell, AdapterTemplateWizard.HELP_ID);
            }

            @Override
            protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
                return super.createButton(parent, id, label, false);
            }
        };
        dialog.setMinimumPageSize(500, 400);
        dialog.create();
        // Together with the createButton override, this leaves the shell with no default button
        // after create.
        dialog.getShell().setDefaultButton(null);
        if (dialog.open() != Window.OK) {
            return;
        }        
        String jsonSampleResponse = wizard.getJsonSampleResponse();        
        List<JsonParameter> jsonParameters = new ArrayList<>();
        // An empty sample changes nothing even though the dialog closed with OK.
        if (jsonSampleResponse.length() != 0) {
            try {
                buildParametersFromSampleDocument(jsonParameters, jsonSampleResponse);
                MFCompositeCommand cmd = new MFCompositeCommand(unit);
                buildParametersStructure(unit, jsonParameters, cmd, wizard.isResponse());
            } catch (Throwable e) {
                ExceptionDialog.openException(shell, "Error occurred",
                    "An error occurred while processing the sample document.", e);
            }
        }
        
    }

    /**
     * Creates one root body parameter under the unit and fills it from the first entry of
     * jsonParameters. buildParametersFromSampleDocument adds at most one entry, and an empty list
     * (from an empty JSON array) makes get(0) throw.
     */
    private void buildParametersStructure(IMFElement unit, List<JsonParameter> jsonParameters, MFCompositeCommand cmd, boolean isResponse) {
        String rootType;
        String rootId;
        String rootName;
        // A response body also forces the unit's responseContentType to JSON, queuing the change
        // only when the value differs.
        if (isResponse) {
            if (!"JSON".equals(unit.valueOf("@responseContentType")))
               cmd.changeAttributeValue(unit, "responseContentType", "JSON");
            rootType = "ResponseBodyParameter";
            rootId = "rrsp";
            rootName = "ResponseBodyParameter";
        }
        else {            
            rootType = "RequestBodyParameter";
            rootId = "rrp";
            rootName = "RequestBodyParameter";
        }
        IMFElement rootParameter = cmd.addGenericElement(ISubUnit.class, rootType, rootId, unit);        
        cmd.setAttributeValue(rootParameter, "name", rootName);
        // The root takes its cardinality from the top entry: an object sample gives 1..1, an array
        // sample gives 1..-1.
        cmd.setAttributeValue(rootParameter, "minCard", Integer.toString(jsonParameters.get(0).minCard));
        cmd.setAttributeValue(rootParameter, "maxCard", Integer.toString(jsonParameters.get(0).maxCard));
        // Only array roots get jsonType. For an array of primitives it is the XSD type string and
        // the root gets no children; for example, [1,2] gives maxCard -1 with the LONG type. For
        // an array of objects the type is empty and the first object's fields become the children.
        if (jsonParameters.get(0).maxCard == -1)
            cmd.setAttributeValue(rootParameter, "jsonType", jsonParameters.get(0).type);                        
        doBuildParametersStructure(rootParameter, jsonParameters.get(0).childrenFragments, cmd);
        // Every change goes through cmd. Nothing is applied unless the command is dirty and the
        // unit has an edit domain; otherwise the queued changes are dropped.
        if (cmd.isDirty()) {
            MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(unit);
            if (editDomain != null) {
                editDomain.getCommandStack().execute(cmd);
            }
        }
    }

    /**
     * Recursively adds one fragment per entry under parent, keeping the entry order. Complex
     * entries become ComplexParameterFragment elements with minCard fixed to 1 and maxCard -1 for
     * array-derived entries, 1 otherwise, with their children built beneath them. Simple entries
     * become SimpleParameterFragment elements that copy the parsed cardinality and carry the XSD
     * type.
     */
    private void doBuildParametersStructure(IMFElement parent, List<JsonParameter> jsonParameters, MFCompositeCommand cmd) {
        for (JsonParameter jsonParameter : jsonParameters) {            
            if (jsonParameter.isComplexType) {               
                IMFElement complexFragment = cmd.addGenericElement(ISubUnit.class, "ComplexParameterFragment", "cpf", parent);                
                cmd.setAttributeValue(complexFragment, "name", jsonParameter.name);
                if (jsonParameter.maxCard == -1) {
                    cmd.setAttributeValue(complexFragment, "minCard", Integer.toString(1));
                    cmd.setAttributeValue(complexFragment, "maxCard", Integer.toString(-1));
                }
                else {
                    cmd.setAttributeValue(complexFragment, "minCard", Integer.toString(1));
                    cmd.setAttributeValue(complexFragment, "maxCard", Integer.toString(1));
                }   
                doBuildParametersStructure(complexFragment, jsonParameter.childrenFragments, cmd);
            }
            else {
                IMFElement simpleFragment = cmd.addGenericElement(ISubUnit.class, "SimpleParameterFragment", "spf", parent);     
                cmd.setAttributeValue(simpleFragment, "name", jsonParameter.name);
                cmd.setAttributeValue(simpleFragment, "minCard", Integer.toString(jsonParameter.minCard));
                cmd.setAttributeValue(simpleFragment, "maxCard", Integer.toString(jsonParameter.maxCard));
                cmd.setAttributeValue(simpleFragment, "xsdType", jsonParameter.type);
            }
        }        
    }
    
    /**
     * Parses the sample into jsonParameters, which is expected to start empty because the object
     * branch fills the children of get(0). An object sample adds a complex Root with cardinality
     * 1..1 whose children come from the object's fields. An array sample adds Root with
     * cardinality 1..-1, typed from its first element, or nothing for an empty array. Invalid JSON
     * is rethrown as IllegalArgumentException.
     */
    public static void buildParametersFromSampleDocument(List<JsonParameter> jsonParameters, String jsonSampleDocument) throws Throwable {
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = mapper.getFactory();
        JsonParser parser = null;
        parser = factory.createParser(jsonSampleDocument);
        JsonNode actualObject = null;
        try {
            actualObject = mapper.readTree(parser);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("The input document is not in JSON format", e);
        }
        if (actualObject.isArray()) {
            doBuildParameters(jsonParameters, jsonSampleDocument, "Root", false);
        }        
        else {            
            jsonParameters.add(new JsonParameter("", "Root", true, 1, 1, "","", new ArrayList<JsonParameter>()));
            // The object's fields are parsed again from the same text, with an empty name, because
            // doBuildParameters takes its JSON as a string.
            doBuildParameters(jsonParameters.get(0).childrenFragments, jsonSampleDocument, "", false);
        }        
    }  
        
    /**
     * Appends entries for the given JSON text to jsonParameters, reparsing the text on each call;
     * nested values are passed down as strings via toString. An array, when fromParentArray is
     * false, adds one entry named parameterName with cardinality 1..-1. An object adds one entry
     * per field, in field order, each with cardinality 1..1.
     */
    private static void doBuildParameters(List<JsonParameter> jsonParameters, String jsonSampleDocument, String parameterName, boolean fromParentArray) throws Throwable {
        ObjectMapper mapper = new ObjectMapper();        
        JsonFactory factory = mapper.getFactory();
        JsonParser parser = null;
        parser = factory.createParser(jsonSampleDocument);
        JsonNode actualObject = null;
        try {
            actualObject = mapper.readTree(parser);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("The input document is not in JSON format", e);
        }
        if (actualObject.isArray() && !fromParentArray) {
            ArrayNode array = (ArrayNode) actualObject;
            // Only the first element is inspected, so an empty array, or one that starts with null
            // or another array, adds nothing.
            if (array.size() > 0) {
                // Booleans map to BOOLEAN, decimals to DOUBLE, integers of any size to LONG and
                // strings to STRING, each with the [SimpleType] suffix. The object branch below
                // checks in the same order.
                if (array.get(0).isBoolean()) {
                    jsonParameters.add(new JsonParameter("", parameterName, false, 1, -1, XsdBaseType.BOOLEAN.qName.toString() + "[SimpleType]", "", new ArrayList<JsonParameter>()));
                }
                else if (array.get(0).isDouble() || array.get(0).isBigDecimal()) {
                    jsonParameters.add(new JsonParameter("", parameterName, false, 1, -1, XsdBaseType.DOUBLE.qName.toString() + "[SimpleType]", "", new ArrayList<JsonParameter>()));
                }
                else if (array.get(0).isInt() || array.get(0).isLong() || array.get(0).isBigInteger()) {
                    jsonParameters.add(new JsonParameter("", parameterName, false, 1, -1, XsdBaseType.LONG.qName.toString() + "[SimpleType]", "", new ArrayList<JsonParameter>()));
                }
                else if (array.get(0).isTextual()) {
                    jsonParameters.add(new JsonParameter("", parameterName, false, 1, -1, XsdBaseType.STRING.qName.toString() + "[SimpleType]", "", new ArrayList<JsonParameter>()));
                }
                else if (array.get(0).isObject()) {
                    jsonParameters.add(new JsonParameter("", parameterName, true, 1, -1, "","", new ArrayList<JsonParameter>()));
                    // An array of objects becomes one repeated complex entry whose children are
                    // the first object's fields. fromParentArray is true for that whole subtree,
                    // so array-valued fields inside it add no entry.
                    doBuildParameters(jsonParameters.get(jsonParameters.size() - 1).childrenFragments, ((ObjectNode) array.get(0)).toString(), parameterName, true);
                }                                    
            }                   
        }            
        else if (actualObject.isObject()) {            
            ObjectNode object = (ObjectNode) actualObject;
            // Fields whose value is null match no branch and add no entry.
            for (Iterator<String> it = object.fieldNames(); it.hasNext();) {
                String fieldName = it.next();
                if (object.get(fieldName).isBoolean()) {
                    jsonParameters.add(new JsonParameter("", fieldName, false, 1, 1, XsdBaseType.BOOLEAN.qName.toString() + "[SimpleType]", "", new ArrayList<JsonParameter>()));
                }
                else if (object.get(fieldName).isDouble() || object.get(fieldName).isBigDecimal()) {
                    jsonParameters.add(new JsonParameter("", fieldName, false, 1, 1, XsdBaseType.DOUBLE.qName.toString() + "[SimpleType]", "", new ArrayList<JsonParameter>()));
                }
                else if (object.get(fieldName).isInt() || object.get(fieldName).isLong() || object.get(fieldName).isBigInteger()) {
                    jsonParameters.add(new JsonParameter("", fieldName, false, 1, 1, XsdBaseType.LONG.qName.toString() + "[SimpleType]", "", new ArrayList<JsonParameter>()));
                }
                else if (object.get(fieldName).isTextual()) {
                    jsonParameters.add(new JsonParameter("", fieldName, false, 1, 1, XsdBaseType.STRING.qName.toString() + "[SimpleType]", "", new ArrayList<JsonParameter>()));
                }
                else if (object.get(fieldName).isObject()) {
                    jsonParameters.add(new JsonParameter("", fieldName, true, 1, 1, "", "", new ArrayList<JsonParameter>()));
                    // The new complex entry is already in the list, so the recursive call fills
                    // its childrenFragments in place; fromParentArray is passed on unchanged.
                    doBuildParameters(jsonParameters.get(jsonParameters.size() - 1).childrenFragments, object.get(fieldName).toString(), fieldName, fromParentArray); 
                }   
                else if (object.get(fieldName).isArray()) {
                    // An array field adds its entry to the current list, not to a child list,
                    // under the field's name. For example, {"tags":["a"]} gives tags as STRING
                    // with cardinality 1..-1 when it is not inside an array element.
                    doBuildParameters(jsonParameters, object.get(fieldName).toString(), fieldName, fromParentArray);
                }                
            }
        }
    }
    
    /**
     * Node of the parsed parameter tree. childrenFragments is a mutable list that
     * doBuildParameters fills after the node has been added to its parent's list. Every call in
     * this class passes an empty id and value, and fullId repeats id.
     */
    private static final class JsonParameter {        
        final String fullId;        
        final String id;
        final String name;
        final boolean isComplexType;
        final List<JsonParameter> childrenFragments;
        final int minCard;
        final int maxCard;
        /**
         * Holds the XSD type string with the [SimpleType] suffix for simple entries and is empty
         * for complex ones.
         */
        public final String type;
        public final Object value;
        
        JsonParameter(final String id, final String name, final boolean isComplexType, final int minCard, final int maxCard, final String jsonType, 
                      final Object value, final List<JsonParameter> childrenFragments) {
            this.fullId   = id;
            this.id       = id;
            this.name     = name;
            this.isComplexType = isComplexType;
            this.minCard  = minCard;
            this.maxCard  = maxCard;
            this.type     = jsonType;
            this.value    = value;
            this.childrenFragments = childrenFragments;
        }
        
        @Override
        public String toString() {
            return "JSONParameter [fullId=" + fullId + ", id=" + id + ", name=" + name + ", isComplexType="+ isComplexType +", minCard="+ minCard +", maxCard="+ maxCard + ", childrenFragments=" + childrenFragments + ", jsonType=" + type + ", value=" + value + "]";
        }               
    }
}
