/*
 * Describes how a projectile is launched, as an immutable value. ofSpeed sets the speed and fills
 * the other seven fields with defaults. Each named modifier returns a new ThrowOptions that
 * differs from the current one in just that field. Every instance passes through the private
 * constructor, which rejects a non-positive speed with IllegalArgumentException.
 */
package top.teltavel.allincore.api.server.ve.facade;

import org.jetbrains.annotations.NotNull;

/**
 * 抛出物初速参数。
 *
 * <p>速度单位为方块/秒，重力为方块/秒²，距离为方块，生命周期为 tick。每个设置方法返回新副本。
 *
 * <p>副作用：纯值对象，无副作用。
 */
public final class ThrowOptions {

    private final double speed;
    private final double gravity;
    private final double spreadDeg;
    private final int lifetimeTicks;
    private final double maxRange;
    private final int damage;
    private final int targetHp;
    private final boolean dieOnHit;

    /**
     * Only speed is checked; gravity, spread, lifetime, range, damage, target HP and the
     * die-on-hit flag are kept as passed. Modifiers reuse the current, already accepted speed, so
     * the check can only fail through ofSpeed.
     */
    private ThrowOptions(double speed, double gravity, double spreadDeg,
                         int lifetimeTicks, double maxRange, int damage,
                         int targetHp, boolean dieOnHit) {
        if (speed <= 0) {
            throw new IllegalArgumentException("speed 必须为正: " + speed);
        }
        this.speed = speed;
        this.gravity = gravity;
        this.spreadDeg = spreadDeg;
        this.lifetimeTicks = lifetimeTicks;
        this.maxRange = maxRange;
        this.damage = damage;
        this.targetHp = targetHp;
        this.dieOnHit = dieOnHit;
    }

    /**
     * 快捷构造：固定 speed，其余用默认值（gravity=0 / spread=0 / lifetime=200 tick / maxRange=0 /
     * damage=1 / targetHp=0 / dieOnHit=true）。
     */
    public static @NotNull ThrowOptions ofSpeed(double speed) {
        // For example, ofSpeed(20).gravity(9.8).lifetime(100) creates three objects. The last has
        // speed 20, gravity 9.8, a lifetime of 100 ticks and the remaining ofSpeed defaults, while
        // the first two stay unchanged.
        return new ThrowOptions(speed, 0.0, 0.0, 200, 0.0, 1, 0, true);
    }

    /** 设置重力加速度。 */
    public @NotNull ThrowOptions gravity(double gravity) {
        // This modifier, like the others, copies all eight fields by position, so adding a field
        // means updating every constructor call in this class.
        return new ThrowOptions(speed, gravity, spreadDeg, lifetimeTicks, maxRange, damage, targetHp, dieOnHit);
    }

    /** 设置扇形散度（度）。 */
    public @NotNull ThrowOptions spreadDeg(double deg) {
        return new ThrowOptions(speed, gravity, deg, lifetimeTicks, maxRange, damage, targetHp, dieOnHit);
    }

    /** 设置生命周期（tick）。 */
    public @NotNull ThrowOptions lifetime(int ticks) {
        return new ThrowOptions(speed, gravity, spreadDeg, ticks, maxRange, damage, targetHp, dieOnHit);
    }

    /** 设置最大飞行距离（方块）。 */
    public @NotNull ThrowOptions maxRange(double range) {
        return new ThrowOptions(speed, gravity, spreadDeg, lifetimeTicks, range, damage, targetHp, dieOnHit);
    }

    /** 设置命中伤害值。 */
    public @NotNull ThrowOptions damage(int dmg) {
        return new ThrowOptions(speed, gravity, spreadDeg, lifetimeTicks, maxRange, dmg, targetHp, dieOnHit);
    }

    /**
     * 设置抛出物自身的 HP。
     *
     * @param hp 抛出物初始 HP
     * @return 副本构造
     */
    public @NotNull ThrowOptions targetHp(int hp) {
        return new ThrowOptions(speed, gravity, spreadDeg, lifetimeTicks, maxRange, damage, hp, dieOnHit);
    }

    /**
     * 设置「受击致死」开关（对称 {@link #targetHp(int)}）。
     *
     * @param dieOnHit 开关值
     * @return 副本构造
     */
    public @NotNull ThrowOptions dieOnHit(boolean dieOnHit) {
        // The parameter shadows the field, so the value passed in, not the current flag, goes into
        // the copy.
        return new ThrowOptions(speed, gravity, spreadDeg, lifetimeTicks, maxRange, damage, targetHp, dieOnHit);
    }

    public double speed() {
        return speed;
    }

    public double gravity() {
        return gravity;
    }

    public double spreadDeg() {
        return spreadDeg;
    }

    public int lifetimeTicks() {
        return lifetimeTicks;
    }

    public double maxRange() {
        return maxRange;
    }

    public int damage() {
        return damage;
    }

    /** 抛出物 HP。 */
    public int targetHp() {
        return targetHp;
    }

    /** 「受击致死」开关。 */
    public boolean dieOnHit() {
        return dieOnHit;
    }
}
