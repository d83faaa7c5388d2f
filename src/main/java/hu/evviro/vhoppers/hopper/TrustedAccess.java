package hu.evviro.vhoppers.hopper;

import lombok.Setter;

/**
 * The rights of one trusted player on a hopper. Being trusted at all is presence in
 * CustomHopper.trusted; these flags add rights one by one.
 */
@Setter
public final class TrustedAccess {
    /**
     * All false by default: players who are not trusted are checked against a new instance, so a
     * true default would hand that right to everyone. Volatile because the GUI changes the flags
     * on the hopper's region thread while async saves and API snapshots read them.
     */
    private volatile boolean upgrade;
    private volatile boolean moduleInsert;
    private volatile boolean moduleRemove;
    private volatile boolean pickup;

    public boolean canUpgrade() {
        return upgrade;
    }

    public boolean canModuleInsert() {
        return moduleInsert;
    }

    public boolean canModuleRemove() {
        return moduleRemove;
    }

    public boolean canPickup() {
        return pickup;
    }

    /**
     * Keys are the JSON names, e.g. "module-insert". An unknown key changes nothing. Toggles only
     * happen inside the hopper's mutation task, so the read-then-write needs no lock.
     */
    public void toggle(String key) {
        switch (key) {
            case "upgrade" -> upgrade = !upgrade;
            case "module-insert" -> moduleInsert = !moduleInsert;
            case "module-remove" -> moduleRemove = !moduleRemove;
            case "pickup" -> pickup = !pickup;
            default -> {
            }
        }
    }
}
