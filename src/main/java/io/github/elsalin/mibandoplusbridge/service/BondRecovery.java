/*
 * Tracks how many automatic bond removals one connection has used, and turns a bond state plus the
 * current time into one of four advice codes. Callers pass bond-state changes to note, call decide
 * before acting, report each removal through asked, and reset the budget with connected or
 * manualRetry. Every method that reads or writes the counters is synchronized on the instance.
 */
package io.github.elsalin.mibandoplusbridge.service;

/**
 * 配对卡死自救状态机：每次连接最多自动 removeBond MAX_ASKS 次，两次之间至少间隔 ASK_GAP_MS，
 * 超过配额就停手交给人工(「通知重试」)。状态机纯逻辑，可脱 Android 单测。
 */
final class BondRecovery {
    /** 当前没有配对记录(BOND_NONE)。 */
    static final int NONE = 10;
    /** 已配对，无需自救(BOND_BONDED)。 */
    static final int BONDED = 12;
    /** 配对流程进行中(BOND_BONDING)，不该打断。 */
    static final int BONDING = 11;

    /** 建议下一步。 */
    static final int ASK = 0;     // 立即 removeBond 一次
    static final int WAIT = 1;    // 不动，等系统/节奏
    static final int READY = 2;   // 已配对，可继续 GATT 认证
    static final int GAVE_UP = 3; // 预算耗尽，提示人工、停手

    /** 每次连接最多自动 removeBond 的次数。 */
    static final int MAX_ASKS = 1;
    /** 两次自动 removeBond 之间的最小间隔 ms。 */
    static final long ASK_GAP_MS = 20000L;

    private int asks;
    /**
     * Long.MIN_VALUE marks that no removal has been recorded yet. decide tests for it before
     * subtracting, because nowMs minus Long.MIN_VALUE would overflow.
     */
    private long lastAskMs = Long.MIN_VALUE;

    /**
     * 喂入 ACTION_BOND_STATE_CHANGED 的状态；BONDED 时复位自救预算。
     * @return true=状态已落定(BONDED 或 NONE)；false=其余状态(如 BONDING)，继续等系统。
     */
    synchronized boolean note(int state) {
        if (state == BONDED) {
            asks = 0;
            lastAskMs = Long.MIN_VALUE;
            return true;
        }
        return state == NONE;
    }

    /**
     * 根据配对状态给出下一步建议：BONDED→READY；BONDING→WAIT；预算耗尽→GAVE_UP；
     * 距上次自动 removeBond 不足 ASK_GAP_MS→WAIT；否则 ASK。
     */
    synchronized int decide(int state, long nowMs) {
        if (state == BONDED) return READY;
        if (state == BONDING) return WAIT;
        if (asks >= MAX_ASKS) return GAVE_UP;
        // Example: a removal at 1000 ms and a call at 15000 ms give 14000 < 20000, so the result
        // is WAIT. With MAX_ASKS at 1, the check above already returns GAVE_UP after one asked
        // call, so this gap matters only when MAX_ASKS is above 1.
        if (lastAskMs != Long.MIN_VALUE && nowMs - lastAskMs < ASK_GAP_MS) return WAIT;
        return ASK;
    }

    /** 记一次自动 removeBond。 */
    synchronized void asked(long nowMs) {
        asks++;
        lastAskMs = nowMs;
    }

    /** 连接建立时复位预算。 */
    synchronized void connected() {
        asks = 0;
        lastAskMs = Long.MIN_VALUE;
    }

    /** 用户主动「通知重试」：复位自救预算，下次可立即再 removeBond。 */
    synchronized void manualRetry() {
        asks = 0;
        lastAskMs = Long.MIN_VALUE;
    }

    /** 已用掉的自动 removeBond 次数。 */
    synchronized int asks() {
        return asks;
    }

    /** 预算耗尽，应提示用户人工介入。 */
    synchronized boolean gaveUp() {
        return asks >= MAX_ASKS;
    }

    /** needsRecovery=true 时提示用户点通知重试，否则只提示正在重新配对。 */
    static String notice(boolean needsRecovery) {
        return needsRecovery ? "手环需要重新配对，点通知重试" : "正在重新配对";
    }
}
