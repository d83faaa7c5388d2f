// Stand-in for WorldEdit's com.sk89q.worldedit.extent.Extent (what a WorldEdit location lies in; a world here).
package com.sk89q.worldedit.extent;

public interface Extent {
}
