/*
 * Logs how long each step took, measured from the previous info call or, for the first call, from
 * when the object was created.
 */
package kd.ssc.task.business.boardv2.helper;

import kd.bos.logging.Log;

/**
 * 记录耗时：自创建或上次记录以来的毫秒数
 *
 */
public class TimingLogger {

    /**
     * Set when the object is created, so the first info call covers the time from creation.
     */
    private long last = System.currentTimeMillis();

    public void info(String label, Log log) {
        long now = System.currentTimeMillis();
        log.info(label + " cost " + (now - last) + "ms");
        // Moving last forward makes each logged time cover only the step since the previous call.
        last = now;
    }
}
