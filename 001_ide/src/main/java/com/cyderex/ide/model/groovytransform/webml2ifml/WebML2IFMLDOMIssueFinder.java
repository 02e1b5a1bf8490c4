/*
 * Builds a fixed catalogue of old-to-new naming and DOM-structure rules, such as groups to roles,
 * units to components and links to events and flows. It feeds every rule into registries inherited
 * from DOMReferencesIssueFinder, and all of this happens in the constructor. Four kinds are
 * registered: plain special-value renames, component element renames, one-to-one XPath
 * equivalences, and structure changes whose replacement depends on the old context. The
 * constructor then sets the message texts for each issue type. Three overrides at the end put each
 * kind of issue into one of three static check families, and all other state lives in the base
 * class.
 */
package com.cyderex.ide.model.groovytransform.webml2ifml;

import com.google.common.collect.ImmutableList;
import com.cyderex.ide.model.groovytransform.CheckFamily;
import com.cyderex.ide.model.groovytransform.DOMReferencesIssueFinder;
import com.cyderex.ide.model.groovytransform.DefaultCheckFamily;

import java.util.Collection;

/**
 * Package-private and final, so it can only be created from within this package and cannot be
 * extended to alter the rule set; every rule is fixed once construction ends.
 */
final class WebML2IFMLDOMIssueFinder extends DOMReferencesIssueFinder {

