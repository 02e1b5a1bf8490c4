package com.cyderex.commons.mf.ui.console;

public class EclipseConsoleBuilder {
}
