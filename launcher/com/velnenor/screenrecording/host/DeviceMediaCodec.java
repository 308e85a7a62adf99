package com.velnenor.screenrecording.host;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/** The device's codecs have names, as on a phone; Robolectric's MediaCodec leaves them null. */
@Implements(MediaCodec.class)
public class DeviceMediaCodec extends ShadowMediaCodec {
    private String mName;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        mName = nameIsType ? "host." + (encoder ? "encoder." : "decoder.") + name.replace('/', '.') : name;
    }

    @Implementation
    protected String getCanonicalName() {
        return mName;
    }
}
