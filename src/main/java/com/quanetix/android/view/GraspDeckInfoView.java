/*
 * Shows one deck's details and its card-box progress: title, creator, card count, description, a
 * percent-complete line, one image for cards still in the deck, and one image plus a count for
 * each compartment. The constructor fills the fixed text and calls updateCardboxUI, which rebuilds
 * the progress row. The reset button's confirmation calls updateCardboxUI again, with the deck
 * reloaded from the database after CardBox.resetCardbox. Images are picked in two steps:
 * getDeckImageIDs or getCompartmentImageIDs choose five drawables by size, and setImageView picks
 * one of them by percentage.
 */
package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.CardBox;
import com.quanetix.android.itemizedcontent.Deck;

public class GraspDeckInfoView extends RelativeLayout {

	public GraspDeckInfoView(final UBActivity activity, final GraspCategory cat,
							Deck d, final Handler resetDeckHandler){
		super(activity);
		final CardBox cb = new CardBox(activity, cat);
		final int deckId = d.getID();
		this.setBackgroundColor(Color.BLACK);

		// The layout is inflated without a parent and then added, so the findViewById calls below
		// search this view's own children.
		RelativeLayout rl= (RelativeLayout) activity.getLayoutInflater().inflate(
				R.layout.grasp_deck_info_rl, null);
		addView(rl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TextView tv=(TextView) findViewById(R.id.deck_title_tv);
		tv.setText(d.getName());

		tv=(TextView) findViewById(R.id.deck_creator_tv);
		tv.setText(d.getCreator());

		tv=(TextView) findViewById(R.id.deck_cards_tv);
		tv.setText(d.getNumFlashCards()+" "+activity.getString(R.string.cards));

		tv=(TextView) findViewById(R.id.deck_description_tv);
		tv.setText(d.getDescription());

		final Button resetB=(Button) findViewById(R.id.reset_b);
		resetB.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder b=new AlertDialog.Builder(activity);
				b.setMessage(R.string.reset_deck_verfication_message);
				b.setPositiveButton(R.string.reset,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The reset is written first and the deck is then reread from the
						// database, so its progress and counts reflect the reset before the view
						// is rebuilt; the optional handler then gets an empty message with what 0.
						cb.resetCardbox(deckId);
						updateCardboxUI(activity,cb,Deck.getDeckFromDB(activity,cat,deckId));
						if(resetDeckHandler!=null)
							resetDeckHandler.sendEmptyMessage(0);
						dialog.dismiss();
					}
				});
				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.create().show();
			}
		});

		updateCardboxUI(activity,cb,d);
	}

	private void updateCardboxUI(UBActivity activity,CardBox cb,Deck d){
		float deckProg=(d.getProgress());
		TextView deckProgressTV=(TextView) findViewById(R.id.deck_progress_tv);
		deckProgressTV.setText(""+deckProg+activity.getString(R.string.percent_complete));

		int deckID=d.getID();

		// The first element of CardBox.getDeckInfo is taken as the compartment count and bounds
		// both loops below.
		int numCardBoxes=cb.getDeckInfo(deckID)[0];
		int[] cardBoxCards=cb.getCardBoxStats(activity,deckID,numCardBoxes);
		int totalCardsInDeck=d.getNumFlashCards();
		int[] compartmentSizes=cb.calculateCompartmentSizes(totalCardsInDeck,numCardBoxes);

		int totalCardBoxCards=0;
		for(int i=0;i<numCardBoxes;++i)
			totalCardBoxCards+=cardBoxCards[i];

		// Cards not in any compartment count as still in the deck; for example, 20 cards with 5
		// and 3 in two compartments leaves 12.
		int cardsInDeck=totalCardsInDeck-totalCardBoxCards;

		/** set up deck view **/
		LayoutInflater li=activity.getLayoutInflater();
		LinearLayout ll= (LinearLayout) li.inflate(R.layout.grasp_cardbox_ll, null);

		ImageView iv=(ImageView) ll.findViewById(R.id.iv);
		int[] ids=getDeckImageIDs(totalCardsInDeck);

		// A deck with no cards shows the empty image rather than dividing by zero.
		setImageView(totalCardsInDeck>0?cardsInDeck*100/totalCardsInDeck:0, iv, 
				ids[0], ids[1], ids[2], ids[3], ids[4]);
		LinearLayout compLL=(LinearLayout) findViewById(R.id.card_box_comp_ll);
		// Clearing first keeps repeated calls after a reset from stacking old rows.
		compLL.removeAllViews();
		compLL.addView(ll);

		/** set up compartment view **/
		for(int i=0;i<numCardBoxes;++i){
			LinearLayout ll1= (LinearLayout) li.inflate(R.layout.grasp_cardbox_ll, null);

			int numCards=cardBoxCards[i];
			int compSize;
			// The shown size is the larger of the held count and the computed size, so the
			// fraction stays at or under 100%: 6 cards in a size-4 compartment show 6/6.
			if(numCards>compartmentSizes[i])
				compSize=numCards;
			else
				compSize=compartmentSizes[i];

			ImageView iv1=(ImageView) ll1.findViewById(R.id.iv);
			ids=getCompartmentImageIDs(compSize);

			setImageView(numCards*100/compSize, iv1, 
					ids[0],ids[1],ids[2],ids[3],ids[4]);

			TextView tv=(TextView) ll1.findViewById(R.id.tv);
			tv.setText(numCards+"/"+compSize);

			compLL.addView(ll1);
		}

		Button resetB=(Button) findViewById(R.id.reset_b);
		// Reset is enabled when the progress, cut to a whole number, is at least 1 or any
		// compartment holds a card; progress 0.4 with empty compartments leaves it disabled.
		resetB.setEnabled((int)Double.parseDouble(""+deckProg)>0||totalCardBoxCards>0);
	}

	/**
	 * Smaller decks reuse lower-fill images for the upper slots: a 5-card deck never shows more
	 * than deck_025, and only decks over 15 cards reach deck_100. The parameter receives the
	 * deck's total card count.
	 */
	private int[] getDeckImageIDs(int cardsInDeck){
		int[] ids=new int[5];

		if(cardsInDeck<=5){
			ids[0]=R.drawable.deck_000;
			ids[1]=R.drawable.deck_025;
			ids[2]=R.drawable.deck_025;
			ids[3]=R.drawable.deck_025;
			ids[4]=R.drawable.deck_025;
		}
		else if(cardsInDeck<=10){
			ids[0]=R.drawable.deck_000;
			ids[1]=R.drawable.deck_025;
			ids[2]=R.drawable.deck_025;
			ids[3]=R.drawable.deck_050;
			ids[4]=R.drawable.deck_050;
		}
		else if(cardsInDeck<=15){
			ids[0]=R.drawable.deck_000;
			ids[1]=R.drawable.deck_025;
			ids[2]=R.drawable.deck_025;
			ids[3]=R.drawable.deck_050;
			ids[4]=R.drawable.deck_075;
		}
		else{
			ids[0]=R.drawable.deck_000;
			ids[1]=R.drawable.deck_025;
			ids[2]=R.drawable.deck_050;
			ids[3]=R.drawable.deck_075;
			ids[4]=R.drawable.deck_100;
		}

		return ids;
	}

	/**
	 * Same scheme as getDeckImageIDs, with compartment thresholds of 2, 5 and 8.
	 */
	private int[] getCompartmentImageIDs(int compSize){
		int[] ids=new int[5];

		if(compSize<=2){
			ids[0]=R.drawable.deck_comp_000;
			ids[1]=R.drawable.deck_comp_025;
			ids[2]=R.drawable.deck_comp_025;
			ids[3]=R.drawable.deck_comp_025;
			ids[4]=R.drawable.deck_comp_025;
		}
		else if(compSize<=5){
			ids[0]=R.drawable.deck_comp_000;
			ids[1]=R.drawable.deck_comp_025;
			ids[2]=R.drawable.deck_comp_025;
			ids[3]=R.drawable.deck_comp_050;
			ids[4]=R.drawable.deck_comp_050;
		}
		else if(compSize<=8){
			ids[0]=R.drawable.deck_comp_000;
			ids[1]=R.drawable.deck_comp_025;
			ids[2]=R.drawable.deck_comp_025;
			ids[3]=R.drawable.deck_comp_050;
			ids[4]=R.drawable.deck_comp_075;
		}
		else{
			ids[0]=R.drawable.deck_comp_000;
			ids[1]=R.drawable.deck_comp_025;
			ids[2]=R.drawable.deck_comp_050;
			ids[3]=R.drawable.deck_comp_075;
			ids[4]=R.drawable.deck_comp_100;
		}

		return ids;
	}

	/**
	 * Percent is an integer, so the bands are 1-25, 26-50, 51-75 and over 75, and zero or below
	 * picks iv000. For example, 3 of 7 cards gives 42, the iv050 slot, which for a 7-card deck
	 * holds deck_025.
	 */
	private void setImageView(int percent,ImageView iv,
			int iv000,int iv025,int iv050,int iv075,int iv100){
		if(percent>0&&percent<=25)//25% prog
			iv.setImageDrawable(getResources().getDrawable(iv025));
		else if(percent>25&&percent<=50)//50% prog
			iv.setImageDrawable(getResources().getDrawable(iv050));
		else if(percent>50&&percent<=75)//75% prog
			iv.setImageDrawable(getResources().getDrawable(iv075));
		else if(percent>75)//100% prog
			iv.setImageDrawable(getResources().getDrawable(iv100));
		else//0% prog
			iv.setImageDrawable(getResources().getDrawable(iv000));
	}
}
