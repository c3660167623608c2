package top.teltavel.allincore.server.ve;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.api.server.ve.facade.DamageEvent;

/** 受击事件快照（不可变）。 */
@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
final class VeDamageEvent implements DamageEvent {

    /** 伤害值。 */
    private final int amount;

    /** 结算后剩余 HP。 */
    private final int remainingHp;

    /** 来源 UUID（可 null）。 */
    @Nullable private final UUID sourceId;
}
