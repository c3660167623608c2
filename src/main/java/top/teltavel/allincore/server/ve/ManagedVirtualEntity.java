/*
 * Simulates one virtual entity per server tick and mirrors its pose to the host's model through
 * the manager's platform. tick first enforces lifetime and copies the position of an attached
 * entity or possessing player. It then runs exactly one of the pickup rise, projectile flight, or
 * plain movement with a hit check, then pushes players, fires proximity, tick and model-sync
 * steps. Hit, damage, proximity and tick callbacks may despawn the entity mid-tick, so alive is
 * rechecked after each stage. despawn unregisters from the manager, removes the model and notifies
 * listeners, once.
 */
package top.teltavel.allincore.server.ve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.api.server.ve.facade.AnimationControl;
import top.teltavel.allincore.api.server.ve.facade.ClickEvent;
import top.teltavel.allincore.api.server.ve.facade.ColliderControl;
import top.teltavel.allincore.api.server.ve.facade.ColliderMode;
import top.teltavel.allincore.api.server.ve.facade.DamageEvent;
import top.teltavel.allincore.api.server.ve.facade.HitEvent;
import top.teltavel.allincore.api.server.ve.facade.MotionControl;
import top.teltavel.allincore.api.server.ve.facade.ProximityEvent;
import top.teltavel.allincore.api.server.ve.facade.RealEntityRef;
import top.teltavel.allincore.api.server.ve.facade.ThrowOptions;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityHandle;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntitySpec;
import top.teltavel.allincore.platform.server.api.ServerEntity;
import top.teltavel.allincore.platform.server.api.ServerPlayer;

/**
 * 一个托管的虚拟实体：句柄、运动控制与碰撞体控制合一。
 *
 * <p>单位：坐标为方块，速度为方块/tick；yaw 0 朝 +Z、yaw 90 朝 -X，pitch 为负时向上看。
 * 状态只在服务器主线程上由 {@link VirtualEntityManager#tick()} 推进。
 */
final class ManagedVirtualEntity implements VirtualEntityHandle, MotionControl, ColliderControl {

    /**
     * Reason strings passed through despawn(String) to every onDespawn callback.
     */
    static final String REASON_DESPAWN = "despawn";
    static final String REASON_LIFETIME = "lifetime";
    static final String REASON_DISABLE = "disable";
    static final String REASON_KILLED = "killed";
    static final String REASON_HIT = "hit";
    static final String REASON_RANGE = "range";
    static final String REASON_TERRAIN = "terrain";
    static final String REASON_PICKUP = "pickup";

    /** 真实实体按 0.6 宽的竖直柱体（脚到眼）参与命中。 */
    private static final double ENTITY_HALF_WIDTH = 0.3;
    /** 抛出物单步最大位移，快速抛出物不会在两 tick 之间穿过目标。 */
    private static final double MAX_STEP = 0.5;
    /** 抛出物碰撞盒半轴。 */
    private static final double PROJECTILE_HALF = 0.25;
    /** 拾取序列：每 tick 上升高度与持续 tick 数。 */
    private static final double PICKUP_RISE = 0.1;
    /**
     * Together with PICKUP_RISE this gives a total lift of 20 × 0.1 = 2 blocks before the pickup
     * despawn.
     */
    private static final int PICKUP_TICKS = 20;
    /** 阻挡玩家时每 tick 的推出强度。 */
    private static final double PUSH_STRENGTH = 0.5;

    /**
     * Supplies the platform, the live VE list, realNearby and VE-to-VE damage routing; despawn
     * reports back to it through forget.
     */
    private final VirtualEntityManager manager;
    private final UUID id;
    private final String worldKey;
    private final Set<String> tags;
    /**
     * Not final because launch replaces it. A value of 0 or less disables the lifetime check in
     * tick.
     */
    private int lifetimeTicks;
    private final float scale;
    private final AnimationControl animation;
    private boolean alive = true;
    /**
     * Counts from construction and is never reset, so a lifetime set later by launch still counts
     * from spawn.
     */
    private int age;
    private double x, y, z;
    private float yaw, pitch, roll;
    private double vx, vy, vz;
    /**
     * Never hit by this entity's box, skipped by nearby queries unless includeOwner is set, and
     * passed as the damage source.
     */
    @Nullable private UUID owner;

