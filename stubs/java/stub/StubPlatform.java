/*
 * 替身（stand-in）：代替真实游戏服务器与模型引擎的最小宿主，只供本地运行与测试，不进 jar。
 * 一个世界 minecraft:overworld：y < 0 全为实心地面，x >= 20 处 y = 0 另有一级台阶；
 * 控制台玩家、来回走动的僵尸与一个盔甲架。收到的每次伤害、效果、击退与动画调用都打印一行。
 */
package stub;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.api.server.ve.facade.AnimationControl;
import top.teltavel.allincore.api.server.ve.facade.BlockQueryResult;
import top.teltavel.allincore.api.server.ve.facade.PotionEffectSpec;
import top.teltavel.allincore.api.server.ve.facade.RealEntityRef;
import top.teltavel.allincore.platform.server.api.ServerPlatform;

/** 替身宿主：世界、实体与已显示的模型。 */
public final class StubPlatform implements ServerPlatform {

    public static final String WORLD = "minecraft:overworld";

    /** 僵尸每 tick 沿 X 走的距离与折返边界。 */
    private static final double ZOMBIE_STEP = 0.05;
    private static final double ZOMBIE_RANGE = 3.0;

    private final PrintStream out;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Model> models = new LinkedHashMap<>();
    private final StubPlayer player;
    private final Entity zombie;
    private final Entity armorStand;
    private double zombieDirection = 1;

    public StubPlatform(@NotNull PrintStream out) {
        this.out = out;
        this.player = new StubPlayer();
        this.zombie = new Entity("minecraft:zombie", "Zombie", 0, 0, 10, 1.74, true, 20);
        this.armorStand = new Entity("minecraft:armor_stand", "Armor Stand", 4, 0, 4, 1.78, false, 20);
        for (Entity e : List.of(player, zombie, armorStand)) {
            entities.put(e.uuid, e);
        }
    }

    public @NotNull StubPlayer player() {
        return player;
    }

    public @NotNull Entity zombie() {
        return zombie;
    }

    public @NotNull Entity armorStand() {
        return armorStand;
    }

    /** 世界里仍在的实体（按生成顺序）。 */
    public @NotNull Collection<Entity> all() {
        return entities.values();
    }

    /** 当前显示的模型（按显示顺序）。 */
    public @NotNull Collection<Model> models() {
        return models.values();
    }

    /** 世界推进一 tick：僵尸在 x = -3..3 之间来回走。 */
    public void tick() {
        if (!entities.containsKey(zombie.uuid)) {
            return;
        }
        zombie.x += zombieDirection * ZOMBIE_STEP;
        if (Math.abs(zombie.x) >= ZOMBIE_RANGE) {
            zombie.x = Math.signum(zombie.x) * ZOMBIE_RANGE;
            zombieDirection = -zombieDirection;
        }
    }

    @Override
    public @NotNull Collection<RealEntityRef> entities(@NotNull String worldKey) {
        List<RealEntityRef> result = new ArrayList<>();
        if (WORLD.equals(worldKey)) {
            entities.values().forEach(e -> result.add(e.ref()));
        }
        return result;
    }

    @Override
    public @Nullable RealEntityRef entity(@NotNull UUID uuid) {
        Entity e = entities.get(uuid);
        return e == null ? null : e.ref();
    }

    @Override
    public @NotNull BlockQueryResult block(@NotNull String worldKey, int x, int y, int z) {
        if (!WORLD.equals(worldKey)) {
            return BlockQueryResult.noTerrain();
        }
        return BlockQueryResult.of(y < 0 || (y == 0 && x >= 20));
    }

    @Override
    public boolean damage(@NotNull UUID target, double amount, @Nullable UUID source) {
        Entity e = entities.get(target);
        if (e == null) {
            return false;
        }
        // The amount is taken straight off health and source is only printed. Any entity still
        // present returns true. At zero health the entity leaves the map, so entity() then returns
        // null for it.
        e.health = Math.max(0, e.health - amount);
        out.printf("[host] damage %s %s amount=%.1f source=%s health=%.1f%n", e.typeId, target, amount, source, e.health);
        if (e.health <= 0) {
            entities.remove(target);
            out.printf("[host] %s %s removed%n", e.typeId, target);
        }
        return true;
    }

