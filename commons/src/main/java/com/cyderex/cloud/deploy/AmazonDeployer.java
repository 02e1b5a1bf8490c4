/*
 * Runs one Elastic Beanstalk deployment as a fixed series of blocking SDK calls. The WAR goes to
 * S3 first, because the application version created next points at that object, and only then is
 * the environment created or moved to the version. An SDK exception at any step stops the later
 * steps. The result is the environment as described right after the request.
 */
package com.cyderex.cloud.deploy;

import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.model.CreateApplicationVersionRequest;
import com.amazonaws.services.elasticbeanstalk.model.CreateEnvironmentRequest;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentsRequest;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.elasticbeanstalk.model.S3Location;
import com.amazonaws.services.elasticbeanstalk.model.UpdateEnvironmentRequest;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cyderex.cloud.model.AmazonElasticBeanstalkService;
import com.cyderex.cloud.model.IAmazonElasticBeanstalkService;

import java.util.List;

/**
 * Deploys a WAR to Elastic Beanstalk: uploads it to the S3 bucket, registers it as a new
 * application version, then updates the environment to it (creating the environment when it does
 * not exist yet).
 */
public final class AmazonDeployer {

	private AmazonDeployer() {
	}

	public static EnvironmentDescription deploy(IAmazonElasticBeanstalkService service, DeployPacket packet, ProgressListener progress) {
		// Other implementations are copied field by field into the concrete class, because only
		// that class builds SDK clients.
		AmazonElasticBeanstalkService aws = service instanceof AmazonElasticBeanstalkService ? (AmazonElasticBeanstalkService) service
				: new AmazonElasticBeanstalkService(service.getId(), service.getName(), service.getAccessKey(), service.getSecretKey(),
						service.getRegion());
		// Groups the versions of an application under one prefix: application "shop" with label
		// "shop-42" gives "shop/shop-42.war".
		String key = packet.getApplicationName() + "/" + packet.getVersionLabel() + ".war";
		AmazonS3 s3 = aws.s3();
		PutObjectRequest put = new PutObjectRequest(packet.getBucketName(), key, packet.getWarFile());
		if (progress != null) {
			// The listener follows only the S3 upload; the Beanstalk calls report nothing to it.
			put.withProgressListener(progress);
		}
		s3.putObject(put);
		AWSElasticBeanstalk beanstalk = aws.beanstalk();
		beanstalk.createApplicationVersion(new CreateApplicationVersionRequest(packet.getApplicationName(), packet.getVersionLabel())
				.withDescription(packet.getDescription()).withSourceBundle(new S3Location(packet.getBucketName(), key)));
		// Deleted environments are left out, so a terminated environment with the same name leads
		// to creation rather than an update.
		List<EnvironmentDescription> environments = beanstalk.describeEnvironments(
				new DescribeEnvironmentsRequest().withApplicationName(packet.getApplicationName()).withEnvironmentNames(packet.getEnvironmentName())
						.withIncludeDeleted(false)).getEnvironments();
		if (environments.isEmpty()) {
			// A new environment needs a platform, and tomcatStack picks it.
			beanstalk.createEnvironment(new CreateEnvironmentRequest(packet.getApplicationName(), packet.getEnvironmentName())
					.withVersionLabel(packet.getVersionLabel()).withSolutionStackName(tomcatStack(beanstalk)));
		} else {
			beanstalk.updateEnvironment(new UpdateEnvironmentRequest().withEnvironmentName(packet.getEnvironmentName()).withVersionLabel(
					packet.getVersionLabel()));
		}
		List<EnvironmentDescription> updated = beanstalk.describeEnvironments(
				new DescribeEnvironmentsRequest().withApplicationName(packet.getApplicationName()).withEnvironmentNames(packet.getEnvironmentName()))
				.getEnvironments();
		// Null only when the environment cannot be described after the request; otherwise the
		// first match.
		return updated.isEmpty() ? null : updated.get(0);
	}

	private static String tomcatStack(AWSElasticBeanstalk beanstalk) {
		for (String stack : beanstalk.listAvailableSolutionStacks().getSolutionStacks()) {
			// The first listed stack whose name contains "Tomcat" is used, whatever its version.
			// If there is none, the exception comes after the WAR and the version have already
			// been registered.
			if (stack.contains("Tomcat")) {
				return stack;
			}
		}
		throw new IllegalStateException("No Tomcat solution stack available on Elastic Beanstalk");
	}
}
