/*
 * Holds one entry for the grids, with public fields that adapters read directly. Each constructor
 * sets only some of the fields, so unset ints stay 0 and unset strings stay null.
 */
package shop.kr.appsol.util.item;

public class ProductItem
{
	public int id;
	// 0: store, 1: item, 2: image popup
	public int kind = 1;
	public int number;
	public String title;
	public String subtitle;
	public String imageUrl;
	public String date;
	public String category;
	public String status;
	public int count;
	public int rank;
	public String tag;
	public int score;
	public String owner;
	public String note;
	
	
	/**
	 * kind stays at its default of 1 and number stays 0.
	 */
	public ProductItem(int id, String title, String imageUrl)
	{
		this.id = id;
		this.title = title;
		this.imageUrl = imageUrl;
	}
	
	public ProductItem(int id, int number, int kind, String title, String imageUrl)
	{
		this.id = id;
		this.kind = kind;
		this.number = number;
		this.title = title;
		this.imageUrl = imageUrl;
	}
	
	/**
	 * id and number both stay 0 here, so kind alone decides where a tap leads.
	 */
	public ProductItem(String title, String imageUrl, int kind)
	{
		this.kind = kind;
		this.title = title;
		this.imageUrl = imageUrl;
	}
}
