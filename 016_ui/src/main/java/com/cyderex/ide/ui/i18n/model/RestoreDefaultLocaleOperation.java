/*
 * Captures the model's defaultLocale attribute at construction and writes that same value back on
 * execute, after telling the model's operation manager that the attribute is about to change.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFOperation;
import com.cyderex.ide.model.IWebModel;

import org.apache.commons.lang.StringUtils;

public final class RestoreDefaultLocaleOperation extends AbstractMFOperation {

	private String localeId;

	private IWebModel webModel;

	public RestoreDefaultLocaleOperation(IWebModel webModel) {
		super("webml");
		this.webModel = webModel;
		// An empty attribute is kept as null, so execute sets null rather than an empty string.
		this.localeId = StringUtils.defaultIfEmpty(webModel.valueOf("@defaultLocale"), null);
	}

	@Override
	public Object execute() {
		MFRegistry.getOperationManager(getModelId()).aboutToChangeAttribute(webModel,
			"defaultLocale", webModel.getRootElement());
		((MFElement) webModel).setAttribute("defaultLocale", localeId);
		return null;
	}

}
