package com.cyderex.commons.mf.ui.graphics;

public class StackImageDescriptor {
}
