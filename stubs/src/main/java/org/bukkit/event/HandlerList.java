// Stand-in for the Bukkit API class org.bukkit.event.HandlerList: the listeners of one event type,
// kept per priority and handed out in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> handlers = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        // The stub's EventPriority has only NORMAL, HIGHEST and MONITOR, so baking puts listeners
        // into just those three groups, in that order, where Bukkit uses six priorities.
        for (EventPriority priority : EventPriority.values()) {
            handlers.put(priority, new ArrayList<>());
        }
        ALL_LISTS.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> list = handlers.get(listener.getPriority());
        if (list.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        baked = null;
        list.add(listener);
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : handlers.values()) {
            if (list.removeIf(listener -> listener.getPlugin().equals(plugin))) {
                baked = null;
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL_LISTS) {
            list.unregister(plugin);
        }
    }

    public synchronized void bake() {
        if (baked != null) {
            return;
        }
        List<RegisteredListener> all = new ArrayList<>();
        for (List<RegisteredListener> list : handlers.values()) {
            all.addAll(list);
        }
        baked = all.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] result;
        while ((result = baked) == null) {
            bake();
        }
        return result;
    }
}