    /** moveTo 的目标点与速率；null = 无目标。 */
    private double @Nullable [] moveTarget;
    /**
     * Blocks per tick. When at most this far from the target, move() snaps to it.
     */
    private double moveSpeed;

    /** 附着的真实实体与骨骼名（骨骼名留给模型引擎）。 */
    @Nullable private UUID attachedTo;
    @Nullable private String attachBone;
    /**
     * The player object itself is kept and re-read every tick; release() sets it back to null.
     */
    @Nullable private ServerPlayer possessor;

    /**
     * Default collider: a 1 × 1 × 1 cube with no offset from the anchor. launch and setBox replace
     * both arrays.
     */
    private double[] boxOffset = {0, 0, 0};
    private double[] boxHalf = {0.5, 0.5, 0.5};
    /**
     * Null until set, which makes hits() and damageable() both false.
     */
    @Nullable private ColliderMode mode;
    private boolean dieOnHit;
    /**
     * Starts at 0 and is never clamped by setHp. With hp still 0, the first takeDamage on a
     * damageable entity reaches zero at once and despawns with killed.
     */
    private int hp;
    private int damage;
    private boolean grounded;
    /**
     * Used only by moveGrounded; projectiles use projectileGravity instead.
     */
    private double gravity = 0.08;
    private double stepHeight = 0.6;
    private boolean blocksPlayers;
    /** 当前位于命中盒内的目标（真实实体 UUID 或 VE id），用于“进入时命中一次”。 */
    private Set<UUID> inside = new HashSet<>();

    /** 抛出物：重力（方块/tick²）、最大飞行距离与已飞距离。 */
    private boolean projectile;
    private double projectileGravity;
    /**
     * A value of 0 or less means fly() never despawns for range.
     */
    private double maxRange;
    private double travelled;

    /** 拾取序列已进行的 tick 数；-1 = 未开始。 */
    private int pickupTicks = -1;

    private final List<Proximity> proximities = new ArrayList<>();

    /**
     * All callback lists are iterated over copies, so a callback may register further callbacks
     * without disturbing the dispatch in progress.
     */
    private final List<Consumer<String>> despawnCallbacks = new ArrayList<>();
    private final List<Consumer<HitEvent>> hitCallbacks = new ArrayList<>();
    private final List<Consumer<Float>> tickCallbacks = new ArrayList<>();
    private final List<Consumer<DamageEvent>> damageCallbacks = new ArrayList<>();
    private final List<Consumer<ClickEvent>> clickCallbacks = new ArrayList<>();

    ManagedVirtualEntity(@NotNull VirtualEntityManager manager, @NotNull UUID id, @NotNull VirtualEntitySpec spec,
                         boolean ragdoll) {
        this.manager = manager;
        this.id = id;
        this.worldKey = spec.worldKey();
        // Copied into a LinkedHashSet, which drops duplicates and keeps the spec's order.
        this.tags = new LinkedHashSet<>(spec.tags());
        this.lifetimeTicks = spec.lifetimeTicks();
        this.scale = spec.scale();
        this.owner = spec.ownerUuid();
        this.x = spec.x();
        this.y = spec.y();
        this.z = spec.z();
        this.yaw = spec.yaw();
        this.pitch = spec.pitch();
        this.roll = spec.roll();
        // The model is created during construction, so moveModel and removeModel always refer to a
        // model that showModel produced.
        this.animation = manager.platform().showModel(id, worldKey, spec.modelId(), scale, ragdoll);
        VirtualEntitySpec.PersistentAnimSpec anim = spec.initialPersistentAnim();
        if (anim != null) {
            animation.setPersistent(anim.layer(), anim.animId(), anim.loop(), anim.speed(), anim.blendIn());
        }
        // Pushes the spawn pose at once instead of waiting for the first tick.
        syncModel();
    }

    // ---------------------------------------------------------------------------
    //  tick
    // ---------------------------------------------------------------------------

