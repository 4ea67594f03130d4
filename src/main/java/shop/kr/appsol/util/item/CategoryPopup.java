/*
 * Builds and shows a full category chooser as a borderless dialog. Each category button starts
 * Activity_Category_Search with its own fixed integer code from 1 to 20 and an empty "text" extra,
 * so no keyword narrows the search. The only link between a button and its code is the listener
 * wired here, so moving buttons in the layout does not change their codes. Every show() builds a
 * new dialog from scratch.
 */
package shop.kr.appsol.util.item;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

public class CategoryPopup {
	
	/**
	 * This activity both hosts the dialog and starts the search screen, so it must still be alive
	 * when a button is tapped.
	 */
	private Activity activity;
	
	public CategoryPopup(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Category All Popup
	 */
	public void show() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the layout's own shape show without the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.category_popup);
		// Being cancelable lets the back key close the dialog as well as the close button.
		dialog.setCancelable(true);
		
		// This is the only button that dismisses the dialog; the category buttons leave it open
		// beneath the search screen they start.
		dialog.findViewById(R.id.category_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
		
		// foodshop sends code 1. Every button below follows the same pattern with the next code.
		dialog.findViewById(R.id.category_foodshop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 1);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // bestfood sends code 2.
        dialog.findViewById(R.id.category_bestfood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 2);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // delivery sends code 3.
        dialog.findViewById(R.id.category_delivery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 3);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // hopeshop sends code 4.
        dialog.findViewById(R.id.category_hopeshop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 4);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // together sends code 5.
        dialog.findViewById(R.id.category_together).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 5);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // jangbogi sends code 6.
        dialog.findViewById(R.id.category_jangbogi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 6);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // seller sends code 7.
        dialog.findViewById(R.id.category_seller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 7);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // education sends code 8.
        dialog.findViewById(R.id.category_education).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 8);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // fashion sends code 9.
        dialog.findViewById(R.id.category_fashion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 9);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // recycle sends code 10.
        dialog.findViewById(R.id.category_recycle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 10);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // car sends code 11.
        dialog.findViewById(R.id.category_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 11);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // anabada sends code 12.
        dialog.findViewById(R.id.category_anabada).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 12);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // eventhall sends code 13.
        dialog.findViewById(R.id.category_eventhall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 13);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // room sends code 14.
        dialog.findViewById(R.id.category_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 14);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // life sends code 15.
        dialog.findViewById(R.id.category_life).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 15);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // hobby sends code 16.
        dialog.findViewById(R.id.category_hobby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 16);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // people sends code 17.
        dialog.findViewById(R.id.category_people).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 17);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // gift sends code 18.
        dialog.findViewById(R.id.category_gift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 18);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // event sends code 19.
        dialog.findViewById(R.id.category_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 19);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });
        
        // daeri sends code 20, the last code.
        dialog.findViewById(R.id.category_daeri).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Category_Search.class);
                intent.putExtra("category", 20);
                intent.putExtra("text", "");
                activity.startActivity(intent);
            }
        });

        // Each call creates a new Dialog, so calling show() twice stacks two popups.
        dialog.show();
    }
	
}