    @Override
    public void applyEffect(@NotNull UUID target, @NotNull PotionEffectSpec effect) {
        // Only prints: no effect is stored, so entity health and the refs built from it stay
        // unchanged.
        out.printf("[host] effect %s %s %d ticks amplifier %d%n", target, effect.type(), effect.durationTicks(),
                effect.amplifier());
    }

    @Override
    public void knockback(@NotNull UUID target, double dirX, double dirY, double dirZ, double strength) {
        Entity e = entities.get(target);
        out.printf("[host] knockback %s dir=(%.2f, %.2f, %.2f) strength=%.2f%n", target, dirX, dirY, dirZ, strength);
        if (e != null) {
            // Moves the entity at once by direction times strength; an unknown target is still
            // printed rather than rejected.
            e.x += dirX * strength;
            e.y += dirY * strength;
            e.z += dirZ * strength;
        }
    }

    @Override
    public @NotNull AnimationControl showModel(@NotNull UUID veId, @NotNull String worldKey, @NotNull String modelId,
                                               float scale, boolean ragdoll) {
        // worldKey, scale and ragdoll are ignored and only veId and modelId are kept; showing
        // again for the same veId replaces the earlier model.
        Model model = new Model(veId, modelId);
        models.put(veId, model);
        return model;
    }

    @Override
    public void moveModel(@NotNull UUID veId, double x, double y, double z, float yaw, float pitch, float roll) {
        Model model = models.get(veId);
        if (model != null) {
            model.position = new double[]{x, y, z};
            model.rotation = new float[]{yaw, pitch, roll};
        }
    }

    @Override
    public void removeModel(@NotNull UUID veId) {
        models.remove(veId);
    }

    /** 替身实体：可变的坐标与血量。 */
    public static class Entity {
        public final UUID uuid = UUID.randomUUID();
        public final String typeId;
        public final String name;
        public double x, y, z;
        public double health;
        final double eyeHeight;
        final boolean living;
        final double maxHealth;

        Entity(String typeId, String name, double x, double y, double z, double eyeHeight, boolean living,
               double health) {
            this.typeId = typeId;
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.eyeHeight = eyeHeight;
            this.living = living;
            this.health = health;
            this.maxHealth = health;
        }

        boolean isPlayer() {
            return false;
        }

        @NotNull RealEntityRef ref() {
            return RealEntityRef.builder(uuid, WORLD)
                    .position(x, y, z)
                    .eyePosition(x, y + eyeHeight, z)
                    .isPlayer(isPlayer())
                    .isLiving(living)
                    .typeId(typeId)
                    .name(name)
                    .health(health)
                    .maxHealth(maxHealth)
                    .build();
        }
    }

    /** 替身模型：位置、朝向与持久动画；每次动画调用打印一行。 */
    public final class Model implements AnimationControl {
        public final UUID veId;
        public final String modelId;
        public double[] position = {0, 0, 0};
        public float[] rotation = {0, 0, 0};
        public final Map<String, String> persistent = new LinkedHashMap<>();

        Model(UUID veId, String modelId) {
            this.veId = veId;
            this.modelId = modelId;
        }

        @Override
        public void playMontage(@NotNull String name, float speed, float blend) {
            // Montages are only printed and not recorded, so the models listing shows persistent
            // layers alone.
            out.printf("[host] anim %s montage %s speed=%.2f blend=%.2f%n", veId, name, speed, blend);
        }

        @Override
        public void setPersistent(@NotNull String layer, @NotNull String animation, boolean loop, float speed,
                                  float blend) {
            persistent.put(layer, animation);
            out.printf("[host] anim %s persist %s=%s loop=%b speed=%.2f%n", veId, layer, animation, loop, speed);
        }

        @Override
        public void stopPersistent(@NotNull String layer, float blendOut) {
            persistent.remove(layer);
            out.printf("[host] anim %s stop %s%n", veId, layer);
        }
    }
}
