package com.cyderex.commons.mf.ui.swt;

public class CCombo2 {
}
