package com.cyderex.ide.model.validation.web.checks;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

import org.dom4j.QName;

/**
 * Temporary constant
 * 
 * 
 */
public interface TempConstants {
	/**
	 * Solicit element
	 */
	String SOLICIT = "Solicit";
	/**
	 * Smtp server element
	 */
	String SMTP_SERVER = "SMTPServer";
	/**
	 * Cookie storage provider
	 */
	String COOKIE_STORAGE_PROVIDER = "CookieStorageProvider";
	/**
	 * WebService provider
	 */
	String WEB_SERVICE_PROVIDER = "WebServiceProvider";
	/**
	 * Response element
	 */
	String RESPONSE = "Response";
	/**
	 * Solicit parameter
	 */
	String SOLICIT_PARAMETER = "SolicitParameter";
	/**
	 * Reponse parameter
	 */
	String RESPONSE_PARAMETER = "ResponseParameter";
	/**
	 * manual fields
	 */
	String MANUAL_FIELDS = "manualFields";
	/**
	 * manual flows
	 */
	String MANUAL_FLOWS = "manualLinks";
	/**
	 * manual events
	 */
	String MANUAL_EVENTS = "manualEvents";
	/**
	 * manual attributes
	 */
	String MANUAL_ATTRIBUTES = "manualAttributes";
	/**
	 * manual attribute order
	 */
	String MANUAL_ATTRIBUTE_ORDER = "manualAttributeOrder";
	/**
	 * manual field order
	 */
	String MANUAL_FIELD_ORDER = "manualFieldOrder";
	/**
	 * manual flow order
	 */
	String MANUAL_FLOW_ORDER = "manualLinkOrder";
	/**
	 * manual event order
	 */
	String MANUAL_EVENT_ORDER = "manualEventOrder";
	/**
	 * event order
	 */
	String EVENT_ORDER = "eventOrder";
	/**
	 * attribute
	 */
	String ATTRIBUTE = "attribute";
	/**
	 * field
	 */
	String FIELD = "field";
	/**
	 * event
	 */
	String EVENT = "event";
	/**
	 * Scroller element
	 */
	String SCROLLER = "Scroller";

	/**
	 * Flow elements names
	 */
	Collection<String> FLOW_NAMES = ImmutableSet.of("DataFlow",
			"NavigationFlow", "SuccessFlow", "ErrorFlow");

	/**
	 * Flow elements qnames
	 */
	Set<QName> FLOW_QUALIFIED_NAMES = ImmutableSet.of(QName.get("DataFlow"),
			QName.get("NavigationFlow"), QName.get("SuccessFlow"),
			QName.get("ErrorFlow"));

}
