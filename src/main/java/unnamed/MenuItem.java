/*
 * Holds one entry of a menu tree: its labels, an optional list of selectable options with a
 * parallel array of int values, and links to its parent, children and owning screen. selectedIndex
 * points into both values and options, and count holds how many there are.
 */
package unnamed;

import java.util.Vector;

public final class MenuItem {
    public final int itemId;
    public boolean enabled;
    public boolean visible;
    public String[] labels;
    public String[][] options;
    public int selectedIndex;
    public int count; // number of options
    private int[] values;
    private Vector children; // child menu items
    public MenuItem parent;
    public MenuScreen owner;

    public MenuItem(final int itemId, final String[] labels) {
        enabled = true;
        visible = true;
        children = new Vector();
        this.itemId = itemId;
        this.labels = labels;
    }

    public final void setOptions(final int[] values, final String[][] options) {
        count = values.length;
        this.values = values;
        this.options = options;
        // A selection past the new options falls back to the first.
        if(selectedIndex >= count)
            selectedIndex = 0;
    }

    /**
     * The owner is copied when the child is added, so it should be set on this item before its
     * children are added.
     */
    public final void addChild(final MenuItem item) {
        item.parent = this;
        item.owner = owner; // children share the owner of this item
        children.addElement(item);
    }

    public final MenuItem[] getChildren() {
        final MenuItem[] items = new MenuItem[children.size()];
        children.copyInto(items);
        return items;
    }

    public final int getSelectedValue() {
        // With no options there is nothing to index, so -1 is returned instead of the value at
        // selectedIndex.
        if(count == 0)
            return -1;
        return values[selectedIndex];
    }

    public final void selectValue(final int value) {
        // The first matching value wins; if none matches, the selection is left unchanged.
        for(int i = 0; i < count; i++) {
            if(values[i] == value) {
                selectedIndex = i;
                break;
            }
        }
    }

    public final void setLabel(final String newText) {
        labels[0] = newText;
    }
}