	/**
	 * Runs once per instance and registers every rule through inherited methods. Nothing is
	 * computed from input here, so adding a rename means adding one call in the matching section
	 * below.
	 */
	WebML2IFMLDOMIssueFinder() {
		// Special IDs
		// Groups -> Roles
		addValueIssue("Group", "Role");
		// Value renames take two literal tokens, not paths. Shorter tokens such as Group also
		// occur inside longer ones such as User2Group, and each longer form is listed as its own
		// entry rather than being derived.
		addValueIssue("Module", "ModelElement");
		// Compound relation names are renamed as whole strings, one entry per direction:
		// User2Group_Group2User and Group2User_User2Group map to the two mirrored Role forms.
		addValueIssue("User2Group_Group2User", "User2Role_Role2User");
		addValueIssue("Group2User_User2Group", "Role2User_User2Role");
		addValueIssue("User2DefaultGroup_DefaultGroup2User", "User2DefaultRole_DefaultRole2User");
		addValueIssue("DefaultGroup2User_User2DefaultGroup", "DefaultRole2User_User2DefaultRole");
		addValueIssue("Group2Module_Module2Group", "Role2ModelElement_ModelElement2Role");
		addValueIssue("Module2Group_Group2Module", "ModelElement2Role_Role2ModelElement");
		addValueIssue("Group2DefaultModule_DefaultModule2Group", "Role2DefaultModelElement_DefaultModelElement2Role");
		addValueIssue("DefaultModule2Group_Group2DefaultModule", "DefaultModelElement2Role_Role2DefaultModelElement");
		// The single-direction halves of the compound names get their own entries as well, so each
		// half has a direct mapping too.
		addValueIssue("User2Group", "User2Role");
		addValueIssue("Group2User", "Role2User");
		addValueIssue("User2DefaultGroup", "User2DefaultRole");
		addValueIssue("DefaultGroup2User", "DefaultRole2User");
		addValueIssue("Group2DefaultModule", "Role2DefaultModelElement");
		addValueIssue("DefaultModule2Group", "DefaultModelElement2Role");
		addValueIssue("Group2Module", "Role2ModelElement");
		addValueIssue("Module2Group", "ModelElement2Role");
		// Attribute-style tokens keep their suffix and change only the prefix: groupOID becomes
		// roleOID, and moduleName becomes modelElementName.
		addValueIssue("groupOID", "roleOID");
		addValueIssue("groupName", "roleName");
		addValueIssue("moduleOID", "modelElementOID");
		addValueIssue("moduleID", "modelElementID");
		addValueIssue("moduleName", "modelElementName");
		addValueIssue("moduleDomainName", "modelElementDomainName");
		addValueIssue("GroupCtxParam", "RoleCtxParam");
		// Two different old tokens map to the same new one, since both siteViewID here and
		// moduleID above become modelElementID. The value table therefore cannot be read
		// backwards.
		addValueIssue("siteViewID", "modelElementID");
		// SiteView relations gain a Default prefix: SiteView2Group becomes
		// DefaultModelElement2Role, not the ModelElement2Role that Module2Group maps to.
		addValueIssue("SiteView2Group", "DefaultModelElement2Role");
		addValueIssue("Group2SiteView", "Role2DefaultModelElement");
		addValueIssue("SiteView", "ModelElement");
		// The lower-case entity and link tokens are value entries, separate from the capitalised
		// Entity and Link element paths handled as structure issues further down.
		addValueIssue("entity", "class");
		addValueIssue("link", "event");
		// Units -> Components
		addValueIssue("unit", "component");

		// Component names
		addComponentNameIssue("AdapterUnit", "Adapter");
		// Each pair is wrapped by addComponentNameIssue as an element-name issue. Most entries
		// drop a trailing Unit (AlphabetUnit to Alphabet), but many pick a new word instead, so
		// the list cannot be replaced by a suffix rule.
		addComponentNameIssue("AlphabetUnit", "Alphabet");
		addComponentNameIssue("CancelJobUnit", "CancelJob");
		addComponentNameIssue("ChangeGroupUnit", "ChangeRole");
		addComponentNameIssue("ConnectUnit", "Connect");
		addComponentNameIssue("CreateUnit", "Create");
		// Not every old name ends in Unit. DataModelEntity and DataModelRole swap their DataModel
		// prefix for DomainModel, while DataModelUnit becomes GetDomainModel.
		addComponentNameIssue("DataModelEntity", "DomainModelClass");
		addComponentNameIssue("DataModelRole", "DomainModelRole");
		addComponentNameIssue("DataModelUnit", "GetDomainModel");
		// Here the new name is a different word, not the stripped old one: DataUnit becomes
		// Details, and EntryUnit below becomes Form.
		addComponentNameIssue("DataUnit", "Details");
		addComponentNameIssue("DeleteUnit", "Delete");
		addComponentNameIssue("DisconnectUnit", "Disconnect");
		addComponentNameIssue("EntryUnit", "Form");
		addComponentNameIssue("ErrorResponseUnit", "ErrorResponse");
		addComponentNameIssue("EventCalendarUnit", "Calendar");
		addComponentNameIssue("ExcelUnit", "Excel");
		addComponentNameIssue("GetUnit", "GetContext");
		addComponentNameIssue("GetXMLUnit", "GetXML");
		addComponentNameIssue("HierarchicalIndexLevel", "HierarchyLevel");
		addComponentNameIssue("HierarchicalIndexUnit", "Hierarchy");
		addComponentNameIssue("HierarchicalXMLOutLevel", "HierarchyXMLOutLevel");
		addComponentNameIssue("HierarchicalXMLOutUnit", "HierarchyXMLOut");
		// The index family is renamed by role: IndexUnit becomes SimpleList, PowerIndexUnit
		// becomes List and MultiChoiceIndexUnit becomes CheckableList.
		addComponentNameIssue("IndexUnit", "SimpleList");
		addComponentNameIssue("InitJobUnit", "InitJob");
		addComponentNameIssue("IsNotNullUnit", "IsNotNull");
		addComponentNameIssue("JobStatusUnit", "JobStatus");
		addComponentNameIssue("JsonImportExportUnit", "JSONImportExport");
		addComponentNameIssue("LoginUnit", "Login");
		addComponentNameIssue("LogoutUnit", "Logout");
		addComponentNameIssue("LoopUnit", "Loop");
		addComponentNameIssue("MailUnit", "Mail");
		addComponentNameIssue("MathUnit", "Math");
		addComponentNameIssue("ModifyUnit", "Update");
		addComponentNameIssue("MultiChoiceIndexUnit", "CheckableList");
		addComponentNameIssue("MultiDataUnit", "MultipleDetails");
		addComponentNameIssue("MultiEntryUnit", "MultipleForm");
		addComponentNameIssue("MultiMessageUnit", "Message");
		// The two NoOp entries map onto the generic names ViewComponent and Operation.
		addComponentNameIssue("NoOpContentUnit", "ViewComponent");
		addComponentNameIssue("NoOpOperationUnit", "Operation");
		addComponentNameIssue("ParameterCollectorUnit", "ParameterCollector");
		addComponentNameIssue("PasswordUnit", "Password");
		addComponentNameIssue("PowerIndexUnit", "List");
		addComponentNameIssue("QueryUnit", "Query");
		addComponentNameIssue("ReconnectUnit", "Reconnect");
		addComponentNameIssue("RecursiveHierarchicalIndexUnit", "RecursiveHierarchy");
		addComponentNameIssue("RequestResponseUnit", "RequestResponse");
		addComponentNameIssue("ResponseUnit", "Response");
		addComponentNameIssue("RestfulRequestResponseUnit", "RestfulRequestResponse");
		addComponentNameIssue("ScheduleJobUnit", "ScheduleJob");
		addComponentNameIssue("ScriptUnit", "Script");
		// ScriptUnitText loses Unit from the middle but keeps its Text suffix, giving ScriptText.
		addComponentNameIssue("ScriptUnitText", "ScriptText");
		addComponentNameIssue("ScrollerUnit", "Scroller");
		addComponentNameIssue("SelectorUnit", "Selector");
		addComponentNameIssue("SolicitUnit", "Solicit");
		addComponentNameIssue("StoredProcedureUnit", "StoredProcedure");
		addComponentNameIssue("SwitchUnit", "Switch");
		addComponentNameIssue("TimeUnit", "Time");
		addComponentNameIssue("XMLInEntity", "XMLInClass");
		addComponentNameIssue("XMLInRelationship", "XMLInAssociationRole");
		addComponentNameIssue("XMLInUnit", "XMLIn");
		addComponentNameIssue("XMLOutEntity", "XMLOutClass");
		addComponentNameIssue("XMLOutRelationship", "XMLOutAssociationRole");
		addComponentNameIssue("XMLOutUnit", "XMLOut");
		// Casing changes as well: XmlImportExportUnit becomes XMLImportExport, just as
		// JsonImportExportUnit above becomes JSONImportExport.
		addComponentNameIssue("XmlImportExportUnit", "XMLImportExport");

		// Parts, features
		addEquivIssue("AlphabetUnit/@entity", "Alphabet/@dataBinding");
		// Each equivalence pairs an old XPath with exactly one replacement path via the
		// two-argument addEquivIssue. The same patterns repeat for each component: @entity becomes
		// @dataBinding, and Selector becomes ConditionalExpression.
		addEquivIssue("AlphabetUnit/Selector", "Alphabet/ConditionalExpression");
		addEquivIssue("CollectionValidationRule/@entity", "CollectionValidationRule/@dataBinding");
		// Relationship-based components rename @relationship to @association and turn their source
		// and target selectors into Source and Target conditional expressions.
		addEquivIssue("ConnectUnit/@relationship", "Connect/@association");
		addEquivIssue("ConnectUnit/SourceSelector", "Connect/SourceConditionalExpression");
		addEquivIssue("ConnectUnit/TargetSelector", "Connect/TargetConditionalExpression");
		addEquivIssue("CreateUnit/@entity", "Create/@dataBinding");
		addEquivIssue("DataModelEntity/@entity", "DomainModelClass/@dataBinding");
		addEquivIssue("DataUnit/@entity", "Details/@dataBinding");
		addEquivIssue("DataUnit/Selector", "Details/ConditionalExpression");
		addEquivIssue("DeleteUnit/@entity", "Delete/@dataBinding");
		addEquivIssue("DeleteUnit/Selector", "Delete/ConditionalExpression");
		addEquivIssue("DisconnectUnit/@relationship", "Disconnect/@association");
		addEquivIssue("DisconnectUnit/SourceSelector", "Disconnect/SourceConditionalExpression");
		addEquivIssue("DisconnectUnit/TargetSelector", "Disconnect/TargetConditionalExpression");
		addEquivIssue("EntryUnit/@entity", "Form/@dataBinding");
		addEquivIssue("EventCalendarUnit/@entity", "Calendar/@dataBinding");
		// Not every entity-like attribute becomes @dataBinding: @entityBased becomes @classBased.
		addEquivIssue("EventCalendarUnit/@entityBased", "Calendar/@classBased");
		addEquivIssue("EventCalendarUnit/Selector", "Calendar/ConditionalExpression");
		addEquivIssue("HierarchicalIndexLevel/@entity", "HierarchyLevel/@dataBinding");
		addEquivIssue("HierarchicalIndexLevel/Selector", "HierarchyLevel/ConditionalExpression");
		addEquivIssue("HierarchicalIndexUnit/@entity", "Hierarchy/@dataBinding");
		addEquivIssue("HierarchicalIndexUnit/Selector", "Hierarchy/ConditionalExpression");
		addEquivIssue("IndexUnit/@entity", "SimpleList/@dataBinding");
		addEquivIssue("IndexUnit/Selector", "SimpleList/ConditionalExpression");
		addEquivIssue("JSONImportExport/@entity", "JSONImportExport/@dataBinding");
		addEquivIssue("ModifyUnit/@entity", "Update/@dataBinding");
		addEquivIssue("ModifyUnit/Selector", "Update/ConditionalExpression");
		addEquivIssue("MultiChoiceIndexUnit/@entity", "CheckableList/@dataBinding");
		addEquivIssue("MultiChoiceIndexUnit/Selector", "CheckableList/ConditionalExpression");
		// PreSelector children keep their Pre prefix and become PreConditionalExpression.
		addEquivIssue("MultiChoiceIndexUnit/PreSelector", "CheckableList/PreConditionalExpression");
		addEquivIssue("MultiDataUnit/@entity", "MultipleDetails/@dataBinding");
		addEquivIssue("MultiDataUnit/Selector", "MultipleDetails/ConditionalExpression");
		addEquivIssue("MultiEntryUnit/@entity", "MultipleForm/@dataBinding");
		addEquivIssue("Node/@entity", "Node/@dataBinding");
		addEquivIssue("PowerIndexUnit/@entity", "List/@dataBinding");
		addEquivIssue("PowerIndexUnit/Selector", "List/ConditionalExpression");
		addEquivIssue("PowerIndexUnit/PreSelector", "List/PreConditionalExpression");
		addEquivIssue("ReconnectUnit/@relationship", "Reconnect/@association");
		addEquivIssue("ReconnectUnit/DisconnectTargetSelector", "Reconnect/DisconnectTargetConditionalExpression");
		addEquivIssue("ReconnectUnit/SourceSelector", "Reconnect/SourceConditionalExpression");
		addEquivIssue("ReconnectUnit/TargetSelector", "Reconnect/TargetConditionalExpression");
		addEquivIssue("RecursiveHierarchicalIndexUnit/@entity", "RecursiveHierarchy/@dataBinding");
		addEquivIssue("RecursiveHierarchicalIndexUnit/@relationship", "RecursiveHierarchy/@association");
		addEquivIssue("RecursiveHierarchicalIndexUnit/RootSelector", "RecursiveHierarchy/RootConditionalExpression");
		addEquivIssue("RecursiveHierarchicalIndexUnit/Selector", "RecursiveHierarchy/ConditionalExpression");
		addEquivIssue("ScrollerUnit/@entity", "Scroller/@dataBinding");
		addEquivIssue("ScrollerUnit/Selector", "Scroller/ConditionalExpression");
		addEquivIssue("SelectorUnit/@entity", "Selector/@dataBinding");
		addEquivIssue("XMLImportExport/@entity", "XMLImportExport/@dataBinding");
		// The three-argument overload attaches an explanation to the single correction. The
		// renamed ajax attributes also change what they point at, from an exiting NavigationFlow
		// to a boundary event.
		addEquivIssue("@ajaxAutocompleteLink", "@ajaxAutocompleteEvent", "Now refers to a boundary event of the element instead of refering to an exiting NavigationFlow (previously, link)");
		addEquivIssue("@ajaxDragLink", "@ajaxDragEvent", "Now refers to a boundary event of the element instead of refering to an exiting NavigationFlow (previously, link)");
		addEquivIssue("@ajaxDropLink", "@ajaxDropEvent", "Now refers to a boundary event of the element instead of refering to an exiting NavigationFlow (previously, link)");
		addEquivIssue("@ajaxEventLink", "@ajaxEventEvent", "Now refers to a boundary event of the element instead of refering to an exiting NavigationFlow (previously, link)");
		// @ajaxTooltipEvent is an old path here and also the new path for @ajaxTooltipLink on the
		// next line, so these two entries describe a chained rename and have to be edited
		// together.
		addEquivIssue("@ajaxTooltipEvent", "@ajaxTooltipEventType");
		addEquivIssue("@ajaxTooltipLink", "@ajaxTooltipEvent", "Now refers to a boundary event of the element instead of refering to an exiting NavigationFlow (previously, link)");
		// Differently named default attributes collapse onto one @default; for example, both
		// Area/@defaultArea and Area/@defaultPage map to Area/@default.
		addEquivIssue("Alternative/@defaultPage", "Alternative/@default");
		addEquivIssue("Area/@defaultArea", "Area/@default");
		addEquivIssue("Area/@defaultPage", "Area/@default");
		addEquivIssue("ContentUnits", "ViewComponents");
		addEquivIssue("ContentModule", "ContentModuleDefinition");
		addEquivIssue("ContextParameter/@entity", "ContextParameter/@class");
		addEquivIssue("DataModel", "DomainModel");
		addEquivIssue("Entity", "Class");
		addEquivIssue("Generalization/@superEntity", "Generalization/@superClass");
		addEquivIssue("HybridModule", "HybridModuleDefinition");
		addEquivIssue("InputCollectorParameter", "PortDefinitionParameter");
		addEquivIssue("layout:Attribute/@unitId", "layout:Attribute/@componentId");
		addEquivIssue("layout:ConditionalUnitVisibility", "layout:ConditionalComponentVisibility");
		addEquivIssue("layout:Field/@unitId", "layout:Field/@componentId");
		addEquivIssue("layout:Link", "layout:Event");
		// A replacement can sit deeper than the original: @to moves from layout:Link onto a
		// NavigationFlow nested under layout:Event.
		addEquivIssue("layout:Link/@to", "layout:Event/NavigationFlow/@to", "If used during in layout templates");
		addEquivIssue("layout:Link/@unitId", "layout:Event/@componentId");
		addEquivIssue("layout:UnitConfiguration", "layout:ComponentConfiguration");
		// Attribute paths may carry the namespace prefix on the attribute itself
		// (@layout:unitLayout) as well as on the element.
		addEquivIssue("layout:UnitConfiguration/@layout:unitLayout",
			"layout:ComponentConfiguration/@layout:componentLayout");
		addEquivIssue("layout:UnitConfiguration/@unitType", "layout:ComponentConfiguration/@componentType");
		addEquivIssue("@linkOrder", "@eventOrder", "Now refers to boundary events of the element instead of refering to its exiting NavigationFlow (previously, Link)");
		addEquivIssue("LinkParameter", "ParameterBinding");
		addEquivIssue("LinkParameter/@sourceLinkParameter", "ParameterBinding/@sourceParameterBinding");
		addEquivIssue("@manualLinks", "@manualEvents");
		// The attribute keeps its purpose but now names layout:Event entries through 'event'
		// instead of layout:Link entries through 'link', as the note states.
		addEquivIssue("@manualLinkOrder", "@manualEventOrder", "Now refers to layout:Event elements via their 'event' attribute instead of previous layout:Link via their 'link' attribute");
		addEquivIssue("MasterPage", "MasterContainer");
		addEquivIssue("OperationModule", "ActionDefinition");
		// OperationGroup is split by predicate. A transactional group becomes an ActionDefinition,
		// while the units of a non-transactional group map straight to Operations children, so
		// that group level disappears.
		addEquivIssue("OperationGroup[@transaction = 'true']", "ActionDefinition[@transaction = 'true']");
		addEquivIssue("OperationGroup[@transaction != 'true']/OperationUnits/*", "Operations/*");
		addEquivIssue("OperationUnits", "Operations");
		addEquivIssue("OperationUnits/JumpUnit", "Events/JumpEvent");
		// The attribute changes type as well as name: a direction of 'backward' becomes @backward
		// true, and 'forward' becomes false.
		addEquivIssue("OperationUnits/JumpUnit/@direction", "Events/JumpEvent/@backward", "Now set to true if the former direction was 'backward', to false if it was 'forward'");
		addEquivIssue("OperationUnits/JumpUnit/@collectorUnit", "Events/JumpEvent/@target");
		// Here the value turns into presence: an ignoreHistory of true means there is no
		// @backTarget, and any other case means @backTarget is present.
		addEquivIssue("OperationUnits/JumpUnit/@ignoreHistory", "Events/JumpEvent/@backTarget", "The new attribute is missing if the former 'ignoreHistory' was true, otherwise the new attribute is present.");
		// Only a BackwardParameter on a backward jump has an equivalent. The forward case is
		// registered through addNoEquivIssue near the end of the constructor.
		addEquivIssue("OperationUnits/JumpUnit[@direction = 'backward']/BackwardParameter", "Events/JumpEvent/JumpBackEventParameter");
		addEquivIssue("OperationUnits/InputCollectorUnit", "InputPortDefinition");
		addEquivIssue("OperationUnits/ParameterCollectorUnit", "Events/LandingEvent", "If the former ParameterCollectorUnit might be used as a jump destination for a JumpUnit");
		addEquivIssue("OperationUnits/ParameterCollectorUnit/CollectorParameter", "Events/LandingEvent/LandingEventParameter", "If the former ParameterCollectorUnit might be used as a jump destination for a JumpUnit");
		// ResetUnit and SetUnit both become SetContextEvent and are told apart only by the @reset
		// predicate in the new path.
		addEquivIssue("OperationUnits/ResetUnit", "Events/SetContextEvent[@reset = 'true']");
		addEquivIssue("OperationUnits/SetUnit", "Events/SetContextEvent[@reset != 'true']");
		addEquivIssue("OutputCollectorParameter", "PortDefinitionParameter");
		addEquivIssue("Page/@ignoreMasterPage", "Page/@ignoreMasterContainer");
		addEquivIssue("Port", "ServicePort");
		addEquivIssue("Relationship", "Association");
		addEquivIssue("Relationship/@sourceEntity", "Association/@sourceClass");
		addEquivIssue("Relationship/@targetEntity", "Association/@targetClass");
		addEquivIssue("RelationshipRole1", "AssociationRole1");
		addEquivIssue("RelationshipRole2", "AssociationRole2");
		addEquivIssue("RelationshipRoleCondition", "AssociationRoleCondition");
		// SiteView/@homePage becomes SiteView/@home even though the SiteView token is renamed to
		// ModelElement in the value table. Path entries and value entries are kept separately.
		addEquivIssue("SiteView/@homePage", "SiteView/@home");
		addEquivIssue("UnitComputation", "ComponentComputation");
		addEquivIssue("UnitComputation/@unitId", "ComponentComputation/@componentId");
		addEquivIssue("Variable/@unitId", "Variable/@componentId");

		// Structure Changes
		addIssue( //
			createStructureIssue("ContentUnits/InputCollectorUnit") //
				.addCorrection(structureCorrection("InputPortDefinition",
					"If previously located in a ContentModule.")) //
				.addCorrection(structureCorrection("ancestor::HybridModuleDefinition/InputPortDefinition",
					"If previously located in a Page marked \"content page\" of an HybridModule.")));
		// Issues with more than one possible target are built by hand, as with the
		// InputCollectorUnit entry just above. createStructureIssue returns a builder, each
		// chained addCorrection adds one alternative together with the condition under which it
		// applies, and addIssue builds and registers the result.
		addIssue( //
			createStructureIssue("ContentUnits/ModuleInstanceUnit") //
				.addCorrection(structureCorrection("Action",
					"If the former ModuleInstanceUnit was \"operation\" (it pointed to an OperationModule).")) //
				.addCorrection(structureCorrection("Module",
					"If the former ModuleInstanceUnit was \"content\" (it pointed to a ContentModule) or \"hybrid\" (it pointed to an HybridModule with a Content Page).")));
		addIssue( //
			createStructureIssue("ContentUnits/OutputCollectorUnit") //
				.addCorrection(structureCorrection("OutputPortDefinition",
					"If previously located in a ContentModule.")) //
				.addCorrection(structureCorrection("ancestor::HybridModuleDefinition/OutputPortDefinition",
					"If previously located in a Page marked \"content page\" of an HybridModule.")));
		// KOLink has four alternatives, chosen by the kind of unit it left and where that unit now
		// lives: a NavigationFlow or ErrorFlow under an ErrorEvent, a NavigationFlow under an
		// OutputPort, or a bare ErrorFlow.
		addIssue( //
			createStructureIssue("KOLink") //
				.addCorrection(structureCorrection("Events/ErrorEvent/NavigationFlow",
					"If previously outgoing from an \"operation\" ModuleInstanceUnit that can now be found only in a ContentModuleDefinition, HybridModuleDefinition or SiteView. The precise parent ErrorEvent of the new element depends on the original 'codeRef' attribute.")) //
				.addCorrection(structureCorrection("Events/ErrorEvent/ErrorFlow",
					"If previously outgoing from an \"operation\" ModuleInstanceUnit that can now be found only in an ActionDefinition or ServiceView. The precise parent ErrorEvent of the new element depends on the original 'codeRef' attribute.")) //
				.addCorrection(structureCorrection("OutputPort/NavigationFlow",
					"If previously outgoing from a \"content\" or \"hybrid\" ModuleInstanceUnit. The precise parent OutputPort of the new element depends on the original 'codeRef' attribute.")) //
				.addCorrection(structureCorrection("ErrorFlow",
					"If previously outgoing from any operation unit other than ModuleInstanceUnit.")));
		// The old @codeRef turns into the @definition of an ErrorEvent or OutputPort, reached
		// through a ../ step. This is the codeRef that the KOLink notes say decides the precise
		// parent.
		addIssue( //
			createStructureIssue("KOLink/@codeRef") //
				.addCorrection(structureCorrection("../ErrorEvent/@definition",
					"If previously outgoing from an \"operation\" ModuleInstanceUnit.")) //
				.addCorrection(structureCorrection("../OutputPort/@definition",
					"If previously outgoing from a \"content\" or \"hybrid\" ModuleInstanceUnit.")));
		// layout:Unit and the three attribute entries below all split on the same test, namely
		// whether 'unitId' pointed to a ModuleInstanceUnit, so the four entries must stay
		// consistent with each other.
		addIssue( //
			createStructureIssue("layout:Unit") //
				.addCorrection(structureCorrection("layout:Component",
					"If previously NOT pointing to a ModuleInstanceUnit (through the 'unitId' attribute).")) //
				.addCorrection(structureCorrection("layout:Module",
					"If previously pointing to a ModuleInstanceUnit (through the 'unitId' attribute).")));
		addIssue( //
			createStructureIssue("layout:Unit/@layout:unitLayout") //
				.addCorrection(structureCorrection("layout:Component/@layout:componentLayout",
					"If previously NOT pointing to a ModuleInstanceUnit (through the 'unitId' attribute).")) //
				.addCorrection(structureCorrection("layout:Module/@layout:componentLayout",
					"If previously pointing to a ModuleInstanceUnit (through the 'unitId' attribute).")));
		addIssue( //
			createStructureIssue("layout:Unit/@layout:unitVisibilityCondition") //
				.addCorrection(structureCorrection("layout:Component/@layout:componentVisibilityCondition",
					"If previously NOT pointing to a ModuleInstanceUnit (through the 'unitId' attribute).")) //
				.addCorrection(structureCorrection("layout:Module/@layout:componentVisibilityCondition",
					"If previously pointing to a ModuleInstanceUnit (through the 'unitId' attribute).")));
		// Unlike the other layout:Unit entries, the Module branch renames unitId to moduleId
		// rather than componentId.
		addIssue( //
			createStructureIssue("layout:Unit/@unitId") //
				.addCorrection(structureCorrection("layout:Component/@componentId",
					"If previously NOT pointing to a ModuleInstanceUnit.")) //
				.addCorrection(structureCorrection("layout:Module/@moduleId",
					"If previously pointing to a ModuleInstanceUnit.")));
		// Links are split by their @type predicate into separate issues: normal here, transport
		// next, and automatic with no equivalent at the end. A normal link becomes a select or a
		// submit NavigationFlow depending on whether it was a submit link.
		addIssue( //
			createStructureIssue("Link[@type = 'normal']") //
				.addCorrection(structureCorrection("Events/OnSelectEvent/NavigationFlow",
					"If previously outgoing from a Page or from a content unit of which it was NOT a \"submit link\".")) //
				.addCorrection(structureCorrection("Events/OnSubmitEvent/NavigationFlow",
					"If previously outgoing from a content unit of which it was a \"submit link\".")));
		// Transport links have five alternatives, the most in this table. The last one, a bare
		// DataFlow, covers operation units and content units other than ModuleInstanceUnit.
		addIssue( //
			createStructureIssue("Link[@type = 'transport']") //
				.addCorrection(structureCorrection("Events/SuccessEvent/DataFlow",
					"If previously outgoing from an \"operation\" ModuleInstanceUnit. The precise parent SuccessEvent of the new element depends on the original 'codeRef' attribute.")) //
				.addCorrection(structureCorrection("Events/ErrorEvent/DataFlow",
					"If previously outgoing from an \"operation\" ModuleInstanceUnit. The precise parent ErrorEvent of the new element depends on the original 'codeRef' attribute.")) //
				.addCorrection(structureCorrection("OutputPort/DataFlow",
					"If previously outgoing from a \"content\" or \"hybrid\" ModuleInstanceUnit. The precise parent OutputPort of the new element depends on the original 'codeRef' attribute.")) //
				.addCorrection(structureCorrection("Events/OnLoadEvent/NavigationFlow",
					"If previously outgoing from any content unit and pointing to a SetUnit found outside of the Page.")) //
				.addCorrection(structureCorrection("DataFlow",
					"If previously outgoing from any operation unit or any content unit other than ModuleInstanceUnit.")));
		// For an operation module instance @landmark stays @landmark on Action, but for content or
		// hybrid ones it becomes @contributeLandmarks on Module.
		addIssue( //
			createStructureIssue("ModuleInstanceUnit/@landmark") //
				.addCorrection(structureCorrection("Action/@landmark",
					"If the former ModuleInstanceUnit was \"operation\" (it pointed to an OperationModule).")) //
				.addCorrection(structureCorrection("Module/@contributeLandmarks",
					"If the former ModuleInstanceUnit was \"content\" (it pointed to a ContentModule) or \"hybrid\" (it pointed to an HybridModule).")));
		addIssue( //
			createStructureIssue("ModuleInstanceUnit/@moduleId") //
				.addCorrection(structureCorrection("Action/@definition",
					"If the former ModuleInstanceUnit was \"operation\" (it pointed to an OperationModule).")) //
				.addCorrection(structureCorrection("Module/@definition",
					"If the former ModuleInstanceUnit was \"content\" (it pointed to a ContentModule) or \"hybrid\" (it pointed to an HybridModule).")));
		// OKLink mirrors KOLink, with SuccessEvent and SuccessFlow in place of ErrorEvent and
		// ErrorFlow, and it has the same four-way split.
		addIssue( //
			createStructureIssue("OKLink") //
				.addCorrection(structureCorrection("Events/SuccessEvent/NavigationFlow",
					"If previously outgoing from an \"operation\" ModuleInstanceUnit that can now be found only in a ContentModuleDefinition, HybridModuleDefinition or SiteView. The precise parent SuccessEvent of the new element depends on the original 'codeRef' attribute.")) //
				.addCorrection(structureCorrection("Events/SuccessEvent/SuccessFlow",
					"If previously outgoing from an \"operation\" ModuleInstanceUnit that can now be found only in an ActionDefinition or ServiceView. The precise parent SuccessEvent of the new element depends on the original 'codeRef' attribute.")) //
				.addCorrection(structureCorrection("OutputPort/NavigationFlow",
					"If previously outgoing from a \"content\" or \"hybrid\" ModuleInstanceUnit. The precise parent OutputPort of the new element depends on the original 'codeRef' attribute.")) //
				.addCorrection(structureCorrection("SuccessFlow",
					"If previously outgoing from any operation unit other than ModuleInstanceUnit.")));
		// Mirrors KOLink/@codeRef, with a SuccessEvent in place of the ErrorEvent.
		addIssue( //
			createStructureIssue("OKLink/@codeRef") //
				.addCorrection(structureCorrection("../SuccessEvent/@definition",
					"If previously outgoing from an \"operation\" ModuleInstanceUnit.")) //
				.addCorrection(structureCorrection("../OutputPort/@definition",
					"If previously outgoing from a \"content\" or \"hybrid\" ModuleInstanceUnit.")));
		// Collector units become port definitions whose kind depends on the enclosing module. In
		// an OperationModule the KO and OK collectors become Error and Success ports, and in an
		// HybridModule both become OutputPortDefinition.
		addIssue( //
			createStructureIssue("OperationUnits/KOCollectorUnit") //
				.addCorrection(structureCorrection("ErrorPortDefinition",
					"If previously located in an OperationModule.")) //
				.addCorrection(structureCorrection("OutputPortDefinition",
					"If previously located in an HybridModule.")));
		// Unlike the ContentUnits case, an operation-side ModuleInstanceUnit becomes a Module only
		// when it pointed to an HybridModule without a Content Page.
		addIssue( //
			createStructureIssue("OperationUnits/ModuleInstanceUnit") //
				.addCorrection(structureCorrection("Action",
					"If the former ModuleInstanceUnit was \"operation\" (it pointed to an OperationModule).")) //
				.addCorrection(structureCorrection("Module",
					"If the former ModuleInstanceUnit was \"hybrid\" (it pointed to an HybridModule without a Content Page).")));
		addIssue( //
			createStructureIssue("OperationUnits/OKCollectorUnit") //
				.addCorrection(structureCorrection("SuccessPortDefinition",
					"If previously located in an OperationModule.")) //
				.addCorrection(structureCorrection("OutputPortDefinition",
					"If previously located in an HybridModule.")));

		// Manual transformation advices
		addNoEquivIssue("Link[@type = 'automatic']",
			"Former automatic links have no direct equivalent in IFML. Rewrite to look for a couple of elements made of a DataFlow and Events/*/NavigationFlow.");
		// Manual advices register a structure issue whose single correction is text only, built
		// through manualCorrection, so no replacement path is offered. Automatic links just above
		// and backward parameters on forward jumps here are the two such cases.
		addNoEquivIssue("OperationUnits/JumpUnit[@direction = 'forward']/BackwardParameter",
			"Backward parameters declared on forward jumps are no longer present in IFML. The same purpose is fulfilled by LandingEventParameter elements found on the LandingEvent pointed through the 'backTarget' attribute.");

		// Default messages
		setIssueConfig(IssueType.VALUE,
			new IssueConfig("Reference to Old Special Value",
				"The text value contains a possible reference to '${oldValue}'. That special value has been changed in order to comply with new modeling concepts. If the reference is real, it should be replaced with the new '${newValue}' value.",
				"Rewrite the text value by replacing the '${oldValue}' special value with '${newValue}'."));

		// Each IssueConfig holds a title, a message template and a short rewrite instruction for
		// one issue type. The placeholder names differ by type: the VALUE config above uses
		// ${oldValue} and ${newValue}, while this one uses ${oldName} and ${newName}.
		setIssueConfig(IssueType.ELEMENT_NAME,
			new IssueConfig("Reference to Old Component Element Name",
				"The text value contains a possible reference to element '${oldName}', which previously represented a component or component part that has now changed name. If the reference is real, it should be replaced with the new '${newName}' value.",
				"Rewrite the text value by replacing the '${oldName}' element name with '${newName}'."));

		// The structure template takes ${references} and ${structureCorrectionsTable} instead of a
		// single old and new value, because one structure issue can carry several corrections.
		setIssueConfig(IssueType.NAME_IN_STRUCTURE,
			new IssueConfig("Reference to Old DOM Node",
				"The text value contains possible references to ${references}. The DOM structure involving those nodes has been changed in order to comply with new modeling concepts. If the references are real, they should be replaced according to the following table.<p>${structureCorrectionsTable}",
				"Rewrite the text value according to the new DOM structure."));

		// No call in this class registers a PARENT issue; only its texts are set here, and they
		// reuse the corrections table placeholder.
		setIssueConfig(IssueType.PARENT,
			new IssueConfig("Reference to Parent Node",
				"The expression may contain a reference to the parent node of a DOM element. In order to comply with new modeling concepts, some DOM structures have been changed in ways that cause the observed \"logical\" parent to also change. If the parent reference is real, review and possibly rewrite it according to the following table.<p>${structureCorrectionsTable}",
				"Rewrite the parent reference according to the new DOM structure."));
	}

