package com.velneza.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.velneza.sdk.common.AdType;

/**
 * Class for serving MPU ads.
 */
public class MpuView extends BannerView {

    /**
     * Constructor for instantiation during runtime.
     * @param context Current {@link Context}
     */
    public MpuView(Context context) {
        // These views have no attributes and no placement name. In every constructor BannerView
        // receives AdType.MPU.
        super(context, null, AdType.MPU, null);
    }

    /**
     * CTor to be used if MpuView is added inside an XML layout.
     * @param context {@link Context} of the activity
     * @param attrs {@link AttributeSet} taken from an XML layout
     */
    public MpuView(Context context, AttributeSet attrs) {
        // The placement name is read from the XML attributes.
        super(context, attrs, AdType.MPU, placementNameFromAttributes(context, attrs));
    }

    /**
     * Constructor with placement name during runtime.
     * @param context current {@link Context}
     * @param placementName String name of placement
     */
    public MpuView(Context context, String placementName) {
        super(context, null, AdType.MPU, placementName);
    }

}
