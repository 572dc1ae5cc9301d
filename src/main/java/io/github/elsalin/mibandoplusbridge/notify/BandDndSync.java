/*
 * Tracks the band's Do Not Disturb state per link: before() asks once per link and afterwards
 * returns MIRROR or HOLD from the known state, while answered() records the band's reply.
 */
package io.github.elsalin.mibandoplusbridge.notify;

/** Tracks the band's Do Not Disturb state across a link. */
public final class BandDndSync {
    public enum Next { ASK, MIRROR, HOLD }
    /**
     * Treated as on until seed() or an answer says otherwise.
     */
    private boolean on = true;
    private boolean asked;
    private boolean answered;

    public void seed(boolean enabled) { on = enabled; }
    public boolean on() { return on; }
    /**
     * Clearing both flags makes the next before() ask again.
     */
    public void newLink() { asked = false; answered = false; }
    public boolean waiting() { return asked && !answered; }

    public Next before() {
        if (!asked) { asked = true; answered = false; return Next.ASK; }
        return on ? Next.MIRROR : Next.HOLD;
    }

    /** Returns true when the state is on and this is the first answer or the state changed. */
    public boolean answered(Boolean accepted) {
        boolean wasAnswered = answered;
        answered = true;
        // A null reply keeps the state and reports true only for a first answer while on.
        if (accepted == null) return on && !wasAnswered;
        boolean changed = on != accepted;
        on = accepted;
        return accepted && (!wasAnswered || changed);
    }
}
