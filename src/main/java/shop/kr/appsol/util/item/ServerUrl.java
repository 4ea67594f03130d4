/*
 * Returns the API address from the system property shop.server.url, or a built-in default when it
 * is not set.
 */
package shop.kr.appsol.util.item;

/**
 * Server Url Class
 */
public class ServerUrl {

	public String getUrl() {
		return System.getProperty("shop.server.url", "http://shop-server.example/app/api.php");
	}

}
