// Stand-in for Mojang's blaze3d: a stack of model transforms (position matrix and normal matrix). A real matrix stack on JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** translate */
    public void m_252880_(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    /** translate */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    /** scale; the normal matrix takes the inverse scale. */
    public void m_85841_(float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) p.normal.scale(-1f);
        } else if (x != 0 && y != 0 && z != 0) {
            // Not normalised by the cube root as in the game; a zero factor leaves the normals
            // unchanged.
            p.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    /** mulPose: rotates by the quaternion. */
    public void m_252781_(Quaternionf rotation) {
        Pose p = stack.getLast();
        p.pose.rotate(rotation);
        p.normal.rotate(rotation);
    }

    /** mulPoseMatrix: multiplies the top by the matrix. */
    public void m_252931_(Matrix4f matrix) {
        Pose p = stack.getLast();
        p.pose.mul(matrix);
        Matrix3f n = new Matrix3f().set(matrix);
        if (Math.abs(n.determinant()) > 1e-12f) p.normal.mul(n.normal());
    }

    /** pushPose: a copy of the top goes on the stack. */
    public void m_85836_() {
        Pose p = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    /** popPose */
    public void m_85849_() {
        // The game does not check this.
        if (stack.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        stack.removeLast();
    }

    /** last: the top entry. */
    public Pose m_85850_() {
        return stack.getLast();
    }

    /** setIdentity of the top entry. */
    public void m_166856_() {
        Pose p = stack.getLast();
        p.pose.identity();
        p.normal.identity();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose: the position matrix. */
        public Matrix4f m_252922_() {
            return pose;
        }

        /** The normal matrix. */
        public Matrix3f normal() {
            return normal;
        }
    }
}
