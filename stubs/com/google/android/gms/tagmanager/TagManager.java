// Stand-in for the tag service: a plain stand-in written for this project. It has no network, so
// loading a container always loads the bundled raw one (see Container for its format).
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TagManager {
    private static TagManager sInstance = null;

    private final Context mContext;
    private final DataLayer mDataLayer = new DataLayer();

    private TagManager(Context context) {
        mContext = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The stand-in logs nothing, so there is nothing to switch.
     */
    public void setVerboseLoggingEnabled(boolean enable) {
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId,
            int defaultContainerResourceId) {
        Container container = null;
        // Reads and parses the resource on the calling thread before returning, whereas the real
        // call loads in the background and its PendingResult completes later.
        try (InputStream in = mContext.getResources().openRawResource(defaultContainerResourceId)) {
            container = new Container(
                    new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException | Resources.NotFoundException e) {
            // The holder reports the failure through its status.
        }
        final Container loaded = container;
        final Status status = new Status(loaded != null ? 0 : 8);
        return new PendingResult<ContainerHolder>(new ContainerHolder() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public Container getContainer() {
                return loaded;
            }
        });
    }
}
