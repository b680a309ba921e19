/*
 * Runs the puzzle screen. onCreate inflates the layout, stretches ad banner images as they are
 * added, and sends a page-view call on a background thread. It then builds a square area holding a
 * core view, sets up the shared sound pool once, and starts the puzzle chosen by main.play.
 * Buttons either call core directly (next, hint, sound) or first ask for confirmation in a dialog
 * (save, wallpaper, gallery, back). State is shared through static fields on main (sound flag,
 * icons, sound pool, gallery) and through this class's own static buttons and screen size.
 */
package com.ixrilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;

import java.util.HashMap;

public class puzzle extends Activity {

	/**
	 * Static, so they are reachable through the class rather than an instance; each onCreate
	 * overwrites them with the newly inflated views.
	 */
	static Button nextButton;
	static TextView puzzleOf;

	static Button saveButton;
	static Button wallpaperButton;
	private Button galleryButton;
	private Button hintButton;
	private ImageView soundButton;
	/**
	 * Screen size in pixels, filled in onCreate from the default display.
	 */
	static int width, height;
	private core core;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdWhirlLayout adwhirl = (AdWhirlLayout) findViewById(R.id.adwhirl);
		// Converts dp to pixels. At density 1.5 the height is 50 × 1.5 + 0.5 = 75.5, which becomes
		// 75. The width is 480 and is truncated rather than rounded.
		final float mDensity = this.getResources().getDisplayMetrics().density;
		final int scaledHeight = (int) (50f * mDensity + 0.5f);
		final int scaledWidth = (int) (320f * mDensity);
		// Stretch the ad banner image to the full banner size
		adwhirl.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewRemoved(View parent, View child) {
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				// Acts only when the added child is a RelativeLayout whose first child is an
				// ImageView; any other banner structure is left as it is.
				if (child instanceof RelativeLayout) {
					RelativeLayout banner = (RelativeLayout) child;
					if (banner.getChildAt(0) instanceof ImageView) {
						ImageView im = (ImageView) banner.getChildAt(0);
						im.setMinimumHeight(scaledHeight);
						im.setMinimumWidth(scaledWidth);
						im.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}

			}
		});
		
		// The tracking call runs off the UI thread, and onCreate never waits for it or checks its
		// result.
		Thread trackerThread = new Thread() {
        	 public void run() {
        		 main.tracker.trackPageView("/puzzle");
        	 } 
        };
        trackerThread.start();

		puzzleOf = (TextView) findViewById(R.id.puzzleOf);
		nextButton = (Button) findViewById(R.id.next);
		hintButton = (Button) findViewById(R.id.hint);
		saveButton = (Button) findViewById(R.id.save);
		soundButton = (ImageView) findViewById(R.id.sound);
		wallpaperButton = (Button) findViewById(R.id.wallpaper);
		galleryButton = (Button) findViewById(R.id.gallery);
		
		// The initial icon mirrors main.soundOn; the sound button's click handler repeats the same
		// choice.
		if (main.soundOn)	{
			soundButton.setImageBitmap(main.soundOnBitmap);
		} else	{
			soundButton.setImageBitmap(main.soundOffBitmap);
		}
		
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.relative_parent);

		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.VERTICAL);

		LinearLayout mLinearLayout = new LinearLayout(this);

		// Square puzzle area sized to the shorter screen side
		if (width > height) {
			// On an 800×480 landscape display the puzzle area is 480×480.
			mainLayout.addView(lin, new LinearLayout.LayoutParams(height, height));
		} else {
			mainLayout.addView(lin, new LinearLayout.LayoutParams(width, width));
		}

		core = new core(this);
		initSounds();

		lin.addView(core);
		// Full-width control strip 80 dp tall below the puzzle; at density 2 that is 160 px.
		mainLayout.addView(mLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (80f * mDensity)));

		// Caps the requested puzzle at the gallery size: play 12 with 10 gallery items starts
		// puzzle 10. There is no lower bound.
		int play = main.play > main.gallery.size() ? main.gallery.size() : main.play;
		core.startPuzzle(play);

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				core.nextPuzzle();
			}
		});
		soundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The icon is chosen from main.soundOn only after toggleSound returns, so it shows
				// whatever state that call leaves behind.
				core.toggleSound();
				
				if (main.soundOn)	{
					soundButton.setImageBitmap(main.soundOnBitmap);
				} else	{
					soundButton.setImageBitmap(main.soundOffBitmap);
				}
			}
		});
		hintButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				core.openHint();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askSave();
			}
		});
		wallpaperButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askWallpaper();
			}
		});
		galleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				galleryExitAlert();
			}
		});
	}

	/**
	 * Asks for confirmation; only "Yes" calls core.setWallpaper, and "No" just dismisses the
	 * dialog.
	 */
	protected void askWallpaper() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Set as wallpaper!");
		alert.setMessage("Are you sure to change the wallpaper?");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				core.setWallpaper();
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		alert.show();
	}

	/**
	 * Same confirmation pattern as askWallpaper; core.saveToSD runs only on "Yes".
	 */
	protected void askSave() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Save to SD");
		alert.setMessage("Are you sure save to SD?");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				core.saveToSD();
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		alert.show();
	}

	/**
	 * Guarded by main.soundsInited, so the static pool is built once and later puzzle screens
	 * reuse it. The pool plays at most 4 streams at a time. Keys 0 to 3 map to the sample IDs
	 * returned by load for click1, click2, finish and start.
	 */
	private void initSounds() {
		if (!main.soundsInited) {
			main.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			main.soundPoolMap = new HashMap<Integer, Integer>();
			main.audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			main.soundPoolMap.put(0, main.soundPool.load(getBaseContext(), R.raw.click1, 1));
			main.soundPoolMap.put(1, main.soundPool.load(getBaseContext(), R.raw.click2, 1));
			main.soundPoolMap.put(2, main.soundPool.load(getBaseContext(), R.raw.finish, 1));
			main.soundPoolMap.put(3, main.soundPool.load(getBaseContext(), R.raw.start, 1));
			main.soundsInited = true;
		}
	}

	/**
	 * Back does not close the screen at once; it goes through the same confirmation as exitAlert.
	 */
	@Override
	public void onBackPressed() {
		exitAlert();
	}

	public void exitAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Exit to Menu");
		alert.setMessage("Are you sure you want to exit?");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		alert.show();
	}

	public void galleryExitAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Exit to Gallery");
		alert.setMessage("Are you sure you want to exit?");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Opens the gallery and then finishes, so this puzzle screen is not left beneath
				// it.
				startActivity(new Intent(puzzle.this, gallery.class));
				finish();
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		alert.show();
	}
}
