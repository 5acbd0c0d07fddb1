/*
 * Holds the app's appearance and identity settings in one lazily created shared instance.
 * initConfigFromCursor fills it from the current row of an app-config cursor: two bitmaps, the
 * device and app ids, the navigation style, five colours and the name. Until then every getter
 * returns its field default, and isDataLoaded reports false. getNavigation adapts the stored
 * navigation style to whether the device is a tablet, and getAppUrl builds a URL from the app id.
 */
package com.syrovia.Sigue_En_LineaCom.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;

import java.util.Locale;

public class ConfigHelper {

    private int backgroundColor;
    private int mainColor;
    private int secondaryColor;
    private int headingColor;
    private int textColor;
    private Navigation navigation;
    private String deviceId;
    private String appId;
    private String applicationName;
    private boolean dataLoaded = false;
    private Bitmap backgroundImage;
    private Bitmap navigationImage;
    /**
     * Created on the first getInstance call; because createInstance is synchronized, concurrent
     * first calls still produce one instance.
     */
    private static ConfigHelper INSTANCE = null;

    private ConfigHelper() {
    }

    private static synchronized void createInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ConfigHelper();
        }
    }

    /**
     * Every call goes through the synchronized createInstance, so each call takes the class lock.
     */
    public static ConfigHelper getInstance() {
        createInstance();
        return INSTANCE;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getMainColor() {
        return mainColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getHeadingColor() {
        return headingColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppId() {
        return appId;
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundImage;
    }

    public Bitmap getNavigationBitmap() {
        return navigationImage;
    }
    
    /**
     * The %s in APP_URL is replaced by appId; before config is loaded, appId is null and
     * String.format writes "null".
     */
    public String getAppUrl() {
        return String.format(APP_URL, appId);
    }

    /**
     * Both bitmap setters store whatever Utils.getBitmapFromUrl returns, called on the thread that
     * runs initConfigFromCursor.
     */
    private void setNavigationBitmap(String imageUrl) {
        navigationImage = Utils.getBitmapFromUrl(imageUrl);
    }

    private void setBackgroundBitmap(String imageUrl) {
        backgroundImage = Utils.getBitmapFromUrl(imageUrl);
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Tablets always get NAV_LATERAL. On other devices, NAV_TOP becomes NAV_BOTTOM, smartphone and
     * both-family styles are kept, and tablet-only styles fall back to NAV_BOTTOM. For example, a
     * phone configured with NAV_MADONNA gets NAV_BOTTOM, and one with NAV_MENU keeps it.
     */
    public Navigation getNavigation() {
        Navigation n;
        
        if (OctopusApplication.isTablet()) {
            n = Navigation.NAV_LATERAL;
        } else if (navigation == Navigation.NAV_TOP) {
            n = Navigation.NAV_BOTTOM;
        } else {
            switch (navigation.family) {
            case SMARTPHONE:
                if (OctopusApplication.isTablet()) {
                    n = Navigation.NAV_LATERAL;
                } else {
                    n = navigation;
                }
                break;
            case TABLET:
                if (OctopusApplication.isTablet()) {
                    n = navigation;
                } else {
                    n = Navigation.NAV_BOTTOM;
                }
                break;
            default:
                n = navigation;
            }
        }
        
        return n;
    }

    public enum Navigation {
        NAV_TOP(Family.SMARTPHONE),
        NAV_BOTTOM(Family.SMARTPHONE),
        NAV_MENU(Family.SMARTPHONE),
        NAV_LATERAL(Family.BOTH),
        NAV_BHOP(Family.TABLET),
        NAV_MADONNA(Family.TABLET);

        /**
         * Which devices the style suits; getNavigation reads it for non-tablet devices.
         */
        public Family family;

        Navigation(Family family) {
            this.family = family;
        }

        /**
         * Matches without regard to case by upper-casing with Locale.ENGLISH, so "nav_menu" gives
         * NAV_MENU whatever the device locale; null or unknown names give NAV_BOTTOM.
         */
        public static Navigation byName(String name) {
            Navigation n;
            for (int i = 0; i < Navigation.values().length; i++) {
                n = Navigation.values()[i];
                if (name != null && n.name().equals(name.toUpperCase(Locale.ENGLISH))) {
                    return n;
                }
            }

            return NAV_BOTTOM;
        }

        public enum Family {
            TABLET, SMARTPHONE, BOTH
        }
    }

    /**
     * Reads the cursor's current row, so the caller must have moved the cursor onto a row first.
     * The two bitmap fetches run first and synchronously, and dataLoaded is set last, after every
     * field has been assigned.
     */
    public static void initConfigFromCursor(Cursor c) {
        ConfigHelper config = ConfigHelper.getInstance();

        config.setNavigationBitmap(DBManager.getStringWithNull(c, Tables.AppConfig.NAVIGATION_IMAGE));
        config.setBackgroundBitmap(DBManager.getStringWithNull(c, Tables.AppConfig.BACKGROUND_IMAGE));

        config.deviceId = OctopusApplication.getUniqueDeviceId();
        config.appId = DBManager.getStringWithNull(c, Tables.AppConfig.ID);
        // A missing navigation value becomes NAV_BOTTOM through byName.
        config.navigation = Navigation.byName(DBManager.getStringWithNull(c, Tables.AppConfig.NAVIGATION));

        // Each missing, empty or unparsable colour becomes white.
        config.backgroundColor = parseColor(DBManager.getStringWithNull(c, Tables.AppConfig.COLOR_BG));
        config.headingColor = parseColor(DBManager.getStringWithNull(c, Tables.AppConfig.COLOR_HEADING));
        config.secondaryColor = parseColor(DBManager.getStringWithNull(c, Tables.AppConfig.COLOR_SECONDARY));
        config.mainColor = parseColor(DBManager.getStringWithNull(c, Tables.AppConfig.COLOR_MAIN));
        config.textColor = parseColor(DBManager.getStringWithNull(c, Tables.AppConfig.COLOR_TEXT));

        config.applicationName = DBManager.getStringWithNull(c, Tables.AppConfig.NAME);

        config.dataLoaded = true;
    }

    /**
     * Parses a {@link Color} in string format (#FF0000, #CC2)
     * 
     * @return the parsed color, or white if the string is not a valid color
     */
    private static int parseColor(String color) {
        if (color == null || color.isEmpty()) {
            return Color.WHITE;
        }
        int length = color.length();
        String newColor = new String(color);
        // Short forms with a leading '#' have each digit doubled: "#CC2" becomes "#CCCC22", and
        // "#ABCD" becomes "#AABBCCDD", read as alpha then RGB. Strings of seven or more
        // characters, or without '#', go to Color.parseColor unchanged.
        if (newColor.startsWith("#") && length < 7) {
            newColor = "#";
            for (int i = 1; i < length; i++) {
                newColor += color.substring(i, i + 1) + color.substring(i, i + 1);
            }
        }

        int col = Color.WHITE;
        // Color.parseColor throws IllegalArgumentException for strings it cannot read, and the
        // empty catch leaves col at white.
        try {
            col = Color.parseColor(newColor);
        } catch (IllegalArgumentException e) {

        }

        return col;
    }
    
    private static final String APP_URL = "https://app.example/d/%s";
}
