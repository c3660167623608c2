package top.teltavel.allincore.api.server.ve.facade;

import org.jetbrains.annotations.NotNull;

/**
 * 每 tick 的位移窗口。
 *
 * <p>提供当前位置（x,y,z）与当前速度（vx,vy,vz），以及写回新位置/新速度的入口。
 */
public interface MotionContext {

    /**
     * 当前位置 [x, y, z]。
     *
     * @return 位置
     */
    double @NotNull [] position();

    /**
     * 当前速度 [vx, vy, vz]。
     *
     * @return 速度
     */
    double @NotNull [] velocity();

    /**
     * 写回新位置 [x, y, z]。
     *
     * @param x x 坐标
     * @param y y 坐标
     * @param z z 坐标
     */
    void setPosition(double x, double y, double z);

    /**
     * 写回新速度 [vx, vy, vz]。
     *
     * @param vx x 分量
     * @param vy y 分量
     * @param vz z 分量
     */
    void setVelocity(double vx, double vy, double vz);
}
