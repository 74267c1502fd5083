/*
 * Callback through which holders and adapters report a typed event with a row position and an
 * attached object.
 */
package app.adapter;

public interface ItemEventListener {
  void onItemEvent(int type, int position, Object data);
}
