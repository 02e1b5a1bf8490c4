package com.cyderex.commons.mf.ui.palette;

public class MFCreationToolEntry {
}
