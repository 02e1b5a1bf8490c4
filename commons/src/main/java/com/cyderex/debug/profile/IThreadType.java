package com.cyderex.debug.profile;

import java.io.Serializable;

/** What a debugged thread runs (a request, a job …). */
public interface IThreadType extends Serializable {

	String name();

	String getDescription();
}
