package com.cyderex.commons.mf.ui.actions;

public interface ITopToolBarDropDownButtonInfo {
}
