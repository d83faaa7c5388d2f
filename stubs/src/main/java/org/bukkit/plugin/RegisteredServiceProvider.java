// Stand-in for the Bukkit API class org.bukkit.plugin.RegisteredServiceProvider.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    /**
     * The service argument is ignored here; Bukkit keeps it and returns it from getService(),
     * which this stub lacks.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }

    /** Higher priorities sort first. */
    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return Integer.compare(other.getPriority().ordinal(), priority.ordinal());
    }
}
