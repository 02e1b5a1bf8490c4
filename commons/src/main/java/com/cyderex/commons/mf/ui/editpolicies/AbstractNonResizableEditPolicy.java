package com.cyderex.commons.mf.ui.editpolicies;

public abstract class AbstractNonResizableEditPolicy {
}
