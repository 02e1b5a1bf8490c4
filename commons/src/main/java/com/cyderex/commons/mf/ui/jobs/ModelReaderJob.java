package com.cyderex.commons.mf.ui.jobs;

public class ModelReaderJob {
}