    void tick() {
        // Age is incremented before the check, so a lifetime of 20 despawns on the 20th tick.
        age++;
        if (lifetimeTicks > 0 && age >= lifetimeTicks) {
            despawn(REASON_LIFETIME);
            return;
        }
        // Attachment and possession set the position before movement runs.
        follow();
        // Pickup takes precedence over projectile flight. Projectiles check hits inside fly per
        // sub-step and ignore grounded movement.
        if (pickupTicks >= 0) {
            pickupStep();
        } else if (projectile) {
            fly();
        } else {
            move();
            checkHits();
        }
        // A hit with dieOnHit, terrain or range may already have despawned the entity, and
        // pushPlayers must not act for a removed entity.
        if (!alive) {
            return;
        }
        pushPlayers();
        proximity();
        if (!alive) {
            return;
        }
        // Each tick callback receives the constant 1.0f.
        for (Consumer<Float> cb : new ArrayList<>(tickCallbacks)) {
            cb.accept(1.0f);
        }
        // A tick callback may have despawned the entity; its model has then been removed, so no
        // move is sent.
        if (alive) {
            syncModel();
        }
    }

    private void follow() {
        if (attachedTo != null) {
            // Looked up by UUID each tick. If the entity is gone, the position stays where it was
            // and the attachment is kept.
            RealEntityRef target = manager.platform().entity(attachedTo);
            if (target != null) {
                double[] p = target.position();
                x = p[0];
                y = p[1];
                z = p[2];
            }
        }
        // Runs after the attachment, so a possessor wins when both are set. The VE also turns to
        // the player's look direction.
        if (possessor != null) {
            double[] p = possessor.position();
            x = p[0];
            y = p[1];
            z = p[2];
            double[] look = possessor.lookDirection();
            face(look[0], look[1], look[2]);
        }
    }

    private void move() {
        // While a target is set, velocity is recomputed each tick toward it. Example: from (0,0,0)
        // to (3,4,0) at speed 1 gives v = (0.6, 0.8, 0); after four ticks dist is 1 ≤ 1, so the
        // fifth tick snaps and calls stop().
        if (moveTarget != null) {
            double dx = moveTarget[0] - x, dy = moveTarget[1] - y, dz = moveTarget[2] - z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            face(dx, dy, dz);
            if (dist <= moveSpeed) {
                x = moveTarget[0];
                y = moveTarget[1];
                z = moveTarget[2];
                stop();
                return;
            }
            vx = dx / dist * moveSpeed;
            vy = dy / dist * moveSpeed;
            vz = dz / dist * moveSpeed;
        }
        if (grounded) {
            moveGrounded();
            return;
        }
        // Non-grounded motion applies velocity unchanged, with no terrain test and no gravity.
        x += vx;
        y += vy;
        z += vz;
    }

    /** 贴地运动：受重力下落、落在实心方块顶上；水平遇实心方块时在台阶高度内越上，否则取消水平位移。 */
    private void moveGrounded() {
        vy -= gravity;
        // Horizontal probe at foot height. Standing at y 64.0, a solid block ahead gives top = 65,
        // a rise of 1 > 0.6, so the step is refused; from y 64.5 the rise is 0.5 and the VE steps
        // onto it if the block at y 65 is free.
        double nx = x + vx, nz = z + vz;
        if (!solid(nx, y, nz)) {
            x = nx;
            z = nz;
        } else {
            double top = Math.floor(y) + 1;
            if (top - y <= stepHeight && !solid(nx, top, nz)) {
                x = nx;
                y = top;
                z = nz;
            }
        }
        double ny = y + vy;
        // Only falling motion is tested. Example: y 65.02 with vy −0.08 gives ny 64.94; if block
        // 64 is solid, y becomes floor(64.94) + 1 = 65 and vy resets to 0. Upward motion is never
        // stopped by a block.
        if (vy < 0 && solid(x, ny, z)) {
            y = Math.floor(ny) + 1;
            vy = 0;
        } else {
            y = ny;
        }
    }

    /** 抛出物飞行：按不超过 {@link #MAX_STEP} 的小步前进，每步检测命中、地形与射程。 */
    private void fly() {
        // Gravity is applied before the step count, so len includes this tick's drop. Example: len
        // 1.2 gives ceil(1.2 / 0.5) = 3 sub-steps of 0.4 blocks, each followed by a hit, terrain
        // and range check.
        vy -= projectileGravity;
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        int steps = Math.max(1, (int) Math.ceil(len / MAX_STEP));
        for (int i = 0; i < steps && alive; i++) {
            x += vx / steps;
            y += vy / steps;
            z += vz / steps;
            // Accumulates path length, not straight-line distance from the launch point.
            travelled += len / steps;
            checkHits();
            if (!alive) {
                return;
            }
            // Terrain is tested at the anchor point only, not over the 0.25 box.
            if (solid(x, y, z)) {
                despawn(REASON_TERRAIN);
            } else if (maxRange > 0 && travelled >= maxRange) {
                despawn(REASON_RANGE);
            }
        }
        // Aligns the model with the current velocity, so the flight arc shows as changing pitch.
        face(vx, vy, vz);
    }

