package top.teltavel.allincore.server.ve;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.api.server.ve.facade.ProximityEvent;

/** 邻近触发事件快照（不可变）。 */
@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
final class VeProximityEvent implements ProximityEvent {

    /** 玩家坐标 [x, y, z]。 */
    private final double[] observerPosition;

    /** 玩家到 VE 的距离。 */
    private final double distance;

    /** 玩家 UUID。 */
    @Nullable private final UUID playerUuid;
}