	/**
	 * Declares an issue for the replacement of a special OID etc.
	 * 
	 * @param oldValue
	 * @param newValue
	 */
	private void addValueIssue(String oldValue, String newValue) {
		// Delegates to the inherited one-argument addValueIssue. The two overloads differ in
		// parameter count, so this is not a recursive call.
		addValueIssue(createValueIssue(oldValue, newValue));
	}

	/**
	 * Declares an issue for the naming of DOM elements.
	 * 
	 * @param olsName
	 * @param newName
	 */
	private void addComponentNameIssue(String olsName, String newName) {
		// Wraps the pair with the inherited createElementNameIssue and registers the result;
		// olsName is the old element name.
		addElementNameIssue(createElementNameIssue(olsName, newName));
	}

	/**
	 * Registers a one-to-one equivalence: a structure issue for oldXPath whose single correction
	 * points to newXPath and has no description.
	 */
	private void addEquivIssue(String oldXPath, String newXPath) {
		addIssue(createStructureIssue(oldXPath) //
			.addCorrection(structureCorrection(newXPath)));
	}

	/**
	 * Same as the two-argument form, except that the single correction also carries a description
	 * stating a change of meaning or a condition for the mapping.
	 */
	private void addEquivIssue(String oldXPath, String newXPath, String description) {
		addIssue(createStructureIssue(oldXPath) //
			.addCorrection(structureCorrection(newXPath, description)));
	}

