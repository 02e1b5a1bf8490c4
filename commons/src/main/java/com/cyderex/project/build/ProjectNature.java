package com.cyderex.project.build;

/** The kinds of plug-in projects a build takes components and styles from. */
public enum ProjectNature {
	WEB_COMPONENTS_OLD, WEB_COMPONENTS, MOBILE_COMPONENTS, WEB_STYLE_OLD, WEB_STYLE, MOBILE_STYLE
}
