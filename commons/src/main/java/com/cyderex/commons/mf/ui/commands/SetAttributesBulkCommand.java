package com.cyderex.commons.mf.ui.commands;

public class SetAttributesBulkCommand {

	public static class ChangeInfo {
	}
}
