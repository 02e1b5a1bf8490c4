package com.cyderex.commons.mf.ui.i18n;

public class I18NExtensionHelper {
}