    private void pickupStep() {
        // Pitch is reasserted every tick, overriding anything that turned the entity since
        // beginPickupSequence.
        pitch = 90f;
        y += PICKUP_RISE;
        // Pre-increment: starting from 0, the 20th call reaches PICKUP_TICKS and despawns.
        if (++pickupTicks >= PICKUP_TICKS) {
            despawn(REASON_PICKUP);
        }
    }

    private boolean solid(double px, double py, double pz) {
        // Math.floor maps coordinates to block indices correctly for negatives: −0.5 gives block
        // −1, whereas a plain int cast would give 0.
        return manager.platform().block(worldKey, (int) Math.floor(px), (int) Math.floor(py),
                (int) Math.floor(pz)).solid();
    }

    // ---------------------------------------------------------------------------
    //  碰撞
    // ---------------------------------------------------------------------------

    private boolean hits() {
        return mode == ColliderMode.ACTIVE_HIT || mode == ColliderMode.BOTH;
    }

    private boolean damageable() {
        return mode == ColliderMode.DAMAGEABLE || mode == ColliderMode.BOTH;
    }

    /** 盒心世界坐标：锚点 + 随 yaw 旋转的局部偏移。 */
    private double @NotNull [] boxCenter() {
        // Only the horizontal offset turns with yaw; the vertical offset is added unrotated, and
        // pitch and roll never tilt the box.
        double[] o = toWorld(boxOffset[0], boxOffset[2]);
        return new double[]{x + o[0], y + boxOffset[1], z + o[1]};
    }

    /** 局部 (x, z) 转世界方向：局部 +Z 为朝向（yaw 0 朝 +Z、yaw 90 朝 -X）。 */
    private double @NotNull [] toWorld(double lx, double lz) {
        // Standard 2D rotation by yaw. With yaw 90, local forward (0, 1) becomes (−1, 0), that is
        // −X, matching face().
        double r = Math.toRadians(yaw), cos = Math.cos(r), sin = Math.sin(r);
        return new double[]{lx * cos - lz * sin, lx * sin + lz * cos};
    }

    /** 世界方向 (dx, dz) 转局部。 */
    private double @NotNull [] toLocal(double dx, double dz) {
        double r = Math.toRadians(yaw), cos = Math.cos(r), sin = Math.sin(r);
        // Inverse of toWorld: a rotation by −yaw, so toLocal(toWorld(v)) returns v.
        return new double[]{dx * cos + dz * sin, -dx * sin + dz * cos};
    }

    /** 点 p 距盒心 c 的偏移是否落在按 (gx, gy, gz) 放大后的盒内。 */
    private boolean inBox(double @NotNull [] c, double px, double py, double pz, double gx, double gy, double gz) {
        // The margins widen each half-extent, so a target with its own size is tested by its
        // centre against an enlarged box. Another VE's box is thereby treated as aligned with this
        // box's axes.
        double[] l = toLocal(px - c[0], pz - c[2]);
        return Math.abs(l[0]) <= boxHalf[0] + gx && Math.abs(py - c[1]) <= boxHalf[1] + gy
                && Math.abs(l[1]) <= boxHalf[2] + gz;
    }

    /** 真实实体的柱体（脚到眼，0.6 宽）与盒相交时返回命中点，否则 null。 */
    private double @Nullable [] columnHit(@NotNull RealEntityRef e, double @NotNull [] c) {
        double[] foot = e.position();
        // min and max keep the column valid even if the eye were reported below the feet.
        double bottom = Math.min(foot[1], e.eyePosition()[1]);
        double top = Math.max(foot[1], e.eyePosition()[1]);
        // Clamps the box centre's height into the column to get the column point nearest the box.
        // Example: feet 64, eye 65.62, centre y 66 gives hy 65.62.
        double hy = Math.max(bottom, Math.min(top, c[1]));
        return inBox(c, foot[0], hy, foot[2], ENTITY_HALF_WIDTH, 0, ENTITY_HALF_WIDTH)
                ? new double[]{foot[0], hy, foot[2]} : null;
    }

