/*
 * Builds AWS SDK clients for one account from its keys and region, and wraps the common Elastic
 * Beanstalk, S3 and RDS queries as Callables so callers decide which thread runs them. Each
 * builder reads the endpoint system property every time it is called, so setting or clearing it
 * affects the next client built. Every Callable creates a new client when called and shuts it down
 * in finally, whether the request returns or throws. The public beanstalk, s3 and rds methods
 * instead leave the client to the caller.
 */
package com.cyderex.cloud.model;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClientBuilder;
import com.amazonaws.services.elasticbeanstalk.model.ApplicationDescription;
import com.amazonaws.services.elasticbeanstalk.model.CreateApplicationRequest;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentsRequest;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.cyderex.cloud.CloudServiceType;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * An AWS account, reached through the AWS SDK. The system property <code>cyderex.aws.endpoint</code>,
 * when set, sends every call (Elastic Beanstalk, S3 with path-style addresses, RDS) to that address
 * instead of Amazon's, e.g. a stand-in on this machine.
 */
public class AmazonElasticBeanstalkService extends AbstractCloudService implements IAmazonElasticBeanstalkService {

	private final String accessKey;
	private final String secretKey;
	private final String region;

	public AmazonElasticBeanstalkService(String id, String name, String accessKey, String secretKey, String region) {
		super(id, name, CloudServiceType.AMAZON_ELASTIC_BEANSTALK);
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.region = region;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getRegion() {
		return region;
	}

	/**
	 * A new static provider for each client, so the SDK's default credential chain is not
	 * consulted.
	 */
	private AWSStaticCredentialsProvider credentials() {
		return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
	}

	public static final String ENDPOINT_PROPERTY = "cyderex.aws.endpoint";

	/**
	 * An empty property counts as unset. When it is set, the region is still passed along as the
	 * signing region.
	 */
	private static EndpointConfiguration endpoint(String region) {
		String endpoint = System.getProperty(ENDPOINT_PROPERTY);
		return endpoint != null && endpoint.length() > 0 ? new EndpointConfiguration(endpoint, region) : null;
	}

	public AWSElasticBeanstalk beanstalk() {
		AWSElasticBeanstalkClientBuilder builder = AWSElasticBeanstalkClientBuilder.standard().withCredentials(credentials());
		EndpointConfiguration endpoint = endpoint(region);
		// The SDK builder accepts either an endpoint configuration or a region, not both, which is
		// why only one is set.
		return (endpoint != null ? builder.withEndpointConfiguration(endpoint) : builder.withRegion(region)).build();
	}

	public AmazonS3 s3() {
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(credentials());
		EndpointConfiguration endpoint = endpoint(region);
		// Path-style addressing puts the bucket name in the path rather than the host name, so
		// bucket requests go to the single configured host.
		return (endpoint != null ? builder.withEndpointConfiguration(endpoint).withPathStyleAccessEnabled(true) : builder.withRegion(region))
				.build();
	}

	/**
	 * The returned client belongs to the caller, who must shut it down, as the callables below do.
	 */
	public AmazonRDS rds() {
		AmazonRDSClientBuilder builder = AmazonRDSClientBuilder.standard().withCredentials(credentials());
		EndpointConfiguration endpoint = endpoint(region);
		return (endpoint != null ? builder.withEndpointConfiguration(endpoint) : builder.withRegion(region)).build();
	}

	public Callable<List<ApplicationDescription>> getApplicationDescriptionListCallable() {
		return new Callable<List<ApplicationDescription>>() {
			public List<ApplicationDescription> call() {
				// Creating the client inside call() keeps its setup on the thread that runs the
				// Callable; the finally block releases it even when the request fails.
				AWSElasticBeanstalk client = beanstalk();
				try {
					return client.describeApplications().getApplications();
				} finally {
					client.shutdown();
				}
			}
		};
	}

	public Callable<ApplicationDescription> createApplicationDescriptionCallable(final String applicationName) {
		return new Callable<ApplicationDescription>() {
			public ApplicationDescription call() {
				AWSElasticBeanstalk client = beanstalk();
				try {
					return client.createApplication(new CreateApplicationRequest(applicationName)).getApplication();
				} finally {
					client.shutdown();
				}
			}
		};
	}

	public Callable<List<EnvironmentDescription>> getEnvironmentDescriptionListCallable(final String applicationName) {
		return new Callable<List<EnvironmentDescription>>() {
			public List<EnvironmentDescription> call() {
				AWSElasticBeanstalk client = beanstalk();
				try {
					// Unlike the deployer's query, no environment name is given, so every
					// environment of the application is listed.
					return client.describeEnvironments(new DescribeEnvironmentsRequest().withApplicationName(applicationName)).getEnvironments();
				} finally {
					client.shutdown();
				}
			}
		};
	}

	public Callable<List<Bucket>> getBucketListCallable() {
		return new Callable<List<Bucket>>() {
			public List<Bucket> call() {
				AmazonS3 client = s3();
				try {
					// The buckets listed are those the account owns, not only the ones in its
					// region.
					return client.listBuckets();
				} finally {
					client.shutdown();
				}
			}
		};
	}

	public Callable<Bucket> createBucketCallable(final String bucketName) {
		return new Callable<Bucket>() {
			public Bucket call() {
				AmazonS3 client = s3();
				try {
					return client.createBucket(bucketName);
				} finally {
					client.shutdown();
				}
			}
		};
	}

	public Callable<List<DBInstance>> getDBInstanceListCallable() {
		return new Callable<List<DBInstance>>() {
			public List<DBInstance> call() {
				// Lists the RDS instances in the account's region through a short-lived client.
				AmazonRDS client = rds();
				try {
					return client.describeDBInstances().getDBInstances();
				} finally {
					client.shutdown();
				}
			}
		};
	}
}
