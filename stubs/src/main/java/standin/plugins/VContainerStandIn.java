// Stand-in for the VContainer plug-in: on enable it registers a hu.evviro.vcontainer.api.VContainerAPI
// service over storage blocks and personal storages.
// Console: plugin VContainer block <world> x y z <owner> [personal|shared] | unblock <world> x y z
//          | grant|revoke <key> <player> | give <player> <MATERIAL> [n] [name] | capacity <player> <n|none>
//          | print [player]
package standin.plugins;

import hu.evviro.vcontainer.api.VContainerAPI;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VContainerStandIn extends JavaPlugin implements StandInPlugin {

    private final PersonalStorages storages = new PersonalStorages();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(VContainerAPI.class, storages, this, ServicePriority.Normal);
    }

    @Override
    public PersonalStorages state() {
        return storages;
    }
}
