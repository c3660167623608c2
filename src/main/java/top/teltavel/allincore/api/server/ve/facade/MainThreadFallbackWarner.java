package top.teltavel.allincore.api.server.ve.facade;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * {@code runOnMainThread} 快速失败兜底的<b>一次性告警</b>：
 * 平台未注入 {@code TickSchedulerHolder} 时告警。全生命周期仅一次、
 * {@code AtomicBoolean} 幂等（不刷屏）。
 *
 * <p>纯 JVM（{@code java.util.logging}，无 MC API）。
 */
final class MainThreadFallbackWarner {

    private static final Logger LOGGER = Logger.getLogger(MainThreadFallbackWarner.class.getName());

    /** 全生命周期是否已告警（幂等）。 */
    private static final AtomicBoolean WARNED = new AtomicBoolean(false);

    private MainThreadFallbackWarner() {
    }

    /**
     * 一次性告警：CAS 成功才真告警，后续静默。
     */
    static void warnOnce() {
        // Exactly one caller across all threads logs. Later calls stay silent even if the holder
        // is still empty.
        if (WARNED.compareAndSet(false, true)) {
            LOGGER.warning("[ve] 平台 TickScheduler 未注入（TickSchedulerHolder 为空），"
                    + "runOnMainThread 无法安全投递并将快速失败，请检查平台装配");
        }
    }
}
