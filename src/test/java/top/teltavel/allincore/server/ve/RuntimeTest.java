/*
 * Exercises the runtime through VirtualEntityApi and its handles, without the /ve command:
 * archetype registration, motion, lifetimes, despawn bookkeeping, attach and possess, clicks,
 * nearby queries, damage and animation. Each test spawns into world W and advances time with the
 * inherited ticks(). Results are read both from the handle and from the platform's Model via
 * model(), so the tests also check that state reaches the rendered model.
 */
package top.teltavel.allincore.server.ve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import top.teltavel.allincore.api.server.ve.archetype.VeArchetype;
import top.teltavel.allincore.api.server.ve.facade.ClickEvent;
import top.teltavel.allincore.api.server.ve.facade.InteractType;
import top.teltavel.allincore.api.server.ve.facade.RealEntityRef;
import top.teltavel.allincore.api.server.ve.facade.SpawnOptions;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityApiHolder;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityHandle;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntitySpec;
import top.teltavel.allincore.common.value.Hp128;
import top.teltavel.allincore.platform.server.api.ServerEntity;

/** 运行时的作业：经 {@link VirtualEntityService} 跑在替身宿主上。 */
class RuntimeTest extends StubFixture {

    @Test
    void archetypeIdAssemblesBlueprintElsePlainModel() {
        // register returns true for a new id; this archetype bundles a model, scale 2, the tag
        // boss, a persistent animation and HP 5.
        assertTrue(service.archetypes().register(VeArchetype.builder("golem", "mob/golem").scale(2f)
                .addTag("boss").initialPersistentAnim("base", "idle").hp(Hp128.of(5)).build()));
        // Spawning by the archetype id applies every one of these settings.
        VirtualEntityHandle golem = api.spawn("golem", SpawnOptions.at(W, 1, 2, 3));
        assertEquals("mob/golem", model(golem).modelId);
        assertEquals(Map.of("base", "idle"), model(golem).persistent);
        assertEquals(2f, golem.scale());
        assertEquals(List.of(golem), new ArrayList<>(api.byTag("boss")));
        assertArrayEquals(new double[]{1, 2, 3}, model(golem).position);

        // An id with no archetype is used as the model id itself, with no animations.
        VirtualEntityHandle plain = api.spawn("effect/spark", SpawnOptions.at(W, 0, 0, 0));
        assertEquals("effect/spark", model(plain).modelId);
        assertTrue(model(plain).persistent.isEmpty());
    }

    @Test
    void secondRegisterOfOneIdRefused() {
        VeArchetype a = VeArchetype.builder("a", "m").build();
        assertTrue(service.archetypes().register(a));
        // A duplicate id is refused, and get shows that the first archetype stays.
        assertFalse(service.archetypes().register(VeArchetype.builder("a", "other").build()));
        assertEquals("m", service.archetypes().get("a").modelId());
        assertTrue(service.archetypes().unregister("a"));
        // unregister reports false once the id is gone.
        assertFalse(service.archetypes().unregister("a"));
    }

