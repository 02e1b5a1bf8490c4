package com.cyderex.commons.mf.ui.editpolicies;

public interface PostUpdateTargetFeedbackEditPolicy {
}
