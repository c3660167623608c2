package top.teltavel.allincore.server.ve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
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

    static final String REASON_DESPAWN = "despawn";
    static final String REASON_LIFETIME = "lifetime";
    static final String REASON_DISABLE = "disable";

    private final VirtualEntityManager manager;
    private final UUID id;
    private final String worldKey;
    private final Set<String> tags;
    private final int lifetimeTicks;
    private final float scale;
    private final AnimationControl animation;
    private boolean alive = true;
    private int age;
    private double x, y, z;
    private float yaw, pitch, roll;
    private double vx, vy, vz;
    @Nullable private UUID owner;

    /** moveTo 的目标点与速率；null = 无目标。 */
    private double @Nullable [] moveTarget;
    private double moveSpeed;

    /** 附着的真实实体与骨骼名（骨骼名留给模型引擎）。 */
    @Nullable private UUID attachedTo;
    @Nullable private String attachBone;
    @Nullable private ServerPlayer possessor;

    private double[] boxOffset = {0, 0, 0};
    private double[] boxHalf = {0.5, 0.5, 0.5};
    @Nullable private ColliderMode mode;
    private boolean dieOnHit;
    private int hp;
    private int damage;
    private boolean grounded;
    private double gravity = 0.08;
    private double stepHeight = 0.6;
    private boolean blocksPlayers;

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
        this.animation = manager.platform().showModel(id, worldKey, spec.modelId(), scale, ragdoll);
        VirtualEntitySpec.PersistentAnimSpec anim = spec.initialPersistentAnim();
        if (anim != null) {
            animation.setPersistent(anim.layer(), anim.animId(), anim.loop(), anim.speed(), anim.blendIn());
        }
        syncModel();
    }

    // ---------------------------------------------------------------------------
    //  tick
    // ---------------------------------------------------------------------------

    void tick() {
        age++;
        if (lifetimeTicks > 0 && age >= lifetimeTicks) {
            despawn(REASON_LIFETIME);
            return;
        }
        follow();
        move();
        if (!alive) {
            return;
        }
        for (Consumer<Float> cb : new ArrayList<>(tickCallbacks)) {
            cb.accept(1.0f);
        }
        if (alive) {
            syncModel();
        }
    }

    private void follow() {
        if (attachedTo != null) {
            RealEntityRef target = manager.platform().entity(attachedTo);
            if (target != null) {
                double[] p = target.position();
                x = p[0];
                y = p[1];
                z = p[2];
            }
        }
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
        x += vx;
        y += vy;
        z += vz;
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

    void rotate(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    void click(@NotNull ClickEvent event) {
        for (Consumer<ClickEvent> cb : new ArrayList<>(clickCallbacks)) {
            cb.accept(event);
        }
    }

    /** 按抛出参数发射：速度由方块/秒换算为方块/tick。 */
    void launch(double @NotNull [] direction, @NotNull ThrowOptions opts) {
        double speed = opts.speed() / 20.0;
        vx = direction[0] * speed;
        vy = direction[1] * speed;
        vz = direction[2] * speed;
        face(vx, vy, vz);
    }

    void takeDamage(int amount, @Nullable UUID source) {
    }

    void despawn(@NotNull String reason) {
        if (!alive) {
            return;
        }
        alive = false;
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
    public void attachTo(@NotNull ServerEntity entity, @Nullable String parentBone) {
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
        this.moveTarget = null;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
    }

    @Override
    public void moveTo(double x, double y, double z, double speed) {
        this.moveTarget = new double[]{x, y, z};
        this.moveSpeed = speed;
    }

    @Override
    public void lookAt(double x, double y, double z) {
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
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("运动策略缺少数值参数：" + key);
        }
        return ((Number) value).doubleValue();
    }

    @Override
    public void stop() {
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
        boxOffset = offset.clone();
        boxHalf = halfExtent.clone();
    }

    @Override
    public void setMode(@NotNull ColliderMode mode) {
        this.mode = mode;
    }

    @Override
    public void setDieOnHit(boolean v) {
        this.dieOnHit = v;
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
    public void setGrounded(boolean v) {
        this.grounded = v;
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
}
