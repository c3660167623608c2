package top.teltavel.allincore.server.ve;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.NotNull;

import top.teltavel.allincore.api.server.ve.facade.ClickEvent;
import top.teltavel.allincore.api.server.ve.facade.InteractType;

/** 点击事件快照（不可变）。 */
@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
final class VeClickEvent implements ClickEvent {

    /** 点击玩家 UUID。 */
    @NotNull private final UUID playerUuid;

    /** 交互类型。 */
    @NotNull private final InteractType type;

    /** 命中点 X。 */
    private final double hitX;

    /** 命中点 Y。 */
    private final double hitY;

    /** 命中点 Z。 */
    private final double hitZ;
}
