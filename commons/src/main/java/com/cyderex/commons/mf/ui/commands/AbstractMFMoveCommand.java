package com.cyderex.commons.mf.ui.commands;

public abstract class AbstractMFMoveCommand {
}
