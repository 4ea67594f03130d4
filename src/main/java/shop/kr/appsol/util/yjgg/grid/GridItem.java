/*
 * Holds one grid entry: its title, image URL and number, as read from a server response.
 */
package shop.kr.appsol.util.yjgg.grid;

public class GridItem {
    public String title;
    public String imageUrl;
    public int number;

    public GridItem(String title, String imageUrl, int number) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.number = number;
    }
}
