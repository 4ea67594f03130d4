/*
 * Plain holder for a board post's title and content; both fields are public and mutable.
 */
package shop.kr.appsol.util.item;

/**
 * Board Items Class
 */
public class BoardItem {
	
	public String title;
	public String content;
	
	public BoardItem(String title, String content) {
		this.title = title;
		this.content = content;
	}

}
