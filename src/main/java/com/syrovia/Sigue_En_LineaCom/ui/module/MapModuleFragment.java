package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.TabCursorLoader;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.MapMarker;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.detail.Shareable;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.OctopusModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.CustomInfoWindowAdapter;

import java.util.ArrayList;

/**
 * Shows map markers from the database. Markers are drawn only after three independent events have
 * all happened, in any order.
 */
public class MapModuleFragment extends OctopusModuleFragment implements Shareable {


    /**
     * Padding, in pixels, around the marker bounds when the camera is fitted to them.
     */
    private static final int MAP_BOUNDS_PADDING = 45;
    /**
     * Query text, latitude, longitude. The title is URL-encoded, its spaces as '+' and its commas
     * kept, before formatting.
     */
    private static final String GMAPS_POI_URL = "https://maps.google.es/maps?q=%s&ll=%s,%s";
    protected SupportMapFragment mapFragment;
    private Cursor mData;
    private ArrayList<MapMarker> mMarkerList;
    private String sharingContent;
    /**
     * Index 0 is the map fragment added, 1 the view created, 2 the marker cursor loaded. Flags are
     * only ever set to true.
     */
    private volatile boolean[] mInitializationPoints;

    /**
     * Ensures the camera is fitted to the markers only once.
     */
    private boolean mCameraFitted = false;

    /**
     * Loader id, unique within this fragment's LoaderManager.
     */
    private static final int MARKER_LOADER = 3108308;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Map fragment added | view created | marker cursor loaded
        this.mInitializationPoints = new boolean[] {false, false, false};
        this.mMarkerList = new ArrayList<MapMarker>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.map_module_layout, container, false);

        mapFragment = new SupportMapFragment();

        // Posting defers adding the child map fragment until onCreateView has returned the layout
        // that holds mapfragment_container.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getFragmentManager().beginTransaction().add(R.id.mapfragment_container, mapFragment).commit();
                // Without running the transaction now, mapFragment would not be added yet when
                // checkInitialization runs.
                getFragmentManager().executePendingTransactions(); // Runs the pending transaction immediately
                MapModuleFragment.this.mInitializationPoints[0] = true; // Map fragment added
                checkInitialization();
            }
        });


        Bundle params = new Bundle();
        params.putString("page", getArguments().getString(Tables.Map.PAGE.fieldName));
        // initLoader reuses an existing loader with this id, so onLoadFinished may be called again
        // with delivered data.
        getLoaderManager().initLoader(MARKER_LOADER, params, mMarkerLoader);
        return v;
    }

    /**
     * If all the required elements are initialized, call for updating the map data
     */
    private void checkInitialization() {
        boolean toUpdate = true;
        // All three flags must be true. The markers are rebuilt each time a flag is set after
        // that, for example when the loader delivers again.
        for (int i = 0; i < mInitializationPoints.length && toUpdate; i++) {
            if (!mInitializationPoints[i]) {
                toUpdate = false;
            }
        }
        if (toUpdate) {
            updateMapMarkers();
        }
    }

    /**
     * We can't access the SupportMapFragment.getMap until the view is created
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mInitializationPoints[1] = true;
        checkInitialization();
    }

    /**
     * Updates the Google Maps markers
     * Must be called after loading the markers
     */
    private final void updateMapMarkers() {
        // getMap needs mapFragment to be added and this view to exist, which flags 0 and 1 guarantee.
        GoogleMap gmap = this.mapFragment.getMap();
        final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        // Reset so a rebuild does not duplicate share text or markers.
        this.sharingContent = "";
        this.mMarkerList.clear();
        gmap.clear();
        // do-while reads the current row first; onLoadFinished has already moved the cursor to the
        // first row.
        do {
            String sLat = DBManager.getStringWithNull(mData, Tables.Map.LATITUDE);
            String sLon = DBManager.getStringWithNull(mData, Tables.Map.LONGITUDE);
            if (sLat != null && sLon != null) {
                try {
                    final MapMarker mapMarker = new MapMarker();
                    final LatLng p = new LatLng(Double.parseDouble(sLat), Double.parseDouble(sLon));

                    String title = DBManager.getStringWithNull(mData, Tables.Map.NAME);
                    String desc = DBManager.getStringWithNull(mData, Tables.Map.DESCRIPTION);
                    String link = generateGmapLink(title, sLat, sLon);

                    mapMarker.title = title;
                    mapMarker.address = desc;
                    mapMarker.link = link;
                    mapMarker.latitude = sLat;
                    mapMarker.longitude = sLon;

                    // Share text is "title\n link\n\n" per marker, so each marker ends with a
                    // blank line.
                    this.sharingContent += title + "\n " + link + "\n\n";
                    boundsBuilder.include(p);
                    gmap.addMarker(new MarkerOptions().position(p).title(title).snippet(desc));
                    this.mMarkerList.add(mapMarker);
                } catch (NumberFormatException e) {
                    // Skip markers with malformed coordinates
                }
            }
        } while (mData.moveToNext());

        // The loader owns the cursor and may deliver it again, so it is left open. Cleared so
        // onDestroy does not close it.
        mData = null;
        // Init map boundaries
        gmap.setInfoWindowAdapter(new CustomInfoWindowAdapter(getActivity()));
        gmap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);
        // Bounds are fitted on a camera change, once the map has a size. The size check matters
        // because building empty bounds throws.
        gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                if (MapModuleFragment.this.mMarkerList.size() > 0 && mCameraFitted == false) {
                    MapModuleFragment.this.mCameraFitted = true;
                    MapModuleFragment.this.mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), MAP_BOUNDS_PADDING));
                }
            }
        });
        ((OctopusActivity)getActivity()).showShareButton();
    }

    /**
     * Generates the Gmaps based link to the marker
     * @param title Marker's title
     * @param lat Marker's latitude
     * @param lon Marker's longitude
     * @return Url to the marker in Gmaps
     */
    private String generateGmapLink(String title, String lat, String lon) {
        // For example, "City Hall & Co" becomes "City+Hall+%26+Co"; a null title gives an empty query.
        String text = (title != null ? Uri.encode(title, " ,").replace(" ", "+") : "");
        return String.format(GMAPS_POI_URL, text, lat, lon);
    }

    LoaderManager.LoaderCallbacks<Cursor> mMarkerLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle params) {
            return new TabCursorLoader(getActivity(), OctopusActivity.MainTab.MAP, params);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null or empty cursor never sets flag 2, so markers are not drawn.
            if (data != null && data.moveToFirst()) {
                MapModuleFragment.this.mData = data;
                MapModuleFragment.this.mInitializationPoints[2] = true;
                checkInitialization();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    };

    GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // Opens a geo URI built as "geo:<lat>,<lng>?q=<title>" from the marker's position.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "?q=" + Uri.encode(marker.getTitle())));
            getActivity().startActivity(intent);
        }
    };

    @Override
    public void onDestroyView() {
        // The map was added to the activity's manager, so it leaves with this fragment; when the
        // activity ends it goes with it.
        if (isRemoving())
            getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Still held only if a cursor was loaded but never consumed by updateMapMarkers.
        if (this.mData != null && !this.mData.isClosed()) {
            this.mData.close();
        }
        this.mData = null;

        getLoaderManager().destroyLoader(MARKER_LOADER);
        
        ((OctopusActivity)getActivity()).hideShareButton();
        super.onDestroy();
    }

    @Override
    public void share() {
        String subject = getString(R.string.share_subject_map);
        // sharingContent stays empty until the markers have been processed.
        Utils.shareData(getActivity(), this.sharingContent, subject);
    }

}
