/*
 * Lets a detail screen be refilled in place from a new argument bundle.
 */
package com.syrovia.Sigue_En_LineaCom.ui.detail;

import android.os.Bundle;

public interface Reloadable {
    void reload(Bundle args);
}
