package com.cyderex.commons.mf.ui.browsercontrol;

public class BrowserControlActionResultHelper {
}
