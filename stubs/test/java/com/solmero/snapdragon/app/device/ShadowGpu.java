package com.solmero.snapdragon.app.device;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stands in for the device's GPU under Robolectric, which has no OpenGL driver: {@code GLES20.glGetString}
 * answers the GL vendor and renderer this shadow is set to (a Qualcomm Adreno GPU until set otherwise).
 * Use it with {@code @Config(shadows = ShadowGpu.class)}; the rest of GLES20 stays as Robolectric shadows it.
 */
@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {
    public static final String QUALCOMM = "Qualcomm";
    public static final String ADRENO = "Adreno (TM) 330";

    private static String vendor = QUALCOMM;
    private static String renderer = ADRENO;

    public static void setGpu(String glVendor, String glRenderer) {
        vendor = glVendor;
        renderer = glRenderer;
    }

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VENDOR:
                return vendor;
            case GLES20.GL_RENDERER:
                return renderer;
            default:
                return null;
        }
    }
}
