package com.cyderex.commons.mf.ui.swt;

public abstract class AbstractCustomDropDown {
}
