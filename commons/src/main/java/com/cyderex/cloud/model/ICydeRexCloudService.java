package com.cyderex.cloud.model;

import com.cyderex.cloud.CloudApplication;

import java.util.List;
import java.util.concurrent.Callable;

public interface ICydeRexCloudService extends ICloudService {

	String getApiKey();

	String getSecretKey();

	/** Lists the applications of the account's domain when called. */
	Callable<List<CloudApplication>> getCloudApplicationListCallable();
}
