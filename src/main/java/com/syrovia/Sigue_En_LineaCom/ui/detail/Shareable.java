/*
 * Declares one action that makes a screen share its current content.
 */
package com.syrovia.Sigue_En_LineaCom.ui.detail;

public interface Shareable {
    void share();
}
