// Stand-in for Mojang's blaze3d: one shader uniform. Plain here: it keeps the last floats set.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final float[] values = new float[3];

    /** set (three floats) */
    public void m_5889_(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }
}