    /** 命中检测：进入盒内的目标各触发一次 onHit 并受伤；dieOnHit 时首次命中后销毁。 */
    private void checkHits() {
        if (!hits()) {
            return;
        }
        double[] c = boxCenter();
        Set<UUID> now = new HashSet<>();
        List<VeHitEvent> entered = new ArrayList<>();
        for (RealEntityRef e : manager.platform().entities(worldKey)) {
            // The owner is never hit. now.add also drops a UUID already seen in this pass.
            double[] point = e.uuid().equals(owner) ? null : columnHit(e, c);
            // An event is raised only for targets absent from the previous pass. A target staying
            // in the box is not hit again, but leaving and re-entering hits again.
            if (point != null && now.add(e.uuid()) && !inside.contains(e.uuid())) {
                entered.add(new VeHitEvent(null, e.uuid(), point, false));
            }
        }
        for (ManagedVirtualEntity other : manager.live()) {
            // VE targets must be DAMAGEABLE or BOTH and in the same world; their hit point is
            // their box centre.
            if (other == this || !other.damageable() || !other.worldKey.equals(worldKey)) {
                continue;
            }
            double[] oc = other.boxCenter();
            if (inBox(c, oc[0], oc[1], oc[2], other.boxHalf[0], other.boxHalf[1], other.boxHalf[2])
                    && now.add(other.id) && !inside.contains(other.id)) {
                entered.add(new VeHitEvent(other.id, null, oc, true));
            }
        }
        // Replaced before any callback runs, so a callback that despawns or re-enters still sees
        // this pass's occupancy.
        inside = now;
        for (VeHitEvent ev : entered) {
            for (Consumer<HitEvent> cb : new ArrayList<>(hitCallbacks)) {
                cb.accept(ev);
            }
            if (damage > 0) {
                if (ev.isVirtualEntity()) {
                    // VE targets are damaged through the manager, real entities through the
                    // platform; the owner is the source either way.
                    manager.damage(ev.targetId(), damage, owner);
                } else {
                    manager.platform().damage(ev.targetEntityUuid(), damage, owner);
                }
            }
            // Despawn comes after that target's callbacks and damage. Any remaining entered
            // targets are then skipped by the alive check.
            if (dieOnHit) {
                despawn(REASON_HIT);
            }
            if (!alive) {
                return;
            }
        }
    }

