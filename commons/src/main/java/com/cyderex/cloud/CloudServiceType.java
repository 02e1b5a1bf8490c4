package com.cyderex.cloud;

/** The clouds an application can be deployed to. */
public enum CloudServiceType {

	CYDEREX_CLOUD("CydeRex Cloud"), OPENSHIFT("OpenShift"), AMAZON_ELASTIC_BEANSTALK("Amazon Elastic Beanstalk");

	private final String label;

	private CloudServiceType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
