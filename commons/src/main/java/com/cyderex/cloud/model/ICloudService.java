package com.cyderex.cloud.model;

import com.cyderex.cloud.CloudServiceType;

/** A cloud account the user registered. */
public interface ICloudService {

	String getId();

	String getName();

	CloudServiceType getType();
}
