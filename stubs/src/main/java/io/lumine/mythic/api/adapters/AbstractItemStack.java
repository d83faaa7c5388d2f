// Stand-in for MythicMobs' platform-neutral item interface io.lumine.mythic.api.adapters.AbstractItemStack.
package io.lumine.mythic.api.adapters;

public interface AbstractItemStack {
}
