/*
 * Marks tank GUI inventories so the listener can recognise them by their holder.
 */
package rendazo.ultraspace;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class TankHolder implements InventoryHolder {
    @Override
    public Inventory getInventory() {
        return null;
    }
}
