// Stand-in for Mojang's math library: a rotation axis giving JOML quaternions. Real rotations.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** positive x */
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    /** positive y */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** positive z */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** Internal: rotation by the angle in radians about this axis. */
    Quaternionf rotation(float radians);

    /** Rotation by the angle in degrees about this axis. */
    default Quaternionf m_252977_(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
