// Stand-in server implementation of org.bukkit.entity.TextDisplay: hologram text and its look.
package standin.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public final class StandInTextDisplay extends StandInEntity implements TextDisplay {
    private Component text = Component.empty();
    private Billboard billboard = Billboard.FIXED;
    private boolean shadowed;
    private boolean seeThrough;
    private boolean defaultBackground;
    private Color backgroundColor;

    public StandInTextDisplay(Location location) {
        super(UUID.randomUUID(), location);
    }

    @Override
    public EntityType getType() {
        return EntityType.TEXT_DISPLAY;
    }

    @Override
    public Component text() {
        return text;
    }

    @Override
    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    @Override
    public void setShadowed(boolean shadow) {
        this.shadowed = shadow;
    }

    @Override
    public void setSeeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
    }

    @Override
    public void setDefaultBackground(boolean defaultBackground) {
        this.defaultBackground = defaultBackground;
    }

    @Override
    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
    }

    /** "default", or the custom colour as #AARRGGBB (none set: "none"). */
    public String background() {
        return defaultBackground ? "default" : backgroundColor == null ? "none" : String.format("#%08X", backgroundColor.asARGB());
    }

    @Override
    public String toString() {
        Location at = getLocation();
        return "TextDisplay{text=\"" + PlainTextComponentSerializer.plainText().serialize(text).replace("\n", "\\n") + "\""
                + " at " + at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ() + "}";
    }
}
