package com.cyderex.commons.mf.ui.contributors;

public interface IMFExplorerContributor {

	public static class MFExplorerMenuContributor {
	}
}
