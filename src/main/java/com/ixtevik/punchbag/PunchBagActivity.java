/*
 * Turns phone shakes into a punching-bag score, showing it on three digit images, a 13-step
 * indicator, a rank text and an online leaderboard. Lifecycle callbacks own the screen wake lock
 * and the accelerometer listener: onStart and onResume acquire the lock, and restart() resets the
 * score and registers the listener, while onPause and onStop undo both. onSensorChanged filters
 * out gravity, treats any reading whose residual magnitude exceeds 15 as a hit, and runs a
 * cooldown counter. When the counter reaches zero it converts the strongest hit into points,
 * unlocks achievements, submits the score and unregisters the listener until the next restart.
 */
package com.ixtevik.punchbag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.heyzap.sdk.HeyzapLib;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialOverlay;

import java.util.ArrayList;

/**
 * Receives accelerometer events itself; sensorOn() and stop() add and remove it as the listener.
 */
public class PunchBagActivity extends Activity implements SensorEventListener {

    private PowerManager pm;
    private PowerManager.WakeLock wl;
    /**
     * Number of sensor events left before a score may be shown; each hit sets it to five times the
     * hit magnitude, so a hit of 20 gives 100 events of random digits.
     */
    private int cooldown = 0;
    SensorManager sm = null;
    private ImageView vreca;
	/**
	 * gravity holds the low-pass filter state across events, so it must not be reset between
	 * readings; onSensorChanged reads x, y and z into locals of the same names.
	 */
	float x; float y; float z=0; float gravity[]=new float[3]; 
	float linear_acceleration[]=new float[3];
	/**
	 * Only ever set from readings above 15, so a non-zero max always converts to a score of at
	 * least zero.
	 */
	double max=0; //maximum 
	int maxPoints=0;
	private ImageView led1;
	private ImageView led2;
	private ImageView led3;
	private ImageButton round;
	private TextView hit;
	private ImageView share;
	private ImageView restart;
	private ImageView achievement;
	private ImageView viewchallenges;
	private Context context;
	private ImageView start_button;
	int length=0;
	/**
	 * Timestamp of the previous sensor event in nanoseconds; zero means no event has arrived yet.
	 */
	private long TimeOld = 0;
	ArrayList<Double> d = new ArrayList<Double>();
	
	/**
	 * Digit images indexed by the value 0 to 9, used for the hundreds, tens and units displays.
	 */
	private int[] leds = { R.drawable.n0, R.drawable.n1,
	R.drawable.n2, R.drawable.n3, R.drawable.n4, R.drawable.n5, 
	R.drawable.n6, R.drawable.n7, R.drawable.n8, R.drawable.n9,
			};
	
	/**
	 * Thirteen indicator images indexed by points / 83, so the 999 cap maps to index 12, the last
	 * entry.
	 */
	private int[] indicators = {R.drawable.indikator0,R.drawable.indikator1,R.drawable.indikator2,R.drawable.indikator3,
			R.drawable.indikator4,R.drawable.indikator5,R.drawable.indikator6,R.drawable.indikator7,R.drawable.indikator8,
			R.drawable.indikator9,R.drawable.indikator10,R.drawable.indikator11,R.drawable.indikator12};
	
	/**
	 * Rank texts indexed by the hundreds digit of the score, 0 to 9.
	 */
	private String[] sentences = { 
			"Level 1: Breast feeding baby",  
		    "Level 2: Wanker", 
			"Level 3: Underage girl power",
			"Level 4: Girl power rocks!",
			"Level 5: Teenage idol",
			"Level 6: Basic amateur",
			"Level 7: Tai chi apprentice",
			"Level 8: Fighter",
			"Level 9: Ultimate macho",
			"Level 10: Chuck Norris rank",		
			};
	
	/**
	 * Achievement ids are only ever added, never removed, so each unlock call passes every id
	 * collected so far.
	 */
	ArrayList<String> achievements = new ArrayList<String>();


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        context=this;
        boolean showSplash = false;
        HeyzapLib.load(context, showSplash);
       
		HeyzapAds.start(context);

        //Wake Lock	
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The same lock is acquired in onStart, onResume and restart, so without the next setting
		// each acquire would need its own release.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tag");	
		// acquired from several places, a single release must free it
		wl.setReferenceCounted(false);
	
