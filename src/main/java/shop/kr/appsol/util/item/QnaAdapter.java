/*
 * Lists question-and-answer entries that the caller appends with addEntry. Each row shows the
 * question and answer texts with their dates. The answer block is shown only when the answer is
 * not the text "null". The delete icon opens a confirmation popup. Confirming sends request 8 with
 * "1" and the entry's id, removes the entry locally right away and refreshes, without looking at
 * any reply.
 */
package shop.kr.appsol.util.item;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import shop.kr.appsol.util.item.net.ApiRequest;

public class QnaAdapter extends BaseAdapter
{
	private ArrayList<QnaItem> entries = new ArrayList<QnaItem>();
	
	public void addEntry(QnaItem entry)
	{
		entries.add(entry);
	}
	
	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final Context context = parent.getContext();
		final LayoutInflater inflater = 
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		QnaHolder holder = null;
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.qna_child_row, parent, false);
			
			holder = new QnaHolder();
			holder.replyLayout = (FrameLayout)convertView.findViewById(R.id.qna_re);
			holder.deleteButton = (ImageView)convertView.findViewById(R.id.qna_del);
			holder.questionText = (TextView)convertView.findViewById(R.id.qna_question);
			holder.questionDate = (TextView)convertView.findViewById(R.id.qna_question_date);
			holder.answerText = (TextView)convertView.findViewById(R.id.qna_answer);
			holder.answerDate = (TextView)convertView.findViewById(R.id.qna_answer_date);
			
			convertView.setTag(holder);
		}else
		{
			holder = (QnaHolder)convertView.getTag();
		}
		
		holder.questionText.setText(entries.get(position).question);
		holder.questionDate.setText(entries.get(position).questionDate);
		holder.answerText.setText(entries.get(position).answer);
		holder.answerDate.setText(entries.get(position).answerDate);
		
		// The block is hidden on every bind, so a recycled row that showed an answer does not keep
		// it visible for an entry that has none.
		holder.replyLayout.setVisibility(View.GONE);
		
		// equals is called on answer, so answer must be non-null. An entry whose answer is the
		// text "null" keeps the block hidden.
		if(!entries.get(position).answer.equals("null"))
		{
			holder.replyLayout.setVisibility(View.VISIBLE);
		}
		
		holder.deleteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				View popupView = inflater.inflate(R.layout.popup_double, null);
				
				final PopupWindow pw = new PopupWindow();
				pw.setContentView(popupView);
				pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				pw.setTouchable(true);
				// Making the popup focusable lets it take touches and the back key away from the
				// list while it is open.
				pw.setFocusable(true);
				pw.update();
				pw.showAtLocation(popupView, Gravity.CENTER, 0, 0);
				
				TextView text = (TextView)popupView.findViewById(R.id.popup_message);
				text.setText(R.string.memo_del);
				
				popupView.findViewById(R.id.popup_cancel).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						pw.dismiss();
					}
				});
				popupView.findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						ApiRequest apiRequest = new ApiRequest(context);
						// The parameters go in a fixed order: "1" first, then the entry's id as
						// text.
						apiRequest.params.add("1");
						apiRequest.params.add(Integer.toString(entries.get(position).id));
						apiRequest.request(8);
						// The entry is removed at the position captured when this row was bound.
						// notifyDataSetChanged then rebinds the rows, so each remaining row gets
						// its new position and a fresh listener.
						entries.remove(position);
						notifyDataSetChanged();
						pw.dismiss();
						
					}
				});
			}
		});
		
		return convertView;
	}
	
	private class QnaHolder
	{
		FrameLayout replyLayout;
		ImageView deleteButton;
		TextView questionText, questionDate, answerText, answerDate;
	}
}
