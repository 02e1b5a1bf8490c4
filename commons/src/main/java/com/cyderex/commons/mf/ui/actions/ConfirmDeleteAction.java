package com.cyderex.commons.mf.ui.actions;

public class ConfirmDeleteAction {
}
