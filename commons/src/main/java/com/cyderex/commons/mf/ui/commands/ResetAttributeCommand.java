package com.cyderex.commons.mf.ui.commands;

public class ResetAttributeCommand {
}
