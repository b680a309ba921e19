/*
 * Runs a tile-swap picture puzzle on a square board. startPuzzle cuts a gallery image into a
 * piece-by-piece grid of tiles, then restores a saved order or shuffles a new one. onTouch lets
 * the player drag a misplaced tile onto another misplaced slot to swap them; each swap is saved to
 * main.puzzleMap and preferences, and check finishes the board once every slot holds its own tile,
 * unlocking the next level. onDraw paints tiles in the order held by game, while repaintHandler
 * keeps redrawing during a drag.
 */
package com.ixrilio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class core extends View implements View.OnTouchListener {

	/**
	 * Side length of the grid in tiles, so the board has piece*piece slots; it is copied from
	 * main.local_piece and changed by setDifficultAndPlay.
	 */
	private int piece;

	/**
	 * Last touch position, used both for hit-testing and for drawing the dragged tile centred
	 * under the finger.
	 */
	private float tx, ty;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Slot index of the tile being dragged, or -1 when nothing is held; onDraw skips this slot in
	 * the grid and paints it at the finger instead.
	 */
	private int selected = -1;

	private Bitmap raw_image, image;

	private int part_size;

	/**
	 * Tiles are cut column by column, so tile k comes from column k / piece and row k % piece;
	 * with piece 3, tile 5 is column 1, row 2.
	 */
	private ArrayList<Bitmap> parts = new ArrayList<Bitmap>();
	/**
	 * Permutation mapping each slot (same x*piece+y numbering as parts) to the tile shown there;
	 * the board is solved when game.get(i) == i for every i.
	 */
	private ArrayList<Integer> game = new ArrayList<Integer>();

	private boolean finish = false;
	public int game_number = 1;

	private boolean popup_open = false;

	private AlertDialog.Builder builder;
	private AlertDialog alertDialog;
	private Handler handler = new Handler();

	public repaintHandler rHandler = new repaintHandler();
	private boolean revalidate = false, repaint = false;
	
	public core(Context context) {
		super(context);

		setKeepScreenOn(true);

		setFocusableInTouchMode(true);

		requestFocus();
		setOnTouchListener(this);

		// Starts the repaintHandler message loop, which then reschedules itself every millisecond
		// for the life of the view.
		rHandler.sleep(1);

		piece = main.local_piece;
	}

	void startPuzzle(int i) {
		game_number = i;

		parts.clear();
		game.clear();

		puzzle.puzzleOf.setText("Puzzle " + i + " of " + main.gallery.size());

		Thread trackerThread = new Thread() {
			public void run() {
				main.play = i;

				main.tracker.trackPageView("/play" + i);

				main.pref.edit().putInt("last", i).commit();
				main.pref.edit().putInt("lastPiece", main.local_piece).commit();
			}
		};
		trackerThread.start();

		// Tiles are square and sized from the board width; with width 600 and piece 4 each tile is
		// 150 pixels.
		if (piece > 0)
			part_size = puzzle.width / piece;
		else
			part_size = puzzle.width / 3;

		raw_image = BitmapFactory.decodeResource(getResources(),
				main.gallery.get(i - 1));
		image = Bitmap.createScaledBitmap(raw_image, puzzle.width,
				puzzle.width, true);

		// The loop order must match the x*piece+y slot numbering used by onDraw and onTouch, or
		// tile indices would not match their slots.
		for (int x = 0; x < piece; x++)
			for (int y = 0; y < piece; y++)
				parts.add(Bitmap.createBitmap(image, part_size * x, part_size
						* y, part_size, part_size));

		// A non-empty saved map such as "2#0#1#" is split on '#' and the empty pieces dropped,
		// giving order [2, 0, 1]; otherwise the identity order is shuffled.
		if (main.puzzleMap != "") {
			String[] map = main.puzzleMap.split("#");
			for (int j = 0; j < map.length; j++)
				if (map[j].equals("")==false) {
					int t = Integer.parseInt(map[j]);
					game.add(t);
				}
		} else {
			for (int t = 0; t < parts.size(); t++)
				game.add(t);

			Collections.shuffle(game);
		}

		finish = false;

		// Next, wallpaper and save only open for levels already unlocked; with main.local_game 5,
		// puzzle 4 enables them and puzzle 5 does not, and Next stays off on the last gallery
		// image.
		puzzle.nextButton.setEnabled(i < main.local_game
				&& i != main.gallery.size());
		puzzle.wallpaperButton.setEnabled(i < main.local_game);
		puzzle.saveButton.setEnabled(i < main.local_game);

		invalidate();

		playSound(3);
	}

	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.BLACK);
		paint.setAlpha(100);
		canvas.drawRect(0, 0, piece * part_size, part_size * piece, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2f);
		paint.setColor(Color.BLACK);
		paint.setAlpha(255);

		// Counts slots in the same column-major order as parts, so order equals x*piece+y at each
		// step.
		int order = 0;
		for (int x = 0; x < piece; x++) {
			for (int y = 0; y < piece; y++) {
				if (selected != order) {
					canvas.drawBitmap(parts.get(game.get(order)), part_size * x,
							part_size * y, paint);

					if (finish == false) {
						float partX = part_size * x, partY = part_size * y;
						boolean borderBottom = true, borderTop = true, borderRight = true, borderLeft = true;

						Integer o = game.get(order);

						// Recovers the tile's home position from its index: with piece 3 and tile
						// 7, oy is 1 and ox is 2.
						int oy = o % piece;
						int ox = (o - oy) / piece;

						int i = 0;

						// An edge is hidden when the neighbouring slot holds the tile that belongs
						// there; above needs tile o-1 in the same column, which oy > 0 ensures, so
						// a column-top tile never matches the previous column's bottom tile.
						if (y > 0 && oy > 0) {
							i = x * piece + y - 1;

							if (game.get(i) == game.get(order) - 1)
								borderTop = false;
						}

						if (y < piece - 1 && oy < piece - 1) {
							i = x * piece + y + 1;

							if (game.get(i) == game.get(order) + 1)
								borderBottom = false;
						}

						// Left and right neighbours differ by a whole column, so the matching tile
						// index is o - piece or o + piece.
						if (ox > 0 && x > 0) {
							i = (x - 1) * piece + y;

							if (game.get(i) == o - piece)
								borderLeft = false;
						}

						if (ox < piece - 1 && x < piece - 1) {
							i = (x + 1) * piece + y;

							if (game.get(i) == o + piece)
								borderRight = false;
						}

						// Light strips on top and left and dark strips on bottom and right give
						// each loose tile a raised look.
						paint.setColor(Color.WHITE);
						paint.setStyle(Paint.Style.FILL);
						paint.setAlpha(130);

						// top
						if (borderTop)
							canvas.drawRect(partX, partY, partX + part_size,
									partY + d2p(1), paint);
						// left
						if (borderLeft)
							canvas.drawRect(partX, partY, partX + d2p(1),
									partY + part_size, paint);

						paint.setColor(Color.BLACK);
						paint.setAlpha(150);

						// bottom
						if (borderBottom)
							canvas.drawRect(partX, partY + part_size,
									partX + part_size, part_size + partY
											- d2p(1), paint);
						// right
						if (borderRight)
							canvas.drawRect(partX + part_size, partY
									+ part_size, part_size + partX - d2p(1),
									partY, paint);
						paint.setAlpha(255);
					}
				}
				order++;
			}
		}

		// The held tile is drawn last so it sits above the grid, centred on the touch point and
		// partly transparent.
		if (selected != -1) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(200);
			canvas.drawBitmap(parts.get(game.get(selected)), tx - part_size / 2,
					ty - part_size / 2, paint);

			if (finish == false) {
				float partX = tx - part_size / 2, partY = ty - part_size / 2;

				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				paint.setAlpha(130);

				canvas.drawRect(partX, partY, partX + part_size, partY
						+ d2p(1), paint);
				canvas.drawRect(partX, partY, partX + d2p(1), partY + part_size,
						paint);

				paint.setColor(Color.BLACK);
				paint.setAlpha(150);

				// bottom
				canvas.drawRect(partX, partY + part_size, partX + part_size,
						part_size + partY - d2p(1), paint);
				// right
				canvas.drawRect(partX + part_size, partY + part_size, part_size
						+ partX - d2p(1), partY, paint);
				paint.setAlpha(255);
			}
		}

		// A solved board gets a yellow outline; the paint is still in stroke style from the grid
		// pass.
		if (finish) {
			paint.setColor(Color.YELLOW);
			canvas.drawRect(0, 0, part_size * piece, part_size * piece, paint);
		}

		super.onDraw(canvas);
	}

	public boolean onTouch(View v, MotionEvent event) {
		// While the hint dialog is open any touch, on the board or on the hint image, only closes
		// it.
		if (popup_open) {
			alertDialog.dismiss();
			popup_open = false;
			return false;
		} else {

			tx = event.getX();
			ty = event.getY();

			if (finish)
				return false;

			switch (event.getAction()) {
			// Only a tile that is out of place can be picked up, so tiles already in their home
			// slot stay locked.
			case MotionEvent.ACTION_DOWN:
				repaint = true;
				int order = 0;
				for (int x = 0; x < piece; x++)
					for (int y = 0; y < piece; y++) {
						if (tx > part_size * x && tx < (x + 1) * part_size
								&& ty > part_size * y
								&& ty < (y + 1) * part_size) {

							// Setting repaint makes repaintHandler keep invalidating so the
							// dragged tile follows the finger.
							if (game.get(order) != order) {
								selected = order;
								playSound(1);
							}
						}
						order++;
					}
				break;
			case MotionEvent.ACTION_UP:
				if (selected == -1)
					repaint = false;
				else {
					// The drop slot must also be out of place; dropping onto a correct tile
					// cancels the drag, and dropping back on the start slot swaps it with itself.
					int changeOrder = -1;

					order = 0;
					for (int x = 0; x < piece; x++)
						for (int y = 0; y < piece; y++) {
							if (tx > part_size * x && tx < (x + 1) * part_size
									&& ty > part_size * y
									&& ty < (y + 1) * part_size) {
								if (game.get(order) != order)
									changeOrder = order;
								else
									selected = -1;
							}
							order++;
						}

					if (changeOrder > -1) {
						Integer tmp = game.get(changeOrder);
						game.set(changeOrder, game.get(selected));
						game.set(selected, tmp);

						// The order is serialised as each index followed by '#', so [1, 0] becomes
						// "1#0#", the format startPuzzle parses.
						main.puzzleMap = "";

						for (int i : game) {
							main.puzzleMap += i + "#";
						}

						Thread saveThread = new Thread() {
							public void run() {
								// Ordered with check's clearing write, so a solved map is never kept.
								synchronized (main.pref) {
									main.pref.edit()
											.putString("lastPuzzleMap",
													main.puzzleMap).commit();
								}
							}
						};
						saveThread.start();
						
						selected = -1;
						
						playSound(0);						
					}

					// Runs after every release with a held tile, so finishing is detected on the
					// swap that completes the board.
					check();

					repaint = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging past the board edge drops the tile and ends the gesture.
				if (tx < 0 || ty < 0 || tx > part_size * piece
						|| ty > part_size * piece) {
					selected = -1;
					return false;
				}
				break;
			}

			return true;
		}
	}

	/**
	 * Shows the full picture of the current level in a dialog; registering this view as the
	 * image's touch listener lets onTouch close it.
	 */
	public void openHint() {
		Context mContext = getContext();
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.hint, (ViewGroup) findViewById(R.id.hint_layout));

		ImageView image = (ImageView) layout.findViewById(R.id.hint_image);
		image.setImageResource(main.gallery.get(game_number - 1));
		image.setOnTouchListener(this);

		builder = new AlertDialog.Builder(mContext);
		builder.setView(layout);
		alertDialog = builder.create();

		alertDialog.setCanceledOnTouchOutside(true);

		alertDialog.show();
		popup_open = true;
	}

	private void check() {
		boolean done = true;

		// Every slot is compared, so the loop must see the whole list before declaring the board
		// done.
		for (int i = 0; i < game.size(); i++)
			if (game.get(i) != i)
				done = false;

		if (done) {
			finish = true;

			puzzle.wallpaperButton.setEnabled(true);
			puzzle.saveButton.setEnabled(true);

			main.puzzleMap = "";
			
			Thread trackerThread = new Thread() {
				public void run() {
					// Only raises the unlocked level, so replaying an earlier puzzle never lowers
					// progress.
					if (main.local_game < game_number + 1) {
						main.local_game = game_number + 1;
						main.pref.edit().putInt("game", main.local_game).commit();
					}

					main.tracker.trackEvent("Complete", "Puzzle " + piece
							+ "x" + piece, "Level " + game_number, 1);
					
					// Locks on main.pref like the swap save, so the cleared map is written in
					// order with a pending save.
					synchronized (main.pref) {
						main.pref.edit().putString("lastPuzzleMap", "").commit();
					}
				}
			};
			if (game_number != main.gallery.size())
				puzzle.nextButton.setEnabled(true);

			trackerThread.start();

			// The last puzzle plays the cheer clip and offers another difficulty; other puzzles
			// play the normal finish sound.
			if (game_number == main.gallery.size()) {
				if (main.soundOn) {
					MediaPlayer mPlayer = MediaPlayer.create(getContext(),
							R.raw.cheer);
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mPlayer.start();
				}

				allPlayed();
			} else
				playSound(2);
		}
	}

	/**
	 * Congratulation dialog shown after the final puzzle; Yes opens the difficulty picker, and
	 * Give feedback opens the app's market page.
	 */
	private void allPlayed() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle("Congratulations!");
		alert
				.setMessage("All puzzles completed! Please don't forget to give feedback for more puzzles. Would you like to play a different difficulty now?");

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setDifficultAndPlay();
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		alert.setNeutralButton("Give feedback",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri
										.parse("market://details?id="
												+ main.puzzle_package)));
					}
				});

		alert.show();
	}

	/**
	 * List position maps to grid size by adding 3, so the first entry gives a 3x3 board; the
	 * choice is saved and play restarts at puzzle 1.
	 */
	public void setDifficultAndPlay() {
		ArrayAdapter<String> arr = new ArrayAdapter<String>(getContext(),
				android.R.layout.select_dialog_item, main.difficulties);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Select Difficult");
		builder.setAdapter(arr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				piece = which + 3;
				main.local_piece = piece;
				main.pref.edit().putInt("piece", which + 3).commit();
				startPuzzle(1);
			}
		});

		builder.show();
	}

	/**
	 * Index selects a clip in main.soundPoolMap; here 0 is a swap, 1 a pickup, 2 a finish and 3 a
	 * start.
	 */
	void playSound(final int index) {
		if (main.soundOn) {
			handler.post(new Runnable() {
				public void run() {
					// Volume is the music stream's share of its maximum, so level 7 of 15 plays at
					// about 0.47.
					float streamVolume = main.audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					streamVolume = streamVolume
							/ main.audioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					main.soundPool.play(main.soundPoolMap.get(index), streamVolume,
							streamVolume, 1, 0, 1f);
				}
			});
		}
	}

	/**
	 * Redraw loop driven by repaint: revalidate lags repaint by one tick, so invalidation starts
	 * one tick after a touch-down and continues for one more tick after release, painting the
	 * final drop.
	 */
	class repaintHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {			
			if (revalidate)
				invalidate();
			if (!repaint)
				revalidate = false;
			else
				revalidate = true;

			sleep(1);
		}

		public void sleep(long delayMillis) {
			// Removing pending messages first keeps just one tick queued even if sleep is called
			// again.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};

	public void nextPuzzle() {
		game_number++;
		// Clearing the saved map makes startPuzzle shuffle a fresh order instead of reusing the
		// previous board.
		main.puzzleMap = "";
		startPuzzle(game_number);
	}

	public void setWallpaper() {
		try {
			// Uses the unscaled image, not the board-sized copy.
			getContext().setWallpaper(raw_image);
			makeToast("Wallpaper changed!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted to the view's handler so callers on other threads can show the toast.
	 */
	public void makeToast(final String message) {
		handler.post(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(getContext(), message,
						Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	public void saveToSD() {
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();

		String saveDirPath = extStorageDirectory + "/"
				+ main.puzzle_saveDir;
		File saveDirectory = new File(saveDirPath);
		saveDirectory.mkdirs();

		// Files are named by level, so saving the same puzzle again reuses the same name in the
		// save directory.
		File file = new File(saveDirectory, "/Puzzle " + game_number + ".jpg");
		try {
			OutputStream fOut = new FileOutputStream(file);
			try {
				raw_image.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

				fOut.flush();
			} finally {
				// Closing in finally releases the file even when compress or flush throws; the
				// toast only shows after a successful write.
				fOut.close();
			}

			makeToast("Puzzle saved to SD: \"" + saveDirPath + "/Puzzle "
					+ game_number + ".jpg\"");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void toggleSound() {
		main.soundOn = !main.soundOn;

		Thread saveThread = new Thread() {
			public void run() {
				main.pref.edit().putBoolean("sound", main.soundOn).commit();
			}
		};
		saveThread.start();
	}

	/**
	 * Converts density-independent pixels to screen pixels; at density 2.0, d2p(1) is 2.
	 */
	public float d2p(int dp) {
		Resources r = getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());
	}

	/**
	 * Returns null when the URL cannot be parsed or the connection or read fails; a stream that
	 * does not decode also yields null.
	 */
	static Bitmap downloadBitmap(String fileUrl) {
		URL myFileUrl = null;
		Bitmap bmImg = null;

		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return bmImg;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bmImg = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmImg;
	}
}
