package com.cyderex.commons.mf.ui.borders;

public class BorderProvider {
}
