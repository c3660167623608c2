/*
 * Exercises collisions, damage, projectiles, proximity, pickup and blocking through the API
 * against the stub platform inherited from StubFixture. Each test spawns entities, records
 * callbacks into lists, advances time with ticks(n), and asserts on events, despawn reasons,
 * positions and stub health.
 */
package top.teltavel.allincore.server.ve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import top.teltavel.allincore.api.server.ve.archetype.VeArchetype;
import top.teltavel.allincore.api.server.ve.facade.ColliderMode;
import top.teltavel.allincore.api.server.ve.facade.DamageEvent;
import top.teltavel.allincore.api.server.ve.facade.HitEvent;
import top.teltavel.allincore.api.server.ve.facade.SpawnOptions;
import top.teltavel.allincore.api.server.ve.facade.ThrowOptions;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityHandle;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntitySpec;
import top.teltavel.allincore.common.value.Hp128;

/** 碰撞、伤害、抛出物、邻近与拾取：经 {@link VirtualEntityService} 跑在替身宿主上。 */
class CombatTest extends StubFixture {

    /**
     * A plain spec with model "m" in world W at the given point, with no collider settings.
     */
    VirtualEntityHandle spawnAt(double x, double y, double z) {
        return api.spawn(VirtualEntitySpec.builder("m", W).position(x, y, z).build());
    }

    /**
     * A 0.2-wide cube centered on the entity (zero offset, half-extent 0.1) that takes damage down
     * from the given hp.
     */
    VirtualEntityHandle target(double x, double y, double z, int hp) {
        VirtualEntityHandle ve = spawnAt(x, y, z);
        ve.collider().setBox(new double[3], new double[]{0.1, 0.1, 0.1});
        ve.collider().setMode(ColliderMode.DAMAGEABLE);
        ve.collider().setHp(hp);
        return ve;
    }

    @Test
    void projectileThrownAtArmorStandHitsItAndLowersHealth() {
        // The player turns to yaw -45 before throwing. dieOnHit defaults to true, so the single
        // hit also ends the projectile with reason "hit".
        platform.player().look(-45, 0);
        VirtualEntityHandle arrow = api.throwFrom("effect/spark", platform.player(), ThrowOptions.ofSpeed(20));
        List<HitEvent> hits = new ArrayList<>();
        List<String> reasons = new ArrayList<>();
        arrow.onHit(hits::add);
        arrow.onDespawn(reasons::add);
        ticks(10);
        assertEquals(1, hits.size());
        assertEquals(platform.armorStand().uuid, hits.get(0).targetEntityUuid());
        assertFalse(hits.get(0).isVirtualEntity());
        assertEquals(19, platform.armorStand().health);
        assertEquals(List.of("hit"), reasons);
    }

    @Test
    void hitFiresOncePerEntryAndNotOnOwner() {
        UUID player = platform.player().uuid;
        // The hitter is owned by the player, so the player stays unhit during the first two ticks.
        VirtualEntityHandle hitter = api.spawn(VirtualEntitySpec.builder("m", W).owner(player).build());
        hitter.collider().setMode(ColliderMode.ACTIVE_HIT);
        hitter.collider().setDamage(3);
        List<HitEvent> hits = new ArrayList<>();
        hitter.onHit(hits::add);
        ticks(2);
        assertTrue(hits.isEmpty());

        // Three ticks with the target overlapping give one hit, so contact only fires on entry.
        VirtualEntityHandle target = target(0, 0.5, 0, 100);
        List<DamageEvent> damaged = new ArrayList<>();
        target.onDamaged(damaged::add);
        ticks(3);
        assertEquals(1, hits.size());
        assertEquals(target.id(), hits.get(0).targetId());
        // Moving at 5 per tick carries the target out, and -5 brings it back, which creates a
        // second entry. 100 - 3 - 3 = 94, and the damage source is the hitter's owner.
        target.motion().setVelocity(5, 0, 0);
        ticks(1);
        target.motion().setVelocity(-5, 0, 0);
        ticks(1);
        target.motion().stop();
        ticks(1);
        assertEquals(2, hits.size());
        assertEquals(94, damaged.get(1).remainingHp());
        assertEquals(player, damaged.get(1).sourceId());

        // Once the owner is cleared, the player is no longer excluded and becomes the third hit.
        hitter.setOwner(null);
        ticks(1);
        assertEquals(player, hits.get(2).targetEntityUuid());
        assertEquals(17, platform.player().health);
    }

    @Test
    void rotatedBoxHitsAlongTurnedLongAxisOnly() {
        VirtualEntityHandle box = spawnAt(10, 5, 0);
        box.collider().setBox(new double[3], new double[]{0.4, 0.5, 1.2});
        box.collider().setMode(ColliderMode.ACTIVE_HIT);
        api.applyRotation(box.id(), 45f, 0f);
        // d ≈ 0.778 puts the first target 1.1 along the turned long axis, inside the 1.2 + 0.1
        // reach. The target at z 1.1 projects 0.778 onto the turned short axis, past 0.4 + 0.1, so
        // it misses.
        double d = 1.1 / Math.sqrt(2);
        VirtualEntityHandle turned = target(10 - d, 5, d, 10);
        target(10, 5, 1.1, 10);
        List<HitEvent> hits = new ArrayList<>();
        box.onHit(hits::add);
        ticks(1);
        assertEquals(1, hits.size());
        assertEquals(turned.id(), hits.get(0).targetId());
    }

