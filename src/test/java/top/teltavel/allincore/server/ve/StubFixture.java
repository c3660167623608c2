/*
 * Sets up each ve test: a fresh StubPlatform with its printed output discarded, a
 * VirtualEntityService enabled on it, and the API that enable publishes to VirtualEntityApiHolder.
 * The service is disabled after each test.
 */
package top.teltavel.allincore.server.ve;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stub.StubPlatform;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityApi;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityApiHolder;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityHandle;

/** 测试底座：替身宿主上启用的 {@link VirtualEntityService}，与宿主同步推进 tick。 */
abstract class StubFixture {

    static final String W = StubPlatform.WORLD;

    StubPlatform platform;
    VirtualEntityService service;
    VirtualEntityApi api;

    @BeforeEach
    void enable() {
        platform = new StubPlatform(new PrintStream(OutputStream.nullOutputStream()));
        service = new VirtualEntityService(platform);
        service.enable();
        // Read only after enable(), which publishes the API to the holder.
        api = VirtualEntityApiHolder.get();
    }

    @AfterEach
    void disable() {
        service.disable();
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // The platform moves first and then the service, the same order ConsoleServer uses.
            platform.tick();
            service.tick();
        }
    }

    StubPlatform.Model model(VirtualEntityHandle ve) {
        // Throws NoSuchElementException when the entity has no model, for example after it has
        // despawned.
        return platform.models().stream().filter(m -> m.veId.equals(ve.id())).findFirst().orElseThrow();
    }
}
