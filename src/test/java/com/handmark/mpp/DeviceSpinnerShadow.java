package com.handmark.mpp;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * The host's spinner selection, as on a device: Robolectric's own shadow reports a new selection
 * at once, before layout, with no selected view; on a device the gallery reports it after its
 * layout, with the view. Configured in robolectric.properties.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinnerShadow extends ShadowAdapterView {
}
