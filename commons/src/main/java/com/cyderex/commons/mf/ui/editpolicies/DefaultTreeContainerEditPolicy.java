package com.cyderex.commons.mf.ui.editpolicies;

public class DefaultTreeContainerEditPolicy {
}
