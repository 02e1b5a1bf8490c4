package com.cyderex.commons.mf.ui.classpath;

public class CydeRexClassPath {
}
