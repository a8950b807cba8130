// Stand-in for WorldGuard: an allow/deny flag with a default.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {
    private final boolean def;

    public StateFlag(String name, boolean def) {
        super(name);
        this.def = def;
    }

    /** ALLOW for a flag that defaults to true, else null. */
    public State getDefault() {
        return def ? State.ALLOW : null;
    }

    public enum State {
        ALLOW, DENY
    }
}
