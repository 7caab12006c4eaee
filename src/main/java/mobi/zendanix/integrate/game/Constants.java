/*
 * Process-wide screen orientation; the field reads 0 until setScreentOrient assigns it.
 */
package mobi.zendanix.integrate.game;

public class Constants {
	/**
	 * 屏幕方向，取值同 Configuration.orientation，由 DefaultGameMethod.setScreentOrient 设置
	 */
	public static int SCREENT_ORIENT;
}
