/*
 * Receives drag distances, presses and flings from a touch gesture handler.
 */
package touch;

public interface GestureCallback {

    public void scrollBy(float distanceX, float distanceY);

    public void onPress(float priX, float priY, float secY);

    public void onFling(float startX, float startY, float velocityX, float velocityY);

}
