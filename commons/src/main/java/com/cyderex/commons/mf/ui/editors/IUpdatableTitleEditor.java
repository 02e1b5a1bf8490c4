package com.cyderex.commons.mf.ui.editors;

public interface IUpdatableTitleEditor {
}
