/*
 * Shows a swipeable set of cards in a ViewPager. Card ids come from the extras Card1 to CardN,
 * where N is CardCount. They are added to a CardPagerAdapter in that order, and the pager opens at
 * CardStart. The activity closes when the extras are missing, or, after showing an error, when the
 * start cannot be turned into a position. Pausing releases AppState and resuming initialises it
 * again.
 */
package uk.co.zenlerix.kps.Swipe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import uk.co.zenlerix.kps.Helpers.AlarmHelper;
import uk.co.zenlerix.kps.Helpers.AppState;
import uk.co.zenlerix.kps.Helpers.ImageViewer;
import uk.co.zenlerix.kps.Helpers.TimeoutFragmentActivity;
import uk.co.zenlerix.kps.IdResources;
import uk.co.zenlerix.kps.LayoutResources;

public class CardItemCarousel extends TimeoutFragmentActivity {

    CardPagerAdapter adapter;
    ViewPager pager;
    public int cardPosition;
    public int cardStart;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        AlarmHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.card_item_carousel);
        
        adapter = new CardPagerAdapter(this.c());
        
        Bundle params = getIntent().getExtras();
        if(params == null) {
        	this.finish();
        	return;
        }
        
        cardStart = params.getInt("CardStart", 0);

        int count = params.getInt("CardCount");
        // The keys are 1-based: with CardCount 3 this reads Card1, Card2 and Card3. A missing
        // CardCount reads as 0, so no cards are added.
        for(int i = 1; i < count + 1; i++){
            int x = params.getInt("Card" + String.valueOf(i));
            adapter.addCard(x);
        }
        
        pager = (ViewPager) findViewById(IdResources.view_pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(cardStart);

        try{
        	// If getPosition throws, the message shows the start, the requested count and the
        	// adapter's own count; with CardStart 5 and three cards it reads "5 of 3(3)".
        	cardPosition = adapter.getPosition(cardStart);
        } catch(Exception ex){
        	String msg = "Unable to show card.\n\n" + String.valueOf(cardStart) + " of " + String.valueOf(count) + "(" + String.valueOf(adapter.getCount()) + ")";
        	AlarmHelper.showError(this, msg);
        	this.finish();
        	return;
        }
        
        pager.a(new CardPageChangeListener(this));
        AlarmHelper.prepare(this);
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        AppState.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.init(this);
    }

	public void clickShowImage(View v){
		Intent i  = new Intent(this, ImageViewer.class);
		i.putExtra("Image", v.getTag().toString());
		startActivity(i);
// The hint follows the viewer launch and is shown only when hints are enabled in the settings.
if(settings.isHintEnabled())
    AlarmHelper.showHint(this);
	}
}