	/**
	 * Registers an old XPath that has no replacement path; its only correction is the manual
	 * description.
	 */
	private void addNoEquivIssue(String oldXPath, String description) {
		addIssue(createStructureIssue(oldXPath) //
			.addCorrection(manualCorrection(description)));
	}

	/**
	 * Finishes a StructureIssue.Builder and passes the built issue to the inherited
	 * addStructureIssue. Every structure entry in the constructor, with one correction or several,
	 * goes through here.
	 */
	private void addIssue(StructureIssue.Builder structureIssueBuilder) {
		addStructureIssue(structureIssueBuilder.build());
	}

	/**
	 * Short static aliases for the inherited static factories keep the constructor table compact;
	 * they pass their arguments through unchanged.
	 */
	private static StructureCorrection structureCorrection(String newXPath) {
		return DOMReferencesIssueFinder.createStructureCorrection(newXPath);
	}

	private static StructureCorrection structureCorrection(String newXPath, String description) {
		return DOMReferencesIssueFinder.createStructureCorrection(newXPath, description);
	}

	private static ManualCorrection manualCorrection(String description) {
		return DOMReferencesIssueFinder.createManualCorrection(description);
	}

	/**
	 * Static fields are initialised when the class is initialised, before any constructor runs
	 * even though they are declared after it, and every instance shares them.
	 */
	private static final CheckFamily VALUE_CHECK_FAMILY =
		new DefaultCheckFamily("Changed Special DOM Values",
			"Some special values used as identifiers in the model DOM have been changed in order to comply with new IFML modeling concepts. Generally, all references to those values should be changed. If the values are copied in the generated application, runtime code should be reviewed as well.");

