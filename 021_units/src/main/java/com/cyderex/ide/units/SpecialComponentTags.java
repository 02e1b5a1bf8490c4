/*
 * Collects tag names as string constants in a class that cannot be instantiated. Each value is the
 * constant's name rewritten in upper camel case, with acronyms kept in capitals: CHANGE_ROLE is
 * "ChangeRole", GET_XML is "GetXML" and JSON_IMPORT_EXPORT is "JSONImportExport". Because every
 * field is a static final String set from a literal, the compiler inlines the value into each
 * class that uses it, so changing a value means recompiling those classes.
 */
package com.cyderex.ide.units;

/**
 * Specifies some known Components tags
 */
public final class SpecialComponentTags {
	/**
	 * From here down to XML_OUT the constants are sorted alphabetically by name, which makes it
	 * easy to spot a duplicate before adding a new tag in this range.
	 */
	public static final String ACTION_BASED_LIST = "ActionBasedList";
	public static final String ACTIVITY_PARAMETERS = "ActivityParameters";
	public static final String ADAPTER = "Adapter";
	public static final String ALPHABET = "Alphabet";
	/**
	 * BAM and the other all-capital acronyms keep their capitals in the value. String comparison
	 * with equals is case-sensitive, so "Bam" would not match this tag.
	 */
	public static final String BAM = "BAM";
	public static final String CALENDAR = "Calendar";
	public static final String CANCEL_JOB = "CancelJob";
	public static final String CHANGE_ROLE = "ChangeRole";
	public static final String CHECKABLE_LIST = "CheckableList";
	public static final String CONNECT = "Connect";
	public static final String CREATE = "Create";
	public static final String DELETE = "Delete";
	public static final String DETAILS = "Details";
	public static final String DISCONNECT = "Disconnect";
	public static final String ERROR_RESPONSE = "ErrorResponse";
	public static final String EXCEL = "Excel";
	public static final String FORM = "Form";
	public static final String GATEWAY = "Gateway";
	public static final String GET_CONTEXT = "GetContext";
	public static final String GET_DOMAIN_MODEL = "GetDomainModel";
	public static final String GET_XML = "GetXML";
	public static final String HIERARCHY = "Hierarchy";
	public static final String HIERARCHY_XML_OUT = "HierarchyXMLOut";
	public static final String INIT_JOB = "InitJob";
	public static final String JOB_STATUS = "JobStatus";
	public static final String JSON_IMPORT_EXPORT = "JSONImportExport";
	public static final String LIST = "List";
	public static final String LOGIN = "Login";
	public static final String LOGOUT = "Logout";
	public static final String LOOP = "Loop";
	public static final String MAIL = "Mail";
	public static final String MATH = "Math";
	public static final String MESSAGE = "Message";
	public static final String MULTIPLE_DETAILS = "MultipleDetails";
	public static final String MULTIPLE_FORM = "MultipleForm";
	public static final String OPERATION = "Operation";
	public static final String PARAMETER_COLLECTOR = "ParameterCollector";
	public static final String PASSWORD = "Password";
	public static final String PROCESS = "Process";
	public static final String PROCESS_DIAGRAM = "ProcessDiagram";
	public static final String QUERY = "Query";
	public static final String RECONNECT = "Reconnect";
	public static final String RECURSIVE_HIERARCHY = "RecursiveHierarchy";
	public static final String REQUEST_RESPONSE = "RequestResponse";
	public static final String RESPONSE = "Response";
	public static final String RESTFUL_REQUEST_RESPONSE = "RestfulRequestResponse";
	public static final String RESUME_ACTIVITY = "ResumeActivity";
	public static final String SCHEDULE_JOB = "ScheduleJob";
	public static final String SCRIPT = "Script";
	public static final String SCROLLER = "Scroller";
	public static final String SELECTOR = "Selector";
	public static final String SIMPLE_LIST = "SimpleList";
	public static final String SOLICIT = "Solicit";
	public static final String START_PROCESS = "StartProcess";
	public static final String STORED_PROCEDURE = "StoredProcedure";
	public static final String SWITCH = "Switch";
	public static final String TIME = "Time";
	public static final String UPDATE = "Update";
	public static final String USER_ACTIVITIES = "UserActivities";
	/**
	 * VIEW_COMPONENT is "ViewComponent" and OPERATION is "Operation"; each is one fixed,
	 * case-sensitive string.
	 */
	public static final String VIEW_COMPONENT = "ViewComponent";
	public static final String XML_IMPORT_EXPORT = "XMLImportExport";
	public static final String XML_IN = "XMLIn";
	public static final String XML_OUT = "XMLOut";
	/**
	 * Constants from here to the end are not in alphabetical order. Several of them repeat an
	 * earlier tag with a suffix, such as HIERARCHY with HIERARCHY_LEVEL and XML_IN with
	 * XML_IN_CLASS and XML_IN_ASSOCIATION_ROLE.
	 */
	public static final String MOBILE_HIERARCHY = "MobileHierarchy";
	public static final String DOMAIN_MODEL_ROLE = "DomainModelRole";
	public static final String HIERARCHY_LEVEL = "HierarchyLevel";
	public static final String SCRIPT_TEXT = "ScriptText";
	public static final String DOMAIN_MODEL_CLASS = "DomainModelClass";
	public static final String XML_OUT_CLASS = "XMLOutClass";
	public static final String HIERARCHY_XML_OUT_LEVEL = "HierarchyXMLOutLevel";
	public static final String XML_IN_ASSOCIATION_ROLE = "XMLInAssociationRole";
	public static final String XML_IN_CLASS = "XMLInClass";
	public static final String XML_OUT_ASSOCIATION_ROLE = "XMLOutAssociationRole";

	/**
	 * The private constructor and the final class together stop instantiation and subclassing, so
	 * members are reached only through static access such as SpecialComponentTags.LIST.
	 */
	private SpecialComponentTags() {
	}
}
