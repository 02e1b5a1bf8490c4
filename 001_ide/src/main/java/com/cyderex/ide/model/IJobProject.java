/*
 * Root-element form of a job, joining IJob with the root element type and adding no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IJobProject extends IMFRootElement, IJob {}
