/*
 * Placeholder module that only inflates the generic module layout, without calling the superclass
 * onCreateView or reading any arguments.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.OctopusModuleFragment;

public class EmptyFragment extends OctopusModuleFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.generic_module_view, container, false);
    }

}