    @Test
    void velocityMovesEachTick() {
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).position(0, 5, 0).build());
        ve.motion().setVelocity(0.5, 0, -0.25);
        // Velocity is applied per tick: (0.5, 0, -0.25) over 2 ticks moves the entity from (0, 5,
        // 0) to (1, 5, -0.5), and the model shows the same position.
        ticks(2);
        assertArrayEquals(new double[]{1, 5, -0.5}, ve.position());
        assertArrayEquals(new double[]{1, 5, -0.5}, model(ve).position);
        // lastTickMillis is only checked for being non-negative.
        assertTrue(api.lastTickMillis() >= 0);
    }

    @Test
    void moveToArrivesFacingTargetThenStops() {
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).build());
        // Speed 0.4 per tick toward x=-1: tick 1 reaches -0.4 and tick 2 -0.8. Tick 3 would
        // overshoot to -1.2, but the entity stops at -1.
        ve.motion().moveTo(-1, 0, 0, 0.4);
        ticks(2);
        assertEquals(-0.8, ve.position()[0], 1e-9);
        // Facing -x is expected as yaw 90.
        assertEquals(90f, ve.yaw(), 1e-4);
        ticks(1);
        assertArrayEquals(new double[]{-1, 0, 0}, ve.position());
        // Once it has arrived, further ticks leave it in place with zero velocity.
        ticks(1);
        assertArrayEquals(new double[]{-1, 0, 0}, ve.position());
        assertArrayEquals(new double[]{0, 0, 0}, ve.velocity());
    }

    @Test
    void strategyNamesTheSameMotions() {
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).build());
        // lookAt (0, -1, 0) from the origin points straight down, which is expected as pitch 90.
        ve.motion().setStrategy("lookAt", Map.of("x", 0, "y", -1, "z", 0));
        assertEquals(90f, ve.pitch(), 1e-4);
        // velocity takes vx, vy and vz from the map and moves the entity like setVelocity.
        ve.motion().setStrategy("velocity", Map.of("vx", 1, "vy", 0, "vz", 0));
        ticks(1);
        assertEquals(1, ve.position()[0]);
        ve.motion().setStrategy("stop", Map.of());
        assertArrayEquals(new double[]{0, 0, 0}, ve.velocity());
        // An unknown name, or missing parameters such as moveTo with only x, is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ve.motion().setStrategy("orbit", Map.of()));
        assertThrows(IllegalArgumentException.class, () -> ve.motion().setStrategy("moveTo", Map.of("x", 1)));
    }

    @Test
    void lifetimeExpiresWithReason() {
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).lifetimeTicks(3).build());
        List<String> reasons = new ArrayList<>();
        ve.onDespawn(reasons::add);
        // With lifetimeTicks(3) the entity is alive after 2 ticks and gone on the third; the
        // listener gets reason lifetime, and its model is removed.
        ticks(2);
        assertTrue(ve.isAlive());
        ticks(1);
        assertFalse(ve.isAlive());
        assertEquals(List.of("lifetime"), reasons);
        assertTrue(platform.models().isEmpty());
    }

    @Test
    void despawnedGoneFromQueries() {
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).addTag("t").build());
        List<String> reasons = new ArrayList<>();
        ve.onDespawn(reasons::add);
        // Before the despawn the entity at the origin is found within radius 1. Afterwards get,
        // byTag and nearby all drop it, and the listener sees reason despawn.
        assertEquals(1, api.nearby(W, 0, 0, 0, 1).size());
        api.despawn(ve.id());
        assertNull(api.get(ve.id()));
        assertTrue(api.byTag("t").isEmpty());
        assertTrue(api.nearby(W, 0, 0, 0, 1).isEmpty());
        assertEquals(List.of("despawn"), reasons);
    }

    @Test
    void disableDespawnsEverythingAndClearsHolder() {
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).build());
        List<String> reasons = new ArrayList<>();
        ve.onDespawn(reasons::add);
        // disable despawns with reason disable and clears the holder; the fixture's @AfterEach
        // then calls disable a second time.
        service.disable();
        assertEquals(List.of("disable"), reasons);
        assertNull(VirtualEntityApiHolder.get());
    }

    @Test
    void attachedFollowsZombieAndStaysOnceDetached() {
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).build());
        // Attached by the zombie's UUID to the point named head; after 10 ticks it sits at the
        // zombie's x with y 0 and z 10.
        ve.attachTo(ServerEntity.of(platform.zombie().uuid, "minecraft:zombie", W, "z"), "head");
        ticks(10);
        assertArrayEquals(new double[]{platform.zombie().x, 0, 10}, ve.position());
        ve.detach();
        double[] before = ve.position();
        // Once detached, the entity keeps its last position.
        ticks(5);
        assertArrayEquals(before, ve.position());
    }

    @Test
    void possessedFollowsPlayerPositionAndLook() {
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).build());
        ve.possessBy(platform.player());
        platform.player().teleport(2, 0, 3);
        platform.player().look(90, -30);
        // Possession copies the player's position and look on the tick.
        ticks(1);
        assertArrayEquals(new double[]{2, 0, 3}, ve.position());
        assertEquals(90f, ve.yaw(), 1e-3);
        assertEquals(-30f, ve.pitch(), 1e-3);
        ve.release();
        platform.player().teleport(9, 0, 9);
        ticks(1);
        // After release the entity stays at (2, 0, 3), although the player has moved to (9, 0, 9).
        assertArrayEquals(new double[]{2, 0, 3}, ve.position());
    }

    @Test
    void clickReachesOnClick() {
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).build());
        List<ClickEvent> clicks = new ArrayList<>();
        ve.onClick(clicks::add);
        UUID player = platform.player().uuid;
        // service.click hands the interaction to the onClick listener with the player, the type
        // and the hit point (1, 2, 3).
        service.click(ve.id(), player, InteractType.RIGHT, 1, 2, 3);
        assertEquals(1, clicks.size());
        assertEquals(player, clicks.get(0).playerUuid());
        assertEquals(InteractType.RIGHT, clicks.get(0).type());
        assertEquals(2, clicks.get(0).hitY());
    }

    @Test
    void nearbyRealEntitiesByKindAndOwner() {
        double zx = platform.zombie().x;
        // The zombie is at (zx, 0, 10); radius 2 finds it as the only living entity.
        List<UUID> living = api.nearbyLivingEntities(W, zx, 0, 10, 2).stream().map(RealEntityRef::uuid).toList();
        assertEquals(List.of(platform.zombie().uuid), living);
        assertTrue(api.nearbyLivingEntities(W, 4, 0, 4, 1).isEmpty());
        // Around (4, 0, 4) there is one entity, but it is not living.
        assertEquals(1, api.nearbyEntities(W, 4, 0, 4, 1).size());

        UUID player = platform.player().uuid;
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).owner(player).build());
        // The owner, the player within radius 1 of the origin, is left out by default and included
        // when true is passed. nearbyEntities(1) being empty shows that the owner is the only
        // entity in reach.
        assertTrue(ve.nearbyPlayers(1).isEmpty());
        assertEquals(1, ve.nearbyPlayers(1, true).size());
        assertTrue(ve.nearbyEntities(1).isEmpty());
        assertEquals(1, ve.nearbyLivingEntities(1, true).size());
        ve.setOwner(null);
        // Once the owner is cleared, the player counts again.
        assertEquals(1, ve.nearbyPlayers(1).size());
    }

    @Test
    void damageEntityLowersHealthThroughPlatform() {
        // 5 damage through the platform leaves the zombie at 15; an unknown UUID returns false
        // instead of throwing.
        assertTrue(api.damageEntity(platform.zombie().uuid, 5, null));
        assertEquals(15, platform.zombie().health);
        assertFalse(api.damageEntity(UUID.randomUUID(), 5, null));
        // Knockback on the armor stand with these arguments is expected to leave its x at 6.
        api.knockback(platform.armorStand().uuid, 1, 0, 0, 2);
        assertEquals(6, platform.armorStand().x);
    }

    @Test
    void specInitialAnimAndAnimationControlReachModel() {
        VirtualEntityHandle ve = api.spawn(VirtualEntitySpec.builder("m", W).initialPersistentAnim("walk", "run")
                .build());
        // The spec's initial persistent animation reaches the model at spawn; stopPersistent
        // removes it without a tick.
        assertEquals(Map.of("walk", "run"), model(ve).persistent);
        ve.animation().stopPersistent("walk", 0.2f);
        assertTrue(model(ve).persistent.isEmpty());
        api.applyRotation(ve.id(), 45f, 10f);
        // applyRotation reaches the model only after a tick, as rotation[0] of 45.
        ticks(1);
        assertEquals(45f, model(ve).rotation[0]);
    }
}
