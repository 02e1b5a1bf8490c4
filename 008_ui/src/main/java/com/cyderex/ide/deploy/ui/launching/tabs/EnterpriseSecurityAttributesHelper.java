/*
 * Lazily builds, on its first call, a read-only map from project nature ID to the security launch
 * attributes that apply to projects of that nature. Every composing nature gets an entry, which
 * may stay empty. Each tree nature ID then gets either the blob-protection attribute group or the
 * URL-protection group appended to its list.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.cache.LoadingCache;
import com.cyderex.commons.base.collect.LoadingCaches;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.Collections;
import java.util.List;
import java.util.Map;

final class EnterpriseSecurityAttributesHelper
{
	/**
	 * Null until the first call to the getter; after that it holds the unmodifiable view that
	 * every later call returns.
	 */
	private static Map<String, List<DeployLaunchAttribute>> SECURITY_DEPLOY_LAUNCH_ATTRIBUTES_BY_NATURE_ID;

	private EnterpriseSecurityAttributesHelper()
	{
	}

	public static final Map<String, List<DeployLaunchAttribute>> getSecurityDeployLaunchAttributesByNatureId()
	{
		if (SECURITY_DEPLOY_LAUNCH_ATTRIBUTES_BY_NATURE_ID == null)
		{
			// getUnchecked creates an entry the first time a key is looked up, so calling it alone
			// registers a nature with its initial list.
			final LoadingCache<String, List<DeployLaunchAttribute>> cache = LoadingCaches
				.newArrayListCache();
			// make sure all composing natures have an entry
			for (final String natureId : CydeRexNatures.ENTERPRISE_COMPONING_PROJECT_NATURES)
			{
				cache.getUnchecked(natureId);
			}

			for (final String natureId : EnterpriseProjectsTreePart.PROJECT_NATURE_IDS)
			{
				List<DeployLaunchAttribute> list = cache.getUnchecked(natureId);
				// One nature ID gets the seven blob-protection attributes, and every other tree
				// nature gets the nine URL, domain and strict-access attributes. For example, a
				// tree nature that is also a composing nature keeps its single entry and has its
				// group appended to it.
				if ("com.cyderex.ide.EnterpriseNature".equals(natureId))
				{
					list.add(DeployLaunchAttribute.PROTECT_BLOB);
					list.add(DeployLaunchAttribute.BLOB_DIGEST_ID);
					list.add(DeployLaunchAttribute.BLOB_DIGEST_WITH_SESSION_ID);
					list.add(DeployLaunchAttribute.BLOB_DIGEST_TYPE);
					list.add(DeployLaunchAttribute.BLOB_DIGEST_PROVIDER);
					list.add(DeployLaunchAttribute.BLOB_DIGEST_ALGORITHM);
					list.add(DeployLaunchAttribute.BLOB_DIGEST_ALGORITHM_LINK_TO_PREFERENCE_PAGE);
				}
				else
				{
					list.add(DeployLaunchAttribute.PROTECT_URL);
					list.add(DeployLaunchAttribute.DIGEST_ID);
					list.add(DeployLaunchAttribute.DIGEST_WITH_SESSION_ID);
					list.add(DeployLaunchAttribute.DIGEST_TYPE);
					list.add(DeployLaunchAttribute.DIGEST_PROVIDER);
					list.add(DeployLaunchAttribute.DIGEST_ALGORITHM);
					list.add(DeployLaunchAttribute.DIGEST_ALGORITHM_LINK_TO_PREFERENCE_PAGE);
					list.add(DeployLaunchAttribute.MODULE_DOMAIN_NAME);
					list.add(DeployLaunchAttribute.STRICT_MODULE_ACCESS);
				}
			}

			// Callers get a view that rejects puts and removals; the value lists are the same
			// lists filled above.
			SECURITY_DEPLOY_LAUNCH_ATTRIBUTES_BY_NATURE_ID = Collections
				.unmodifiableMap(cache.asMap());
		}

		return SECURITY_DEPLOY_LAUNCH_ATTRIBUTES_BY_NATURE_ID;
	}
}
