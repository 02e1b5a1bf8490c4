package com.cyderex.cloud.deploy;

import java.io.File;

/** What is deployed to Elastic Beanstalk: a WAR for an application, environment and bucket. */
public class DeployPacket {

	private final String applicationName;
	private final File warFile;
	private String environmentName;
	private String bucketName;
	private String projectName;
	private long time;
	private String configurationName;
	private String ideVersion;

	public DeployPacket(String applicationName, File warFile) {
		this.applicationName = applicationName;
		this.warFile = warFile;
		this.time = System.currentTimeMillis();
	}

	/** Who deploys: the version label and its description are made from these. */
	public void setDeployerInfo(String projectName, long time, String configurationName, String ideVersion) {
		this.projectName = projectName;
		this.time = time;
		this.configurationName = configurationName;
		this.ideVersion = ideVersion;
	}

	public void setEnviromentName(String environmentName) {
		this.environmentName = environmentName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public File getWarFile() {
		return warFile;
	}

	public String getEnvironmentName() {
		return environmentName;
	}

	public String getBucketName() {
		return bucketName;
	}

	/** A label unique to this deployment. */
	public String getVersionLabel() {
		return (projectName != null ? projectName : applicationName) + "-" + time;
	}

	public String getDescription() {
		return "Deployed by CydeRex IDE " + (ideVersion != null ? ideVersion : "") + " from " + projectName + " (" + configurationName + ")";
	}
}
