/*
 * Sorts MenuEntry objects ascending by their order field. Arguments of any other type fail the
 * cast with ClassCastException.
 */
package com.soltarix.android.nativemenu;

import java.util.Comparator;

/**
 * Compares menu items by their order
 *
 */
public final class OrderComparator implements Comparator {

    final MenuManager menuManager;

    public OrderComparator(MenuManager mgr) {
        this.menuManager = mgr;

    }

    @Override
    public final int compare(Object menu1, Object menu2) {
        MenuEntry menuItem1 = (MenuEntry) menu1;
        MenuEntry menuItem2 = (MenuEntry) menu2;

        // Equal orders, such as home and its first category, compare as 0.
        return Integer.valueOf(menuItem1.order).compareTo(menuItem2.order);
    }
}
