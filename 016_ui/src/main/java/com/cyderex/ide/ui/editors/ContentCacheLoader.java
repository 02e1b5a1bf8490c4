/*
 * Guava cache loader that fills each cache entry by asking the owning Content object to compute
 * the children of the requested parent key.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.cache.CacheLoader;

class ContentCacheLoader extends CacheLoader<Object, Object[]> {

	final ProjectEditorEnterpriseStructurePart.Content content;

	ContentCacheLoader(ProjectEditorEnterpriseStructurePart.Content content) {
		this.content = content;
	}

	@Override
	public Object[] load(Object parent) throws Exception {
		return content.computeChildren(parent);
	}
}
