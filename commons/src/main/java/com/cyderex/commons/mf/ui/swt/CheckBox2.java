package com.cyderex.commons.mf.ui.swt;

public class CheckBox2 {
}
