// Stand-in for WildStacker's stacked dropped-item interface com.bgsoftware.wildstacker.api.objects.StackedItem.
package com.bgsoftware.wildstacker.api.objects;

public interface StackedItem {

    void setStackAmount(int stackAmount, boolean updateName);

    void remove();
}
