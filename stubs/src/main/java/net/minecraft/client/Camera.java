// Stand-in for Minecraft 1.20.1: the view point a frame is drawn from. Here its position.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;

    public Camera() {
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** Moves the camera (set by the client before a frame). */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
