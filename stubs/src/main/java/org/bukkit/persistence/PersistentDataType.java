// Stand-in for the game server's API: only the string type is used.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    private final Class<C> complex;

    private PersistentDataType(Class<C> complex) {
        this.complex = complex;
    }

    public Class<C> getComplexType() {
        return complex;
    }
}
