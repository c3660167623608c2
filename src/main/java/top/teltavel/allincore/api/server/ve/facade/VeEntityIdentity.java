package top.teltavel.allincore.api.server.ve.facade;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * VE 实体身份窄接口：仅暴露实体 UUID，不涉及平台类型。
 */
public interface VeEntityIdentity {

    /**
     * 取实体 UUID。
     *
     * @return 实体 UUID
     */
    @NotNull
    UUID entityId();
}
