package com.cyderex.commons.startup;

import com.cyderex.commons.startup.WRUIStartupPlugin.EditionId;
import com.cyderex.commons.startup.WRUIStartupPlugin.LicenseEdition;

/**
 * Which features the running edition offers ({@link WRUIStartupPlugin#EDITION_ID}): web, mobile
 * and BPM modelling by platform, customisation by professional editions, all of it by Enterprise.
 */
public final class ConfigurationOptionsHelper {

	private ConfigurationOptionsHelper() {
	}

	private static EditionId edition() {
		return WRUIStartupPlugin.EDITION_ID;
	}

	private static boolean isEnterprise() {
		return edition() == EditionId.Enterprise_Platform;
	}

	private static boolean isProfessional() {
		return edition().licenseEdition != LicenseEdition.COMMUNITY;
	}

	private static boolean isWeb() {
		return isEnterprise() || edition() == EditionId.Web_Platform_Community_Edition
				|| edition() == EditionId.Web_Platform_Professional_Edition;
	}

	private static boolean isMobile() {
		return isEnterprise() || edition() == EditionId.Mobile_Platform_Community_Edition
				|| edition() == EditionId.Mobile_Platform_Professional_Edition;
	}

	private static boolean isBPM() {
		return isEnterprise() || edition() == EditionId.BPM_Platform_Community_Edition
				|| edition() == EditionId.BPM_Platform_Professional_Edition;
	}

	/** Models record the editing level of the edition that saved them. */
	public static boolean supportBaseEditionLevel() {
		return edition().editingLevel != null;
	}

	public static boolean supportWebModeling() {
		return isWeb() || isBPM();
	}

	public static boolean supportBPMModeling() {
		return isBPM();
	}

	public static boolean supportMobileModeling() {
		return isMobile();
	}

	/** Data Service projects serve the mobile applications. */
	public static boolean supportDataServiceModeling() {
		return isMobile();
	}

	public static boolean supportEnterpriseModeling() {
		return isEnterprise();
	}

	public static boolean supportWebCustomComponents() {
		return (isWeb() || isBPM()) && isProfessional();
	}

	/** Web Style projects: their nature has no styling profile (StylesPlugin.getStylingProfile), none is offered. */
	public static boolean supportWebCustomStyle() {
		return false;
	}

	public static boolean supportMobileCustomComponents() {
		return isMobile() && isProfessional();
	}

	public static boolean supportMobileCustomStyle() {
		return isMobile() && isProfessional();
	}

	public static boolean supportMobileLocalEmulation() {
		return isMobile();
	}

	public static boolean supportWindowsMobile() {
		return isMobile() && isProfessional();
	}

	public static boolean supportLocalDeploy() {
		return true;
	}

	public static boolean supporteWRCloudProviders() {
		return true;
	}

	public static boolean supportLogView() {
		return true;
	}

	public static boolean supportCydeRexCtxSubMenu() {
		return true;
	}

	/** Opening the generated code of an element: with the customisation of the professional editions. */
	public static boolean supportOpenGeneredCode() {
		return isProfessional();
	}
}
