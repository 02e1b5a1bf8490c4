/*
 * Post update strategy for web views. Its postUpdate returns null and so yields no redo/undo
 * operations, and a static helper turns roles into a sorted, read-only list of their @id values.
 */
package com.cyderex.ide.core.operations;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IWebView;

import java.util.Collections;
import java.util.List;

public final class WebViewPostUpdateStrategy extends
		AbstractWebModelElementPostUpdateStrategy<IWebView> {

	@Override
	RedoUndoOperations postUpdate(IWebView view, IMFRootElement root) {
		return null;
	}

	/**
	 * Example: roles with ids r2 and r1 give [r1, r2]. A null or empty array gives an empty list.
	 */
	public static List<String> computeNewRoleIdRefs(IRole[] roles) {
		if ((roles!=null) &&(roles.length>0)) {
			List<String> newRoleIdRefs = Lists.newArrayList();
			for (IRole role : roles) {
				newRoleIdRefs.add(role.valueOf("@id"));
			}
			Collections.sort(newRoleIdRefs);
			return Collections.unmodifiableList(newRoleIdRefs);
		} else {
			return Collections.emptyList();
		}	
	}
}
