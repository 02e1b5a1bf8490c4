package com.cyderex.commons.mf.ui.contributors;

public interface IMFPerspectiveContributor {
}
