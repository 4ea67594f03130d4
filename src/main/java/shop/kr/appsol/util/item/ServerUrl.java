package shop.kr.appsol.util.item;

/**
 * Server Url Class
 */
public class ServerUrl {

	public String getUrl() {
		return "http://shop-server.example/app/api.php";
	}

}
