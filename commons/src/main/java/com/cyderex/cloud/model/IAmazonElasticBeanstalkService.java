/*
 * Describes what callers need from an AWS account: the keys and region for building clients, and
 * Callables that query or create Beanstalk applications and environments, S3 buckets and RDS
 * instances when they are called.
 */
package com.cyderex.cloud.model;

import com.amazonaws.services.elasticbeanstalk.model.ApplicationDescription;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.s3.model.Bucket;

import java.util.List;
import java.util.concurrent.Callable;

/** An Amazon Web Services account used for Elastic Beanstalk, S3 and RDS. */
public interface IAmazonElasticBeanstalkService extends ICloudService {

	String getAccessKey();

	String getSecretKey();

	/** The AWS region, e.g. "us-east-1". */
	String getRegion();

	Callable<List<ApplicationDescription>> getApplicationDescriptionListCallable();

	/**
	 * Creates the named Beanstalk application when called and yields its description.
	 */
	Callable<ApplicationDescription> createApplicationDescriptionCallable(String applicationName);

	Callable<List<EnvironmentDescription>> getEnvironmentDescriptionListCallable(String applicationName);

	Callable<List<Bucket>> getBucketListCallable();

	Callable<Bucket> createBucketCallable(String bucketName);

	Callable<List<DBInstance>> getDBInstanceListCallable();
}
