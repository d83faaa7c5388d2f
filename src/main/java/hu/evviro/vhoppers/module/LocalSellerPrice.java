/*
 * One configured seller price: its key, item id, sample stack and price.
 */
package hu.evviro.vhoppers.module;

import org.bukkit.inventory.ItemStack;

public record LocalSellerPrice(String key, String itemId, ItemStack sample, double price) {
}
