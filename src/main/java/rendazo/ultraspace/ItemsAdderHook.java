/*
 * Wraps ItemsAdder's CustomStack API so that it can look up an item by id and test whether a stack
 * is a given custom item.
 */
package rendazo.ultraspace;

import dev.lone.itemsadder.api.CustomStack;

import org.bukkit.inventory.ItemStack;

public class ItemsAdderHook {

    public static ItemStack getItem(String id) {
        // Returns null when CustomStack has nothing for the id.
        CustomStack stack = CustomStack.getInstance(id);
        if (stack != null) {
            return stack.getItemStack();
        }
        return null;
    }

    /**
     * Compares the stack's id to the full configured id, then to its last colon segment, ignoring
     * case; "a:b:fuel" is tried as both "a:b:fuel" and "fuel".
     */
    public static boolean isMatch(ItemStack item, String id) {
        CustomStack stack = CustomStack.byItemStack(item);
        if (stack != null) {
            String stackFullId = stack.getId();

            if (stackFullId.equalsIgnoreCase(id)) {
                return true;
            }

            if (id.contains(":")) {
                String[] parts = id.split(":");
                String shortId = parts[parts.length - 1];
                if (stackFullId.equalsIgnoreCase(shortId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
