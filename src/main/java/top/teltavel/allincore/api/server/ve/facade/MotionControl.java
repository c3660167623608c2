package top.teltavel.allincore.api.server.ve.facade;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * 虚拟实体运动控制句柄。
 *
 * <p>通过它控制实体的速度、朝向与移动策略。
 *
 * <p>副作用：修改对应实体的运动/朝向状态。
 */
public interface MotionControl {

    /**
     * 设置速度向量。
     *
     * <p>副作用：修改目标实体的速度向量。
     *
     * @param vx X 轴速度
     * @param vy Y 轴速度
     * @param vz Z 轴速度
     */
    void setVelocity(double vx, double vy, double vz);

    /**
     * 移动到目标坐标。
     *
     * <p>副作用：修改目标实体的运动状态与目标点。
     *
     * @param x     目标 X
     * @param y     目标 Y
     * @param z     目标 Z
     * @param speed 移动速度
     */
    void moveTo(double x, double y, double z, double speed);

    /**
     * 设置朝向目标坐标。
     *
     * <p>副作用：修改目标实体的朝向（yaw/pitch）。
     *
     * @param x 目标 X
     * @param y 目标 Y
     * @param z 目标 Z
     */
    void lookAt(double x, double y, double z);

    /**
     * 替换运动策略实例。
     *
     * <p>副作用：替换目标实体的运动策略实例。
     *
     * @param type    策略类型
     * @param options 策略初始 options
     */
    void setStrategy(@NotNull String type, @NotNull Map<String, Object> options);

    /**
     * 停止运动。
     *
     * <p>副作用：停止目标实体的运动。
     */
    void stop();
}
