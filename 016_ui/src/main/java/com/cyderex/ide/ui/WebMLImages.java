/*
 * Gives each icon used by the IDE a named constant that points either to an image file under
 * icons/full or to a custom descriptor builder, and hands out SWT images and JFace descriptors for
 * it. Each request goes to MFImageProviders with one JFace ImageRegistry that all constants share;
 * that registry is created on first use and kept in a static field. Every lookup passes the
 * constant itself, a flag for the disabled look, and, in the overlay variants, up to four corner
 * providers. The nested Key enum is an older, deprecated way to reach the same constants through
 * static methods.
 */
package com.cyderex.ide.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.IMFCustomImageDescriptorBuilder;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.MFImageProviders;
import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Enum of icon constants that also acts as an image provider. Each constant is built by one of two
 * private constructors, so it holds either a file path or a custom descriptor builder, and the
 * other field stays null. The instance methods add no logic of their own: they forward the
 * constant to MFImageProviders together with the shared registry and a disabled flag. Adding an
 * icon means adding a constant with a non-empty path or a non-null builder; anything else fails
 * while the enum's static constants are first initialized.
 */
public enum WebMLImages implements IMFImageProvider {

	/**
	 * The path string is kept exactly as written. Nothing here resolves it against a bundle or
	 * checks that the file exists. The constructor only rejects null or empty strings, so a
	 * mistyped path still builds and shows up only when an image is requested.
	 */
	ABSTRACT_PAGE("icons/full/obj16/abstract_page_obj.png"),
	ACTION("icons/full/obj16/action_obj.png"),
	/**
	 * This constant points to the same file as ACTION. Several constants in the list share a path
	 * (for example TAB_COMMENT and COMMENT), so callers tell icons apart by constant, not by path.
	 */
	ACTION_DEFINITION("icons/full/obj16/action_obj.png"),
	ACTION_DEFINITIONS("icons/full/obj16/action_definitions_obj.png"),
	/**
	 * The entries that end in WIZBAN all point into the wizban folder. To the code they are
	 * ordinary path constants and are served through the same methods as the small icons.
	 */
	ADD_ACTION_DEFINTION_WIZBAN("icons/full/wizban/add_action_definition_wiz.png"),
	ADD_BUSINESS_MODELING_PROJECT_WIZBAN("icons/full/wizban/add_business_prj_wiz.png"),
	/**
	 * Entries under clcl16 are path constants like any other. The folder name carries no meaning
	 * in the code; it only has to match where the file sits in the icons tree.
	 */
	ADD_COLUMN_AFTER("icons/full/clcl16/add_col_after.png"),
	ADD_COLUMN_BEFORE("icons/full/clcl16/add_col_before.png"),
	ADD_CONDITION_EXPRESSION("icons/full/obj16/condition_expression_obj.png"),
	ADD_CUSTOM_BUNDLE_KEY("icons/full/elcl16/add_custom_bundle_key.png"),
	/**
	 * A _DIS constant points to a separately drawn file in dlcl16 whose name matches its enabled
	 * twin in elcl16. Asking for this constant gives that file. Calling getDisabled on the enabled
	 * twin instead passes the disabled flag to MFImageProviders and does not select this file.
	 */
	ADD_CUSTOM_BUNDLE_KEY_DIS("icons/full/dlcl16/add_custom_bundle_key.png"),
	ADD_DATAMODEL_PROJECT_WIZBAN("icons/full/wizban/add_datamodel_prj_wiz.png"),
	ADD_DATA_SERVICE_PROJECT_WIZBAN("icons/full/wizban/add_dataservice_prj_wiz.png"),
	ADD_ENTERPRISE_PROJECT_WIZBAN("icons/full/wizban/add_enterprise_prj_wiz.png"),
	ADD_EXPR("icons/full/elcl16/add_expr.png"),
	ADD_EXPR_BRACKET("icons/full/elcl16/add_expr_bracket.png"),
	ADD_EXPR_BRACKET_DIS("icons/full/dlcl16/add_expr_bracket.png"),
	ADD_EXPR_DIS("icons/full/dlcl16/add_expr.png"),
	ADD_JUMP_BACK_PARAMETER("icons/full/obj16/jump_back_event_param_obj.png"),
	ADD_LANDING_EVENT_PARAMETER("icons/full/obj16/landing_event_param_obj.png"),
	/**
	 * This and the other ctool16 entries take the same path constructor. The same name can appear
	 * in more than one folder (obj16, obj30, obj32), and each constant fixes exactly one of them.
	 */
	ADD_MOBILE_PROJECT("icons/full/ctool16/newmobileprj_wiz.png"),
	ADD_MOBILE_PROJECT_WIZBAN("icons/full/wizban/add_mobile_prj_wiz.png"),
	ADD_MODULE_PROJECT("icons/full/ctool16/newmoduleprj_wiz.png"),
	ADD_MODULE_PROJECT_WIZBAN("icons/full/wizban/add_module_prj_wiz.png"),
	ADD_MODULE_VIEW_WIZBAN("icons/full/wizban/add_module_view_wiz.png"),
	ADD_PARAMETER_BINDING("icons/full/clcl16/add_parameter_binding.png"),
	ADD_PARAMETER_DECLARATION("icons/full/obj16/parameterDeclaration_obj.png"),
	ADD_PORT_DEFINITION_PARAMETER("icons/full/obj16/port_definition_param_obj.png"),
	ADD_PROPERTY("icons/full/obj16/property_obj.png"),
	ADD_ROW("icons/full/clcl16/add_row.png"),
	ADD_ROW_AFTER("icons/full/clcl16/add_row_after.png"),
	ADD_ROW_BEFORE("icons/full/clcl16/add_row_before.png"),
	ADD_RUNNING_PROFILE("icons/full/clcl16/add_running_profile.png"),
	ADD_SERVICE_VIEW_WIZBAN("icons/full/wizban/add_serv_view_wiz.png"),
	ADD_SITE_VIEW_WIZBAN("icons/full/wizban/add_site_view_wiz.png"),
	ADD_SMTP_SERVER_WIZBAN("icons/full/wizban/add_smtp_server_wiz.png"),
	ADD_WEBMODEL_PROJECT("icons/full/ctool16/newwebmodelprj_wiz.png"),
	ADD_WEBMODEL_PROJECT_WIZBAN("icons/full/wizban/add_webmodel_prj_wiz.png"),
	ADD_WEB_PROJECT_WIZBAN("icons/full/wizban/add_web_prj_wiz.png"),
	ADD_WEB_VIEW_WIZBAN("icons/full/wizban/add_web_view_wiz.png"),
	AJAX("icons/full/elcl16/ajax.png"),
	ALTERNATIVE("icons/full/obj16/alt_obj.png"),
	APP_VIEW("icons/full/obj16/app_view_obj.png"),
	AREA("icons/full/obj16/area_obj.png"),
	ASSOCIATION("icons/full/obj16/rel_obj.png"),
	/**
	 * The first constant built with a builder instead of a path. The builder instance is stored in
	 * customImageDescriptorBuilder and getPath returns null for it. Each builder-based constant
	 * creates its own builder object once, when the enum is initialized, and keeps it for the life
	 * of the class.
	 */
	ASSOCIATION_UNMAPPED(new WebMLCustomImageBuilders.AssociationUnmapped()),
	ATTRIBUTE("icons/full/obj16/attr_obj.png"),
	ATTRIBUTE_UNMAPPED(new WebMLCustomImageBuilders.AttributeUnmapped()),
	BACK_EVENT("icons/full/obj16/back_event_obj.png"),
	BACK_EVENT_NO_BORDER("icons/full/obj16/back_event_obj_noborder.png"),
	BEGIN_BREAKPOINT("icons/full/obj16/begin_breakpoint.png"),
	BLOB("icons/full/obj16/blob_obj.png"),
	BOOKMARK("icons/full/obj16/bookmark_obj.png"),
	/**
	 * The ovr16 entries are plain providers like every other constant. Nothing here limits which
	 * constants may be passed as corner overlays to the four-provider overloads, so any constant,
	 * including a non-overlay icon, is accepted there.
	 */
	BPM_OVR("icons/full/ovr16/business_ovr.png"),
	BPM_RESOURCE("icons/full/obj16/bpm_resource_obj.png"),
	BPM_RESOURCES("icons/full/obj16/bpm_resources_obj.png"),
	BUNDLE_KEY("icons/full/obj16/bundle_key_obj.png"),
	CELL("icons/full/obj16/cell_obj.png"),
	CLEAR_MAPPING("icons/full/ctool16/clear_mapping.png"),
	CLEAR_PARAMETER_BINDINGS("icons/full/clcl16/clear_parameter_bindings.png"),
	CLEAR_PROBLEMS("icons/full/ctool16/clear_problems.png"),
	CLOSED_PROJECT_WITH_ERROR("icons/full/obj16/closed_prj_error_obj.png"),
	CLOSED_PROJECT_WITH_WARNING("icons/full/obj16/closed_prj_warning_obj.png"),
	COLUMN("icons/full/obj16/db_col_obj.png"),
	COMMENT("icons/full/elcl16/comment.png"),
	COMPONENT_DEFINITION("icons/full/clcl16/go_to_unit_descr.png"),
	/**
	 * The cview16 entries, like the other folders, differ from their neighbours only in the path
	 * string. The folder decides which file is loaded, not how it is treated.
	 */
	COMPONENT_REFERENCE("icons/full/cview16/component_ref.png"),
	CONDITIONAL("icons/full/obj16/conditional_obj.png"),
	CONDITIONAL_INHERITED("icons/full/obj16/conditional_obj_inherited.png"),
	CONDITION_EXPRESSION("icons/full/obj16/condition_expression_obj.png"),
	CONFIGURE_USER_SERVICES("icons/full/obj16/user_services_obj.png"),
	CONNECTED_DB("icons/full/obj16/conn_db_obj.png"),
	/**
	 * The gltool connection-filter icons come as on and off pairs, each with its own file.
	 * Switching between them means choosing the other constant, not passing the disabled flag.
	 */
	CONNECTIONS_ALL_FILTERS("icons/full/gltool/conns_all_filters.png"),
	CONNECTIONS_HIDE_TRANSPORT_FILTER_OFF("icons/full/gltool/conns_hide_transport_filter_off.png"),
	CONNECTIONS_HIDE_TRANSPORT_FILTER_ON("icons/full/gltool/conns_hide_transport_filter_on.png"),
	CONNECTIONS_INC_FILTER("icons/full/gltool/conns_inc_filter.png"),
	CONNECTIONS_NO_FILTERS("icons/full/gltool/conns_no_filters.png"),
	CONNECTIONS_OUT_FILTER("icons/full/gltool/conns_out_filter.png"),
	CONSOLE("icons/full/cview16/console_view.png"),
	CONSTANT_PARAMETER("icons/full/obj16/const_par_obj.png"),
	CONTENT_MODULE_DEFINITION("icons/full/obj16/ct_module_obj.png"),
	CONTENT_PAGE("icons/full/obj16/content_page_obj.png"),
	CONTENT_UNIT("icons/full/obj16/cont_unit_obj.png"),
	CONTEXTUAL_HELP("icons/full/clcl16/contextual_help.png"),
	CONTEXT_PARAMETER("icons/full/obj16/ctx_param_obj.png"),
	CONVERT_TO_ANOTHER_SUB_UNIT("icons/full/clcl16/conv_to_sub_unit.png"),
	CONVERT_TO_ANOTHER_UNIT("icons/full/clcl16/conv_to_unit.png"),
	COOKIE_STORAGE_PROVIDER("icons/full/obj16/cookie_storage_provider_obj.png"),
	CUSTOM_DESCRIPTOR("icons/full/obj16/custom_descr_obj.png"),
	CUSTOM_LINK_PROPAGATIONS("icons/full/obj16/custom_link_propag_obj.png"),
	CUSTOM_LOCATION("icons/full/obj16/custom_loc_obj.png"),
	CUSTOM_LOCATIONS_GROUP("icons/full/obj16/custom_locs_group_obj.png"),
	DATAMODEL_PROJECT_NATURE_OVR("icons/full/ovr16/dmp_wr_ovr.png"),
	DATASERVICE_PROJECT_NATURE_OVR("icons/full/ovr16/dsp_wr_ovr.png"),
	DATA_FLOW("icons/full/obj16/data_flow_obj.png"),
	DATA_MODEL("icons/full/obj16/data_model_obj.png"),
	DATA_SERVICES("icons/full/obj16/data_services_obj.png"),
	DB("icons/full/obj16/db_obj.png"),
	DB_ERROR("icons/full/obj16/db_error_obj.png"),
	DB_JOB_STORE("icons/full/obj16/db_job_store_obj.png"),
	DB_META_DATA("icons/full/obj16/db_meta_data_obj.png"),
	DB_SCHEMA("icons/full/obj16/db_schema_obj.png"),
	DEFAULT2_OVR("icons/full/ovr16/default2_ovr.png"),
	DEFAULT_OVR("icons/full/ovr16/default_ovr.png"),
	DEFAULT_PROJECT_OVR("icons/full/ovr16/default_project_ovr.png"),
	DEFAULT_STYLE_PROJECT("icons/full/obj16/def_style_prj.png"),
	DEFAULT_TYPE("icons/full/ctool16/default_type.png"),
	DEFAULT_UNITS_PROJECT("icons/full/obj16/def_units_prj.png"),
	DEFINED_CONDITIONAL("icons/full/obj16/def_conditional_obj.png"),
	DEFINED_CONDITION_EXPRESSION("icons/full/obj16/def_condition_expression_obj.png"),
	DEMOTE_FROM_ENTERPRISE_PROJECT("icons/full/ctool16/demote_from_ep.png"),
	/**
	 * Derived and unmapped model elements use builder constants rather than files. Their plain
	 * counterparts, such as DOMAIN_CLASS, point to a file, so one family mixes both kinds of
	 * construction.
	 */
	DERIVED_ASSOCIATION(new WebMLCustomImageBuilders.DerivedAssociation()),
	DERIVED_ASSOCIATION_UNMAPPED(new WebMLCustomImageBuilders.DerivedAssociationUnmapped()),
	DERIVED_ATTRIBUTE(new WebMLCustomImageBuilders.DerivedAttribute()),
	DERIVED_ATTRIBUTE_UNMAPPED(new WebMLCustomImageBuilders.DerivedAttributeUnmapped()),
	DERIVED_DOMAIN_CLASS(new WebMLCustomImageBuilders.DerivedDomainClass()),
	DERIVED_DOMAIN_CLASS_UNMAPPED(new WebMLCustomImageBuilders.DerivedDomainClassUnmapped()),
	DERIVED_UML_ELEMENT_OVR("icons/full/ovr16/derived_uml_elem_ovr.png"),
	DOMAIN_CLASS("icons/full/obj16/entity_obj.png"),
	DOMAIN_CLASS_UNMAPPED(new WebMLCustomImageBuilders.DomainClassUnmapped()),
	DOM_ATTRIBUTE("icons/full/obj16/dom_attribute_obj.png"),
	DOM_ELEMENT("icons/full/obj16/dom_element_obj.png"),
	DOM_OBJECT("icons/full/obj16/dom_object_obj.png"),
	DOM_TYPE("icons/full/obj16/dom_type.png"),
	EDIT_APP_LOG_CONFIG("icons/full/clcl16/edit_app_log_cfg.png"),
	EDIT_EXPR("icons/full/elcl16/edit_expr.png"),
	EDIT_EXPR_DIS("icons/full/dlcl16/edit_expr.png"),
	EDIT_OVR("icons/full/ovr16/edit_ovr.png"),
	EDIT_RTX_CONFIG("icons/full/clcl16/edit_rtx_cfg.png"),
	EDIT_SLOTS("icons/full/elcl16/edit_slots.png"),
	EDIT_SLOTS_DIS("icons/full/dlcl16/edit_slots.png"),
	EDIT_VALIDATION_RULES("icons/full/elcl16/edit_val_rules.png"),
	EDIT_VALIDATION_RULES_DIS("icons/full/dlcl16/edit_val_rules.png"),
	END_BREAKPOINT("icons/full/obj16/end_breakpoint.png"),
	ENTERPRISE_PROJECT_NATURE_OVR("icons/full/ovr16/ep_wr_ovr.png"),
	ENTERPRISE_PROJECT_WORKING_SET("icons/full/obj16/ep_workingset.png"),
	ERROR_DB("icons/full/obj16/error_db_obj.png"),
	ERROR_EVENT("icons/full/obj16/error_event_obj.png"),
	ERROR_EVENT_NO_BORDER("icons/full/obj16/error_event_obj_noborder.png"),
	ERROR_FLOW("icons/full/obj16/ko_link_obj.png"),
	ERROR_KEYS("icons/full/obj16/error_keys_obj.png"),
	ERROR_OVR("icons/full/ovr16/error_ovr.png"),
	ERROR_PORT("icons/full/obj16/error_port_obj.png"),
	ERROR_PORT_DEFINITION("icons/full/obj16/error_port_obj.png"),
	ERROR_STATE("icons/full/clcl16/error_state.png"),
	EVENTS("icons/full/obj16/events_obj.png"),
	EVENT_DEFINITION("icons/full/clcl16/go_to_event_descr.png"),
	EVENT_REFERENCE("icons/full/cview16/event_ref.png"),
	EXECUTE_SQL("icons/full/clcl16/execute_sql.png"),
	EXEC_SQL_WIZBAN("icons/full/wizban/exec_sql_wiz.png"),
	EXPLICIT_EXPR("icons/full/elcl16/explicit_expr.png"),
	EXPLICIT_EXPR_DIS("icons/full/dlcl16/explicit_expr.png"),
	EXPORT_DIAGRAM_IMAGE("icons/full/clcl16/export_diagram_image.png"),
	E_OVR("icons/full/ovr16/e_ovr.png"),
	FIG_BREAKPOINT_OVR_BEGIN("icons/full/ovr16/fig_breakpoint_ovr_begin.png"),
	FIG_BREAKPOINT_OVR_END("icons/full/ovr16/fig_breakpoint_ovr_end.png"),
	FIG_BREAKPOINT_OVR_OFF("icons/full/ovr16/fig_breakpoint_ovr_off.png"),
	FIG_BREAKPOINT_OVR_ON("icons/full/ovr16/fig_breakpoint_ovr_on.png"),
	FIG_WEB_DEBUG_LOCATION1_OVR("icons/full/ovr16/fig_web_debug_loc1_ovr.png"),
	FIG_WEB_DEBUG_LOCATION2_OVR("icons/full/ovr16/fig_web_debug_loc2_ovr.png"),
	FIND_MODEL_PROBLEMS("icons/full/ctool16/find_model_problems.png"),
	F_OVR("icons/full/ovr16/f_ovr.png"),
	GENERALIZATION("icons/full/obj16/gen_obj.png"),
	GENERIC_MODULE("icons/full/obj16/generic_module_obj.png"),
	GENERIC_SYSTEM_EVENT("icons/full/obj16/generic_system_event_obj.png"),
	/**
	 * The _30 suffix marks entries whose path is under obj30, not obj16. The suffix in the
	 * constant name and the folder in the path are kept in step only by hand.
	 */
	GENERIC_SYSTEM_EVENT_30_NO_BORDER("icons/full/obj30/generic_system_event_obj_noborder.png"),
	GOTO_SOURCE("icons/full/clcl16/goto_source.png"),
	GOTO_TARGET("icons/full/clcl16/goto_target.png"),
	/**
	 * The GRAPH_ entries point into obj50 for the same port file names that ERROR_PORT and the
	 * other port constants take from obj16. Each size is a separate constant.
	 */
	GRAPH_ERROR_PORT_DEFINITION("icons/full/obj50/error_port_obj.png"),
	GRAPH_INPUT_PORT_DEFINITION("icons/full/obj50/input_port_obj.png"),
	GRAPH_NODES_FORMATTER("icons/full/ctool16/gr_nodes_formatter.png"),
	GRAPH_OUTPUT_PORT_DEFINITION("icons/full/obj50/output_port_obj.png"),
	GRAPH_SUCCESS_PORT_DEFINITION("icons/full/obj50/success_port_obj.png"),
	GRID("icons/full/obj16/grid_obj.png"),
	GUESS_COUPLING("icons/full/clcl16/guess_coupling.png"),
	HEADER("icons/full/obj16/header_obj.png"),
	HIDE_ALL_ATTRIBUTES("icons/full/ctool16/hide_all_attributes.png"),
	HIDE_FIGURE("icons/full/ctool16/hide_figure.png"),
	HIDE_UNIT_CONTENT("icons/full/ctool16/hide_unit_content.png"),
	HOME("icons/full/obj16/home_obj.png"),
	HOME_EVENT("icons/full/obj16/home_event_obj.png"),
	HOME_EVENT_NO_BORDER("icons/full/obj16/home_event_obj_noborder.png"),
	HOME_OVR("icons/full/ovr16/home_ovr.png"),
	HYBRID_MODULE_DEFINITION("icons/full/obj16/hy_module_obj.png"),
	I18N("icons/full/obj16/i18n_obj.png"),
	IMPORT_PROJECT_FRAGMENTS("icons/full/ctool16/import_prj_frags.png"),
	INDEX("icons/full/obj16/db_index_obj.png"),
	INHERIT_OVR("icons/full/ovr16/inherit_ovr.png"),
	INPUT_PORT("icons/full/obj16/input_port_obj.png"),
	INPUT_PORT_DEFINITION("icons/full/obj16/input_port_obj.png"),
	JOB("icons/full/obj16/job_obj.png"),
	JOIN_COLUMN("icons/full/obj16/db_join_col_obj.png"),
	JSON_ARRAY("icons/full/obj16/json_array_obj.png"),
	JSON_OBJECT("icons/full/obj16/json_object_obj.png"),
	JSON_TYPE("icons/full/obj16/json_type.png"),
	JSON_VALUE("icons/full/obj16/json_value_obj.png"),
	JUMP_BACK_EVENT(new WebMLCustomImageBuilders.JumpBackEvent()),
	JUMP_BACK_EVENT_30(new WebMLCustomImageBuilders.JumpBackEvent30()),
	JUMP_BACK_PARAMETER("icons/full/obj16/jump_back_event_param_obj.png"),
	JUMP_EVENT("icons/full/obj16/jump_event_obj.png"),
	JUMP_EVENT_30("icons/full/obj30/jump_event_obj.png"),
	JUMP_EVENT_NO_BORDER("icons/full/obj16/jump_event_obj_noborder.png"),
	KEY("icons/full/obj16/key_obj.png"),
	KEY_ATTRIBUTE(new WebMLCustomImageBuilders.KeyAttribute()),
	KEY_ATTRIBUTE_UNMAPPED(new WebMLCustomImageBuilders.KeyAttributeUnmapped()),
	KEY_UML_ELEMENT_OVR("icons/full/ovr16/key_uml_elem_ovr.png"),
	KEY_VALUE("icons/full/elcl16/key_value.png"),
	KEY_VALUE_DIS("icons/full/dlcl16/key_value.png"),
	LANDING_EVENT("icons/full/obj16/landing_event_obj.png"),
	LANDING_EVENT_30("icons/full/obj30/landing_event_obj.png"),
	LANDING_EVENT_30_NO_BORDER("icons/full/obj30/landing_event_obj_noborder.png"),
	LANDING_EVENT_NO_BORDER("icons/full/obj16/landing_event_obj_noborder.png"),
	LANDING_EVENT_PARAMETER("icons/full/obj16/landing_event_param_obj.png"),
	LANDMARK_OBJ("icons/full/obj16/landmark_obj.png"),
	LANDMARK_OVR("icons/full/ovr16/landmark_ovr.png"),
	LAYOUT_ATTRIBUTE("icons/full/obj16/layout_attr_obj.png"),
	LAYOUT_CONTAINER("icons/full/obj16/layout_container_obj.png"),
	LAYOUT_CUSTOM_CONTAINER("icons/full/obj16/layout_custom_container_obj.png"),
	LAYOUT_EVENT("icons/full/obj16/layout_event_obj.png"),
	LAYOUT_FIELD("icons/full/obj16/layout_field_obj.png"),
	LAYOUT_FRAGMENT("icons/full/obj16/layout_fragment_obj.png"),
	LAYOUT_LINK("icons/full/obj16/layout_link_obj.png"),
	LAYOUT_MULTI_SELECTION_FIELD("icons/full/obj16/layout_multiselfield.png"),
	LAYOUT_PARAMETER("icons/full/obj16/layout_parameter_obj.png"),
	LAYOUT_SELECTION_FIELD("icons/full/obj16/layout_selfield.png"),
	LAYOUT_SUB_PAGE("icons/full/obj16/layout_sub_page_obj.png"),
	LAYOUT_UNIT("icons/full/obj16/layout_unit_obj.png"),
	LAYOUT_UNIT_CONF("icons/full/obj16/layout_unit_conf_obj.png"),
	LAYOUT_VIEWER("icons/full/cview16/grid_nav.png"),
	LEFT_BRACKET("icons/full/obj16/left_bracket_obj.png"),
	LINKED_RESOURCES("icons/full/obj16/linked_resources_obj.png"),
	LINK_SEQUENCE("icons/full/obj16/link_seq_obj.png"),
	LOCALE_WIZBAN("icons/full/wizban/locale_wiz.png"),
	LOCK("icons/full/obj16/lock_obj.png"),
	LOGIN("icons/full/obj16/login_obj.png"),
	LOGIN_OVR("icons/full/ovr16/login_ovr.png"),
	L_OVR("icons/full/ovr16/l_ovr.png"),
	MASTER_CONTAINER("icons/full/obj16/master_container_obj.png"),
	MERGE_CELLS("icons/full/clcl16/merge_cells.png"),
	MESSAGE("icons/full/obj16/msg_obj.png"),
	MOBILE_PROJECT_NATURE_OVR("icons/full/ovr16/mbp_wr_ovr.png"),
	MODEL_FOLDER("icons/full/cview16/model_folder.png"),
	MODEL_WR("icons/full/ctool16/model_wr.png"),
	MODULE("icons/full/obj16/module_obj.png"),
	MODULE_AND_ACTION_DEFINITIONS("icons/full/obj16/module_and_action_definitions_obj.png"),
	MODULE_DEFINITIONS("icons/full/obj16/module_definitions_obj.png"),
	MODULE_PACKAGE("icons/full/obj16/module_pkg_obj.png"),
	MODULE_PROJECT_NATURE_OVR("icons/full/ovr16/mp_wr_ovr.png"),
	MODULE_VIEW("icons/full/obj16/module_view_obj.png"),
	MOVE_ELEMENTS("icons/full/clcl16/move_elements.png"),
	NAVIGATION_FLOW("icons/full/obj16/nav_flow_obj.png"),
	NEGATED("icons/full/elcl16/negated.png"),
	NEGATED_DIS("icons/full/dlcl16/negated.png"),
	NEGATED_HIN("icons/full/elcl16/negated_hin.png"),
	NEW_OVR("icons/full/ovr16/new_ovr.png"),
	NEW_SMTP_SERVER("icons/full/ctool16/new_smtp_server.png"),
	NEW_VALIDATION_RULE("icons/full/ctool16/new_validation_rule.png"),
	NEXT_NAV("icons/full/elcl16/next_nav.png"),
	NEXT_NAV_DIS("icons/full/dlcl16/next_nav.png"),
	NULL_CONSTANT("icons/full/obj16/null_const_obj.png"),
	ON_LOAD_EVENT("icons/full/obj16/on_load_event_obj.png"),
	ON_LOAD_EVENT_NO_BORDER("icons/full/obj16/on_load_event_obj_noborder.png"),
	ON_SELECT_EVENT("icons/full/obj16/on_select_event_obj.png"),
	ON_SELECT_EVENT_NO_BORDER("icons/full/obj16/on_select_event_obj_noborder.png"),
	ON_SUBMIT_EVENT("icons/full/obj16/on_submit_event_obj.png"),
	ON_SUBMIT_EVENT_NO_BORDER("icons/full/obj16/on_submit_event_obj_noborder.png"),
	OPEN_IN_BROWSER("icons/full/clcl16/open_in_browser.png"),
	OPEN_LOG_FILE("icons/full/elcl16/open_log_file.png"),
	OPEN_LOG_FILE_DIS("icons/full/dlcl16/open_log_file.png"),
	OPEN_LOG_MVC("icons/full/elcl16/open_log_mvc.png"),
	OPEN_LOG_MVC_DIS("icons/full/dlcl16/open_log_mvc.png"),
	OPEN_LOG_MVC_ERR("icons/full/elcl16/open_log_mvc_error.png"),
	OPEN_LOG_MVC_ERR_DIS("icons/full/dlcl16/open_log_mvc_error.png"),
	OPEN_LOG_RTX("icons/full/elcl16/open_log_rtx.png"),
	OPEN_LOG_RTX_DIS("icons/full/dlcl16/open_log_rtx.png"),
	OPEN_LOG_RTX_ERR("icons/full/elcl16/open_log_rtx_error.png"),
	OPEN_LOG_RTX_ERR_DIS("icons/full/dlcl16/open_log_rtx_error.png"),
	OPEN_WINDOW("icons/full/obj16/open_window.png"),
	OPERATION_UNIT("icons/full/obj16/op_unit_obj.png"),
	OUTPUT_PORT("icons/full/obj16/output_port_obj.png"),
	OUTPUT_PORT_DEFINITION("icons/full/obj16/output_port_obj.png"),
	PACKAGE("icons/full/obj16/pkg_obj.png"),
	PAGE("icons/full/obj16/page_obj.png"),
	PARAMETERS_COUPLING("icons/full/clcl16/params_coupling.png"),
	PARAMETER_BINDING("icons/full/obj16/parameter_binding_obj.png"),
	PARAMETER_COLLECTOR("icons/full/obj16/parameter_collector_obj.png"),
	PARAMETER_DECLARATION("icons/full/obj16/parameterDeclaration_obj.png"),
	PARAMETER_DECLARATIONS("icons/full/obj16/parameterDeclarations_obj.png"),
	PASTE("icons/full/clcl16/paste.png"),
	PATTERN_CONFIGURATION("icons/full/obj16/pattern_conf_obj.png"),
	PERMISSIONS_CONFIGURATION("icons/full/obj16/data_services_obj.png"),
	PIN_BOUNDARY_ELEMENTS("icons/full/ctool16/pin_events.png"),
	PK_COLUMN("icons/full/obj16/db_pk_col_obj.png"),
	PLUGIN_EVENT("icons/full/obj16/plugin_event_obj.png"),
	PLUGIN_EVENT_30_NO_BORDER("icons/full/obj30/plugin_event_obj_noborder.png"),
	PORT_DEFINITION_PARAMETER("icons/full/obj16/port_definition_param_obj.png"),
	PREV_NAV("icons/full/elcl16/prev_nav.png"),
	PREV_NAV_DIS("icons/full/dlcl16/prev_nav.png"),
	PROJECT("icons/full/obj16/prj_obj.png"),
	PROJECTS("icons/full/ctool16/projects.png"),
	PROMOTE_TO_ENTERPRISE_PROJECT("icons/full/ctool16/promote_to_ep.png"),
	PROPERTIES("icons/full/obj16/props_obj.png"),
	PROPERTY("icons/full/obj16/property_obj.png"),
	PROTECTED_OVR("icons/full/ovr16/protected_ovr.png"),
	QUARTZ("icons/full/obj16/quartz.png"),
	REFERENCED_PROJECT("icons/full/obj16/ref_prj.png"),
	REFERENCED_SUB_ENTERPRISE_PROJECT("icons/full/obj16/ref_sub_ep.png"),
	REFRESH_DB("icons/full/clcl16/refresh_db.png"),
	REF_OVR("icons/full/ovr16/ref_ovr.png"),
	RELOAD_WEB_APP("icons/full/clcl16/reload_web_app.png"),
	REMOVE_COLUMN("icons/full/clcl16/remove_col.png"),
	REMOVE_ROW("icons/full/clcl16/remove_row.png"),
	REPLACE_WINDOW("icons/full/obj16/replace_window.png"),
	RESTART_RTX("icons/full/clcl16/restart_rtx.png"),
	RESTORE("icons/full/elcl16/restore.png"),
	RESTORE_DIS("icons/full/elcl16/restore.png"),
	RIGHT_BRACKET("icons/full/obj16/right_bracket_obj.png"),
	ROLE("icons/full/obj16/role_obj.png"),
	ROLES("icons/full/obj16/roles_obj.png"),
	RUNNING_PROFILE("icons/full/obj16/running_profile_obj.png"),
	RUNNING_PROFILES("icons/full/obj16/running_profiles_obj.png"),
	SCREEN("icons/full/obj16/screen_obj.png"),
	SCREEN_SET("icons/full/obj16/screen_set_obj.png"),
	SEARCH("icons/full/ctool16/search.png"),
	SEARCH_REFERENCED_DOMAIN_CLASSES("icons/full/ctool16/search_entities.png"),
	SELECT_ALL_PASSING_PARAMETERS("icons/full/clcl16/sel_all_passings.png"),
	SELECT_WS_OPERATION("icons/full/elcl16/select_ws_op.png"),
	SELECT_WS_OPERATION_DIS("icons/full/dlcl16/select_ws_op.png"),
	SEPARATE_OVERLAPPING_CONNECTION("icons/full/clcl16/separate_overlapping_conns.png"),
	SERVICES_CONFIGURATION("icons/full/obj16/data_services_obj.png"),
	SERVICE_CLASS("icons/full/obj16/entity_obj.png"),
	SERVICE_DATA_PROVIDER("icons/full/obj16/service_data_provider_obj.png"),
	SERVICE_DATA_PROVIDERS("icons/full/obj16/service_data_providers_obj.png"),
	SERVICE_DATA_PROVIDER_REFERENCE("icons/full/cview16/service_data_provider_ref.png"),
	SERVICE_METHOD("icons/full/obj16/service_method_obj.png"),
	SERVICE_PORT("icons/full/obj16/service_port_obj.png"),
	SERVICE_ROLE("icons/full/obj16/role_obj.png"),
	SERVICE_VIEW("icons/full/obj16/serv_view_obj.png"),
	SERVICE_VIEWS("icons/full/obj16/serv_views_obj.png"),
	SET_CONTEXT_EVENT("icons/full/obj16/set_context_event_obj.png"),
	SET_CONTEXT_EVENT_30("icons/full/obj30/set_context_event_obj.png"),
	SET_CONTEXT_EVENT_NO_BORDER("icons/full/obj16/set_context_event_obj_noborder.png"),
	SHOW_ALL_ATTRIBUTES("icons/full/ctool16/show_all_attributes.png"),
	SHOW_FIGURE("icons/full/ctool16/show_figure.png"),
	SHOW_LAYOUT_NODES("icons/full/cview16/show_nodes.png"),
	SHOW_TOOLTIP("icons/full/ctool16/show_tooltip.png"),
	SHOW_UNIT_CONTENT("icons/full/ctool16/show_unit_content.png"),
	SIMPLE_DERIVED_ATTRIBUTE(new WebMLCustomImageBuilders.SimpleDerivedAttribute()),
	SITE_VIEW("icons/full/obj16/site_view_obj.png"),
	SITE_VIEWS("icons/full/obj16/site_views_obj.png"),
	SMALL_ADD("icons/full/clcl16/small_add.png"),
	SMALL_DELETE("icons/full/clcl16/small_delete.png"),
	SMTP_SERVER("icons/full/obj16/smtp_server_obj.png"),
	SPACER_LOCATION("icons/full/obj16/spacer_loc_obj.png"),
	SPLIT_CELL("icons/full/clcl16/split_cell.png"),
	STORED_PROC("icons/full/obj16/db_proc_obj.png"),
	STRAIGHTEN_CONNECTIONS("icons/full/clcl16/straighten_connections.png"),
	SUB_DOMAIN_CLASS(new WebMLCustomImageBuilders.SubDomainClass()),
	SUB_DOMAIN_CLASS_UNMAPPED(new WebMLCustomImageBuilders.SubDomainClassUnmapped()),
	SUB_PROJECT("icons/full/obj16/sub_project_obj.png"),
	SUB_TYPE("icons/full/obj16/sub_type_obj.png"),
	SUB_UML_ELEMENT_OVR("icons/full/ovr16/sub_uml_elem_ovr.png"),
	SUCCESS_EVENT("icons/full/obj16/success_event_obj.png"),
	SUCCESS_EVENT_NO_BORDER("icons/full/obj16/success_event_obj_noborder.png"),
	SUCCESS_FLOW("icons/full/obj16/ok_link_obj.png"),
	SUCCESS_OVR("icons/full/ovr16/success_ovr.png"),
	SUCCESS_PORT("icons/full/obj16/success_port_obj.png"),
	SUCCESS_PORT_DEFINITION("icons/full/obj16/success_port_obj.png"),
	SYNCED("icons/full/elcl16/synced.png"),
	SYNCED_DIS("icons/full/dlcl16/synced.png"),
	SYNC_REPORT("icons/full/clcl16/sync_report.png"),
	TABLE("icons/full/obj16/db_table_obj.png"),
	TAB_ADVANCED("icons/full/elcl16/advanced.png"),
	TAB_ADV_MAPPING("icons/full/elcl16/adv_mapping.png"),
	/**
	 * TAB_AJAX uses the same elcl16/ajax.png file as AJAX. Changing one path does not change the
	 * other.
	 */
	TAB_AJAX("icons/full/elcl16/ajax.png"),
	TAB_APPEARANCE("icons/full/elcl16/appearance.png"),
	TAB_BAM("icons/full/elcl16/bam.png"),
	TAB_BLOB("icons/full/elcl16/blob.png"),
	TAB_BPM("icons/full/elcl16/bpm.png"),
	TAB_COMMENT("icons/full/elcl16/comment.png"),
	TAB_CONDITION("icons/full/elcl16/condition.png"),
	TAB_DEPLOYMENT("icons/full/elcl16/deployment.png"),
	TAB_GENERAL("icons/full/elcl16/general.png"),
	TAB_LAYOUT("icons/full/elcl16/layout.png"),
	TAB_LOCALIZATION("icons/full/elcl16/i18n.png"),
	TAB_MAPPING("icons/full/elcl16/mapping.png"),
	TAB_RT_MAPPING("icons/full/elcl16/rt_mapping.png"),
	TAB_SECURITY("icons/full/elcl16/security.png"),
	TAB_SERVICES("icons/full/elcl16/services.png"),
	TAB_STATISTICS("icons/full/elcl16/statistics.png"),
	TAB_VALIDATION("icons/full/elcl16/validation.png"),
	TAB_XML("icons/full/elcl16/xml.png"),
	TARGET_URL_NAME("icons/full/obj16/target_url_name_obj.png"),
	TOOLBAR("icons/full/obj16/toolbar_obj.png"),
	/**
	 * The TOOL_LARGE_ entries mostly point into obj32. The event entries, such as
	 * TOOL_LARGE_BACK_EVENT, point into obj30, so the folder has to be checked for each entry when
	 * files are moved.
	 */
	TOOL_LARGE_ABSTRACT_PAGE("icons/full/obj32/abstract_page_obj.png"),
	TOOL_LARGE_ACTION("icons/full/obj32/action_obj.png"),
	TOOL_LARGE_ACTION_DEFINITION("icons/full/obj32/action_obj.png"),
	TOOL_LARGE_ALTERNATIVE("icons/full/obj32/alt_obj.png"),
	TOOL_LARGE_AREA("icons/full/obj32/area_obj.png"),
	TOOL_LARGE_ASSOCIATION("icons/full/obj32/rel_obj.png"),
	TOOL_LARGE_BACK_EVENT("icons/full/obj30/back_event_obj.png"),
	TOOL_LARGE_CONTENT_MODULE_DEFINITION("icons/full/obj32/ct_module_obj.png"),
	TOOL_LARGE_DATA_FLOW("icons/full/obj32/data_flow_obj.png"),
	TOOL_LARGE_DOMAIN_CLASS("icons/full/obj32/entity_obj.png"),
	TOOL_LARGE_ERROR_EVENT("icons/full/obj32/error_event_obj.png"),
	TOOL_LARGE_ERROR_FLOW("icons/full/obj32/ko_link_obj.png"),
	TOOL_LARGE_ERROR_PORT_DEFINITION("icons/full/obj32/error_port_obj.png"),
	TOOL_LARGE_GENERALIZATION("icons/full/obj32/gen_obj.png"),
	TOOL_LARGE_GENERIC_SYSTEM_EVENT("icons/full/obj30/generic_system_event_obj.png"),
	TOOL_LARGE_HOME_EVENT("icons/full/obj30/home_event_obj.png"),
	TOOL_LARGE_HYBRID_MODULE_DEFINITION("icons/full/obj32/hy_module_obj.png"),
	TOOL_LARGE_INPUT_PORT("icons/full/obj32/input_port_obj.png"),
	TOOL_LARGE_INPUT_PORT_DEFINITION("icons/full/obj32/input_port_obj.png"),
	TOOL_LARGE_JOB("icons/full/obj32/job_obj.png"),
	TOOL_LARGE_JUMP_EVENT("icons/full/obj30/jump_event_obj.png"),
	TOOL_LARGE_LANDING_EVENT("icons/full/obj30/landing_event_obj.png"),
	TOOL_LARGE_MASTER_CONTAINER("icons/full/obj32/master_container_obj.png"),
	TOOL_LARGE_MODULE("icons/full/obj32/module_obj.png"),
	TOOL_LARGE_MODULE_PACKAGE("icons/full/obj32/module_pkg_obj.png"),
	TOOL_LARGE_MODULE_VIEW("icons/full/obj32/module_view_obj.png"),
	TOOL_LARGE_NAVIGATION_FLOW("icons/full/obj32/nav_flow_obj.png"),
	TOOL_LARGE_ON_LOAD_EVENT("icons/full/obj30/on_load_event_obj.png"),
	TOOL_LARGE_ON_SELECT_EVENT("icons/full/obj30/on_select_event_obj.png"),
	TOOL_LARGE_ON_SUBMIT_EVENT("icons/full/obj30/on_submit_event_obj.png"),
	TOOL_LARGE_OUTPUT_PORT("icons/full/obj32/output_port_obj.png"),
	TOOL_LARGE_OUTPUT_PORT_DEFINITION("icons/full/obj32/output_port_obj.png"),
	TOOL_LARGE_PACKAGE("icons/full/obj32/pkg_obj.png"),
	TOOL_LARGE_PAGE("icons/full/obj32/page_obj.png"),
	TOOL_LARGE_PLUGIN_EVENT("icons/full/obj30/plugin_event_obj.png"),
	TOOL_LARGE_SCREEN("icons/full/obj32/screen_obj.png"),
	TOOL_LARGE_SCREEN_SET("icons/full/obj32/screen_set_obj.png"),
	TOOL_LARGE_SERVICE_PORT("icons/full/obj32/service_port_obj.png"),
	TOOL_LARGE_SERVICE_VIEW("icons/full/obj32/serv_view_obj.png"),
	TOOL_LARGE_SET_CONTEXT_EVENT("icons/full/obj30/set_context_event_obj.png"),
	TOOL_LARGE_SITE_VIEW("icons/full/obj32/site_view_obj.png"),
	TOOL_LARGE_SUCCESS_EVENT("icons/full/obj32/success_event_obj.png"),
	TOOL_LARGE_SUCCESS_FLOW("icons/full/obj32/ok_link_obj.png"),
	TOOL_LARGE_SUCCESS_PORT_DEFINITION("icons/full/obj32/success_port_obj.png"),
	TOOL_LARGE_TOOLBAR("icons/full/obj32/toolbar_obj.png"),
	TRANSPORT_LINK("icons/full/obj16/transport_link_obj.png"),
	TRIGGER("icons/full/obj16/trigger_obj.png"),
	UNMAPPED_UML_ELEMENT_OVR("icons/full/ovr16/unmapped_uml_elem_ovr.png"),
	UNPIN_BOUNDARY_ELEMENTS("icons/full/ctool16/unpin_events.png"),
	UP_GRID("icons/full/ctool16/up_grid.png"),
	USER_SERVICES("icons/full/obj16/user_services_obj.png"),
	USER_SERVICE_LOGIN_OPERATION("icons/full/obj16/user_serv_login_op_obj.png"),
	USER_SERVICE_OPERATION("icons/full/obj16/user_serv_op_obj.png"),
	USER_SERVICE_REGISTER_OPERATION("icons/full/obj16/user_serv_register_op_obj.png"),
	USER_SERVICE_UPDATE_OPERATION("icons/full/obj16/user_serv_update_op_obj.png"),
	USE_ER_STYLE("icons/full/ctool16/use_er_style.png"),
	USE_KEY("icons/full/elcl16/use_key.png"),
	USE_KEY_DIS("icons/full/dlcl16/use_key.png"),
	USE_UML_STYLE("icons/full/ctool16/use_uml_style.png"),
	VALIDATION_RULE("icons/full/clcl16/go_to_validation_rule.png"),
	VARIABLE("icons/full/obj16/variable_obj.png"),
	VIEW("icons/full/obj16/db_view_obj.png"),
	VIS_COND_OVR("icons/full/ovr16/vis_cond_ovr.png"),
	VOLATILE_ASSOCIATION("icons/full/obj16/v_rel_obj.png"),
	VOLATILE_ATTRIBUTE("icons/full/obj16/v_attr_obj.png"),
	VOLATILE_DERIVED_ASSOCIATION(new WebMLCustomImageBuilders.VolatileDerivedAssociation()),
	VOLATILE_DERIVED_ATTRIBUTE(new WebMLCustomImageBuilders.VolatileDerivedAttribute()),
	VOLATILE_DERIVED_DOMAIN_CLASS(new WebMLCustomImageBuilders.VolatileDerivedDomainClass()),
	VOLATILE_DOMAIN_CLASS("icons/full/obj16/v_entity_obj.png"),
	VOLATILE_KEY_ATTRIBUTE(new WebMLCustomImageBuilders.VolatileKeyAttribute()),
	VOLATILE_SIMPLE_DERIVED_ATTRIBUTE(new WebMLCustomImageBuilders.VolatileSimpleDerivedAttribute()),
	VOLATILE_SUB_DOMAIN_CLASS(new WebMLCustomImageBuilders.VolatileSubDomainClass()),
	V_OVR("icons/full/ovr16/v_ovr.png"),
	WEBMODEL_PROJECT_NATURE_OVR("icons/full/ovr16/wmp_wr_ovr.png"),
	WEB_MODEL("icons/full/obj16/web_model_obj.png"),
	WEB_PROJECT_NATURE_OVR("icons/full/ovr16/wr_ovr.png"),
	WEB_SERVICE_PROVIDER("icons/full/obj16/web_serv_prov_obj.png"),
	WEB_VIEW("icons/full/obj16/web_view_obj.png"),
	WEB_VIEWS("icons/full/obj16/web_views_obj.png"),
	WRLOG_TABLE_VIEWER("icons/full/elcl16/logTableViewer.png"),
	WRLOG_TEXT_VIEWER("icons/full/elcl16/logTextViewer.png"),
	XSD_PROVIDER("icons/full/obj16/xsd_provider_obj.png"),
	/**
	 * The trailing comma before the semicolon is allowed in a Java enum constant list, so new
	 * constants can be appended with a comma.
	 */
	XSD_RESOURCE("icons/full/obj16/xsd_resource_obj.png"),;

