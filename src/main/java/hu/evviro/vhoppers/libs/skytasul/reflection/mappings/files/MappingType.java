package hu.evviro.vhoppers.libs.skytasul.reflection.mappings.files;

import hu.evviro.vhoppers.libs.skytasul.reflection.mappings.Mappings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One mapping file format: parse turns its lines into Mappings, and write emits Mappings in that
 * format.
 */
public interface MappingType {
   @NotNull Mappings parse(@NotNull List<String> lines);

   void write(@NotNull BufferedWriter writer, @NotNull Mappings mappings) throws IOException;
}
