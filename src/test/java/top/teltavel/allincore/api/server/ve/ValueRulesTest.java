/*
 * Checks validation, defensive copies and default values of the API value types. Nested groups
 * cover the spec builder, the archetype builder, ThrowOptions and the test-dummy logic and state;
 * PathFollowOptions and Hp128 have one test each. Every rejected input is asserted as an
 * IllegalArgumentException.
 */
package top.teltavel.allincore.api.server.ve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import top.teltavel.allincore.api.server.ve.archetype.VeArchetype;
import top.teltavel.allincore.api.server.ve.command.TestDummyConfig;
import top.teltavel.allincore.api.server.ve.command.TestDummyLogic;
import top.teltavel.allincore.api.server.ve.command.TestDummyState;
import top.teltavel.allincore.api.server.ve.facade.PathFollowOptions;
import top.teltavel.allincore.api.server.ve.facade.ThrowOptions;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntitySpec;
import top.teltavel.allincore.common.value.Hp128;

/** 第一版值类型里各条规则：作业所依赖的校验、拷贝与边界。 */
class ValueRulesTest {

    @Nested
    class SpecBuild {
        @Test
        void blankModelOrWorldRejected() {
            // A whitespace-only model id and an empty world key are both rejected when build is
            // called.
            assertThrows(IllegalArgumentException.class, () -> VirtualEntitySpec.builder("  ", "w").build());
            assertThrows(IllegalArgumentException.class, () -> VirtualEntitySpec.builder("m", "").build());
        }

        @Test
        void tagsCopiedAtBuild() {
            VirtualEntitySpec.Builder b = VirtualEntitySpec.builder("m", "w").addTag("a");
            VirtualEntitySpec spec = b.build();
            // Adding to the builder after build must not reach the built spec, whose tag set also
            // refuses changes.
            b.addTag("b");
            assertEquals(Set.of("a"), spec.tags());
            assertThrows(UnsupportedOperationException.class, () -> spec.tags().add("c"));
        }
    }

    @Nested
    class ArchetypeBuild {
        @Test
        void invalidFieldsRejected() {
            // The first three cases fail at build. The collider cases fail inside collider()
            // itself, since those lambdas never call build.
            assertThrows(IllegalArgumentException.class, () -> VeArchetype.builder(" ", "m").build());
            assertThrows(IllegalArgumentException.class, () -> VeArchetype.builder("id", "").build());
            assertThrows(IllegalArgumentException.class, () -> VeArchetype.builder("id", "m").scale(0f).build());
            // An offset of length 2 is rejected, and so is a half-extent with a zero component. An
            // all-zero offset of length 3 is accepted.
            assertThrows(IllegalArgumentException.class,
                    () -> VeArchetype.builder("id", "m").collider(new double[2], new double[]{1, 1, 1}));
            assertThrows(IllegalArgumentException.class,
                    () -> VeArchetype.builder("id", "m").collider(new double[3], new double[]{1, 0, 1}));
        }

        @Test
        void colliderArraysCopied() {
            double[] offset = {1, 2, 3};
            VeArchetype a = VeArchetype.builder("id", "m").collider(offset, new double[]{1, 1, 1}).build();
            // Changing the caller's array and changing the returned array both leave the stored
            // offset at {1, 2, 3}, so copies are made on the way in and on the way out.
            offset[0] = 9;
            a.colliderOffset()[1] = 9;
            assertArrayEquals(new double[]{1, 2, 3}, a.colliderOffset());
            assertTrue(a.hasCollider());
        }
    }

    @Nested
    class ThrowOptionsRules {
        @Test
        void nonPositiveSpeedRejected() {
            // Zero speed counts as non-positive and is rejected.
            assertThrows(IllegalArgumentException.class, () -> ThrowOptions.ofSpeed(0));
        }

        @Test
        void copyLeavesOriginal() {
            ThrowOptions base = ThrowOptions.ofSpeed(5);
            // damage and dieOnHit return new options. base keeps its defaults of damage 1 and
            // dieOnHit true.
            ThrowOptions changed = base.damage(7).dieOnHit(false);
            assertEquals(1, base.damage());
            assertTrue(base.dieOnHit());
            assertEquals(7, changed.damage());
            assertFalse(changed.dieOnHit());
        }
    }

    @Test
    void pathFollowBounds() {
        PathFollowOptions.Builder b = PathFollowOptions.builder();
        // Each setter validates immediately and a rejected call leaves b usable. stuckWindowTicks
        // 1 fails but 2 passes, and separationStrength 0 passes while -0.1 fails.
        assertThrows(IllegalArgumentException.class, () -> b.separationRadius(0));
        assertThrows(IllegalArgumentException.class, () -> b.separationStrength(-0.1));
        assertThrows(IllegalArgumentException.class, () -> b.stuckWindowTicks(1));
        assertThrows(IllegalArgumentException.class, () -> b.stuckMinProgress(-1));
        assertThrows(IllegalArgumentException.class, () -> b.sideStepTicks(-1));
        PathFollowOptions o = b.stuckWindowTicks(2).separationStrength(0).build();
        assertEquals(2, o.stuckWindowTicks());
        // Leaving separationRadius unset yields its default of 0.8.
        assertEquals(0.8, o.separationRadius());
    }

    @Nested
    class TestDummy {
        @Test
        void damageRules() {
            // With the first argument true, hp 10 stays 10. A negative amount leaves 10, overkill
            // floors at 0 (5 - 8 gives 0), and 5 - 2 gives 3.
            assertEquals(10, TestDummyLogic.remainingAfter(true, 10, 5));
            assertEquals(10, TestDummyLogic.remainingAfter(false, 10, -3));
            assertEquals(0, TestDummyLogic.remainingAfter(false, 5, 8));
            assertEquals(3, TestDummyLogic.remainingAfter(false, 5, 2));
            // Any remaining hp above zero gives HURT, and zero gives DIE.
            assertEquals(TestDummyLogic.Reaction.HURT, TestDummyLogic.reactionFor(1));
            assertEquals(TestDummyLogic.Reaction.DIE, TestDummyLogic.reactionFor(0));
            // Respawn happens only when both flags are true.
            assertTrue(TestDummyLogic.shouldRespawn(true, true));
            assertFalse(TestDummyLogic.shouldRespawn(true, false));
            assertFalse(TestDummyLogic.shouldRespawn(false, true));
        }

        @Test
        void configAndState() {
            // A config with 0 hp is rejected. The state starts at the configured hp, and markDying
            // returns true only on its first call.
            assertThrows(IllegalArgumentException.class, () -> new TestDummyConfig(0, false, false));
            TestDummyState state = new TestDummyState(new TestDummyConfig(20, false, true), "w", new double[]{1, 2, 3});
            assertEquals(20, state.hp());
            assertTrue(state.markDying());
            assertFalse(state.markDying());
            assertTrue(state.isDying());
        }
    }

    @Test
    void hp128() {
        // Negative values are rejected, and values past int range clamp to Integer.MAX_VALUE.
        assertThrows(IllegalArgumentException.class, () -> Hp128.of(-1));
        assertEquals(Integer.MAX_VALUE, Hp128.of(Long.MAX_VALUE).toIntSaturated());
        assertEquals(42, Hp128.of(42).toIntSaturated());
    }
}
