package com.cyderex.commons.mf.ui.editors;

public class MFDebugLocationLayer {

	public static class MFDebugLocationLayerInfo {
	}

	public static enum ExecutionType {
	}

	public static class MFDebugLocationLayerInfoSet {
	}
}
