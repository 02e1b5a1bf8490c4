package com.cyderex.commons.mf.ui.contributors;

public class PerspectiveContributorHelper {
}
