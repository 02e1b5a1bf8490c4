package com.cyderex.model;

/**
 * The kind of application a project generates.
 */
public enum ApplicationType {
	WEB, WEB_CLIENT, MOBILE
}