	/**
	 * Older key type kept so that code still using the static get and getDescriptor methods keeps
	 * working. Each Key constant only wraps a WebMLImages constant, and every static method reads
	 * that wrapped provider. New constants added above get no Key unless one is added here by
	 * hand.
	 */
	@Deprecated
	public static enum Key implements MFImages.ImageKey {

		/**
		 * Key constants mirror the WebMLImages names and wrap the matching constant. Key's
		 * initialization reads WebMLImages constants, which are already built at that point
		 * because WebMLImages' own constructors never touch Key. So the null check in the Key
		 * constructor holds.
		 */
		ABSTRACT_PAGE(WebMLImages.ABSTRACT_PAGE),
		ACTION(WebMLImages.ACTION),
		ACTION_DEFINITION(WebMLImages.ACTION_DEFINITION),
		ACTION_DEFINITIONS(WebMLImages.ACTION_DEFINITIONS),
		ADD_ACTION_DEFINTION_WIZBAN(WebMLImages.ADD_ACTION_DEFINTION_WIZBAN),
		ADD_BUSINESS_MODELING_PROJECT_WIZBAN(WebMLImages.ADD_BUSINESS_MODELING_PROJECT_WIZBAN),
		ADD_COLUMN_AFTER(WebMLImages.ADD_COLUMN_AFTER),
		ADD_COLUMN_BEFORE(WebMLImages.ADD_COLUMN_BEFORE),
		ADD_CONDITION_EXPRESSION(WebMLImages.ADD_CONDITION_EXPRESSION),
		ADD_CUSTOM_BUNDLE_KEY(WebMLImages.ADD_CUSTOM_BUNDLE_KEY),
		ADD_CUSTOM_BUNDLE_KEY_DIS(WebMLImages.ADD_CUSTOM_BUNDLE_KEY_DIS),
		ADD_DATAMODEL_PROJECT_WIZBAN(WebMLImages.ADD_DATAMODEL_PROJECT_WIZBAN),
		ADD_DATA_SERVICE_PROJECT_WIZBAN(WebMLImages.ADD_DATA_SERVICE_PROJECT_WIZBAN),
		ADD_ENTERPRISE_PROJECT_WIZBAN(WebMLImages.ADD_ENTERPRISE_PROJECT_WIZBAN),
		ADD_EXPR(WebMLImages.ADD_EXPR),
		ADD_EXPR_BRACKET(WebMLImages.ADD_EXPR_BRACKET),
		ADD_EXPR_BRACKET_DIS(WebMLImages.ADD_EXPR_BRACKET_DIS),
		ADD_EXPR_DIS(WebMLImages.ADD_EXPR_DIS),
		ADD_JUMP_BACK_PARAMETER(WebMLImages.ADD_JUMP_BACK_PARAMETER),
		ADD_LANDING_EVENT_PARAMETER(WebMLImages.ADD_LANDING_EVENT_PARAMETER),
		ADD_MOBILE_PROJECT(WebMLImages.ADD_MOBILE_PROJECT),
		ADD_MOBILE_PROJECT_WIZBAN(WebMLImages.ADD_MOBILE_PROJECT_WIZBAN),
		ADD_MODULE_PROJECT(WebMLImages.ADD_MODULE_PROJECT),
		ADD_MODULE_PROJECT_WIZBAN(WebMLImages.ADD_MODULE_PROJECT_WIZBAN),
		ADD_MODULE_VIEW_WIZBAN(WebMLImages.ADD_MODULE_VIEW_WIZBAN),
		ADD_PARAMETER_BINDING(WebMLImages.ADD_PARAMETER_BINDING),
		ADD_PARAMETER_DECLARATION(WebMLImages.ADD_PARAMETER_DECLARATION),
		ADD_PORT_DEFINITION_PARAMETER(WebMLImages.ADD_PORT_DEFINITION_PARAMETER),
		ADD_PROPERTY(WebMLImages.ADD_PROPERTY),
		ADD_ROW(WebMLImages.ADD_ROW),
		ADD_ROW_AFTER(WebMLImages.ADD_ROW_AFTER),
		ADD_ROW_BEFORE(WebMLImages.ADD_ROW_BEFORE),
		ADD_RUNNING_PROFILE(WebMLImages.ADD_RUNNING_PROFILE),
		ADD_SERVICE_VIEW_WIZBAN(WebMLImages.ADD_SERVICE_VIEW_WIZBAN),
		ADD_SITE_VIEW_WIZBAN(WebMLImages.ADD_SITE_VIEW_WIZBAN),
		ADD_SMTP_SERVER_WIZBAN(WebMLImages.ADD_SMTP_SERVER_WIZBAN),
		ADD_WEBMODEL_PROJECT(WebMLImages.ADD_WEBMODEL_PROJECT),
		ADD_WEBMODEL_PROJECT_WIZBAN(WebMLImages.ADD_WEBMODEL_PROJECT_WIZBAN),
		ADD_WEB_PROJECT_WIZBAN(WebMLImages.ADD_WEB_PROJECT_WIZBAN),
		ADD_WEB_VIEW_WIZBAN(WebMLImages.ADD_WEB_VIEW_WIZBAN),
		AJAX(WebMLImages.AJAX),
		ALTERNATIVE(WebMLImages.ALTERNATIVE),
		APP_VIEW(WebMLImages.APP_VIEW),
		AREA(WebMLImages.AREA),
		ASSOCIATION(WebMLImages.ASSOCIATION),
		ASSOCIATION_UNMAPPED(WebMLImages.ASSOCIATION_UNMAPPED),
		ATTRIBUTE(WebMLImages.ATTRIBUTE),
		ATTRIBUTE_UNMAPPED(WebMLImages.ATTRIBUTE_UNMAPPED),
		BACK_EVENT(WebMLImages.BACK_EVENT),
		BACK_EVENT_NO_BORDER(WebMLImages.BACK_EVENT_NO_BORDER),
		BEGIN_BREAKPOINT(WebMLImages.BEGIN_BREAKPOINT),
		BLOB(WebMLImages.BLOB),
		BOOKMARK(WebMLImages.BOOKMARK),
		BPM_OVR(WebMLImages.BPM_OVR),
		BPM_RESOURCE(WebMLImages.BPM_RESOURCE),
		BPM_RESOURCES(WebMLImages.BPM_RESOURCES),
		BUNDLE_KEY(WebMLImages.BUNDLE_KEY),
		CELL(WebMLImages.CELL),
		CLEAR_MAPPING(WebMLImages.CLEAR_MAPPING),
		CLEAR_PARAMETER_BINDINGS(WebMLImages.CLEAR_PARAMETER_BINDINGS),
		CLEAR_PROBLEMS(WebMLImages.CLEAR_PROBLEMS),
		CLOSED_PROJECT_WITH_ERROR(WebMLImages.CLOSED_PROJECT_WITH_ERROR),
		CLOSED_PROJECT_WITH_WARNING(WebMLImages.CLOSED_PROJECT_WITH_WARNING),
		COLUMN(WebMLImages.COLUMN),
		COMMENT(WebMLImages.COMMENT),
		COMPONENT_DEFINITION(WebMLImages.COMPONENT_DEFINITION),
		COMPONENT_REFERENCE(WebMLImages.COMPONENT_REFERENCE),
		CONDITIONAL(WebMLImages.CONDITIONAL),
		CONDITIONAL_INHERITED(WebMLImages.CONDITIONAL_INHERITED),
		CONDITION_EXPRESSION(WebMLImages.CONDITION_EXPRESSION),
		CONFIGURE_USER_SERVICES(WebMLImages.CONFIGURE_USER_SERVICES),
		CONNECTED_DB(WebMLImages.CONNECTED_DB),
		CONNECTIONS_ALL_FILTERS(WebMLImages.CONNECTIONS_ALL_FILTERS),
		CONNECTIONS_HIDE_TRANSPORT_FILTER_OFF(WebMLImages.CONNECTIONS_HIDE_TRANSPORT_FILTER_OFF),
		CONNECTIONS_HIDE_TRANSPORT_FILTER_ON(WebMLImages.CONNECTIONS_HIDE_TRANSPORT_FILTER_ON),
		CONNECTIONS_INC_FILTER(WebMLImages.CONNECTIONS_INC_FILTER),
		CONNECTIONS_NO_FILTERS(WebMLImages.CONNECTIONS_NO_FILTERS),
		CONNECTIONS_OUT_FILTER(WebMLImages.CONNECTIONS_OUT_FILTER),
		CONSOLE(WebMLImages.CONSOLE),
		CONSTANT_PARAMETER(WebMLImages.CONSTANT_PARAMETER),
		CONTENT_MODULE_DEFINITION(WebMLImages.CONTENT_MODULE_DEFINITION),
		CONTENT_PAGE(WebMLImages.CONTENT_PAGE),
		CONTENT_UNIT(WebMLImages.CONTENT_UNIT),
		CONTEXTUAL_HELP(WebMLImages.CONTEXTUAL_HELP),
		CONTEXT_PARAMETER(WebMLImages.CONTEXT_PARAMETER),
		CONVERT_TO_ANOTHER_SUB_UNIT(WebMLImages.CONVERT_TO_ANOTHER_SUB_UNIT),
		CONVERT_TO_ANOTHER_UNIT(WebMLImages.CONVERT_TO_ANOTHER_UNIT),
		COOKIE_STORAGE_PROVIDER(WebMLImages.COOKIE_STORAGE_PROVIDER),
		CUSTOM_DESCRIPTOR(WebMLImages.CUSTOM_DESCRIPTOR),
		CUSTOM_LINK_PROPAGATIONS(WebMLImages.CUSTOM_LINK_PROPAGATIONS),
		CUSTOM_LOCATION(WebMLImages.CUSTOM_LOCATION),
		CUSTOM_LOCATIONS_GROUP(WebMLImages.CUSTOM_LOCATIONS_GROUP),
		DATAMODEL_PROJECT_NATURE_OVR(WebMLImages.DATAMODEL_PROJECT_NATURE_OVR),
		DATASERVICE_PROJECT_NATURE_OVR(WebMLImages.DATASERVICE_PROJECT_NATURE_OVR),
		DATA_FLOW(WebMLImages.DATA_FLOW),
		DATA_MODEL(WebMLImages.DATA_MODEL),
		DATA_SERVICES(WebMLImages.DATA_SERVICES),
		DB(WebMLImages.DB),
		DB_ERROR(WebMLImages.DB_ERROR),
		DB_JOB_STORE(WebMLImages.DB_JOB_STORE),
		DB_META_DATA(WebMLImages.DB_META_DATA),
		DB_SCHEMA(WebMLImages.DB_SCHEMA),
		DEFAULT2_OVR(WebMLImages.DEFAULT2_OVR),
		DEFAULT_OVR(WebMLImages.DEFAULT_OVR),
		DEFAULT_PROJECT_OVR(WebMLImages.DEFAULT_PROJECT_OVR),
		DEFAULT_STYLE_PROJECT(WebMLImages.DEFAULT_STYLE_PROJECT),
		DEFAULT_TYPE(WebMLImages.DEFAULT_TYPE),
		DEFAULT_UNITS_PROJECT(WebMLImages.DEFAULT_UNITS_PROJECT),
		DEFINED_CONDITIONAL(WebMLImages.DEFINED_CONDITIONAL),
		DEFINED_CONDITION_EXPRESSION(WebMLImages.DEFINED_CONDITION_EXPRESSION),
		DEMOTE_FROM_ENTERPRISE_PROJECT(WebMLImages.DEMOTE_FROM_ENTERPRISE_PROJECT),
		DERIVED_ASSOCIATION(WebMLImages.DERIVED_ASSOCIATION),
		DERIVED_ASSOCIATION_UNMAPPED(WebMLImages.DERIVED_ASSOCIATION_UNMAPPED),
		DERIVED_ATTRIBUTE(WebMLImages.DERIVED_ATTRIBUTE),
		DERIVED_ATTRIBUTE_UNMAPPED(WebMLImages.DERIVED_ATTRIBUTE_UNMAPPED),
		DERIVED_DOMAIN_CLASS(WebMLImages.DERIVED_DOMAIN_CLASS),
		DERIVED_DOMAIN_CLASS_UNMAPPED(WebMLImages.DERIVED_DOMAIN_CLASS_UNMAPPED),
		DERIVED_UML_ELEMENT_OVR(WebMLImages.DERIVED_UML_ELEMENT_OVR),
		DOMAIN_CLASS(WebMLImages.DOMAIN_CLASS),
		DOMAIN_CLASS_UNMAPPED(WebMLImages.DOMAIN_CLASS_UNMAPPED),
		DOM_ATTRIBUTE(WebMLImages.DOM_ATTRIBUTE),
		DOM_ELEMENT(WebMLImages.DOM_ELEMENT),
		DOM_OBJECT(WebMLImages.DOM_OBJECT),
		DOM_TYPE(WebMLImages.DOM_TYPE),
		EDIT_APP_LOG_CONFIG(WebMLImages.EDIT_APP_LOG_CONFIG),
		EDIT_EXPR(WebMLImages.EDIT_EXPR),
		EDIT_EXPR_DIS(WebMLImages.EDIT_EXPR_DIS),
		EDIT_OVR(WebMLImages.EDIT_OVR),
		EDIT_RTX_CONFIG(WebMLImages.EDIT_RTX_CONFIG),
		EDIT_SLOTS(WebMLImages.EDIT_SLOTS),
		EDIT_SLOTS_DIS(WebMLImages.EDIT_SLOTS_DIS),
		EDIT_VALIDATION_RULES(WebMLImages.EDIT_VALIDATION_RULES),
		EDIT_VALIDATION_RULES_DIS(WebMLImages.EDIT_VALIDATION_RULES_DIS),
		END_BREAKPOINT(WebMLImages.END_BREAKPOINT),
		ENTERPRISE_PROJECT_NATURE_OVR(WebMLImages.ENTERPRISE_PROJECT_NATURE_OVR),
		ENTERPRISE_PROJECT_WORKING_SET(WebMLImages.ENTERPRISE_PROJECT_WORKING_SET),
		ERROR_DB(WebMLImages.ERROR_DB),
		ERROR_EVENT(WebMLImages.ERROR_EVENT),
		ERROR_EVENT_NO_BORDER(WebMLImages.ERROR_EVENT_NO_BORDER),
		ERROR_FLOW(WebMLImages.ERROR_FLOW),
		ERROR_KEYS(WebMLImages.ERROR_KEYS),
		ERROR_OVR(WebMLImages.ERROR_OVR),
		ERROR_PORT(WebMLImages.ERROR_PORT),
		ERROR_PORT_DEFINITION(WebMLImages.ERROR_PORT_DEFINITION),
		ERROR_STATE(WebMLImages.ERROR_STATE),
		EVENTS(WebMLImages.EVENTS),
		EVENT_DEFINITION(WebMLImages.EVENT_DEFINITION),
		EVENT_REFERENCE(WebMLImages.EVENT_REFERENCE),
		EXECUTE_SQL(WebMLImages.EXECUTE_SQL),
		EXEC_SQL_WIZBAN(WebMLImages.EXEC_SQL_WIZBAN),
		EXPLICIT_EXPR(WebMLImages.EXPLICIT_EXPR),
		EXPLICIT_EXPR_DIS(WebMLImages.EXPLICIT_EXPR_DIS),
		EXPORT_DIAGRAM_IMAGE(WebMLImages.EXPORT_DIAGRAM_IMAGE),
		E_OVR(WebMLImages.E_OVR),
		FIG_BREAKPOINT_OVR_BEGIN(WebMLImages.FIG_BREAKPOINT_OVR_BEGIN),
		FIG_BREAKPOINT_OVR_END(WebMLImages.FIG_BREAKPOINT_OVR_END),
		FIG_BREAKPOINT_OVR_OFF(WebMLImages.FIG_BREAKPOINT_OVR_OFF),
		FIG_BREAKPOINT_OVR_ON(WebMLImages.FIG_BREAKPOINT_OVR_ON),
		FIG_WEB_DEBUG_LOCATION1_OVR(WebMLImages.FIG_WEB_DEBUG_LOCATION1_OVR),
		FIG_WEB_DEBUG_LOCATION2_OVR(WebMLImages.FIG_WEB_DEBUG_LOCATION2_OVR),
		FIND_MODEL_PROBLEMS(WebMLImages.FIND_MODEL_PROBLEMS),
		F_OVR(WebMLImages.F_OVR),
		GENERALIZATION(WebMLImages.GENERALIZATION),
		GENERIC_MODULE(WebMLImages.GENERIC_MODULE),
		GENERIC_SYSTEM_EVENT(WebMLImages.GENERIC_SYSTEM_EVENT),
		GENERIC_SYSTEM_EVENT_30_NO_BORDER(WebMLImages.GENERIC_SYSTEM_EVENT_30_NO_BORDER),
		GOTO_SOURCE(WebMLImages.GOTO_SOURCE),
		GOTO_TARGET(WebMLImages.GOTO_TARGET),
		GRAPH_ERROR_PORT_DEFINITION(WebMLImages.GRAPH_ERROR_PORT_DEFINITION),
		GRAPH_INPUT_PORT_DEFINITION(WebMLImages.GRAPH_INPUT_PORT_DEFINITION),
		GRAPH_NODES_FORMATTER(WebMLImages.GRAPH_NODES_FORMATTER),
		GRAPH_OUTPUT_PORT_DEFINITION(WebMLImages.GRAPH_OUTPUT_PORT_DEFINITION),
		GRAPH_SUCCESS_PORT_DEFINITION(WebMLImages.GRAPH_SUCCESS_PORT_DEFINITION),
		GRID(WebMLImages.GRID),
		GUESS_COUPLING(WebMLImages.GUESS_COUPLING),
		HEADER(WebMLImages.HEADER),
		HIDE_ALL_ATTRIBUTES(WebMLImages.HIDE_ALL_ATTRIBUTES),
		HIDE_FIGURE(WebMLImages.HIDE_FIGURE),
		HIDE_UNIT_CONTENT(WebMLImages.HIDE_UNIT_CONTENT),
		HOME(WebMLImages.HOME),
		HOME_EVENT(WebMLImages.HOME_EVENT),
		HOME_EVENT_NO_BORDER(WebMLImages.HOME_EVENT_NO_BORDER),
		HOME_OVR(WebMLImages.HOME_OVR),
		HYBRID_MODULE_DEFINITION(WebMLImages.HYBRID_MODULE_DEFINITION),
		I18N(WebMLImages.I18N),
		IMPORT_PROJECT_FRAGMENTS(WebMLImages.IMPORT_PROJECT_FRAGMENTS),
		INDEX(WebMLImages.INDEX),
		INHERIT_OVR(WebMLImages.INHERIT_OVR),
		INPUT_PORT(WebMLImages.INPUT_PORT),
		INPUT_PORT_DEFINITION(WebMLImages.INPUT_PORT_DEFINITION),
		JOB(WebMLImages.JOB),
		JOIN_COLUMN(WebMLImages.JOIN_COLUMN),
		JSON_ARRAY(WebMLImages.JSON_ARRAY),
		JSON_OBJECT(WebMLImages.JSON_OBJECT),
		JSON_TYPE(WebMLImages.JSON_TYPE),
		JSON_VALUE(WebMLImages.JSON_VALUE),
		JUMP_BACK_EVENT(WebMLImages.JUMP_BACK_EVENT),
		JUMP_BACK_EVENT_30(WebMLImages.JUMP_BACK_EVENT_30),
		JUMP_BACK_PARAMETER(WebMLImages.JUMP_BACK_PARAMETER),
		JUMP_EVENT(WebMLImages.JUMP_EVENT),
		JUMP_EVENT_30(WebMLImages.JUMP_EVENT_30),
		JUMP_EVENT_NO_BORDER(WebMLImages.JUMP_EVENT_NO_BORDER),
		KEY(WebMLImages.KEY),
		KEY_ATTRIBUTE(WebMLImages.KEY_ATTRIBUTE),
		KEY_ATTRIBUTE_UNMAPPED(WebMLImages.KEY_ATTRIBUTE_UNMAPPED),
		KEY_UML_ELEMENT_OVR(WebMLImages.KEY_UML_ELEMENT_OVR),
		KEY_VALUE(WebMLImages.KEY_VALUE),
		KEY_VALUE_DIS(WebMLImages.KEY_VALUE_DIS),
		LANDING_EVENT(WebMLImages.LANDING_EVENT),
		LANDING_EVENT_30(WebMLImages.LANDING_EVENT_30),
		LANDING_EVENT_30_NO_BORDER(WebMLImages.LANDING_EVENT_30_NO_BORDER),
		LANDING_EVENT_NO_BORDER(WebMLImages.LANDING_EVENT_NO_BORDER),
		LANDING_EVENT_PARAMETER(WebMLImages.LANDING_EVENT_PARAMETER),
		LANDMARK_OBJ(WebMLImages.LANDMARK_OBJ),
		LANDMARK_OVR(WebMLImages.LANDMARK_OVR),
		LAYOUT_ATTRIBUTE(WebMLImages.LAYOUT_ATTRIBUTE),
		LAYOUT_CONTAINER(WebMLImages.LAYOUT_CONTAINER),
		LAYOUT_CUSTOM_CONTAINER(WebMLImages.LAYOUT_CUSTOM_CONTAINER),
		LAYOUT_EVENT(WebMLImages.LAYOUT_EVENT),
		LAYOUT_FIELD(WebMLImages.LAYOUT_FIELD),
		LAYOUT_FRAGMENT(WebMLImages.LAYOUT_FRAGMENT),
		LAYOUT_LINK(WebMLImages.LAYOUT_LINK),
		LAYOUT_MULTI_SELECTION_FIELD(WebMLImages.LAYOUT_MULTI_SELECTION_FIELD),
		LAYOUT_PARAMETER(WebMLImages.LAYOUT_PARAMETER),
		LAYOUT_SELECTION_FIELD(WebMLImages.LAYOUT_SELECTION_FIELD),
		LAYOUT_SUB_PAGE(WebMLImages.LAYOUT_SUB_PAGE),
		LAYOUT_UNIT(WebMLImages.LAYOUT_UNIT),
		LAYOUT_UNIT_CONF(WebMLImages.LAYOUT_UNIT_CONF),
		LAYOUT_VIEWER(WebMLImages.LAYOUT_VIEWER),
		LEFT_BRACKET(WebMLImages.LEFT_BRACKET),
		LINKED_RESOURCES(WebMLImages.LINKED_RESOURCES),
		LINK_SEQUENCE(WebMLImages.LINK_SEQUENCE),
		LOCALE_WIZBAN(WebMLImages.LOCALE_WIZBAN),
		LOCK(WebMLImages.LOCK),
		LOGIN(WebMLImages.LOGIN),
		LOGIN_OVR(WebMLImages.LOGIN_OVR),
		L_OVR(WebMLImages.L_OVR),
		MASTER_CONTAINER(WebMLImages.MASTER_CONTAINER),
		MERGE_CELLS(WebMLImages.MERGE_CELLS),
		MESSAGE(WebMLImages.MESSAGE),
		MOBILE_PROJECT_NATURE_OVR(WebMLImages.MOBILE_PROJECT_NATURE_OVR),
		MODEL_FOLDER(WebMLImages.MODEL_FOLDER),
		MODEL_WR(WebMLImages.MODEL_WR),
		MODULE(WebMLImages.MODULE),
		MODULE_AND_ACTION_DEFINITIONS(WebMLImages.MODULE_AND_ACTION_DEFINITIONS),
		MODULE_DEFINITIONS(WebMLImages.MODULE_DEFINITIONS),
		MODULE_PACKAGE(WebMLImages.MODULE_PACKAGE),
		MODULE_PROJECT_NATURE_OVR(WebMLImages.MODULE_PROJECT_NATURE_OVR),
		MODULE_VIEW(WebMLImages.MODULE_VIEW),
		MOVE_ELEMENTS(WebMLImages.MOVE_ELEMENTS),
		NAVIGATION_FLOW(WebMLImages.NAVIGATION_FLOW),
		NEGATED(WebMLImages.NEGATED),
		NEGATED_DIS(WebMLImages.NEGATED_DIS),
		NEGATED_HIN(WebMLImages.NEGATED_HIN),
		NEW_OVR(WebMLImages.NEW_OVR),
		NEW_SMTP_SERVER(WebMLImages.NEW_SMTP_SERVER),
		NEW_VALIDATION_RULE(WebMLImages.NEW_VALIDATION_RULE),
		NEXT_NAV(WebMLImages.NEXT_NAV),
		NEXT_NAV_DIS(WebMLImages.NEXT_NAV_DIS),
		NULL_CONSTANT(WebMLImages.NULL_CONSTANT),
		ON_LOAD_EVENT(WebMLImages.ON_LOAD_EVENT),
		ON_LOAD_EVENT_NO_BORDER(WebMLImages.ON_LOAD_EVENT_NO_BORDER),
		ON_SELECT_EVENT(WebMLImages.ON_SELECT_EVENT),
		ON_SELECT_EVENT_NO_BORDER(WebMLImages.ON_SELECT_EVENT_NO_BORDER),
		ON_SUBMIT_EVENT(WebMLImages.ON_SUBMIT_EVENT),
		ON_SUBMIT_EVENT_NO_BORDER(WebMLImages.ON_SUBMIT_EVENT_NO_BORDER),
		OPEN_IN_BROWSER(WebMLImages.OPEN_IN_BROWSER),
		OPEN_LOG_FILE(WebMLImages.OPEN_LOG_FILE),
		OPEN_LOG_FILE_DIS(WebMLImages.OPEN_LOG_FILE_DIS),
		OPEN_LOG_MVC(WebMLImages.OPEN_LOG_MVC),
		OPEN_LOG_MVC_DIS(WebMLImages.OPEN_LOG_MVC_DIS),
		OPEN_LOG_MVC_ERR(WebMLImages.OPEN_LOG_MVC_ERR),
		OPEN_LOG_MVC_ERR_DIS(WebMLImages.OPEN_LOG_MVC_ERR_DIS),
		OPEN_LOG_RTX(WebMLImages.OPEN_LOG_RTX),
		OPEN_LOG_RTX_DIS(WebMLImages.OPEN_LOG_RTX_DIS),
		OPEN_LOG_RTX_ERR(WebMLImages.OPEN_LOG_RTX_ERR),
		OPEN_LOG_RTX_ERR_DIS(WebMLImages.OPEN_LOG_RTX_ERR_DIS),
		OPEN_WINDOW(WebMLImages.OPEN_WINDOW),
		OPERATION_UNIT(WebMLImages.OPERATION_UNIT),
		OUTPUT_PORT(WebMLImages.OUTPUT_PORT),
		OUTPUT_PORT_DEFINITION(WebMLImages.OUTPUT_PORT_DEFINITION),
		PACKAGE(WebMLImages.PACKAGE),
		PAGE(WebMLImages.PAGE),
		PARAMETERS_COUPLING(WebMLImages.PARAMETERS_COUPLING),
		PARAMETER_BINDING(WebMLImages.PARAMETER_BINDING),
		PARAMETER_COLLECTOR(WebMLImages.PARAMETER_COLLECTOR),
		PARAMETER_DECLARATION(WebMLImages.PARAMETER_DECLARATION),
		PARAMETER_DECLARATIONS(WebMLImages.PARAMETER_DECLARATIONS),
		PASTE(WebMLImages.PASTE),
		PATTERN_CONFIGURATION(WebMLImages.PATTERN_CONFIGURATION),
		PERMISSIONS_CONFIGURATION(WebMLImages.PERMISSIONS_CONFIGURATION),
		PIN_BOUNDARY_ELEMENTS(WebMLImages.PIN_BOUNDARY_ELEMENTS),
		PK_COLUMN(WebMLImages.PK_COLUMN),
		PLUGIN_EVENT(WebMLImages.PLUGIN_EVENT),
		PLUGIN_EVENT_30_NO_BORDER(WebMLImages.PLUGIN_EVENT_30_NO_BORDER),
		PORT_DEFINITION_PARAMETER(WebMLImages.PORT_DEFINITION_PARAMETER),
		PREV_NAV(WebMLImages.PREV_NAV),
		PREV_NAV_DIS(WebMLImages.PREV_NAV_DIS),
		PROJECT(WebMLImages.PROJECT),
		PROJECTS(WebMLImages.PROJECTS),
		PROMOTE_TO_ENTERPRISE_PROJECT(WebMLImages.PROMOTE_TO_ENTERPRISE_PROJECT),
		PROPERTIES(WebMLImages.PROPERTIES),
		PROPERTY(WebMLImages.PROPERTY),
		PROTECTED_OVR(WebMLImages.PROTECTED_OVR),
		QUARTZ(WebMLImages.QUARTZ),
		REFERENCED_PROJECT(WebMLImages.REFERENCED_PROJECT),
		REFERENCED_SUB_ENTERPRISE_PROJECT(WebMLImages.REFERENCED_SUB_ENTERPRISE_PROJECT),
		REFRESH_DB(WebMLImages.REFRESH_DB),
		REF_OVR(WebMLImages.REF_OVR),
		RELOAD_WEB_APP(WebMLImages.RELOAD_WEB_APP),
		REMOVE_COLUMN(WebMLImages.REMOVE_COLUMN),
		REMOVE_ROW(WebMLImages.REMOVE_ROW),
		REPLACE_WINDOW(WebMLImages.REPLACE_WINDOW),
		RESTART_RTX(WebMLImages.RESTART_RTX),
		RESTORE(WebMLImages.RESTORE),
		RESTORE_DIS(WebMLImages.RESTORE_DIS),
		RIGHT_BRACKET(WebMLImages.RIGHT_BRACKET),
		ROLE(WebMLImages.ROLE),
		ROLES(WebMLImages.ROLES),
		RUNNING_PROFILE(WebMLImages.RUNNING_PROFILE),
		RUNNING_PROFILES(WebMLImages.RUNNING_PROFILES),
		SCREEN(WebMLImages.SCREEN),
		SCREEN_SET(WebMLImages.SCREEN_SET),
		SEARCH(WebMLImages.SEARCH),
		SEARCH_REFERENCED_DOMAIN_CLASSES(WebMLImages.SEARCH_REFERENCED_DOMAIN_CLASSES),
		SELECT_ALL_PASSING_PARAMETERS(WebMLImages.SELECT_ALL_PASSING_PARAMETERS),
		SELECT_WS_OPERATION(WebMLImages.SELECT_WS_OPERATION),
		SELECT_WS_OPERATION_DIS(WebMLImages.SELECT_WS_OPERATION_DIS),
		SEPARATE_OVERLAPPING_CONNECTION(WebMLImages.SEPARATE_OVERLAPPING_CONNECTION),
		SERVICES_CONFIGURATION(WebMLImages.SERVICES_CONFIGURATION),
		SERVICE_CLASS(WebMLImages.SERVICE_CLASS),
		SERVICE_DATA_PROVIDER(WebMLImages.SERVICE_DATA_PROVIDER),
		SERVICE_DATA_PROVIDERS(WebMLImages.SERVICE_DATA_PROVIDERS),
		SERVICE_DATA_PROVIDER_REFERENCE(WebMLImages.SERVICE_DATA_PROVIDER_REFERENCE),
		SERVICE_METHOD(WebMLImages.SERVICE_METHOD),
		SERVICE_PORT(WebMLImages.SERVICE_PORT),
		SERVICE_ROLE(WebMLImages.SERVICE_ROLE),
		SERVICE_VIEW(WebMLImages.SERVICE_VIEW),
		SERVICE_VIEWS(WebMLImages.SERVICE_VIEWS),
		SET_CONTEXT_EVENT(WebMLImages.SET_CONTEXT_EVENT),
		SET_CONTEXT_EVENT_30(WebMLImages.SET_CONTEXT_EVENT_30),
		SET_CONTEXT_EVENT_NO_BORDER(WebMLImages.SET_CONTEXT_EVENT_NO_BORDER),
		SHOW_ALL_ATTRIBUTES(WebMLImages.SHOW_ALL_ATTRIBUTES),
		SHOW_FIGURE(WebMLImages.SHOW_FIGURE),
		SHOW_LAYOUT_NODES(WebMLImages.SHOW_LAYOUT_NODES),
		SHOW_TOOLTIP(WebMLImages.SHOW_TOOLTIP),
		SHOW_UNIT_CONTENT(WebMLImages.SHOW_UNIT_CONTENT),
		SIMPLE_DERIVED_ATTRIBUTE(WebMLImages.SIMPLE_DERIVED_ATTRIBUTE),
		SITE_VIEW(WebMLImages.SITE_VIEW),
		SITE_VIEWS(WebMLImages.SITE_VIEWS),
		SMALL_ADD(WebMLImages.SMALL_ADD),
		SMALL_DELETE(WebMLImages.SMALL_DELETE),
		SMTP_SERVER(WebMLImages.SMTP_SERVER),
		SPACER_LOCATION(WebMLImages.SPACER_LOCATION),
		SPLIT_CELL(WebMLImages.SPLIT_CELL),
		STORED_PROC(WebMLImages.STORED_PROC),
		STRAIGHTEN_CONNECTIONS(WebMLImages.STRAIGHTEN_CONNECTIONS),
		SUB_DOMAIN_CLASS(WebMLImages.SUB_DOMAIN_CLASS),
		SUB_DOMAIN_CLASS_UNMAPPED(WebMLImages.SUB_DOMAIN_CLASS_UNMAPPED),
		SUB_PROJECT(WebMLImages.SUB_PROJECT),
		SUB_TYPE(WebMLImages.SUB_TYPE),
		SUB_UML_ELEMENT_OVR(WebMLImages.SUB_UML_ELEMENT_OVR),
		SUCCESS_EVENT(WebMLImages.SUCCESS_EVENT),
		SUCCESS_EVENT_NO_BORDER(WebMLImages.SUCCESS_EVENT_NO_BORDER),
		SUCCESS_FLOW(WebMLImages.SUCCESS_FLOW),
		SUCCESS_OVR(WebMLImages.SUCCESS_OVR),
		SUCCESS_PORT(WebMLImages.SUCCESS_PORT),
		SUCCESS_PORT_DEFINITION(WebMLImages.SUCCESS_PORT_DEFINITION),
		SYNCED(WebMLImages.SYNCED),
		SYNCED_DIS(WebMLImages.SYNCED_DIS),
		SYNC_REPORT(WebMLImages.SYNC_REPORT),
		TABLE(WebMLImages.TABLE),
		TAB_ADVANCED(WebMLImages.TAB_ADVANCED),
		TAB_ADV_MAPPING(WebMLImages.TAB_ADV_MAPPING),
		TAB_AJAX(WebMLImages.TAB_AJAX),
		TAB_APPEARANCE(WebMLImages.TAB_APPEARANCE),
		TAB_BAM(WebMLImages.TAB_BAM),
		TAB_BLOB(WebMLImages.TAB_BLOB),
		TAB_BPM(WebMLImages.TAB_BPM),
		TAB_COMMENT(WebMLImages.TAB_COMMENT),
		TAB_CONDITION(WebMLImages.TAB_CONDITION),
		TAB_DEPLOYMENT(WebMLImages.TAB_DEPLOYMENT),
		TAB_GENERAL(WebMLImages.TAB_GENERAL),
		TAB_LAYOUT(WebMLImages.TAB_LAYOUT),
		TAB_LOCALIZATION(WebMLImages.TAB_LOCALIZATION),
		TAB_MAPPING(WebMLImages.TAB_MAPPING),
		TAB_RT_MAPPING(WebMLImages.TAB_RT_MAPPING),
		TAB_SECURITY(WebMLImages.TAB_SECURITY),
		TAB_SERVICES(WebMLImages.TAB_SERVICES),
		TAB_STATISTICS(WebMLImages.TAB_STATISTICS),
		TAB_VALIDATION(WebMLImages.TAB_VALIDATION),
		TAB_XML(WebMLImages.TAB_XML),
		TARGET_URL_NAME(WebMLImages.TARGET_URL_NAME),
		TOOLBAR(WebMLImages.TOOLBAR),
		TOOL_LARGE_ABSTRACT_PAGE(WebMLImages.TOOL_LARGE_ABSTRACT_PAGE),
		TOOL_LARGE_ACTION(WebMLImages.TOOL_LARGE_ACTION),
		TOOL_LARGE_ACTION_DEFINITION(WebMLImages.TOOL_LARGE_ACTION_DEFINITION),
		TOOL_LARGE_ALTERNATIVE(WebMLImages.TOOL_LARGE_ALTERNATIVE),
		TOOL_LARGE_AREA(WebMLImages.TOOL_LARGE_AREA),
		TOOL_LARGE_ASSOCIATION(WebMLImages.TOOL_LARGE_ASSOCIATION),
		TOOL_LARGE_BACK_EVENT(WebMLImages.TOOL_LARGE_BACK_EVENT),
		TOOL_LARGE_CONTENT_MODULE_DEFINITION(WebMLImages.TOOL_LARGE_CONTENT_MODULE_DEFINITION),
		TOOL_LARGE_DATA_FLOW(WebMLImages.TOOL_LARGE_DATA_FLOW),
		TOOL_LARGE_DOMAIN_CLASS(WebMLImages.TOOL_LARGE_DOMAIN_CLASS),
		TOOL_LARGE_ERROR_EVENT(WebMLImages.TOOL_LARGE_ERROR_EVENT),
		TOOL_LARGE_ERROR_FLOW(WebMLImages.TOOL_LARGE_ERROR_FLOW),
		TOOL_LARGE_ERROR_PORT_DEFINITION(WebMLImages.TOOL_LARGE_ERROR_PORT_DEFINITION),
		TOOL_LARGE_GENERALIZATION(WebMLImages.TOOL_LARGE_GENERALIZATION),
		TOOL_LARGE_GENERIC_SYSTEM_EVENT(WebMLImages.TOOL_LARGE_GENERIC_SYSTEM_EVENT),
		TOOL_LARGE_HOME_EVENT(WebMLImages.TOOL_LARGE_HOME_EVENT),
		TOOL_LARGE_HYBRID_MODULE_DEFINITION(WebMLImages.TOOL_LARGE_HYBRID_MODULE_DEFINITION),
		TOOL_LARGE_INPUT_PORT(WebMLImages.TOOL_LARGE_INPUT_PORT),
		TOOL_LARGE_INPUT_PORT_DEFINITION(WebMLImages.TOOL_LARGE_INPUT_PORT_DEFINITION),
		TOOL_LARGE_JOB(WebMLImages.TOOL_LARGE_JOB),
		TOOL_LARGE_JUMP_EVENT(WebMLImages.TOOL_LARGE_JUMP_EVENT),
		TOOL_LARGE_LANDING_EVENT(WebMLImages.TOOL_LARGE_LANDING_EVENT),
		TOOL_LARGE_MASTER_CONTAINER(WebMLImages.TOOL_LARGE_MASTER_CONTAINER),
		TOOL_LARGE_MODULE(WebMLImages.TOOL_LARGE_MODULE),
		TOOL_LARGE_MODULE_PACKAGE(WebMLImages.TOOL_LARGE_MODULE_PACKAGE),
		TOOL_LARGE_MODULE_VIEW(WebMLImages.TOOL_LARGE_MODULE_VIEW),
		TOOL_LARGE_NAVIGATION_FLOW(WebMLImages.TOOL_LARGE_NAVIGATION_FLOW),
		TOOL_LARGE_ON_LOAD_EVENT(WebMLImages.TOOL_LARGE_ON_LOAD_EVENT),
		TOOL_LARGE_ON_SELECT_EVENT(WebMLImages.TOOL_LARGE_ON_SELECT_EVENT),
		TOOL_LARGE_ON_SUBMIT_EVENT(WebMLImages.TOOL_LARGE_ON_SUBMIT_EVENT),
		TOOL_LARGE_OUTPUT_PORT(WebMLImages.TOOL_LARGE_OUTPUT_PORT),
		TOOL_LARGE_OUTPUT_PORT_DEFINITION(WebMLImages.TOOL_LARGE_OUTPUT_PORT_DEFINITION),
		TOOL_LARGE_PACKAGE(WebMLImages.TOOL_LARGE_PACKAGE),
		TOOL_LARGE_PAGE(WebMLImages.TOOL_LARGE_PAGE),
		TOOL_LARGE_PLUGIN_EVENT(WebMLImages.TOOL_LARGE_PLUGIN_EVENT),
		TOOL_LARGE_SCREEN(WebMLImages.TOOL_LARGE_SCREEN),
		TOOL_LARGE_SCREEN_SET(WebMLImages.TOOL_LARGE_SCREEN_SET),
		TOOL_LARGE_SERVICE_PORT(WebMLImages.TOOL_LARGE_SERVICE_PORT),
		TOOL_LARGE_SERVICE_VIEW(WebMLImages.TOOL_LARGE_SERVICE_VIEW),
		TOOL_LARGE_SET_CONTEXT_EVENT(WebMLImages.TOOL_LARGE_SET_CONTEXT_EVENT),
		TOOL_LARGE_SITE_VIEW(WebMLImages.TOOL_LARGE_SITE_VIEW),
		TOOL_LARGE_SUCCESS_EVENT(WebMLImages.TOOL_LARGE_SUCCESS_EVENT),
		TOOL_LARGE_SUCCESS_FLOW(WebMLImages.TOOL_LARGE_SUCCESS_FLOW),
		TOOL_LARGE_SUCCESS_PORT_DEFINITION(WebMLImages.TOOL_LARGE_SUCCESS_PORT_DEFINITION),
		TOOL_LARGE_TOOLBAR(WebMLImages.TOOL_LARGE_TOOLBAR),
		TRANSPORT_LINK(WebMLImages.TRANSPORT_LINK),
		TRIGGER(WebMLImages.TRIGGER),
		UNMAPPED_UML_ELEMENT_OVR(WebMLImages.UNMAPPED_UML_ELEMENT_OVR),
		UNPIN_BOUNDARY_ELEMENTS(WebMLImages.UNPIN_BOUNDARY_ELEMENTS),
		UP_GRID(WebMLImages.UP_GRID),
		USER_SERVICES(WebMLImages.USER_SERVICES),
		USER_SERVICE_LOGIN_OPERATION(WebMLImages.USER_SERVICE_LOGIN_OPERATION),
		USER_SERVICE_OPERATION(WebMLImages.USER_SERVICE_OPERATION),
		USER_SERVICE_REGISTER_OPERATION(WebMLImages.USER_SERVICE_REGISTER_OPERATION),
		USER_SERVICE_UPDATE_OPERATION(WebMLImages.USER_SERVICE_UPDATE_OPERATION),
		USE_ER_STYLE(WebMLImages.USE_ER_STYLE),
		USE_KEY(WebMLImages.USE_KEY),
		USE_KEY_DIS(WebMLImages.USE_KEY_DIS),
		USE_UML_STYLE(WebMLImages.USE_UML_STYLE),
		VALIDATION_RULE(WebMLImages.VALIDATION_RULE),
		VARIABLE(WebMLImages.VARIABLE),
		VIEW(WebMLImages.VIEW),
		VIS_COND_OVR(WebMLImages.VIS_COND_OVR),
		VOLATILE_ASSOCIATION(WebMLImages.VOLATILE_ASSOCIATION),
		VOLATILE_ATTRIBUTE(WebMLImages.VOLATILE_ATTRIBUTE),
		VOLATILE_DERIVED_ASSOCIATION(WebMLImages.VOLATILE_DERIVED_ASSOCIATION),
		VOLATILE_DERIVED_ATTRIBUTE(WebMLImages.VOLATILE_DERIVED_ATTRIBUTE),
		VOLATILE_DERIVED_DOMAIN_CLASS(WebMLImages.VOLATILE_DERIVED_DOMAIN_CLASS),
		VOLATILE_DOMAIN_CLASS(WebMLImages.VOLATILE_DOMAIN_CLASS),
		VOLATILE_KEY_ATTRIBUTE(WebMLImages.VOLATILE_KEY_ATTRIBUTE),
		VOLATILE_SIMPLE_DERIVED_ATTRIBUTE(WebMLImages.VOLATILE_SIMPLE_DERIVED_ATTRIBUTE),
		VOLATILE_SUB_DOMAIN_CLASS(WebMLImages.VOLATILE_SUB_DOMAIN_CLASS),
		V_OVR(WebMLImages.V_OVR),
		WEBMODEL_PROJECT_NATURE_OVR(WebMLImages.WEBMODEL_PROJECT_NATURE_OVR),
		WEB_MODEL(WebMLImages.WEB_MODEL),
		WEB_PROJECT_NATURE_OVR(WebMLImages.WEB_PROJECT_NATURE_OVR),
		WEB_SERVICE_PROVIDER(WebMLImages.WEB_SERVICE_PROVIDER),
		WEB_VIEW(WebMLImages.WEB_VIEW),
		WEB_VIEWS(WebMLImages.WEB_VIEWS),
		WRLOG_TABLE_VIEWER(WebMLImages.WRLOG_TABLE_VIEWER),
		WRLOG_TEXT_VIEWER(WebMLImages.WRLOG_TEXT_VIEWER),
		XSD_PROVIDER(WebMLImages.XSD_PROVIDER),
		/**
		 * Same trailing-comma form as the outer list. A new Key line needs the matching
		 * WebMLImages constant to exist first, or the reference will not compile.
		 */
		XSD_RESOURCE(WebMLImages.XSD_RESOURCE),;

