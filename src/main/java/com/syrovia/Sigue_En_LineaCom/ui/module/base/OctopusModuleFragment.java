/*
 * Builds the fragment for a main tab. A static factory maps each OctopusActivity.MainTab value to
 * a module subclass and tells the hosting activity whether that module needs the divided master
 * layout. It then copies the icon, title and page id out of the argument bundle into fields.
 * Subclasses read tab and pageId directly, while the icon and title stay private behind getters.
 * Tabs without a case fall back to an EmptyFragment, so the factory never returns null.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.module.AudioModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.BiographyModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.ContactModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.EmptyFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.FacebookModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.GplusModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.MapModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.MiTopicModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.PdfModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.PicturesModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.RssModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.TwitterModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.VideoModuleFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.WebModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.Utils;

/**
 * Base for every tab module; newInstance is the only place in this class that fills tab, pageId
 * and the two source fields.
 */
public abstract class OctopusModuleFragment extends Fragment {

    /**
     * Icon and title come from the "icon" and "name" bundle keys; each is null when its key is
     * absent from the bundle.
     */
    private String mSourceIcon;
    private String mSourceTitle;

    /**
     * Set by newInstance to the tab that chose the subclass.
     */
    protected OctopusActivity.MainTab tab;
    /**
     * Taken from the "page" key of the bundle; null if that key is absent.
     */
    protected String pageId;

    public OctopusActivity.MainTab getTab() {
        return tab;
    }

    public String getSourceIcon() {
        return mSourceIcon;
    }

    public String getSourceTitle() {
        return mSourceTitle;
    }

    /**
     * Preconditions: context must be an OctopusActivity, since it is cast without a check, and
     * args must be non-null. The same bundle is read into fields and also attached with
     * setArguments.
     */
    public static OctopusModuleFragment newInstance(OctopusActivity.MainTab tab, Bundle args, Context context) {

        OctopusModuleFragment frag = null;
        // True for Facebook, photos, RSS, Twitter, videos, Google Plus, favourite topic and audio;
        // contacts, biography, map, web, PDF and the fallback keep it false.
        boolean masterView = false;

        switch (tab) {
            case CONTACTS:
                frag = new ContactModuleFragment();
                break;
            case FACEBOOK:
                frag = new FacebookModuleFragment();
                masterView = true;
                break;
            case BIOGRAPHY:
                frag = new BiographyModuleFragment();
                break;
            case MAP:
                frag = new MapModuleFragment();
                break;
            case PHOTOS:
                frag = new PicturesModuleFragment();
                masterView = true;
                break;
            case RSS:
                frag = new RssModuleFragment();
                masterView = true;
                break;
            case TWITTER:
                frag = new TwitterModuleFragment();
                masterView = true;
                break;
            case VIDEOS:
                frag = new VideoModuleFragment();
                masterView = true;
                break;
            case WEB:
                frag = new WebModuleFragment();
                break;
            case PDF:
                frag = new PdfModuleFragment();
                break;
            case GOOGLE_PLUS:
                frag = new GplusModuleFragment();
                masterView = true;
                break;
            case MYFAVORITETOPIC:
            	frag = new MiTopicModuleFragment();
                masterView = true;
            	break;
            case AUDIO:
            	frag = new AudioModuleFragment();
            	masterView = true;
            	break;
            // Any tab without its own case lands here, so frag is never null below.
            default:
                Utils.showDebugMsg("Not implemented yet :D");
                frag = new EmptyFragment();
                break;
        }

        ((OctopusActivity)context).setDividedLayout(masterView);

        // The layout switch above happens before the fragment is attached; the fields below are
        // assigned directly because a static method of this class can reach the private members of
        // its instances.
        frag.mSourceIcon = args.getString("icon");
        frag.mSourceTitle = args.getString("name");
        frag.pageId = args.getString("page");
        frag.tab = tab;

        // Keeping the bundle as arguments lets subclasses read any further keys through
        // getArguments.
        frag.setArguments(args);

        return frag;
    }
}