    @Test
    void piercingProjectilePassesThroughTwoTargetsWithoutSkipping() {
        // Both targets sit at z 3.5 and 6.5 at the 1.62 eye offset. dieOnHit false lets the
        // projectile hit both in order and stay alive.
        VirtualEntityHandle first = target(0, 1.62, 3.5, 10);
        VirtualEntityHandle second = target(0, 1.62, 6.5, 10);
        VirtualEntityHandle arrow = api.throwFrom("effect/spark", platform.player(),
                ThrowOptions.ofSpeed(20).damage(4).dieOnHit(false));
        List<HitEvent> hits = new ArrayList<>();
        arrow.onHit(hits::add);
        ticks(8);
        assertEquals(List.of(first.id(), second.id()), hits.stream().map(HitEvent::targetId).toList());
        assertTrue(arrow.isAlive());
    }

    @Test
    void damageKillsAtZeroAndSkipsNonDamageable() {
        // The archetype's hp makes the crate damageable. 3 damage leaves 2 hp, and 9 more drives
        // it to zero, giving reason "killed".
        service.archetypes().register(VeArchetype.builder("crate", "prop/crate").hp(Hp128.of(5)).build());
        VirtualEntityHandle crate = api.spawn("crate", SpawnOptions.at(W, 0, 0, 0));
        List<String> reasons = new ArrayList<>();
        crate.onDespawn(reasons::add);
        api.damage(crate.id(), 3, null);
        assertTrue(crate.isAlive());
        api.damage(crate.id(), 9, null);
        assertEquals(List.of("killed"), reasons);

        VirtualEntityHandle plain = spawnAt(0, 0, 0);
        // hp alone doesn't set DAMAGEABLE mode, so damage neither kills the entity nor fires
        // onDamaged.
        plain.collider().setHp(1);
        List<DamageEvent> damaged = new ArrayList<>();
        plain.onDamaged(damaged::add);
        api.damage(plain.id(), 5, null);
        assertTrue(plain.isAlive());
        assertTrue(damaged.isEmpty());
    }

    @Test
    void maxRangeAndTerrainEndProjectiles() {
        List<String> reasons = new ArrayList<>();
        // Facing yaw 180 with maxRange 3 ends by "range". Pitch 60 then sends the next throw into
        // the ground, which ends by "terrain".
        platform.player().look(180, 0);
        api.throwFrom("m", platform.player(), ThrowOptions.ofSpeed(20).maxRange(3)).onDespawn(reasons::add);
        ticks(4);
        assertEquals(List.of("range"), reasons);
        platform.player().look(0, 60);
        api.throwFrom("m", platform.player(), ThrowOptions.ofSpeed(20)).onDespawn(reasons::add);
        ticks(3);
        assertEquals(List.of("range", "terrain"), reasons);
    }

    @Test
    void groundedLandsAndStepsOnlyWithinStepHeight() {
        // Grounded falls from y 4 to 0. At 0.2 per tick it stays short of x 20 at y 0 until
        // stepHeight 1 lets it climb to y 1 past x 20.
        VirtualEntityHandle ve = spawnAt(18, 4, 0);
        ve.collider().setGrounded(true);
        ticks(20);
        assertEquals(0, ve.position()[1]);
        ve.motion().setVelocity(0.2, 0, 0);
        ticks(20);
        assertTrue(ve.position()[0] < 20);
        assertEquals(0, ve.position()[1]);
        ve.collider().setStepHeight(1);
        ticks(3);
        assertTrue(ve.position()[0] > 20);
        assertEquals(1, ve.position()[1]);
    }

    @Test
    void proximityFiresPerEntryAndTriggerOnceOnlyOnce() {
        // Radius 1 with the player at 5.5 gives distance 0.5. Two ticks inside fire each listener
        // once, and re-entering fires only the non-once listener again.
        VirtualEntityHandle ve = spawnAt(5, 0, 0);
        List<Double> once = new ArrayList<>();
        List<Double> every = new ArrayList<>();
        ve.onProximity(1, true, ev -> once.add(ev.distance()));
        ve.onProximity(1, ev -> every.add(ev.distance()));
        platform.player().teleport(5.5, 0, 0);
        ticks(2);
        platform.player().teleport(0, 0, 0);
        ticks(1);
        platform.player().teleport(5.5, 0, 0);
        ticks(1);
        assertEquals(List.of(0.5), once);
        assertEquals(List.of(0.5, 0.5), every);
    }

    @Test
    void pickupSequenceLiesFlatRisesThenDespawns() {
        // Across 19 ticks the pitch goes flat to 90, x stays at 3 despite velocity 1, and y rises
        // to 1.9. The 20th tick despawns with "pickup".
        VirtualEntityHandle ve = spawnAt(3, 0, 0);
        ve.motion().setVelocity(1, 0, 0);
        List<String> reasons = new ArrayList<>();
        ve.onDespawn(reasons::add);
        ve.beginPickupSequence();
        ticks(19);
        assertEquals(90f, ve.pitch());
        assertEquals(3, ve.position()[0]);
        assertEquals(1.9, ve.position()[1], 1e-9);
        ticks(1);
        assertEquals(List.of("pickup"), reasons);
    }

    @Test
    void blockingBoxPushesPlayerOut() {
        // A blocking entity at z 0.5 pushes the player, checked after 3 ticks, to z -0.5.
        VirtualEntityHandle wall = spawnAt(0, 0, 0.5);
        wall.collider().setBlocksPlayers(true);
        ticks(3);
        assertEquals(-0.5, platform.player().z);
    }
}
