// Stand-in for CC: Tweaked: a block-side device that computers can attach to and call.
package dan200.computercraft.api.peripheral;

public interface IPeripheral {
    String getType();

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }

    default Object getTarget() {
        return null;
    }

    boolean equals(IPeripheral other);
}
