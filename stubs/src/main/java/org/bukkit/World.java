// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Holds the item entities lying in it; players are kept by the server.
 */
public final class World {
    private final String name;
    private final Map<UUID, Item> items = new LinkedHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public Map<UUID, Item> items() { return items; }

    public Item dropItemNaturally(Location location, ItemStack stack) {
        Item item = new Item(location.clone(), stack);
        items.put(item.getUniqueId(), item);
        return item;
    }
}
