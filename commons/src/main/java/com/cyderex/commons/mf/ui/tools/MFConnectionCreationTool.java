package com.cyderex.commons.mf.ui.tools;

public class MFConnectionCreationTool {
}
