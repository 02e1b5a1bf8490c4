/*
 * Wizard that creates projects with the WebModel nature and supplies, as creation parameters under
 * the key viewsInfo, a list describing the initial views.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;
import java.util.Map;

/**
 * Creates new WebModel projects
 */
public class WebModelProjectWizard extends AbstractEnterpriseSubProjectWizard {

	public WebModelProjectWizard() {
		super("com.cyderex.ide.WebModelNature", "WebModel Project",
				true, WebMLImages.ADD_WEBMODEL_PROJECT_WIZBAN.getDescriptor());
	}

	/**
	 * The loop runs once, for i = 1, so viewsInfo holds one map: tag "SiteView", id projectId +
	 * "#sv1", name "Site View 1".
	 */
	@Override
	protected Map<String, Object> computeParams(String projectId) {
		Map<String, Object> params = Maps.newHashMap();
		List<Map<String, String>> viewsInfo = Lists.newArrayList();
		for (int i = 1; i < 2; i++) {
			Map<String, String> m = Maps.newHashMap();
			viewsInfo.add(m);
			m.put("tag", "SiteView");
			m.put("id", projectId + '#' + "sv" + i);
			m.put("name", "Site View " + i);
		}
		params.put("viewsInfo", viewsInfo);
		return params;
	}

}
