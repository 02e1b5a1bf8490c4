package com.cyderex.commons.mf.ui.palette;

public interface ISpecialInputElementType {
}
