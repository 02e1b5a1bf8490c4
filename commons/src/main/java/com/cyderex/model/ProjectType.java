package com.cyderex.model;

/**
 * The kind of model project a query context is built for. Web projects (WEB nature) generate web
 * client applications; the other non-mobile kinds generate web applications.
 */
public enum ProjectType {
	ENTERPRISE(ApplicationType.WEB),
	DATAMODEL(ApplicationType.WEB),
	WEBMODEL(ApplicationType.WEB),
	MODULE(ApplicationType.WEB),
	WEB(ApplicationType.WEB_CLIENT),
	WEBPROJECT(ApplicationType.WEB),
	DATASERVICE(ApplicationType.WEB),
	MOBILE(ApplicationType.MOBILE),
	BPM(ApplicationType.WEB);

	private final ApplicationType applicationType;

	private ProjectType(ApplicationType applicationType) {
		this.applicationType = applicationType;
	}

	public ApplicationType getApplicationType() {
		return applicationType;
	}
}
