/*
 * Plain holder for a banner's image URL, link and integer type, all filled by the constructor.
 */
package shop.kr.appsol.util.item;

/**
 * Banner Items Class
 */
public class BannerItem {
	
	public String imageUrl;
	public String link;
	public int type;
	
	public BannerItem(String imageUrl, String link, int type) {
		this.imageUrl = imageUrl;
		this.link = link;
		this.type = type;
	}

}
