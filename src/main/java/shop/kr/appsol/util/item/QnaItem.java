/*
 * Holds one question and its date, its answer and its date, and an integer id. The constructor
 * copies its five arguments into those fields in that order.
 */
package shop.kr.appsol.util.item;

/**
 * Qna Items Class
 */
public class QnaItem {
	
	public int id;
	public String question;
	public String questionDate;
	public String answer;
	public String answerDate;
	
	public QnaItem(int no, String memo, String date, String r_memo, String r_date) {
		this.id = no;
		this.question = memo;
		this.questionDate = date;
		this.answer = r_memo;
		this.answerDate = r_date;
	}

}
