package top.teltavel.allincore.api.server.ve.facade;

import org.jetbrains.annotations.NotNull;

/**
 * 虚拟实体动画控制句柄。
 *
 * <p>通过它播放一次性 montage 或设置/停止持久状态动画。
 *
 * <p>副作用：修改对应实体的动画状态。
 */
public interface AnimationControl {

    /**
     * 播放一次性 montage 动画。
     *
     * <p>副作用：为目标实体启动一段一次性动画片段。
     *
     * @param name  动画名
     * @param speed 播放速度倍率
     * @param blend 淡入淡出过渡时间
     */
    void playMontage(@NotNull String name, float speed, float blend);

    /**
     * 设置持久状态动画。
     *
     * <p>副作用：为目标实体设置持久状态动画。
     *
     * @param layer     持久层名。
     * @param animation 动画名。
     * @param loop      是否循环播放。
     * @param speed     播放速度倍率。
     * @param blend     状态融合/过渡权重系数。
     */
    void setPersistent(@NotNull String layer, @NotNull String animation, boolean loop, float speed, float blend);

    /**
     * 停止持久状态动画（可带过渡）。
     *
     * <p>副作用：停止目标实体上的持久状态动画。
     *
     * @param layer    持久层名。
     * @param blendOut 淡出混合参数。
     */
    void stopPersistent(@NotNull String layer, float blendOut);
}
