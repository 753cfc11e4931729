/*
 * Implemented by the screen that opens a popup and registered through
 * BasePopupWindow.addItemClickHandler.
 */
package io.agora.vlive.ui.popup;

/**
 * Receives a click on a popup list item: the item's id and, for some lists, the item itself.
 */
public interface ItemClickHandler {
    void onItemClicked(int id, Object item);
}
