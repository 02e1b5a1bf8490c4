/*
 * Prepares a parsed WebML model document for conversion to IFML by rewriting it in place and
 * recording what it touches in the supplied collection info. The public process entry wraps a
 * progress monitor and hands off to the private process, which first lets PTCollections translate
 * qualified names and gather the relevant elements. It then runs the document through a fixed
 * order of steps: it adds missing action port definitions, makes code references explicit, turns
 * success and error flows into navigation flows, converts hybrid port definitions, builds login
 * and change-role action definitions, and reshapes layout elements. Static tables give the
 * old-to-new component names, per-component attribute renamings and the allowed flow targets.
 */
package com.cyderex.ide.model.transform.webml2ifml.pretransform;

import static com.google.common.base.Objects.equal;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Strings.nullToEmpty;
import static com.cyderex.commons.base.Strings2.defaultIfEmpty;
import static com.cyderex.commons.dom4j.Elements.elements;
import static com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper.changeQName;

import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLElementsCollectionInfo;
import com.cyderex.model.Constants;
import com.cyderex.model.ModelRealm;
import com.cyderex.model.elements.MElements;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public final class PreTransformer
{
    /**
     * Kinds of flow element, each paired with its qualified name and an id generator code.
     * checkTargetPhysically uses the kind to decide which set of target names is allowed.
     */
    public static enum FlowType
    {
        DATA_FLOW("DataFlow", "prefix:df", null), 
        NAVIGATION_FLOW("NavigationFlow", "prefix:nf", null),
        SUCCESS_FLOW("SuccessFlow", "prefix:sf", null),
        ERROR_FLOW("ErrorFlow", "prefix:ef", null);
        
        public final String qualifiedName;

        /**
         * How this flow identifier have to generate the id code of element with this type.
         */
        public final String idGeneratorCode;

        /**
         * Only the first two arguments are stored.
         */
        private FlowType(String qualifiedName, String idGeneratorCode, Collection< String> availableTargetQualifiedNamesPhysically)
        {
            this.qualifiedName = qualifiedName;
            this.idGeneratorCode = idGeneratorCode;
        }

        /**
         * Reverse index from qualified name to constant. It is built on the first lookup and
         * wrapped as unmodifiable once it is filled.
         */
        private static Map< String, FlowType> flowTypeByQualifiedName = null;

        /**
         * Returns the constant whose qualified name matches, or null for any other name. For
         * example, "NavigationFlow" gives NAVIGATION_FLOW, while "Flow" gives null.
         */
        public static FlowType getByQualifiedName(String flowQualifiedName)
        {
            if (flowTypeByQualifiedName == null)
            {
                flowTypeByQualifiedName = Maps.newHashMap();
                for (final FlowType flowType : FlowType.values())
                {
                    flowTypeByQualifiedName.put(flowType.qualifiedName, flowType);
                }
                flowTypeByQualifiedName = Collections.unmodifiableMap(flowTypeByQualifiedName);
            }
            return flowTypeByQualifiedName.get(flowQualifiedName);
        }

        /**
         * Accepts the element or throws a RuntimeException naming the element and this flow type.
         * The element is expected to have a parent, because the parent's qualified name is read
         * first.
         */
        public void checkTargetPhysically(Element newTargetPhysically)
        {
            String targetName = newTargetPhysically.getQualifiedName();
            final String parentQualifiedName = newTargetPhysically.getParent().getQualifiedName();
            // Any element held directly in a ViewComponents or Operations container is matched by
            // a shared key, not by its own name. This lets one entry in each allowed-target set
            // cover every component or operation kind.
            if ("ViewComponents".equals(parentQualifiedName))
            {
                targetName = VIEW_COMPONENTS_BAG_KEY;
            }
            else if ("Operations".equals(parentQualifiedName))
            {
                targetName = OPERATIONS_BAG_KEY;
            }
            
            // Data flows are checked against the data-target set, and every other kind against the
            // activation set. For example, an "Area" target passes for NAVIGATION_FLOW but throws
            // for DATA_FLOW.
            if (DATA_FLOW == this)
            {
                if (DATA_TARGET_QUALIFIED_NAMES.contains(targetName)) return;
            }
            else 
            {
                if (ACTIVATION_TARGET_QUALIFIED_NAMES.contains(targetName)) return;
            }

            throw new RuntimeException("Unsupported target '" + targetName + "' for flow type " + this);
        }
    }

    /**
     * Number of progress units given to the SubMonitor. It is also the upper bound that
     * startNewStep enforces on the step counter.
     */
    private static final int STEPS = 12;

    /**
     * Reports one unit of work, shows the next task name (null becomes empty) and advances the
     * shared counter. checkState throws IllegalStateException once the counter has already reached
     * STEPS before the increment.
     */
    private static void startNewStep(final String nextTaskName, final SubMonitor sub, final MutableInt stepCounter)
    {
        sub.worked(1);
        sub.setTaskName(nullToEmpty(nextTaskName));
        checkState(stepCounter.intValue() < STEPS);
        stepCounter.increment();
    }

    /**
     * Maps old WebML element names to their IFML names. Keys must be unique or ImmutableMap's
     * build throws, but values may repeat: IsNotNullUnit and SwitchUnit both become "Switch".
     * Renamed names are the keys used by PluginAttributeRenaming.
     */
    private static final Map<String, String> OLD_2_NEW_QUALIFIED_NAME_COMPONENT = ImmutableMap.<String, String> builder()
            .put("ActivityParametersUnit", "ActivityParameters")
            .put("BAMUnit", "BAM")
            .put("GatewayUnit", "Gateway")
            .put("ProcessDiagramUnit", "ProcessDiagram")
            .put("ProcessUnit", "Process")
            .put("ResumeActivityUnit", "ResumeActivity")
            .put("StartProcessUnit", "StartProcess")
            .put("UserActivitiesUnit", "UserActivities")
            .put("AlphabetUnit", "Alphabet")
            .put("DataUnit", "Details")
            .put("EntryUnit", "Form")
            .put("EventCalendarUnit", "Calendar")
            .put("HierarchicalIndexUnit", "Hierarchy")
            .put("IndexUnit", "SimpleList")
            .put("MultiChoiceIndexUnit", "CheckableList")
            .put("MultiDataUnit", "MultipleDetails")
            .put("MultiEntryUnit", "MultipleForm")
            .put("MultiMessageUnit", "Message")
            .put("NoOpContentUnit", "ViewComponent")
            .put("PowerIndexUnit", "List")
            .put("RecursiveHierarchicalIndexUnit", "RecursiveHierarchy")
            .put("ScrollerUnit", "Scroller")
            .put("IsNotNullUnit", "Switch")
            .put("LoopUnit", "Loop")
            .put("ParameterCollectorUnit", "ParameterCollector")
            .put("SwitchUnit", "Switch")
            .put("ModuleIndexUnit", "ActionBasedList")
            .put("ConnectUnit", "Connect")
            .put("CreateUnit", "Create")
            .put("DeleteUnit", "Delete")
            .put("DisconnectUnit", "Disconnect")
            .put("ModifyUnit", "Update")
            .put("NoOpOperationUnit", "Operation")
            .put("ReconnectUnit", "Reconnect")
            .put("StoredProcedureUnit", "StoredProcedure")
            .put("ChangeGroupUnit", "ChangeRole")
            .put("GetUnit", "GetContext")
            .put("LoginUnit", "Login")
            .put("LogoutUnit", "Logout")
            .put("DataModelUnit", "GetDomainModel")
            .put("ExcelUnit", "Excel")
            .put("MailUnit", "Mail")
            .put("MathUnit", "Math")
            .put("PasswordUnit", "Password")
            .put("QueryUnit", "Query")
            .put("ScriptUnit", "Script")
            .put("SelectorUnit", "Selector")
            .put("TimeUnit", "Time")
            .put("AdapterUnit", "Adapter")
            .put("CancelJobUnit", "CancelJob")
            .put("ErrorResponseUnit", "ErrorResponse")
            .put("GetXMLUnit", "GetXML")
            .put("HierarchicalXMLOutUnit", "HierarchyXMLOut")
            .put("InitJobUnit", "InitJob")
            .put("JobStatusUnit", "JobStatus")
            .put("JsonImportExportUnit", "JSONImportExport")
            .put("RequestResponseUnit", "RequestResponse")
            .put("ResponseUnit", "Response")
            .put("RestfulRequestResponseUnit", "RestfulRequestResponse")
            .put("ScheduleJobUnit", "ScheduleJob")
            .put("SolicitUnit", "Solicit")
            .put("XmlImportExportUnit", "XMLImportExport")
            .put("XMLInUnit", "XMLIn")
            .put("XMLOutUnit", "XMLOut")
            .put("DataModelRole", "DomainModelRole")
            .put("HierarchicalIndexLevel", "HierarchyLevel")
            .put("ScriptUnitText", "ScriptText")
            .put("DataModelEntity", "DomainModelClass")
            .put("XMLOutEntity", "XMLOutClass")
            .put("HierarchicalXMLOutLevel", "HierarchyXMLOutLevel")
            .put("XMLInRelationship", "XMLInAssociationRole")
            .put("XMLInEntity", "XMLInClass")
            .put("XMLOutRelationship", "XMLOutAssociationRole")
            .put("CheckedUnitItemsValidationRule", "CheckedItemsValidationRule")
            .build();

    /**
     * Return the new qualified name of specific component.
     * 
     * @param oldQualifiedName
     * @return the new qualified name.
     */
    public static String getNewComponentQualifiedName(final String oldQualifiedName)
    {
        // Looks up the new name and falls back to the given name when no mapping exists. For
        // example, "IndexUnit" gives "SimpleList", and "Page" comes back unchanged.
        return defaultIfEmpty(OLD_2_NEW_QUALIFIED_NAME_COMPONENT.get(oldQualifiedName), oldQualifiedName);
    }

    /**
     * One attribute rename (old to new) that applies to elements of a given new plugin qualified
     * name. Instances are created only through register inside the static block.
     */
    static final class PluginAttributeRenaming
    {
        /**
         * Keyed by new plugin name. Because this is a HashMultimap, registering the same old/new
         * pair twice for one key keeps a single entry, decided by equals and hashCode below. It
         * must stay declared above the static block, since static initialisers run in textual
         * order and register would otherwise find it null.
         */
        private static final Multimap<String, PluginAttributeRenaming> NEW_PLUGIN_QUALIFIED_NAMES_TO_ATTRIBUTES_RENAMING = HashMultimap.create();

        final String oldAttributeName;
        final String newAttributeName;
        
        /**
         * The checks reject null or empty names and a rename to the same name. Any of these throws
         * IllegalArgumentException during class initialisation.
         */
        private PluginAttributeRenaming(String oldAttributeName, String newAttributeName)
        {
            this.oldAttributeName = oldAttributeName;
            this.newAttributeName = newAttributeName;
            checkArgument(!isNullOrEmpty(oldAttributeName));
            checkArgument(!isNullOrEmpty(newAttributeName));
            checkArgument(!oldAttributeName.equals(newAttributeName));
        }

        /**
         * Value equality over both attribute names. It does not depend on the plugin key, so the
         * same rename can be shared across keys without clashing.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;

            if (obj instanceof PluginAttributeRenaming)
            {
                final PluginAttributeRenaming other = (PluginAttributeRenaming) obj;
                if (equal(this.oldAttributeName, other.oldAttributeName) 
                        && equal(this.newAttributeName, other.newAttributeName)) return true;
            }
            return false;
        }
        
        @Override
        public int hashCode()
        {
            return Objects.hashCode(oldAttributeName, newAttributeName);
        }
        
        /**
         * Register the full plugin qualified name (a new one) in order to rename internally all its attributes names.
         */
        private static PluginAttributeRenaming register(String newPluginQualifiedName, String oldAttributeName, String newAttributeName)
        {
            final PluginAttributeRenaming pluginAttributeRenaming = new PluginAttributeRenaming(oldAttributeName, newAttributeName);
            NEW_PLUGIN_QUALIFIED_NAMES_TO_ATTRIBUTES_RENAMING.put(newPluginQualifiedName, pluginAttributeRenaming);
            return pluginAttributeRenaming;
        }

        /**
         * Keys here are new names, meaning values of OLD_2_NEW_QUALIFIED_NAME_COMPONENT or other
         * target-side names. Old WebML names would never match in a lookup.
         */
        static 
        {
            register("Alphabet", "entity", "dataBinding");
            register("Calendar", "entity", "dataBinding");
            register("Calendar", "entityBased", "classBased");
            register("CheckableList", "entity", "dataBinding");
            register("Details", "entity", "dataBinding");
            register("Hierarchy", "entity", "dataBinding");
            register("HierarchyLevel", "entity", "dataBinding");
            register("Form", "entity", "dataBinding");
            register("List", "entity", "dataBinding");
            register("MultipleDetails", "entity", "dataBinding");
            register("MultipleForm", "entity", "dataBinding");
            register("RecursiveHierarchy", "entity", "dataBinding");
            register("RecursiveHierarchy", "relationship", "association");
            register("Scroller", "entity", "dataBinding");
            register("SimpleList", "entity", "dataBinding");
            register("Connect", "relationship", "association");
            register("Create", "entity", "dataBinding");
            register("Delete", "entity", "dataBinding");
            register("Disconnect", "relationship", "association");
            register("Update", "entity", "dataBinding");
            register("Reconnect", "relationship", "association");
            register("DomainModelClass", "entity", "dataBinding");
            register("Selector", "entity", "dataBinding");
            register("JSONImportExport", "entity", "dataBinding");
            register("Node", "entity", "dataBinding");
            register("XMLImportExport", "entity", "dataBinding");
            register("CollectionValidationRule", "entity", "dataBinding");
        }

        /**
         * Get all plugin attributes names renaming needed for a new plugin qualified name 
         */
        static @Nonnull Collection<PluginAttributeRenaming> getAttributesRenaming(String newPluginQualifiedName)
        {
            final Collection<PluginAttributeRenaming> renamings = NEW_PLUGIN_QUALIFIED_NAMES_TO_ATTRIBUTES_RENAMING.get(newPluginQualifiedName);
            if (renamings == null) 
            {
                return Collections.emptySet();
            }
            return Collections.unmodifiableCollection(renamings);
        }
    }

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private PreTransformer()
    {
        // Not Needed
    }
    
	/**
	 * Process the qualified names of the specified document and add all the elements involved during the process,
	 * to the specified elements collection info.
	 * 
	 * @param localInfo
	 * @param elementsCollectionInfo
	 * @param project 
	 * @param progressMonitor
	 */
    public static void process(WebML2IFMLElementsCollectionInfo.LocalInfo localInfo, WebML2IFMLElementsCollectionInfo elementsCollectionInfo, final IProject project, final IProgressMonitor progressMonitor)
    {
        // The SubMonitor is divided into STEPS units, and each startNewStep consumes one of them.
        final SubMonitor sub = SubMonitor.convert(progressMonitor, STEPS);
        sub.setTaskName("Process qualified names of " + project.getName());
        try
        {
            process(localInfo, elementsCollectionInfo, sub);
        }
        finally
        {
            // done() runs in the finally block, so the monitor is completed even when a step
            // throws.
            sub.done();
        }
    }

    /**
     * The steps run in a fixed order, and later steps rely on the flow and port-definition sets
     * that earlier steps have updated. The step counter is shared with startNewStep so the number
     * of steps cannot exceed STEPS.
     */
    private static void process(WebML2IFMLElementsCollectionInfo.LocalInfo localInfo, WebML2IFMLElementsCollectionInfo elementsCollectionInfo, final SubMonitor sub)
    {
        final MutableInt stepCounter = new MutableInt(0);

        // Taken from the root QName so that every renamed element gets QNames from the same
        // factory as the existing document.
        final DocumentFactory documentFactory = localInfo.doc.getRootElement().getQName().getDocumentFactory();
        sub.setTaskName("Translate qualified names");
        // Translates qualified names and collects the element sets and id sets that every later
        // step reads and changes.
        final PTCollections data = PTCollections.translateAndCollect(localInfo, elementsCollectionInfo);

        startNewStep("Create missing action port definitions", sub, stepCounter);
        // Each action definition gets an input port definition and a default success/error port definition
        for (Element actionDefinition : data.actionDefinitions)
        {
            final Set<String> inputPortDefinitionIds = DefinitionElementsHelper.getPortDefinitionIds(actionDefinition, "InputPortDefinition");
            // An input port definition is added only when none exists. It uses id prefix "pdef"
            // and position 0,30.
            if (inputPortDefinitionIds.isEmpty())
            {
                data.addPortDefinition(actionDefinition, "InputPortDefinition", "pdef", 0, 30);
            }

            // Default success/error port definition
            for (PTCollections._ActionPortDefinitions info : new PTCollections._ActionPortDefinitions[] {data.allSuccessPortDefinitions, data.allErrorPortDefinitions})
            {
                final Set<Element> actionPortDefinitions = info.getPortDefinitionsByGenericModuleDefinition(actionDefinition);
                String defaultPortDefinitionId;
                // Exactly one existing success (or error) port definition is reused as the
                // default. With none, or with two or more, a new named default port is added; for
                // example, a definition with two success ports gets a third that becomes the
                // default.
                if (actionPortDefinitions == null || actionPortDefinitions.size() != 1)
                {
                    final Element newDefaultPortDefinition = data.addPortDefinition(actionDefinition, info.portDefinitionQualifiedName, info.idPrefix, info.defaultX, info.defaultY);
                    defaultPortDefinitionId = newDefaultPortDefinition.attributeValue("id");
                    newDefaultPortDefinition.addAttribute("name", info.defaultPortDefinitionName);
                }
                else
                {
                    defaultPortDefinitionId = actionPortDefinitions.iterator().next().attributeValue("id"); 
                }
                // The default id must be non-empty before it is written into the definition's
                // default-id-ref attribute.
                checkState(!isNullOrEmpty(defaultPortDefinitionId));
                actionDefinition.addAttribute(info.defaultIdRefAttributeName, defaultPortDefinitionId);
            }
        }

        // Runs over every collected module id and then every action id, rewriting each element's
        // code reference into an explicit attribute form.
        startNewStep("Explicit code ref attributes", sub, stepCounter);
        for (String id : data.moduleIds)
        {
            DefinitionElementsHelper.explicitCodeRef(id, data);
        }
        for (String id : data.actionIds)
        {
            DefinitionElementsHelper.explicitCodeRef(id, data);
        }

        // Change all success or error flow into navigation flow.
        startNewStep("Change outgoing success/error flows from modules into navigation flows", sub, stepCounter);
        // Only child elements of each module are examined. A child leaves the success or error set
        // and joins navigationFlows when it is renamed, so the collected sets stay in step with
        // the document.
        for (final String moduleId : data.moduleIds)
        {
            final Element module = checkNotNull(data.getElementById(moduleId));
            for (Element child : elements(module))
            {
                boolean changeToNavigationFlow = false;
                if (data.successFlows.contains(child))
                {
                    changeToNavigationFlow = true;
                    data.successFlows.remove(child);
                }
                else if (data.errorFlows.contains(child))
                {
                    changeToNavigationFlow = true;
                    data.errorFlows.remove(child);
                }
                if (!changeToNavigationFlow) continue;

                changeQName(child, FlowType.NAVIGATION_FLOW.qualifiedName, documentFactory);
                data.navigationFlows.add(child);
            }
        }

        // Change all success/error port definition of hybrid modules to normal output port definition
        startNewStep("Convert success/error port definitions of hybrid module definitions", sub, stepCounter);
        // The key set is copied first because removePortDefinition changes the map that backs it.
        // Iterating the live view while removing would fail.
        for (Element portDefinition : Sets.newHashSet(data.allSuccessPortDefinitions.getPortDefinition2HybridModuleDefinition().keySet()))
        {
            data.allSuccessPortDefinitions.removePortDefinition(portDefinition);
            changeQName(portDefinition, "OutputPortDefinition", documentFactory);
        }
        for (Element portDefinition : Sets.newHashSet(data.allErrorPortDefinitions.getPortDefinition2HybridModuleDefinition().keySet()))
        {
            data.allErrorPortDefinitions.removePortDefinition(portDefinition);
            changeQName(portDefinition, "OutputPortDefinition", documentFactory);
        }

        // Change all success or error flow into navigation flow.
        startNewStep("Change outgoing success/error flows from actions into navigation flows", sub, stepCounter);
        final Set<Element> invalidNavigationFlows = Sets.newHashSet();
        for (final String actionId : data.actionIds)
        {
            // checkNotNull fails fast if a collected action id no longer resolves to an element.
            final Element action = checkNotNull(data.getElementById(actionId));
            
            // WebML2IFML only!
            if (ModelRealm.IFML != MElements.getEnclosingModelRealm(action)) continue;
            
            for (Element child : elements(action))
            {
            	// A child that is already a navigation flow is logged and only collected here. It
            	// is detached after all actions are walked, so the document is not changed while
            	// children are being iterated.
            	if (data.navigationFlows.contains(child))
            	{
                    Logs.logWarning("Unexpected navigation flow " + child.asXML());
                    invalidNavigationFlows.add(child);
                    continue;
            	}

                boolean changeToNavigationFlow = false;
                if (data.successFlows.contains(child))
                {
                    changeToNavigationFlow = true;
                    data.successFlows.remove(child);
                }
                else if (data.errorFlows.contains(child))
                {
                    changeToNavigationFlow = true;
                    data.errorFlows.remove(child);
                }
                if (!changeToNavigationFlow) continue;
                
                changeQName(child, FlowType.NAVIGATION_FLOW.qualifiedName, documentFactory);
                data.navigationFlows.add(child);
            }
        }
        // Each collected flow is removed from both the document and navigationFlows, keeping the
        // two consistent.
        for (Element invalidNavigationFlow : invalidNavigationFlows)
		{
        	invalidNavigationFlow.detach();
        	data.navigationFlows.remove(invalidNavigationFlow);
		}

        // One login action definition is created per collected login component and registered
        // under that component's id.
        for (final String ifmlLoginId : data.ifmlLoginIds)
        {
        	// Get Master-Login Component.
            final Element masterLoginComponent = localInfo.getUniverseElementById(ifmlLoginId);
            String masterLoginComponentName = masterLoginComponent.attributeValue("name");
            // A missing or empty name falls back to one built from the element id. For example, a
            // login with id "x1" and no name becomes "Login Action [x1]".
            if (isNullOrEmpty(masterLoginComponentName))
            {
            	// Use Element ID like name if namestring is null or empty.
            	masterLoginComponentName = "Login Action [" + masterLoginComponent.attributeValue("id") + "]"; 
            }
            // Create a Login Action Element for Master-Login.
            LoginActionDefinition.Configuration conf = LoginActionDefinition.Configuration.get(masterLoginComponent);
            elementsCollectionInfo.registerLoginActionDefinition(LoginActionDefinition.create(localInfo.doc, data, conf, masterLoginComponentName), ifmlLoginId);
        }
        final Set< String> ifmlChangeGroupIds = data.ifmlChangeGroupIds;
        // All change-group components share a single ChangeRole action definition, which is
        // created only when at least one such component exists.
        if (!ifmlChangeGroupIds.isEmpty())
        {
            // Create a single ChangeRole Action Element for all Change Group Components.
            elementsCollectionInfo.registerChangeRoleActionDefinition(ChangeRoleActionDefinition.create(localInfo.doc, data), ifmlChangeGroupIds);
        }

        startNewStep("Rename layout modules", sub, stepCounter);
        for (Entry<String, Collection<Element>> entry : data.layoutElementsByComponentId.entrySet())
        {
            final String componentId = entry.getKey();
            final Collection<Element> layoutElements = entry.getValue();
            if (layoutElements == null || layoutElements.isEmpty()) continue;
            // Layout elements of actions are all detached. i.remove() also empties the collected
            // collection so it matches the document.
            if (data.actionIds.contains(componentId))
            {
                // Remove layout elements of actions.
                Iterator<Element> i = layoutElements.iterator();
                while(i.hasNext())
                {
                    Element layoutElement = i.next();
                    layoutElement.detach();
                    i.remove();
                }
            }
            else if (data.moduleIds.contains(componentId))
            {
                // Rename layout elements of modules.
                Iterator<Element> i = layoutElements.iterator();
                while (i.hasNext())
                {
                    Element layoutElement = i.next();
                    if ("layout:Component".equals(layoutElement.getQualifiedName()))
                    {
                        changeQName(layoutElement, "Module", Constants.LAYOUT_NS, documentFactory);
                        layoutElement.attribute("componentId").detach();
                        layoutElement.addAttribute("moduleId", componentId);
                    } else {
                        layoutElement.detach();
                        i.remove();
                    }
                }
            }
        }
    }

    public static final String CORE_PACKAGE_NAME = "Core Package";

    public static final String AUTOMATIC_FLOW_TRANSFORMING_TAG = "__AutomaticFlow__";

    /**
     * Key that checkTargetPhysically substitutes for the name of any element whose parent is
     * ViewComponents.
     */
    private static final String VIEW_COMPONENTS_BAG_KEY = "$$__VIEW_COMPONENTS_BAG_KEY__$$";
    /**
     * Key that checkTargetPhysically substitutes for the name of any element whose parent is
     * Operations.
     */
    private static final String OPERATIONS_BAG_KEY = "$$__OPERATIONS_BAG_KEY__$$";

    /** The shared set of qualified names allowed as target physically of a data flow. */
    private static final Collection<String> DATA_TARGET_QUALIFIED_NAMES = ImmutableSet.of(
            "Page", 
            VIEW_COMPONENTS_BAG_KEY, 
            "Action", 
            "InputPort", 
            "OutputPortDefinition",
            "SuccessPortDefinition",
            "ErrorPortDefinition",
            OPERATIONS_BAG_KEY,
            "SetContextEvent",
            "JumpEvent"
            );
    /** The shared set of qualified names allowed as target physically of an activation flow. */
    private static final Collection<String> ACTIVATION_TARGET_QUALIFIED_NAMES = ImmutableSet.of(
            "Area", 
            "MasterContainer", 
            "Page", 
            VIEW_COMPONENTS_BAG_KEY,
            OPERATIONS_BAG_KEY,
            "Action",
            "InputPort",
            "OutputPortDefinition",
            "SuccessPortDefinition",
            "ErrorPortDefinition",
            "SetContextEvent",
            "JumpEvent");

    /**
     * The shared set of all possible qualified names of flows.
     */
    public static final Set< QName> FLOW_QNAMES = 
            ImmutableSet.of(
                    QName.get(FlowType.DATA_FLOW.qualifiedName), 
                    QName.get(FlowType.NAVIGATION_FLOW.qualifiedName), 
                    QName.get(FlowType.SUCCESS_FLOW.qualifiedName), 
                    QName.get(FlowType.ERROR_FLOW.qualifiedName));

    /**
     * Walks up from the element through its ancestors and returns true at the first element whose
     * qualified name is HybridModuleDefinition, HybridModule, ContentModuleDefinition,
     * ContentModule or SiteView. It returns false once it passes the root, whose parent is null.
     * For example, a flow inside a ContentModule returns true one level up.
     */
    public static boolean isUnderIFMLRealm(final Element element)
    {
    	// If element has been found is under IFML Realm.
        final String qualifiedName = element.getQualifiedName();
        if ("HybridModuleDefinition".equals(qualifiedName)
        		|| "HybridModule".equals(qualifiedName)
        		|| "ContentModuleDefinition".equals(qualifiedName)
        		|| "ContentModule".equals(qualifiedName)
        		|| "SiteView".equals(qualifiedName))
		{
        	return true;
		}

        // If not we must to know if exists one parent that is Hybrid or Content Module, if exists it's under IFML Realm!
        final Element parent = element.getParent(); // Get direct parent element.
        if (parent == null) return false; // Parent Not Found: element isn't under IFML Realm
        // Recursive call: we haven't found an IFML Realm, so we must try with parent element. 
        return isUnderIFMLRealm(parent);
    }
}
