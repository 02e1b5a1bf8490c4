package com.cyderex.commons.mf.ui.commands;

public abstract class AbstractEditChildrenCommand {

	public static class EditChildInfo {
	}
}
