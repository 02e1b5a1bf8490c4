package com.cyderex.commons.mf.ui.jobs;

public abstract class AbstractImportExternalProjectJob {
}
