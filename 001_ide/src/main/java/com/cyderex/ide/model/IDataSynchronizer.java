/*
 * Declares the attribute names under which an element stores its data synchronization settings:
 * manual sync, sync on reopen, periodic sync and the sync interval.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * The interface represents data synchronizer properties.
 * <p>
 */
public interface IDataSynchronizer extends IMFElement, IWebMLElement {

	public static final String DATA_SYNC_MANUAL_ATTRIBUTE_NAME = "dataSyncManual";

	public static final String DATA_SYNC_ON_REOPEN_ATTRIBUTE_NAME = "dataSyncOnReopen";

	public static final String DATA_SYNC_PERIODICALLY_ATTRIBUTE_NAME = "dataSyncPeriodically";

	public static final String DATA_SYNC_INTERVAL_ATTRIBUTE_NAME = "dataSyncInterval";

}
