package top.teltavel.allincore.server.ve;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.api.server.ve.facade.HitEvent;

/** 命中事件快照（不可变）。 */
@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
final class VeHitEvent implements HitEvent {

    /** 命中的 VE id；命中真实实体时为 null。 */
    @Nullable private final UUID targetId;

    /** 命中的真实实体 UUID；命中 VE 时为 null。 */
    @Nullable private final UUID targetEntityUuid;

    /** 命中点 [x, y, z]。 */
    private final double[] hitPoint;

    /** 目标是否为 VE。 */
    private final boolean isVirtualEntity;
}
