/*
 * Serves cover-flow image URLs from one column of a cursor, named by imageKey. The count is 0
 * while no cursor is held.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.content.Context;
import android.database.Cursor;

import com.syrovia.Sigue_En_LineaCom.model.DBManager;

public class CoverFlowCursorImageAdapter extends CoverFlowBaseImageAdapter {


    private Cursor data;
    private String imageKey;

    public CoverFlowCursorImageAdapter(Context context, Cursor cur,
                                       String imagekey, boolean cacheondisk) {
        this.imageKey = imagekey;
        this.data = cur;
        this.cacheOnDisk = cacheondisk;
    }

    /**
     * A null cursor closes and drops the held one; a different open cursor replaces it without
     * closing the old one; a closed or identical cursor is ignored. Listeners are notified in
     * every case.
     */
    public final synchronized void changeCursor(Cursor cur) {
        if (cur == null) {
            if (data != null) {
                data.close();
            }
            data = null;
        } else if (cur != data && !cur.isClosed()) {
            data = cur;
        }
        notifyDataSetChanged();

    }

    @Override
    public synchronized int getCount() {
        return data != null ? data.getCount() : 0;
    }

    /**
     * Moves the shared cursor and returns it, or null for an invalid position; a cursor must be
     * held.
     */
    public Cursor getCursor(int position) {
        return data.moveToPosition(position) ? data : null;
    }

    @Override
    protected String getImageUrl(int index) {
        // Null when there is no cursor, it is closed, or the position cannot be reached.
        return (data != null && !data.isClosed() && data.moveToPosition(index)) ?
                DBManager.getStringWithNull(data, imageKey) : null;
    }
}