		/**
		 * The provider that every static Key method delegates to. It is set once and never null
		 * after construction.
		 */
		private final IMFImageProvider imageProvider;

		/**
		 * Rejects a null provider with NullPointerException when Key is initialized. A failure
		 * here surfaces as an error initializing Key, not at the call that first used it.
		 */
		Key(IMFImageProvider imageProvider) {
			this.imageProvider = Preconditions.checkNotNull(imageProvider);
		}

	}

	/**
	 * Path constructor: null and "" both fail the check with IllegalArgumentException, which
	 * breaks initialization of the whole enum. customImageDescriptorBuilder is left null for
	 * constants built this way.
	 */
	private WebMLImages(String path) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(path));
		this.path = path;
	}

	/**
	 * Builder constructor: a null builder throws NullPointerException while the enum is
	 * initialized. path stays null, so exactly one of the two fields is set for any constant.
	 */
	private WebMLImages(IMFCustomImageDescriptorBuilder customImageDescriptorBuilder) {
		this.customImageDescriptorBuilder = Preconditions.checkNotNull(customImageDescriptorBuilder);
	}

	/**
	 * Declared after the constructors, which Java allows. It is not final, but it is assigned only
	 * in the path constructor and is null for builder-based constants.
	 */
	private String path;

	/**
	 * Non-null only for constants built with the builder constructor. Together with path it tells
	 * MFImageProviders which of the two ways applies to a constant.
	 */
	private IMFCustomImageDescriptorBuilder customImageDescriptorBuilder;

	/**
	 * Returns the relative path as declared, for example "icons/full/obj16/page_obj.png" for PAGE.
	 * For a builder-based constant such as DOMAIN_CLASS_UNMAPPED it returns null, so callers must
	 * check before using the string.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns null for every path-based constant. Only the constants built with a
	 * WebMLCustomImageBuilders instance return a builder.
	 */
	public IMFCustomImageDescriptorBuilder getCustomImageDescriptorBuilder() {
		return customImageDescriptorBuilder;
	}

	/**
	 * One registry shared by all constants and by both the normal and disabled lookups. It is
	 * static, so it lives as long as the enum class.
	 */
	private static ImageRegistry IMAGE_REGISTRY;

	/**
	 * Creates the registry on the first call, bound to the display returned by
	 * Displays.getDisplay, and returns the same instance afterwards. Every image method calls this
	 * first, so the first image request decides which display the registry belongs to. A JFace
	 * ImageRegistry built on a Display disposes its images when that display is disposed.
	 */
	public static ImageRegistry getImageRegistry() {
		// The null check runs without locking. Two threads calling here before the field is set
		// could each build a registry, and only the last one stored is kept.
		if (IMAGE_REGISTRY == null) {
			IMAGE_REGISTRY = new ImageRegistry(Displays.getDisplay());
		}
		return IMAGE_REGISTRY;
	}

	/**
	 * Passes this constant, the shared registry and false for the disabled flag. Any loading or
	 * reuse of the image happens inside MFImageProviders.getImage.
	 */
	@Override
	public Image get() {
		return MFImageProviders.getImage(getImageRegistry(), this, false);
	}

	/**
	 * Identical to get except that it passes true. A disabled look can therefore be requested for
	 * any constant, path-based or builder-based, without a separate _DIS file.
	 */
	public Image getDisabled() {
		return MFImageProviders.getImage(getImageRegistry(), this, true);
	}

	/**
	 * Descriptor variant of get, with the same registry and false. It goes through
	 * getImageDescriptor instead of getImage, so callers that need an ImageDescriptor for actions
	 * or wizards use this.
	 */
	@Override
	public ImageDescriptor getDescriptor() {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, false);
	}

	/**
	 * Same as getDescriptor but with the disabled flag set to true. The enum itself holds no extra
	 * state for it.
	 */
	@Override
	public ImageDescriptor getDisabledDescriptor() {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, true);
	}

	/**
	 * Overlay providers are given in the order top-left, top-right, bottom-right, bottom-left, and
	 * forwarded to MFImageProviders in that order with false. Any of them may be passed as null;
	 * this method does not check them.
	 */
	@Override
	public Image get(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return MFImageProviders.getImage(getImageRegistry(), this, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider, false);
	}

	/**
	 * Overlay form of getDisabled. The corner order matches get, and only the final flag differs
	 * (true).
	 */
	public Image getDisabled(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return MFImageProviders.getImage(getImageRegistry(), this, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider, true);
	}

	/**
	 * Descriptor form of the overlay lookup. It keeps the same clockwise corner order starting at
	 * the top left and passes false.
	 */
	@Override
	public ImageDescriptor getDescriptor(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, topLeftOverlayProvider,
				topRightOverlayProvider, bottomRightOverlayProvider, bottomLeftOverlayProvider, false);
	}

	/**
	 * Disabled descriptor with overlays. Arguments pass through unchanged, so a null corner
	 * behaves however getImageDescriptor treats null.
	 */
	public ImageDescriptor getDisabledDescriptor(IImageProvider topLeftOverlayProvider,
			IImageProvider topRightOverlayProvider, IImageProvider bottomRightOverlayProvider,
			IImageProvider bottomLeftOverlayProvider) {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, topLeftOverlayProvider,
				topRightOverlayProvider, bottomRightOverlayProvider, bottomLeftOverlayProvider, true);
	}

	/**
	 * Reads the wrapped provider and calls its no-argument get. A null key throws
	 * NullPointerException on the field access. A call with only one key picks this overload
	 * rather than the varargs one, because Java tries fixed-arity methods first.
	 */
	@Deprecated
	public static final Image get(final Key key) {
		return key.imageProvider.get();
	}

	/**
	 * Deprecated overlay lookup: index 0 is the top-left overlay, 1 top-right, 2 bottom-right and
	 * 3 bottom-left. Indexes 0 to 3 are read without a length check, so at least four entries are
	 * required. A null array, for example from passing (Key[]) null, gives no overlays at all.
	 */
	@Deprecated
	public static final Image get(final Key key, final Key... ovrKeys) {
		// Each slot becomes null when the array or that entry is null, and otherwise becomes the
		// entry's wrapped provider. Example: get(PAGE, null, ERROR_OVR, null, null) builds the
		// array [null, ERROR_OVR, null, null]. So only the top-right argument is ERROR_OVR's
		// provider, and the call becomes PAGE.get(null, ERROR_OVR, null, null).
		return key.imageProvider.get(ovrKeys != null && ovrKeys[0] != null ? ovrKeys[0].imageProvider : null,
				ovrKeys != null && ovrKeys[1] != null ? ovrKeys[1].imageProvider : null,
				ovrKeys != null && ovrKeys[2] != null ? ovrKeys[2].imageProvider : null,
				ovrKeys != null && ovrKeys[3] != null ? ovrKeys[3].imageProvider : null);
	}

	/**
	 * Returns the wrapped provider's plain descriptor, with no overlays and not disabled. A null
	 * key fails with NullPointerException on the field access.
	 */
	@Deprecated
	public static final ImageDescriptor getDescriptor(final Key key) {
		return key.imageProvider.getDescriptor();
	}

	/**
	 * Takes a plain array, not varargs, so callers must build the Key array themselves. It follows
	 * the same rules as the varargs get: four slots in clockwise order from top-left, null entries
	 * allowed, and a null array means no overlays.
	 */
	@Deprecated
	public static final ImageDescriptor getDescriptor(final Key key, final Key[] ovrKeys) {
		// Each corner argument is null when the array or that entry is null. Example: the array
		// [HOME_OVR, null, null, NEW_OVR] gives a top-left overlay from HOME_OVR and a bottom-left
		// overlay from NEW_OVR, with the two other corners null.
		return key.imageProvider.getDescriptor(ovrKeys != null && ovrKeys[0] != null ? ovrKeys[0].imageProvider : null,
				ovrKeys != null && ovrKeys[1] != null ? ovrKeys[1].imageProvider : null,
				ovrKeys != null && ovrKeys[2] != null ? ovrKeys[2].imageProvider : null,
				ovrKeys != null && ovrKeys[3] != null ? ovrKeys[3].imageProvider : null);
	}

}
