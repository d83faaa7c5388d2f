package hu.evviro.vhoppers.libs.skytasul.reflection.mappings;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * getClasses returns the stored collection itself, not a copy.
 */
public record RealMappings(@NotNull Collection<RealClassMapping> classes) implements Mappings {
   @Override
   public Collection<? extends Mappings.ClassMapping> getClasses() {
      return this.classes;
   }

   /**
    * Field and method lists are returned as stored, so changes through them affect this mapping.
    */
   public record RealClassMapping(@NotNull String original, @NotNull String mapped, @NotNull List<RealFieldMapping> fields, @NotNull List<RealMethodMapping> methods) implements Mappings.ClassMapping {
      @Override
      public @NotNull String getOriginalName() {
         return this.original;
      }

      @Override
      public @NotNull String getMappedName() {
         return this.mapped;
      }

      @Override
      public Collection<? extends Mappings.ClassMapping.FieldMapping> getFields() {
         return this.fields;
      }

      @Override
      public Collection<? extends Mappings.ClassMapping.MethodMapping> getMethods() {
         return this.methods;
      }

      public record RealFieldMapping(@NotNull String original, @NotNull String mapped) implements Mappings.ClassMapping.FieldMapping {
         @Override
         public @NotNull String getOriginalName() {
            return this.original;
         }

         @Override
         public @NotNull String getMappedName() {
            return this.mapped;
         }
      }

      /**
       * Parameter types are kept so that overloaded methods sharing one name can be told apart.
       */
      public record RealMethodMapping(@NotNull String original, @NotNull String mapped, @NotNull Type @NotNull [] parameterTypes) implements Mappings.ClassMapping.MethodMapping {
         @Override
         public @NotNull String getOriginalName() {
            return this.original;
         }

         @Override
         public @NotNull String getMappedName() {
            return this.mapped;
         }

         @Override
         public @NotNull Type @NotNull [] getParameterTypes() {
            return this.parameterTypes;
         }
      }
   }
}
