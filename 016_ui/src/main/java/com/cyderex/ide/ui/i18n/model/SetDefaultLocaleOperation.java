/*
 * Sets the model's defaultLocale attribute to the id of the locale matching a LocaleInfo. The id
 * is resolved once, in the constructor. hasChanges compares it with the current attribute, and
 * execute may only be called while that is true.
 */
package com.cyderex.ide.ui.i18n.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFOperation;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IWebModel;

import java.util.List;

public final class SetDefaultLocaleOperation extends AbstractMFOperation {

	private String defaultLocaleValue;

	private IWebModel webModel;

	public SetDefaultLocaleOperation(IWebModel webModel, LocaleInfo localeInfo, List<ILocale> newLocales) {
		super("webml");
		this.webModel = webModel;
		// With no LocaleInfo or no match the value is empty, so executing clears the default
		// locale.
		this.defaultLocaleValue = Strings.nullToEmpty(computeNewDefaultLocaleValue(webModel, localeInfo, newLocales));
	}

	private static String computeNewDefaultLocaleValue(IWebModel webModel, LocaleInfo localeInfo,
			List<ILocale> newLocales) {
		// Locales being added are searched before those already in the model, so a match among the
		// new ones wins.
		if (localeInfo != null) {
			for (ILocale newLocale : newLocales) {
				if (localeInfo.compareToLocale(newLocale)) {
					return newLocale.valueOf("@id");
				}
			}
			for (ILocale modelLocale : webModel.getLocaleList()) {
				if (localeInfo.compareToLocale(modelLocale)) {
					return modelLocale.valueOf("@id");
				}
			}
		}
		return null;
	}

	public boolean hasChanges() {
		// Compares with the current attribute at call time, so the answer can change if the model
		// changes after construction.
		return !webModel.valueOf("@defaultLocale").equals(defaultLocaleValue);
	}

	@Override
	public Object execute() {
		// Calling execute when nothing would change throws IllegalStateException.
		Preconditions.checkState(hasChanges());
		MFRegistry.getOperationManager(getModelId()).aboutToChangeAttribute(webModel,
			"defaultLocale", webModel.getRootElement());
		((MFElement) webModel).setAttribute("defaultLocale", defaultLocaleValue);
		return null;
	}

}
