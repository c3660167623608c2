package top.teltavel.allincore.platform.server.api;

import org.jetbrains.annotations.NotNull;

/**
 * 平台无关的在线玩家视图：在 {@link ServerEntity} 之上给出脚下坐标、眼睛坐标与视线方向。
 *
 * <p>宿主实现它。
 */
public interface ServerPlayer extends ServerEntity {

    /** 脚下坐标 [x, y, z]。 */
    double @NotNull [] position();

    /** 眼睛坐标 [x, y, z]。 */
    double @NotNull [] eyePosition();

    /** 视线方向单位向量 [x, y, z]。 */
    double @NotNull [] lookDirection();
}