    /** 阻挡玩家：站进盒内的玩家经平台击退，背离盒心推出。 */
    private void pushPlayers() {
        if (!blocksPlayers) {
            return;
        }
        double[] c = boxCenter();
        for (RealEntityRef e : manager.platform().entities(worldKey)) {
            if (!e.isPlayer() || columnHit(e, c) == null) {
                continue;
            }
            double[] p = e.position();
            // Pushes horizontally from the box centre toward the player's feet, normalized. A
            // player exactly at the centre (len 0) is pushed toward +X. The push repeats every
            // tick while the player stays in the box.
            double dx = p[0] - c[0], dz = p[2] - c[2];
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len == 0) {
                dx = 1;
                len = 1;
            }
            manager.platform().knockback(e.uuid(), dx / len, 0, dz / len, PUSH_STRENGTH);
        }
    }

    /** 邻近触发：同世界玩家进入半径时各触发一次；triggerOnce 的监听触发后移除。 */
    private void proximity() {
        for (Proximity p : new ArrayList<>(proximities)) {
            Set<UUID> now = new HashSet<>();
            // Distance is measured from the anchor, not the box centre, and only players count.
            for (RealEntityRef e : manager.realNearby(worldKey, x, y, z, p.radius, RealEntityRef::isPlayer)) {
                now.add(e.uuid());
                // Skips players already inside last pass, and also skips listeners removed during
                // this pass, such as a triggerOnce listener that has already fired.
                if (p.inside.contains(e.uuid()) || !proximities.contains(p)) {
                    continue;
                }
                double[] pos = e.position();
                if (p.triggerOnce) {
                    // Removed before the callback runs, so the same listener cannot fire again
                    // while its callback is still running.
                    proximities.remove(p);
                }
                p.callback.accept(new VeProximityEvent(pos, distanceTo(pos[0], pos[1], pos[2]), e.uuid()));
                // Returning here leaves the remaining listeners and this listener's inside set
                // unupdated, which does not matter once the entity is dead.
                if (!alive) {
                    return;
                }
            }
            p.inside = now;
        }
    }

    private void syncModel() {
        manager.platform().moveModel(id, x, y, z, yaw, pitch, roll);
    }

    /** 朝向方向向量 (dx, dy, dz)；零向量不改朝向。 */
    private void face(double dx, double dy, double dz) {
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal == 0 && dy == 0) {
            return;
        }
        // yaw = atan2(−dx, dz): (0, 1) gives 0 (+Z) and (−1, 0) gives 90 (−X). pitch = −atan2(dy,
        // horizontal), so a target above gives a negative pitch, down to −90 straight up.
        yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        pitch = (float) Math.toDegrees(-Math.atan2(dy, horizontal));
    }

    // ---------------------------------------------------------------------------
    //  包内入口
    // ---------------------------------------------------------------------------

    @NotNull String worldKey() {
        return worldKey;
    }

    boolean hasTag(@NotNull String tag) {
        return tags.contains(tag);
    }

    double distanceTo(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Sets the angles directly, without going through face; roll is left unchanged.
     */
    void rotate(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    void click(@NotNull ClickEvent event) {
        for (Consumer<ClickEvent> cb : new ArrayList<>(clickCallbacks)) {
            cb.accept(event);
        }
    }

    /**
     * 按抛出参数发射：速度由方块/秒换算为方块/tick（÷20），重力由方块/秒² 换算为方块/tick²（÷400）；
     * 方向在 spreadDeg 内随机偏转。
     */
    void launch(double @NotNull [] direction, @NotNull ThrowOptions opts) {
        // The spread is drawn independently for yaw and pitch, uniformly within ±spreadDeg
        // degrees; the spread > 0 guard keeps the origin below the bound, as nextDouble requires.
        face(direction[0], direction[1], direction[2]);
        double spread = opts.spreadDeg();
        if (spread > 0) {
            yaw += (float) ThreadLocalRandom.current().nextDouble(-spread, spread);
            pitch += (float) ThreadLocalRandom.current().nextDouble(-spread, spread);
        }
        // Example: 20 blocks/s gives 1 block/tick, and with yaw 0 and pitch 0 the velocity is (0,
        // 0, 1). A gravity of 20 blocks/s² becomes 20 / 400 = 0.05 blocks/tick².
        double speed = opts.speed() / 20.0;
        double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch);
        vx = -Math.sin(yawRad) * Math.cos(pitchRad) * speed;
        vy = -Math.sin(pitchRad) * speed;
        vz = Math.cos(yawRad) * Math.cos(pitchRad) * speed;
        projectile = true;
        projectileGravity = opts.gravity() / 400.0;
        maxRange = opts.maxRange();
        lifetimeTicks = opts.lifetimeTicks();
        // Replaces any box set earlier with a 0.5-wide cube at the anchor.
        boxOffset = new double[]{0, 0, 0};
        boxHalf = new double[]{PROJECTILE_HALF, PROJECTILE_HALF, PROJECTILE_HALF};
        damage = opts.damage();
        dieOnHit = opts.dieOnHit();
        // With targetHp > 0 the projectile can also be damaged and shot down; otherwise only it
        // hits. hp is changed only in that case, so an earlier value survives.
        mode = opts.targetHp() > 0 ? ColliderMode.BOTH : ColliderMode.ACTIVE_HIT;
        if (opts.targetHp() > 0) {
            hp = opts.targetHp();
        }
    }

    /** 受伤：仅 DAMAGEABLE / BOTH 生效；HP 不低于 0，归零即以 {@code killed} 销毁。 */
    void takeDamage(int amount, @Nullable UUID source) {
        if (!alive || !damageable()) {
            return;
        }
        // HP is floored at 0. Damage callbacks see the amount and the remaining HP before the
        // killed despawn.
        hp = Math.max(0, hp - amount);
        for (Consumer<DamageEvent> cb : new ArrayList<>(damageCallbacks)) {
            cb.accept(new VeDamageEvent(amount, hp, source));
        }
        if (hp == 0) {
            despawn(REASON_KILLED);
        }
    }

    void despawn(@NotNull String reason) {
        // Idempotent: alive is cleared first, so a despawn reached again from a callback, or a
        // second reason in the same tick, does nothing.
        if (!alive) {
            return;
        }
        alive = false;
        // Unregisters from the manager before removing the model, and only then notifies listeners
        // with the reason.
        manager.forget(id);
        manager.platform().removeModel(id);
        for (Consumer<String> cb : new ArrayList<>(despawnCallbacks)) {
            cb.accept(reason);
        }
    }

    // ---------------------------------------------------------------------------
    //  VirtualEntityHandle
    // ---------------------------------------------------------------------------

    @Override
    public @NotNull UUID id() {
        return id;
    }

    @Override
    public double @NotNull [] position() {
        // A fresh array each call, so callers cannot alter the stored position through it.
        return new double[]{x, y, z};
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public @NotNull AnimationControl animation() {
        return animation;
    }

    @Override
    public @NotNull MotionControl motion() {
        // The same object implements the handle, motion and collider interfaces, so both views
        // share state with it.
        return this;
    }

    @Override
    public @NotNull ColliderControl collider() {
        return this;
    }

    @Override
    public void onDespawn(@NotNull Consumer<String> callback) {
        despawnCallbacks.add(callback);
    }

    @Override
    public void onHit(@NotNull Consumer<HitEvent> callback) {
        hitCallbacks.add(callback);
    }

    @Override
    public void onTick(@NotNull Consumer<Float> callback) {
        tickCallbacks.add(callback);
    }

    @Override
    public void onDamaged(@NotNull Consumer<DamageEvent> callback) {
        damageCallbacks.add(callback);
    }

    @Override
    public void onClick(@NotNull Consumer<ClickEvent> callback) {
        clickCallbacks.add(callback);
    }

    @Override
    public void onProximity(double radius, @NotNull Consumer<ProximityEvent> callback) {
        // The short form is not one-shot; it fires on every entry into the radius.
        onProximity(radius, false, callback);
    }

    @Override
    public void onProximity(double radius, boolean triggerOnce, @NotNull Consumer<ProximityEvent> callback) {
        proximities.add(new Proximity(radius, triggerOnce, callback));
    }

    /** 拾取序列：停止运动、平躺（pitch 90），每 tick 上升 0.1 格，20 tick 后以 {@code pickup} 销毁。 */
    @Override
    public void beginPickupSequence() {
        // stop() clears velocity and any move target. Setting pickupTicks to 0 switches tick to
        // pickupStep, which takes precedence even over projectile flight.
        stop();
        pitch = 90f;
        pickupTicks = 0;
    }

    @Override
    public void attachTo(@NotNull ServerEntity entity, @Nullable String parentBone) {
        // Only the UUID is kept; follow() resolves the entity through the platform each tick.
        attachedTo = entity.uuid();
        attachBone = parentBone;
    }

    @Override
    public void detach() {
        attachedTo = null;
        attachBone = null;
    }

    @Override
    public void possessBy(@NotNull ServerPlayer player) {
        // The entity is not moved until the next tick's follow().
        possessor = player;
    }

    @Override
    public void release() {
        possessor = null;
    }

    @Override
    public double @NotNull [] velocity() {
        return new double[]{vx, vy, vz};
    }

    @Override
    public float yaw() {
        return yaw;
    }

    @Override
    public float pitch() {
        return pitch;
    }

    @Override
    public float roll() {
        return roll;
    }

    @Override
    public float scale() {
        return scale;
    }

    @Override
    public @Nullable UUID owner() {
        return owner;
    }

    @Override
    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    @Override
    public @NotNull Collection<RealEntityRef> nearbyEntities(double radius) {
        return nearbyEntities(radius, false);
    }

    @Override
    public @NotNull Collection<RealEntityRef> nearbyEntities(double radius, boolean includeOwner) {
        return nearbyReal(radius, includeOwner, e -> true);
    }

    @Override
    public @NotNull Collection<RealEntityRef> nearbyPlayers(double radius) {
        return nearbyPlayers(radius, false);
    }

    @Override
    public @NotNull Collection<RealEntityRef> nearbyPlayers(double radius, boolean includeOwner) {
        return nearbyReal(radius, includeOwner, RealEntityRef::isPlayer);
    }

    @Override
    public @NotNull Collection<RealEntityRef> nearbyLivingEntities(double radius) {
        return nearbyLivingEntities(radius, false);
    }

    @Override
    public @NotNull Collection<RealEntityRef> nearbyLivingEntities(double radius, boolean includeOwner) {
        return nearbyReal(radius, includeOwner, RealEntityRef::isLiving);
    }

    private @NotNull List<RealEntityRef> nearbyReal(double radius, boolean includeOwner,
                                                    @NotNull Predicate<RealEntityRef> kind) {
        // A null owner excludes nothing, since equals(null) is false for every UUID.
        return manager.realNearby(worldKey, x, y, z, radius,
                e -> kind.test(e) && (includeOwner || !e.uuid().equals(owner)));
    }

    @Override
    public void despawn() {
        despawn(REASON_DESPAWN);
    }

    // ---------------------------------------------------------------------------
    //  MotionControl
    // ---------------------------------------------------------------------------

    @Override
    public void setVelocity(double vx, double vy, double vz) {
        // Clearing the target stops move() from overwriting this velocity with steering on the
        // next tick.
        this.moveTarget = null;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
    }

    @Override
    public void moveTo(double x, double y, double z, double speed) {
        // Velocity is left as is, and move() replaces it on the next tick while the target is set.
        this.moveTarget = new double[]{x, y, z};
        this.moveSpeed = speed;
    }

    @Override
    public void lookAt(double x, double y, double z) {
        // The direction is measured from the anchor; a point at the anchor leaves the angles
        // unchanged.
        face(x - this.x, y - this.y, z - this.z);
    }

    /**
     * 按名字换运动：{@code velocity}（vx, vy, vz）、{@code moveTo}（x, y, z, speed）、
     * {@code lookAt}（x, y, z）、{@code stop}。
     *
     * @throws IllegalArgumentException 未知类型，或缺少数值参数时
     */
    @Override
    public void setStrategy(@NotNull String type, @NotNull Map<String, Object> options) {
        switch (type) {
            case "velocity":
                setVelocity(num(options, "vx"), num(options, "vy"), num(options, "vz"));
                break;
            case "moveTo":
                moveTo(num(options, "x"), num(options, "y"), num(options, "z"), num(options, "speed"));
                break;
            case "lookAt":
                lookAt(num(options, "x"), num(options, "y"), num(options, "z"));
                break;
            case "stop":
                stop();
                break;
            default:
                throw new IllegalArgumentException("未知运动策略：" + type);
        }
    }

    private static double num(@NotNull Map<String, Object> options, @NotNull String key) {
        Object value = options.get(key);
        // Any Number subtype (Integer, Double and so on) is accepted; a missing key or a string
        // such as "1" throws.
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("运动策略缺少数值参数：" + key);
        }
        return ((Number) value).doubleValue();
    }

    @Override
    public void stop() {
        // Clears the target as well, so steering does not resume on the next tick.
        moveTarget = null;
        vx = 0;
        vy = 0;
        vz = 0;
    }

    // ---------------------------------------------------------------------------
    //  ColliderControl
    // ---------------------------------------------------------------------------

    @Override
    public void setBox(double @NotNull [] offset, double @NotNull [] halfExtent) {
        // Cloned so the caller's later edits to its arrays do not change the collider.
        boxOffset = offset.clone();
        boxHalf = halfExtent.clone();
    }

    @Override
    public void setMode(@NotNull ColliderMode mode) {
        this.mode = mode;
    }

    @Override
    public void setDieOnHit(boolean dieOnHit) {
        this.dieOnHit = dieOnHit;
    }

    @Override
    public void setHp(int hp) {
        this.hp = hp;
    }

    @Override
    public void setDamage(int amount) {
        this.damage = amount;
    }

    @Override
    public void setGrounded(boolean grounded) {
        this.grounded = grounded;
    }

    @Override
    public void setGravity(double blocksPerTick2) {
        this.gravity = blocksPerTick2;
    }

    @Override
    public void setStepHeight(double blocks) {
        this.stepHeight = blocks;
    }

    @Override
    public void setBlocksPlayers(boolean blocks) {
        this.blocksPlayers = blocks;
    }

    /** 一个邻近监听及当前在半径内的玩家。 */
    private static final class Proximity {
        final double radius;
        final boolean triggerOnce;
        final Consumer<ProximityEvent> callback;
        /**
         * Players found in range on the previous pass of this listener; replaced wholesale after
         * each pass.
         */
        Set<UUID> inside = new HashSet<>();

        Proximity(double radius, boolean triggerOnce, Consumer<ProximityEvent> callback) {
            this.radius = radius;
            this.triggerOnce = triggerOnce;
            this.callback = callback;
        }
    }
}
