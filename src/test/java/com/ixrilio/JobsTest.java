/*
 * Drives the app through Robolectric the way a player would: each test seeds the app's shared
 * preferences, launches the home screen, clicks views and answers dialogs, then follows the
 * intents it starts into the next screen. The app holds its progress both in preferences and in
 * static fields of main, so every test first clears those statics, and it polls for saves the app
 * makes off the main thread rather than reading them at once. Board tests read core's private
 * fields by reflection to get the part order and to turn slot numbers into touch coordinates, so
 * drags land on exact parts. Dialog helpers match the latest dialog by title before pressing a
 * button, then run the main looper so that the handler's posted work has happened.
 */
package com.ixrilio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of ../shared/JOBS.md, started at `main` as Android starts it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/**
	 * The app's own preferences file: tests write keys such as piece, game, last and lastPuzzleMap
	 * before launching, as a returning player would have them, and read them afterwards to check
	 * what was saved.
	 */
	private SharedPreferences prefs;

	@Before
	public void freshStart() {
		// The app keeps its state in statics, which outlive each test's fresh application.
		main.puzzleMap = "";
		main.setAndPlay = false;
		main.soundsInited = false;
		WallpaperShadow.wallpaper = null;
		// Each test gets a fresh application, so this file starts empty; seeded values below use
		// commit(), which writes before returning, so they are in place before the screen that
		// reads them is created.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(main.puzzle_prefences, Context.MODE_PRIVATE);
	}

	// The app saves from its own threads.
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 500 tries, about five seconds, then asserts once more, so a
		// save that never comes fails the test instead of hanging it.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	private static void idle() {
		// Runs every task posted to the main looper so far, so sounds, dialog results and other
		// posted work have happened before the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static main launchMain() {
		// setup() takes the activity through create, start and resume to a visible state, as a
		// normal launch would.
		return Robolectric.buildActivity(main.class).setup().get();
	}

	private static void click(Activity activity, int id) {
		// performClick() returns true only when a click listener ran, so a view with no handler
		// fails here.
		assertTrue(activity.findViewById(id).performClick());
	}

	private static <T extends Activity> T opened(Activity from, Class<T> type) {
		// Takes the next started intent off the activity's queue, so each call sees a later one;
		// if nothing was started this is null and the next line fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Builds the target with the very intent that was started, so any extras it carries reach
		// the new screen.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Start on the home screen with a difficulty already chosen, as a returning player. */
	private puzzle startPuzzle(int piece) {
		// A saved piece lets Start skip the difficulty dialog, which job03 shows is asked for when
		// none is saved.
		prefs.edit().putInt("piece", piece).commit();
		main home = launchMain();
		click(home, R.id.startButton);
		return opened(home, puzzle.class);
	}

	private static AlertDialog dialog(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the title makes sure the dialog acted on is the one this step expects, not some
		// other dialog shown last.
		assertEquals(title, shadowOf(dialog).getTitle());
		return dialog;
	}

	private static void answer(String title, int button) {
		dialog(title).getButton(button).performClick();
		idle();
	}

	private static core board(puzzle screen) {
		// These reflection helpers depend on core's private field names core, game, finish, piece,
		// part_size and selected.
		return ReflectionHelpers.getField(screen, "core");
	}

	private static List<Integer> order(core board) {
		// Returns the list object the board holds, not a copy, so it shows later swaps as long as
		// core keeps the same list; job08 and boardRules rely on that.
		return ReflectionHelpers.getField(board, "game");
	}

	private static boolean finished(core board) {
		return ReflectionHelpers.getField(board, "finish");
	}

	private static boolean touch(core board, int action, float x, float y) {
		// The board is passed as both listener and view, with zero times and no meta keys; the
		// result is onTouch's own, which boardRules checks for a move off the board.
		return board.onTouch(board, MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static float[] centre(core board, int slot) {
		int piece = ReflectionHelpers.getField(board, "piece");
		int size = ReflectionHelpers.getField(board, "part_size");
		// Slots run down columns: slot / piece picks the column and slot % piece the row. With
		// piece 3 and part_size 100, slot 5 gives column 1, row 2, so the centre is (150, 250).
		return new float[] {(slot / piece + 0.5f) * size, (slot % piece + 0.5f) * size};
	}

	private static void drag(core board, int from, int to) {
		float[] a = centre(board, from), b = centre(board, to);
		// Down at the source, then move and up at the target, is the gesture that swaps two parts;
		// a part already in its own slot at either end leaves the board unchanged, as boardRules
		// shows.
		touch(board, MotionEvent.ACTION_DOWN, a[0], a[1]);
		touch(board, MotionEvent.ACTION_MOVE, b[0], b[1]);
		touch(board, MotionEvent.ACTION_UP, b[0], b[1]);
	}

	private static int misplaced(List<Integer> game, int slot) {
		// If every slot from here on holds its own part, get() runs past the end and throws, so
		// callers must know some later slot is still wrong.
		while (game.get(slot) == slot)
			slot++;
		return slot;
	}

	private static void solve(core board) {
		List<Integer> game = order(board);
		// Works like a selection sort: earlier slots already hold their own parts, so part slot
		// lies after it and one swap places it. For [2, 0, 1], part 0 at slot 1 moves to slot 0
		// giving [0, 2, 1], then part 1 at slot 2 gives [0, 1, 2].
		for (int slot = 0; slot < game.size(); slot++)
			if (game.get(slot) != slot)
				drag(board, game.indexOf(slot), slot);
	}

	private static int resourceOf(Drawable drawable) {
		// Robolectric records which resource a drawable was loaded from, so views can be compared
		// with R.drawable ids without checking pixels.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static Bitmap bitmapOf(ImageView view) {
		// Only valid while the view holds a BitmapDrawable; any other drawable throws
		// ClassCastException here.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean enabled(Activity activity, int id) {
		return activity.findViewById(id).isEnabled();
	}

	@Test
	public void job01_homeScreenOpensWithSavedSoundAndClosesOnBack() {
		prefs.edit().putBoolean("sound", false).commit();
		main home = launchMain();

		// The background is some picture from main.gallery; which one is not fixed, so only
		// membership is checked.
		assertTrue(main.gallery.contains(resourceOf(home.findViewById(R.id.mainLayout).getBackground())));
		// sound was saved as false, so the icon starts as mute.
		assertEquals(R.drawable.mute, resourceOf(((ImageView) home.findViewById(R.id.sound)).getDrawable()));
		assertSame(GoogleAnalyticsTracker.getInstance(), main.tracker);

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the home screen finishes it at once, with no confirm dialog.
		assertTrue(home.isFinishing());
	}

	@Test
	public void job02_difficultyButtonSavesPieceWithoutStarting() throws Exception {
		main home = launchMain();
		click(home, R.id.difficultButton);
		// Items map to pieces per side: item 0 gives 3 (9 parts in job03), item 1 gives 4 (16 in
		// job09), item 2 gives 5.
		shadowOf(dialog("Select Difficulty")).clickOnItem(2);

		assertEquals(5, main.local_piece);
		waitFor(() -> prefs.getInt("piece", 0) == 5);
		// Choosing a difficulty from this button starts no screen.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void job03_startAsksDifficultyFirstAndCancelStartsNothing() {
		main home = launchMain();
		click(home, R.id.startButton);
		dialog("Select Difficulty").cancel();
		// Cancelling leaves local_piece at 0 and starts no puzzle.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(0, main.local_piece);

		click(home, R.id.startButton);
		shadowOf(dialog("Select Difficulty")).clickOnItem(0);
		puzzle screen = opened(home, puzzle.class);
		// Item 0 gives a 3 by 3 board of 9 parts, starting a new player on puzzle 1.
		assertEquals("Puzzle 1 of 30", text(screen, R.id.puzzleOf));
		assertEquals(9, order(board(screen)).size());
	}

	@Test
	public void job04_soundToggleIsSavedAndSilencesThePool() throws Exception {
		prefs.edit().putInt("piece", 3).commit();
		main home = launchMain();
		click(home, R.id.sound);
		// Turning sound off is saved at once, with no wait, unlike turning it back on in the
		// puzzle screen below.
		assertFalse(prefs.getBoolean("sound", true));
		assertSame(main.soundOffBitmap, bitmapOf((ImageView) home.findViewById(R.id.sound)));

		click(home, R.id.startButton);
		puzzle screen = opened(home, puzzle.class);
		idle();
		// Sound was off when the puzzle opened, so even after idling the start sound never played
		// on the shared pool.
		assertFalse(shadowOf(main.soundPool).wasResourcePlayed(R.raw.start));

		click(screen, R.id.sound);
		waitFor(() -> prefs.getBoolean("sound", false));
		assertSame(main.soundOnBitmap, bitmapOf((ImageView) screen.findViewById(R.id.sound)));
		List<Integer> game = order(board(screen));
		int from = misplaced(game, 0);
		// from is the first slot holding a wrong part; dragging to where part from sits swaps part
		// from into its own slot, and that swap plays both click sounds.
		drag(board(screen), from, game.indexOf(from));
		idle();
		assertTrue(shadowOf(main.soundPool).wasResourcePlayed(R.raw.click2));
		assertTrue(shadowOf(main.soundPool).wasResourcePlayed(R.raw.click1));
	}

	@Test
	public void job05_otherPuzzlesOpensTheMarket() {
		main home = launchMain();
		click(home, R.id.otherButton);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(main.puzzle_others_link), intent.getData());
	}

	@Test
	public void job06_twentyMenuPressesUnlockEveryPuzzle() throws Exception {
		prefs.edit().putInt("piece", 3).commit();
		main home = launchMain();
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// Nineteen presses are not enough: Start still opens puzzle 1.
		for (int i = 0; i < 19; i++)
			home.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		click(home, R.id.startButton);
		opened(home, puzzle.class);
		assertEquals(1, main.local_game);

		home.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		click(home, R.id.startButton);
		// The twentieth press, counted across the Start above, sets local_game to 31, one past the
		// 30 puzzles.
		assertEquals(31, main.local_game);
		waitFor(() -> prefs.getInt("game", 1) == 31);
		answer("All puzzles solved!", DialogInterface.BUTTON_NEGATIVE);
		// Answering No to the all-solved dialog sets main.play to 1 and still opens the puzzle
		// screen.
		assertEquals(1, main.play);
		opened(home, puzzle.class);
	}

	@Test
	public void job07_puzzleScreenShowsAShuffledBoardOfThePicture() {
		// game 2 unlocks puzzle 2 and last 2 makes Start open it; no saved map is set, so the
		// board is shuffled afresh.
		prefs.edit().putInt("game", 2).putInt("last", 2).commit();
		puzzle screen = startPuzzle(4);
		core board = board(screen);

		assertEquals("Puzzle 2 of 30", text(screen, R.id.puzzleOf));
		List<Integer> sorted = new ArrayList<>(order(board));
		// Sorting a copy shows the 16 parts are each of 0 to 15 exactly once, a reordering rather
		// than a random fill.
		sorted.sort(null);
		for (int i = 0; i < 16; i++)
			assertEquals(i, (int) sorted.get(i));
		// Part 10 starts at the centre of the picture, inside its coloured disc.
		List<Bitmap> parts = ReflectionHelpers.getField(board, "parts");
		Bitmap picture = BitmapFactory.decodeResource(screen.getResources(), R.drawable.i2);
		// 10 / 4 = 2 and 10 % 4 = 2, so part 10's top-left corner lies two parts across and two
		// down, which is (32, 32) in the decoded picture.
		assertEquals(picture.getPixel(32, 32), parts.get(10).getPixel(0, 0));
		assertEquals(parts.get(0).getWidth(), parts.get(0).getHeight());
		// Puzzle 2 is the newest unlocked one and not yet solved, so next, save and wallpaper stay
		// off.
		assertFalse(enabled(screen, R.id.next));
		assertFalse(enabled(screen, R.id.save));
		assertFalse(enabled(screen, R.id.wallpaper));
	}

	@Test
	public void job08_swapIsSavedAndResumed() throws Exception {
		core board = board(startPuzzle(3));
		List<Integer> game = order(board);
		// a and b are the first two misplaced slots, so neither holds a part in its own place and
		// the drag swaps them.
		int a = misplaced(game, 0), b = misplaced(game, a + 1);
		int partA = game.get(a), partB = game.get(b);
		drag(board, a, b);

		assertEquals(partB, (int) game.get(a));
		assertEquals(partA, (int) game.get(b));
		StringBuilder map = new StringBuilder();
		// The saved map lists parts in slot order, each followed by '#': [0, 2, 1] would be
		// 0#2#1#.
		for (int part : game)
			map.append(part).append('#');
		// last and lastPiece record which puzzle and board size the map belongs to.
		waitFor(() -> map.toString().equals(prefs.getString("lastPuzzleMap", ""))
				&& prefs.getInt("last", -1) == 1 && prefs.getInt("lastPiece", 0) == 3);

		// A new launch with the same piece rebuilds the board from the saved map.
		assertEquals(game, order(board(startPuzzle(3))));
	}

	@Test
	public void job09_solvingUnlocksTheNextAndTheLastOneCheers() throws Exception {
		int[] cheers = {0};
		// Counts every media source the app loads through MediaPlayer, each reported as 100 ms
		// long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			cheers[0]++;
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		// game 29 with last 29 opens the second-to-last puzzle.
		prefs.edit().putInt("game", 29).putInt("last", 29).commit();
		puzzle screen = startPuzzle(3);
		solve(board(screen));
		idle();

		assertTrue(finished(board(screen)));
		waitFor(() -> prefs.getInt("game", 1) == 30);
		assertTrue(enabled(screen, R.id.next) && enabled(screen, R.id.save) && enabled(screen, R.id.wallpaper));
		assertTrue(shadowOf(main.soundPool).wasResourcePlayed(R.raw.finish));
		// Solving a puzzle before the last plays only the pool's finish sound and loads no
		// MediaPlayer cheer.
		assertEquals(0, cheers[0]);

		click(screen, R.id.next);
		solve(board(screen));
		idle();
		// Solving puzzle 30 loads the cheer once and leaves next off, as there is no puzzle 31.
		assertEquals(1, cheers[0]);
		assertFalse(enabled(screen, R.id.next));
		AlertDialog congratulations = dialog("Congratulations!");
		congratulations.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The neutral button opens the market page for the package.
		assertEquals(Uri.parse("market://details?id=com.ixrilio"), shadowOf(screen).getNextStartedActivity().getData());

		congratulations.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button opens a difficulty choice titled Select Difficult; item 1 restarts
		// at puzzle 1 on a 4 by 4 board and saves piece 4.
		shadowOf(dialog("Select Difficult")).clickOnItem(1);
		assertEquals("Puzzle 1 of 30", text(screen, R.id.puzzleOf));
		assertEquals(16, order(board(screen)).size());
		waitFor(() -> prefs.getInt("piece", 0) == 4);
	}

	@Test
	public void job10_nextOpensTheFollowingPictureFreshlyShuffled() {
		// game 3 means puzzles 1 and 2 are solved; with no last saved, Start opens puzzle 1.
		prefs.edit().putInt("game", 3).commit();
		puzzle screen = startPuzzle(3);
		assertTrue(enabled(screen, R.id.next));

		click(screen, R.id.next);
		assertEquals("Puzzle 2 of 30", text(screen, R.id.puzzleOf));
		// Next drops any resume map, so puzzle 2 is shuffled afresh.
		assertEquals("", main.puzzleMap);
		assertEquals(9, order(board(screen)).size());
		// Puzzle 2 is solved too, so its buttons stay on.
		assertTrue(enabled(screen, R.id.next) && enabled(screen, R.id.save) && enabled(screen, R.id.wallpaper));

		click(screen, R.id.next);
		assertEquals("Puzzle 3 of 30", text(screen, R.id.puzzleOf));
		// Puzzle 3 is the newest unlocked one, so all three turn off.
		assertFalse(enabled(screen, R.id.next) || enabled(screen, R.id.save) || enabled(screen, R.id.wallpaper));
	}

	@Test
	public void job11_hintShowsThePictureUntilTouched() {
		puzzle screen = startPuzzle(3);
		click(screen, R.id.hint);
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		ImageView image = hint.findViewById(R.id.hint_image);
		// The hint shows the current puzzle's picture, i1 for puzzle 1.
		assertEquals(R.drawable.i1, resourceOf(image.getDrawable()));

		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A touch down anywhere on the picture dismisses the hint.
		assertFalse(hint.isShowing());
	}

	@Test
	public void job12_saveToSdFromPuzzleAndGallery() {
		prefs.edit().putInt("game", 2).commit();
		puzzle screen = startPuzzle(3);
		File dir = new File(Environment.getExternalStorageDirectory(), main.puzzle_saveDir);
		// Puzzle 1 is saved as a JPEG named after its number, in puzzle_saveDir on external
		// storage.
		File saved = new File(dir, "Puzzle 1.jpg");

		click(screen, R.id.save);
		answer("Save to SD", DialogInterface.BUTTON_POSITIVE);
		// A non-empty file is enough here; the image content is not checked.
		assertTrue(saved.length() > 0);
		assertEquals("Puzzle saved to SD: \"" + dir + "/Puzzle 1.jpg\"", ShadowToast.getTextOfLatestToast());

		// Deleting it first proves the gallery's Save writes the file itself; the gallery opens on
		// puzzle 1, so it uses the same name.
		assertTrue(saved.delete());
		click(screen, R.id.gallery);
		answer("Exit to Gallery", DialogInterface.BUTTON_POSITIVE);
		gallery pictures = opened(screen, gallery.class);
		click(pictures, R.id.save);
		answer("Save to SD", DialogInterface.BUTTON_POSITIVE);
		assertTrue(saved.length() > 0);
	}

	@Test
	public void job13_wallpaperFromPuzzleAfterYesAndFromGalleryDirectly() {
		prefs.edit().putInt("game", 2).commit();
		puzzle screen = startPuzzle(3);
		click(screen, R.id.wallpaper);
		// The puzzle screen's wallpaper button only asks; nothing is set until Yes.
		assertNull(WallpaperShadow.wallpaper);
		answer("Set as wallpaper!", DialogInterface.BUTTON_POSITIVE);
		assertEquals(64, WallpaperShadow.wallpaper.getWidth());
		assertEquals("Wallpaper changed!", ShadowToast.getTextOfLatestToast());

		WallpaperShadow.wallpaper = null;
		gallery pictures = Robolectric.buildActivity(gallery.class).setup().get();
		click(pictures, R.id.wallpaper);
		// The gallery sets the wallpaper straight away, with no confirm dialog.
		assertEquals(64, WallpaperShadow.wallpaper.getWidth());
	}

	@Test
	public void job14_leavingThePuzzleAsksFirst() {
		puzzle screen = startPuzzle(3);
		screen.onBackPressed();
		answer("Exit to Menu", DialogInterface.BUTTON_NEGATIVE);
		// No keeps the puzzle open.
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		answer("Exit to Menu", DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());

		// Built without the home screen's intent; the gallery button still asks, then finishes and
		// opens the gallery.
		screen = Robolectric.buildActivity(puzzle.class).setup().get();
		click(screen, R.id.gallery);
		answer("Exit to Gallery", DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		opened(screen, gallery.class);
	}

	@Test
	public void job15_galleryShowsLockedPicturesAndPlaysTheChosenOne() {
		// game 3 unlocks puzzles 1 to 3; the gallery lists all 30 and shows a lock on the rest.
		prefs.edit().putInt("piece", 3).putInt("game", 3).commit();
		main home = launchMain();
		click(home, R.id.galleryButton);
		gallery pictures = opened(home, gallery.class);
		Gallery strip = pictures.findViewById(R.id.gallery1);

		assertEquals(30, strip.getAdapter().getCount());
		// Index 2, puzzle 3, is unlocked; index 3, puzzle 4, is the first locked one.
		assertNotEquals(R.drawable.lock, resourceOf(((ImageView) strip.getAdapter().getView(2, null, strip)).getDrawable()));
		assertEquals(R.drawable.lock, resourceOf(((ImageView) strip.getAdapter().getView(3, null, strip)).getDrawable()));

		strip.performItemClick(null, 4, 4);
		assertEquals("#5", text(pictures, R.id.number));
		// Choosing locked puzzle 5 shows its number but turns off play, save and wallpaper.
		assertFalse(enabled(pictures, R.id.play) || enabled(pictures, R.id.save) || enabled(pictures, R.id.wallpaper));
		Bitmap locked = bitmapOf((ImageView) pictures.findViewById(R.id.imageView));
		// The large view shows the lock image instead of the picture; Robolectric's bitmap
		// description names the resource it was decoded from.
		assertTrue(shadowOf(locked).getDescription().contains("lock"));

		strip.performItemClick(null, 1, 1);
		click(pictures, R.id.play);
		// Play on index 1 sets main.play to puzzle 2 and opens it.
		assertEquals(2, main.play);
		assertEquals("Puzzle 2 of 30", text(opened(pictures, puzzle.class), R.id.puzzleOf));

		click(pictures, R.id.back);
		assertTrue(pictures.isFinishing());

		// With no difficulty yet, Play asks first, then opens the chosen picture afresh.
		prefs.edit().putInt("piece", 0).commit();
		// A stale resume map; choosing a difficulty must clear it so puzzle 3 is not laid out from
		// it.
		main.puzzleMap = "0#2#1#3#4#5#6#8#7#";
		// The home screen runs first so its start-up work is done before the gallery is built
		// directly.
		launchMain();
		pictures = Robolectric.buildActivity(gallery.class).setup().get();
		((Gallery) pictures.findViewById(R.id.gallery1)).performItemClick(null, 2, 2);
		click(pictures, R.id.play);
		shadowOf(dialog("Select Difficulty")).clickOnItem(0);
		assertEquals("", main.puzzleMap);
		assertEquals("Puzzle 3 of 30", text(opened(pictures, puzzle.class), R.id.puzzleOf));
	}

	@Test
	public void job16_screensRunWithTheAdAndTrackerStandIns() {
		main home = launchMain();
		click(home, R.id.galleryButton);
		// The adwhirl view in both the gallery and puzzle layouts inflates as AdWhirlLayout.
		assertTrue(opened(home, gallery.class).findViewById(R.id.adwhirl) instanceof AdWhirlLayout);
		assertTrue(startPuzzle(3).findViewById(R.id.adwhirl) instanceof AdWhirlLayout);
		// Destroying a home screen runs its teardown; the test only needs that not to throw.
		Robolectric.buildActivity(main.class).setup().destroy();
	}

	@Test
	public void boardRules_lockedPartsStayAndOnlyAWholePictureFinishes() {
		// The saved map resumes puzzle 1 on a 3 by 3 board with parts 1 and 2 swapped and parts 7
		// and 8 swapped; every other part sits in its own slot.
		prefs.edit().putInt("last", 1).putInt("lastPiece", 3).putString("lastPuzzleMap", "0#2#1#3#4#5#6#8#7#").commit();
		core board = board(startPuzzle(3));
		List<Integer> game = order(board);

		List<Integer> start = List.of(0, 2, 1, 3, 4, 5, 6, 8, 7);
		// Slot 0 holds part 0, so it is locked: dragging from it or onto it changes nothing.
		drag(board, 0, 1);
		assertEquals(start, game);
		drag(board, 1, 0);
		assertEquals(start, game);

		// A drag that leaves the board drops the part.
		float[] a = centre(board, 7);
		touch(board, MotionEvent.ACTION_DOWN, a[0], a[1]);
		assertFalse(touch(board, MotionEvent.ACTION_MOVE, -10, -10));
		touch(board, MotionEvent.ACTION_UP, -10, -10);
		// Moving off the board returns false, and the up there leaves selected at -1, so no part
		// stays picked up.
		assertEquals(-1, (int) ReflectionHelpers.getField(board, "selected"));

		drag(board, 1, 2);
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 8, 7), game);
		// Parts 1 and 2 are now placed, yet 7 and 8 are still swapped, so the puzzle is not
		// finished.
		assertFalse(finished(board));
		drag(board, 7, 8);
		// finish turns true only once every slot holds its own part.
		assertTrue(finished(board));
	}

	@Test
	public void resumeRule_savedLayoutOnlyForTheSamePuzzleAndPiece() {
		String map = "0#2#1#3#4#5#6#8#7#";
		// piece matches lastPiece, and the gallery starts on puzzle 1, which matches last.
		prefs.edit().putInt("piece", 3).putInt("game", 3).putInt("last", 1).putInt("lastPiece", 3)
				.putString("lastPuzzleMap", map).commit();
		launchMain();
		gallery pictures = Robolectric.buildActivity(gallery.class).setup().get();
		Gallery strip = pictures.findViewById(R.id.gallery1);

		click(pictures, R.id.play);
		// Same puzzle and piece: Play hands the saved map to the puzzle screen through
		// main.puzzleMap.
		assertEquals(map, main.puzzleMap);
		strip.performItemClick(null, 1, 1);
		click(pictures, R.id.play);
		// A different puzzle gets no map.
		assertEquals("", main.puzzleMap);
		prefs.edit().putInt("lastPiece", 4).commit();
		strip.performItemClick(null, 0, 0);
		click(pictures, R.id.play);
		// Back on puzzle 1, but lastPiece 4 no longer matches piece 3, so the map is dropped too.
		assertEquals("", main.puzzleMap);
	}

	@Test
	public void galleryLockRule_solvedPicturesSaveButTheCurrentOneOnlyPlays() {
		prefs.edit().putInt("game", 3).commit();
		launchMain();
		gallery pictures = Robolectric.buildActivity(gallery.class).setup().get();
		Gallery strip = pictures.findViewById(R.id.gallery1);

		strip.performItemClick(null, 1, 1);
		// Puzzle 2 is solved, so every button is on.
		assertTrue(enabled(pictures, R.id.play) && enabled(pictures, R.id.save) && enabled(pictures, R.id.wallpaper));
		strip.performItemClick(null, 2, 2);
		assertTrue(enabled(pictures, R.id.play));
		// Puzzle 3 is unlocked but unsolved: it can be played but not saved or set as wallpaper.
		assertFalse(enabled(pictures, R.id.save) || enabled(pictures, R.id.wallpaper));
	}
}
