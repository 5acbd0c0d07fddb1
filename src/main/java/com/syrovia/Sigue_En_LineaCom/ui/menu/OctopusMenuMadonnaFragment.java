package com.syrovia.Sigue_En_LineaCom.ui.menu;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

/**
 * The tablet-family menu of the Madonna navigation style: it behaves as its tablet sibling, the
 * button-toggled horizontal tab list of {@link OctopusMenuBunnyHopFragment}.
 */
public class OctopusMenuMadonnaFragment extends OctopusMenuBunnyHopFragment {

	public OctopusMenuMadonnaFragment(Context context, FrameLayout frameLayout,
			FragmentManager fm, MenuCallback listener) {
		super(context, frameLayout, fm, listener);
	}
}
