/*
 * Start screen whose static fields hold the state that other screens read: the image list, unlock
 * count, grid size, current puzzle number, saved board, sound flags and sound pool. onCreate loads
 * these from private preferences, picks a random background, and wires the start, gallery,
 * other-apps, difficulty and sound buttons. Start either asks for a difficulty, shows the
 * all-solved dialog, or opens the current puzzle, resuming its board when it matches the last
 * game. setDifficult and playChose can also launch the puzzle activity, and several preference
 * writes run on short-lived threads.
 */
package com.ixrilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class main extends Activity {
	
	/**
	 * Shared analytics tracker; its session opens in onCreate and stops in onDestroy.
	 */
	static GoogleAnalyticsTracker tracker;
	static String puzzle_package = "com.ixrilio";
	static String puzzle_analyticsID = "UA-XXXXXXXX-X";
	static String puzzle_prefences = "ixrilio";
	static String puzzle_saveDir = "Mountains Puzzle";
	static String puzzle_others_link = "market://search?q=pub:\"Sample Dev\"";
	/**
	 * Row index i means i + 3 pieces per side, which both setDifficult methods rely on.
	 */
	static String difficulties[] = new String[] {
		"Easy (3x3)",
		"Medium (4x4)",
		"Hard (5x5)",
		"Very Hard (6x6)",
		"Extreme (7x7)"
	};
	
	/**
	 * Pieces per side, 3 to 7 once chosen; 0 means no choice yet.
	 */
	static int local_piece;
	static SharedPreferences pref;
	/**
	 * Stored board of a game to resume; an empty string starts a fresh board.
	 */
	static String puzzleMap = "";
	
	/**
	 * Unlocked count: positions 0 to local_game - 1 are open, and a value above gallery.size()
	 * takes Start to the all-solved dialog.
	 */
	static int local_game;
	
	static ArrayList<Integer> gallery = new ArrayList<Integer>();
	/**
	 * 1-based number of the puzzle to open.
	 */
	static int play = 1;
	
	/**
	 * When true, a choice in the difficulty dialog also launches the puzzle.
	 */
	static boolean setAndPlay = false;
	static boolean soundsInited = false;
	static boolean soundOn = true;
	
	/**
	 * Counts MENU presses; as an instance field it restarts at 0 with each new activity.
	 */
	private int menuPressCount = 0;
	
	static AudioManager audioManager;
	static SoundPool soundPool;
	/**
	 * Maps keys 0 to 3 to the sound ids SoundPool.load returned for click1, click2, finish and
	 * start.
	 */
	static HashMap<Integer, Integer> soundPoolMap;
	
	public static void initImages(ArrayList<Integer> images) {
		// Clearing first keeps repeated calls from duplicating entries; the add order sets the
		// numbering, so i1 is puzzle 1.
		images.clear();
		
		//adding images
		images.add(R.drawable.i1);
		images.add(R.drawable.i2);
		images.add(R.drawable.i3);
		images.add(R.drawable.i4);
		images.add(R.drawable.i5);
		images.add(R.drawable.i6);
		images.add(R.drawable.i7);
		images.add(R.drawable.i8);
		images.add(R.drawable.i9);
		images.add(R.drawable.i10);
		images.add(R.drawable.i11);
		images.add(R.drawable.i12);
		images.add(R.drawable.i13);
		images.add(R.drawable.i14);
		images.add(R.drawable.i15);
		images.add(R.drawable.i16);
		images.add(R.drawable.i17);
		images.add(R.drawable.i18);
		images.add(R.drawable.i19);
		images.add(R.drawable.i20);
		images.add(R.drawable.i21);
		images.add(R.drawable.i22);
		images.add(R.drawable.i23);
		images.add(R.drawable.i24);
		images.add(R.drawable.i25);
		images.add(R.drawable.i26);
		images.add(R.drawable.i27);
		images.add(R.drawable.i28);
		images.add(R.drawable.i29);
		images.add(R.drawable.i30);
	}
	
	private ImageView soundButton;
	static Bitmap soundOnBitmap;
	static Bitmap soundOffBitmap;
	
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
    	//Initialize Layout
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                
        //Analytics
    	tracker = GoogleAnalyticsTracker.getInstance();
    	// 30 is the dispatch period passed to the tracker.
    	tracker.startNewSession(puzzle_analyticsID, 30, this);
    	
    	//Init random images
    	initImages(gallery);
		
		//Choose random image
    	LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		// nextInt(size) yields 0..size-1, so any of the 30 images can be the background.
		mainLayout.setBackgroundResource(gallery.get((new Random()).nextInt(gallery.size())));
		
		//initialize local variables
		pref = getBaseContext().getSharedPreferences(puzzle_prefences, Context.MODE_PRIVATE);
		// Defaults when nothing is stored: one puzzle unlocked, no difficulty, sound on, last
		// puzzle 1.
		local_game = pref.getInt("game", 1);
		local_piece = pref.getInt("piece", 0);
		soundOn = pref.getBoolean("sound", true);
		play = pref.getInt("last", 1);
		
		Button startButton = (Button)findViewById(R.id.startButton);
		
		//Init sound butons
    	soundOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sound);
    	soundOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mute);
		soundButton = (ImageView)findViewById(R.id.sound);	
		soundButton.setImageBitmap(soundOn ? soundOnBitmap : soundOffBitmap);
		soundButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				toggleSound();
				soundButton.setImageBitmap(soundOn ? soundOnBitmap : soundOffBitmap);
			}
		});
		
		//Handle butons
		startButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// Start always clears the map first, so the later branches only need to set it
				// when resuming.
				puzzleMap = "";
				
				// Pressing the menu key 20 times unlocks all puzzles
				if(menuPressCount == 20) {
					// Only exactly 20 presses trigger this; with 30 images local_game becomes 31,
					// so the branch below shows the all-solved dialog.
					local_game = gallery.size() + 1;
					Thread saveThread = new Thread() {
			    	    public void run() {
			    	    	pref.edit().putInt("game", local_game).commit();
			    	    }
			    	};
					saveThread.start();
				}
								
				if(local_piece == 0) {					
					setAndPlay = true;
					setDifficult();
				} else if(local_game > gallery.size()) {
					playChose();
				} else {
					// Resumes only if the grid size and puzzle match the last game. The -1 default
					// means that with no stored "last", this never matches.
					if(local_piece == pref.getInt("lastPiece", 0) && play == pref.getInt("last", -1)) {
						puzzleMap = pref.getString("lastPuzzleMap", "");
					} else {
						puzzleMap = "";
						Thread saveThread = new Thread() {
			        	    public void run() {
			        	    	// Clears the stored board in the background so a mismatched old
			        	    	// board cannot be resumed later.
			        	    	pref.edit().putString("lastPuzzleMap", "").commit();
			        	    }
			        	};
		  				saveThread.start();
					}
					
					main.this.startActivity(new Intent(main.this, puzzle.class));
				}
			}
		});
		
		Button galleryButton = (Button)findViewById(R.id.galleryButton);
		galleryButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				
				// Google Analytics
				Thread trackerThread = new Thread() {
			         public void run() {
			        	 // Tracker calls run off the UI thread.
			        	 tracker.trackPageView("/gallery");
			          	}
			     };
				trackerThread.start();
				// Google Analytics
				
				main.this.startActivity(new Intent(main.this, gallery.class));
			}
		});
		
		Button otherButton = (Button)findViewById(R.id.otherButton);
		otherButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				
				// Google Analytics
				Thread trackerThread = new Thread() {
			         public void run() {
			       	 tracker.trackEvent("Clicks",  // Category
		        			 "Button",  // Action
		        			 "Other",  // Label
		        			 1);       // Value
			          	}
			     };
				trackerThread.start();
				// Google Analytics
				
				main.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(puzzle_others_link)));
			}
		});
		
		Button difficultButton = (Button)findViewById(R.id.difficultButton);
		difficultButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// A Start dialog dismissed without a choice leaves setAndPlay set.
				setAndPlay = false;
				setDifficult();
			}
		});
		
		initSounds();
    }
    
    /**
     * Same which + 3 mapping as the gallery's dialog, but the preference is written on a worker
     * thread. setAndPlay is cleared before launching, so a later change of difficulty does not
     * start a game.
     */
    public void setDifficult() {
    	ArrayAdapter<String> arr = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, difficulties);
    	
     	AlertDialog.Builder builder = new AlertDialog.Builder(this);
     	builder.setTitle("Select Difficulty");
     	builder.setAdapter(arr, new DialogInterface.OnClickListener() {
     	    public void onClick(DialogInterface dialog, final int which) {
     	    	local_piece = which + 3;
     	    	Thread saveThread = new Thread() {
     	    	    public void run() {
     	    	    	pref.edit().putInt("piece", which + 3).commit(); 
     	    	    }
     	    	};
 				saveThread.start();
     	    	
     	    	//Start
     	    	if(setAndPlay) {
     	    		setAndPlay = false;
     	    		main.this.startActivity(new Intent(main.this, puzzle.class));
     	    	}
     	    }
     	});
     	builder.show();
    }
    
    protected void playChose() {
		 AlertDialog.Builder alert = new AlertDialog.Builder(this); 
		  alert.setTitle("All puzzles solved!");
		  
		  alert.setMessage("You have completed all the puzzles! If you wish, you can play a random puzzle.");
		  
		  alert.setPositiveButton("Random Puzzle", new DialogInterface.OnClickListener() { 
		  public void onClick(DialogInterface dialog, int whichButton) {
			 puzzleMap = "";
			 // Gives 1 to size. With 30 images, Math.random() of 0.5 gives round(14.5) = 15, then
			 // 16; rounding makes the end values 1 and 30 half as likely as the others.
			 play = (int)Math.round(Math.random()*(gallery.size()-1))+1;
			  main.this.startActivity(new Intent(main.this, puzzle.class));
		  }
		  }); 

		  alert.setNegativeButton("First Puzzle",  new DialogInterface.OnClickListener() {  
		  public void onClick(DialogInterface dialog, int whichButton) {
		    play = 1;
		    puzzleMap = "";
			main.this.startActivity(new Intent(main.this, puzzle.class));
		  }  
		  });
		  
		  alert.setNeutralButton("Last Puzzle",  new DialogInterface.OnClickListener() {  
		  public void onClick(DialogInterface dialog, int whichButton) {
			// The board is restored only when the grid size matches too; otherwise puzzleMap keeps
			// the empty value Start set.
			play = pref.getInt("last", 1);
			if(local_piece == pref.getInt("lastPiece", 0)) {
				puzzleMap = pref.getString("lastPuzzleMap", "");
			}
			main.this.startActivity(new Intent(main.this, puzzle.class));
		  }  
		  });

		  alert.show(); 
		
	}
    
    public void initSounds() {
    	// The static flag makes the pool build once per process, even when the activity is
    	// recreated.
    	if(!soundsInited) {
    	   	// Allows up to 5 sounds playing at once.
    	   	soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    		soundPoolMap = new HashMap<Integer, Integer>();
    		audioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
    		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    		
    		soundPoolMap.put(0, soundPool.load(getBaseContext(), R.raw.click1, 1));
		    soundPoolMap.put(1, soundPool.load(getBaseContext(), R.raw.click2, 1));
		    soundPoolMap.put(2, soundPool.load(getBaseContext(), R.raw.finish, 1));
		    soundPoolMap.put(3, soundPool.load(getBaseContext(), R.raw.start, 1));
		    
		    soundsInited = true;
    	}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the key to default handling; BACK also finishes the activity
        // explicitly.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	menuPressCount += 1;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }
    
    @Override
    protected void onResume() {
    	// Uses the drawable resources rather than the cached bitmaps; soundButton is already set
    	// because onCreate runs first.
    	soundButton.setImageResource(soundOn ? R.drawable.sound : R.drawable.mute);
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Ends the analytics session opened in onCreate.
    	tracker.stopSession();
    }
    
    public void toggleSound() {
    	soundOn = !soundOn;
    	// Stores the flipped value under "sound", the key onCreate reads at startup.
    	pref.edit().putBoolean("sound", soundOn).commit();
    	Thread saveThread = new Thread() {
    	    public void run() {
    	    	pref.edit().putBoolean("sound", soundOn).commit();
    	    }
    	};
		saveThread.start();
    }
    
}