        //accelerometer and sensor init
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        
		vreca= (ImageView) findViewById(R.id.vreca);
		led1 = (ImageView) findViewById(R.id.led1);
		led2 = (ImageView) findViewById(R.id.led2);
		led3 = (ImageView) findViewById(R.id.led3);
		round = (ImageButton) findViewById(R.id.round);
		hit = (TextView) findViewById(R.id.hit);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/orbitron-light.otf");
		
		hit.setTypeface(tf);
		hit.setSelected(true);
		vreca.setClickable(true);
		// A tap on the bag explains that shaking is required, then makes the bag non-clickable so
		// later taps do nothing.
		vreca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(
                        PunchBagActivity.this).create();


   // Setting Dialog Title
   alertDialog.setTitle("Don't tap!");


   // Setting Dialog Message
   alertDialog.setMessage("You have to \"shake\" your phone to get points.");


   // Setting OK Button
   alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {


           }
   });


   // Showing Alert Message
   alertDialog.show();
   vreca.setClickable(false); 
 
  	
			}
		});
		share = (ImageView) findViewById(R.id.share);
		restart = (ImageView) findViewById(R.id.restart);
		achievement= (ImageView) findViewById(R.id.achievements);
		viewchallenges = (ImageView) findViewById(R.id.viewchallenges);
		start_button= (ImageView) findViewById(R.id.start_button);

		achievement.setClickable(true);
		viewchallenges.setClickable(true);
		achievement.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HeyzapLib.showAchievements(context);
			}
		});
		
		// Hides the start button and begins listening for hits.
		start_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start_button.setVisibility(View.GONE);
				hit.setText("Hit the punching bag as hard as you can!");
				sensorOn();
			}
    	});
		
		restart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restart();
			}
    	});
    
		viewchallenges.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HeyzapLib.showLeaderboards(context);
		}
		});
		
		// Performs a check-in and unlocks the fixed achievement id added here, along with all ids
		// collected earlier.
		share.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HeyzapLib.checkin(context);
			achievements.add("hZ9");
			HeyzapLib.unlockAchievement(context, achievements);
		}
	});
		
    }
    
    
   
    /**
     * Runs after each scored hit; above 900 points it offers the paid edition, otherwise it
     * submits the score when a connected network is active, or else reports that there is no
     * connection.
     */
    protected void shareIfOnline() {

    	if(maxPoints>900)
    	{
    	    AlertDialog alertDialog = new AlertDialog.Builder(PunchBagActivity.this).create();
    	    alertDialog.setTitle("You have reached the limit!");
    	    alertDialog.setCancelable(true);
    	    alertDialog.setMessage("The limit for free version of this game is 900 points.\nIf you are better than this, download PRO version of the game.");
    	    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Download",new DialogInterface.OnClickListener(){
    	      public void onClick(DialogInterface dialog, int which)
    	      {
    	        Intent i = new Intent(Intent.ACTION_VIEW);
    	        // Opens the store listing through a market URI; the positive button is the only
    	        // path that leaves the game.
    	        i.setData(Uri.parse("market://details?id=com.ixtevik.punchbagpro"));
				startActivity(i);

    	        
    	      }
    	    });
    	    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener(){
    	      public void onClick(DialogInterface dialog, int which)
    	      {
    	        dialog.dismiss();
    	      }
    	    });
    	    alertDialog.show();

			
		}
    	else{
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo can return null when no network exists, so that is checked before
        // the state.
        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
        	HeyzapLib.submitScore(context, ""+maxPoints, maxPoints+" points ", "1SN");
        } else {
        	
    	AlertDialog alertDialog = new AlertDialog.Builder(
                PunchBagActivity.this).create();


    // Setting Dialog Title
    alertDialog.setTitle("No connection!");


    // Setting Dialog Message
    alertDialog.setMessage("You are not connected to the internet!");


    // Setting OK Button
    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {


        }
    });


    // Showing Alert Message
    alertDialog.show();
    
	
			
    }}}

    /**
     * Puts the round back to zero on all three digits and the indicator, clears the peak,
     * reacquires the lock and listens again.
     */
    protected void restart() {
	
    led1.setImageResource(leds[0]);
	led2.setImageResource(leds[0]);
	led3.setImageResource(leds[0]);
	d.clear();
	max=0;
	maxPoints=0;
	start();
	round.setImageResource(indicators[0]);
	sensorOn();
	// Share and restart are made non-clickable while a round runs; they become clickable again
	// when a score is shown or the activity pauses.
	share.setClickable(false);
	restart.setClickable(false);
	
	
	}

     /**
      * Each resume starts a fresh round through restart(), which also registers the sensor
      * listener.
      */
     @Override
	protected void onResume() {
		super.onResume();
		wl.acquire();
		restart();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	private void start() {
		wl.acquire();
		
	}
	/**
	 * SENSOR_DELAY_GAME delivers events at roughly the 20 ms spacing that the fps scaling in
	 * onSensorChanged expects.
	 */
	private void sensorOn() {
		sm.registerListener(this,sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}


	/**
	 * Acquires the wake lock and opens an analytics session; onStop ends that session.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		start();
		
		FlurryAgent.onStartSession(context,"YOUR_FLURRY_API_KEY");
	}
	
    
@Override 
protected void onPause()
{
super.onPause();
// Stops delivery of sensor events while paused; the single release below frees the lock however
// many times it was acquired.
sm.unregisterListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
if(wl.isHeld())
wl.release();

// The bag animation is stopped through post(), which runs the block on the view's UI thread; the
// drawable must be an AnimationDrawable or the cast fails.
vreca.post(new Runnable(){
	@Override
	public void run(){
		AnimationDrawable frameAnimation =
	        (AnimationDrawable) vreca.getDrawable();
		frameAnimation.stop();
		frameAnimation.setVisible(false, true);
		frameAnimation.setLevel(0);
	}
		});
			share.setVisibility(View.VISIBLE);
			restart.setVisibility(View.VISIBLE);
			achievement.setVisibility(View.VISIBLE);
			viewchallenges.setVisibility(View.VISIBLE);
			share.setClickable(true);
			restart.setClickable(true);
			achievement.setClickable(true);
			viewchallenges.setClickable(true);
			
}
/**
 * Resets the counters and displays so a new round starts from zero, then shows an interstitial ad.
 */
@Override
protected void onStop(){
super.onStop();
stop();

if(wl.isHeld())
wl.release();
max=0;
maxPoints=0;
cooldown=0;
led1.setImageResource(leds[0]);
    led2.setImageResource(leds[0]);
    led3.setImageResource(leds[0]);
    round.setImageResource(indicators[0]);
InterstitialOverlay.display(context);
	FlurryAgent.onEndSession(context);
}

private void stop() {
    sm.unregisterListener(this,sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    
}


@Override
public void onAccuracyChanged(Sensor sensor, int accuracy) {

}

@Override
public void onSensorChanged(SensorEvent event)

	  {

		
		 // Serialises updates to the filter state, peak and cooldown shared across events.
		 synchronized (this) {
			final float alpha = 0.8f;
			 float dT;
			 float fps;
			 long TimeNew = event.timestamp;
			 if (TimeOld != 0)
			 {
				 // Timestamps are in nanoseconds, so dividing by 1,000,000 gives milliseconds;
				 // 20,000,000 ns becomes 20 ms.
				 dT = (TimeNew - TimeOld) / 1000000.0f; // [ms]

				 
				} 
			 else
			 {
				 // The first event has no predecessor, so 50 ms is assumed, which gives fps = 1.
				 dT = 50; 
				 
				}
			 TimeOld = TimeNew;
			 //нека измерената сила се дели на dT/50 според текущата скорост

						 
			 if (dT != 0)
			 {
				 
				 // fps is the ratio of 50 ms to the actual interval: 20 ms gives 2.5, 100 ms gives
				 // 0.5. Above 2.5, for example a 10 ms interval that gives 5, it falls back to 1.
				 fps = (float) (50.0 / dT);
			 }
			 else
			 {
				 fps = 1;
			 }
			 if (fps > 2.5f)
			 {
				 fps = 1;
			 }

		   float x = event.values[0]; 
		   float y = event.values[1]; 
		   float z = event.values[2]; 
		   // Exponential low-pass filter: each gravity axis keeps 80% of its old value and takes
		   // 20% of the new reading.
		   gravity[0] = alpha * gravity[0] + (1-alpha) * event.values[0];
           gravity[1] = alpha * gravity[1] + (1-alpha) * event.values[1];
           gravity[2] = alpha * gravity[2] + (1-alpha) * event.values[2];
		   // Subtracting the filtered gravity leaves only the quick movement; absolute values are
		   // taken before squaring.
		   linear_acceleration[0] = Math.abs(x - gravity[0]);
           linear_acceleration[1] = Math.abs(y - gravity[1]);
           linear_acceleration[2] = Math.abs(z - gravity[2]);
		   double magnitude = Math.pow(linear_acceleration[0], 2) + Math.pow(linear_acceleration[1], 2) + Math.pow(linear_acceleration[2], 2);
		   // Euclidean length of the residual acceleration; for residuals 3, 4 and 12 the root is
		   // 13.
		   double root=Math.sqrt(magnitude);

		   // Strong readings are scaled by the event rate: a root of 50 with fps 0.5 becomes 100,
		   // while with fps 2.5 it becomes 20.
		   if (root > 43) root = (root / fps);

		   // During cooldown each event shows three random digits, giving a spinning counter
		   // effect.
		   if (cooldown > 0)
		   {
	       	   int anim=(int)(Math.random()*10);
	    	   led1.setImageResource(leds[anim]);
		       anim=(int)(Math.random()*10);
		       led2.setImageResource(leds[anim]);
		       anim=(int)(Math.random()*10);
		       led3.setImageResource(leds[anim]);
			   cooldown= cooldown-1;
	           }
		   
		   // A residual above 15 counts as a hit; it restarts the cooldown, starts the bag
		   // animation and raises the peak.
		   if (root > 15 )
	       {

			
		  //точка на удар (макс. линейно ускорение)
	       
			   cooldown = (int) (5 * root); 
			   vreca.post(new Runnable(){
					@Override
					public void run(){
						AnimationDrawable frameAnimation =
						        (AnimationDrawable) vreca.getDrawable();
						frameAnimation.start();
					}
				});
	       // рекордът за силата на удар

		   max = Math.max(max, root);
              
	   }
	   else
	   {
	    		    	  
	       // Scoring happens only on a quiet reading after the cooldown has run out, and only if a
	       // hit was recorded.
	       if (cooldown == 0 )
	       {

	    	   vreca.post(new Runnable(){
							@Override
							public void run(){
								AnimationDrawable frameAnimation =
								        (AnimationDrawable) vreca.getDrawable();
								frameAnimation.stop();
								frameAnimation.setVisible(false, true);
								frameAnimation.setLevel(0);
		        }});
				if (max != 0)
				{
				// The peak maps linearly to points, with 15 giving zero: a peak of 30 gives (2 -
				// 1) * 535 = 535.
				maxPoints = (int) (((max / 15) - 1) * 535.0);
	
				// The cap keeps the hundreds digit at 9 or below and points / 83 at 12 or below,
				// inside the image and text arrays.
				if (maxPoints > 999) {maxPoints = 999;}
				
				// Splits the score into digits: 535 gives hundreds 5, tens 3 and units 5.
				int hundreds = maxPoints / 100;
				int tens = (maxPoints-hundreds*100) / 10;
				int units = maxPoints-hundreds*100-tens*10;
				
				led1.setImageResource(leds[hundreds]);
				led2.setImageResource(leds[tens]);
				led3.setImageResource(leds[units]);
				// 535 / 83 = 6 selects the seventh indicator image.
				int in=maxPoints/83;
				round.setImageResource(indicators[in]);
				// The hundreds digit picks the rank, so 535 shows the sixth sentence.
				hit.setText(sentences[hundreds]);
				share.setVisibility(View.VISIBLE);
				restart.setVisibility(View.VISIBLE);
				achievement.setVisibility(View.VISIBLE);
				viewchallenges.setVisibility(View.VISIBLE);
				share.setClickable(true);
				restart.setClickable(true);
				achievement.setClickable(true);
				viewchallenges.setClickable(true);
				
				// Exactly one band id is added per score, chosen by the highest hundred passed.
				if (maxPoints > 900) { achievements.add("hZ8");}
				else if (maxPoints > 800) { achievements.add("hZR");}
				else if (maxPoints > 700) { achievements.add("hND");}
				else if (maxPoints > 600) { achievements.add("hNm");}
				else if (maxPoints > 500) { achievements.add("hNc");}
				else if (maxPoints > 400) { achievements.add("hNQ");}
				else if (maxPoints > 300) { achievements.add("hNd");}
				else if (maxPoints > 200) { achievements.add("hNf");}
				else if (maxPoints > 100) { achievements.add("hLG");}
				else if (maxPoints > 0) { achievements.add("hLo");}

				HeyzapLib.unlockAchievement(context, achievements);
				// Submits or prompts for each round that produced a score.
				shareIfOnline();

				// Clearing the peak keeps a later round from reusing this hit's magnitude.
				max = 0;
	             

				// Unregistering ends the round; restart() or the start button registers the
				// listener again.
				stop();
				}
	       }}
	       
	  }

} 
	
}