	/**
	 * Groups all the element-name issues registered through addComponentNameIssue.
	 */
	private static final CheckFamily ELEMENT_NAME_CHECK_FAMILY =
		new DefaultCheckFamily("Changed Component DOM Names",
			"The DOM elements representing components shipping with CydeRex have changed name in order to comply with IFML concepts. This affects view components (previously, content units), operations (previously, operation units) and their parts (previously, sub-units). Any reference to elements involved in the changes should be replace in both code and XPaths.");

	/**
	 * Groups every structure issue, including the manual no-equivalent advices, since those are
	 * also built with createStructureIssue.
	 */
	private static final CheckFamily STRUCTURE_CHECK_FAMILY =
		new DefaultCheckFamily("Changed DOM Structures",
			"The DOM structure has been changed in order to comply with new IFML modeling concepts. Any reference to elements and attributes involved in the changes should be reviewed and code/XPaths rewritten accordingly. In addition, any reference to direct node parents (via .., parent:: or getParent()) should be reviewed, since some nodes may have been relocated to a new position in the new structure (e.g. inside a new intermediate element).");

	/**
	 * Returns the three families in a fixed order. ImmutableList.of rejects null elements, and the
	 * returned list cannot be modified by callers.
	 */
	@Override
	public Collection<? extends CheckFamily> getCheckFamilies() {
		return ImmutableList.of( //
			VALUE_CHECK_FAMILY, //
			ELEMENT_NAME_CHECK_FAMILY, //
			STRUCTURE_CHECK_FAMILY //
		);
	}

	/**
	 * Ignores its argument and returns one fixed family per issue kind, so every value issue lands
	 * in the same family.
	 */
	@Override
	protected CheckFamily getValueIssueCheckFamily(ValueIssue valueIssue) {
		return VALUE_CHECK_FAMILY;
	}

	/**
	 * Every element-name issue maps to the same family, whatever its argument.
	 */
	@Override
	protected CheckFamily getElementNameIssueCheckFamily(ElementNameIssue elementNameIssue) {
		return ELEMENT_NAME_CHECK_FAMILY;
	}

	/**
	 * Every structure issue maps to the same family, including those with several alternatives and
	 * the manual ones.
	 */
	@Override
	protected CheckFamily getStructureIssueCheckFamily(StructureIssue structureIssue) {
		return STRUCTURE_CHECK_FAMILY;
	}

}
