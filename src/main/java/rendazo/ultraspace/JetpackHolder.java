/*
 * Marks chest GUIs as jetpack inventories so they can be recognized later.
 */
package rendazo.ultraspace;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class JetpackHolder implements InventoryHolder {
    @Override
    public Inventory getInventory() { return null; }
}
