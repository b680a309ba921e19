/*
 * Shows the puzzle images in a horizontal strip next to a large preview. The user picks one, then
 * can start that puzzle, set it as the wallpaper, or save it as a JPEG on external storage. The
 * image list comes from main.initImages, and the unlock count, difficulty, puzzle number and saved
 * board are main's static fields and preferences, so main must have set them up first. The item
 * click listener updates selected, the preview and the three buttons. An entry at or past
 * main.local_game is locked: its preview is darkened with a lock icon, and GalleryAdapter applies
 * the same lock rule to the thumbnails.
 */
package com.ixrilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class gallery extends Activity {
		
	/**
	 * Resource ids of the puzzle images in play order; index i is puzzle number i + 1.
	 */
	public ArrayList<Integer> puzzleImages = new ArrayList<Integer>();
	private Gallery galleryView;
	private GalleryAdapter galleryAdapter;
	/**
	 * Background resource read from the theme's galleryItemBackground (0 if absent), set on every
	 * newly built thumbnail view.
	 */
	private int GalItemBg;
	/**
	 * Index into puzzleImages of the chosen image; it stays 0 until an item is clicked.
	 */
	private int selected = 0;
	/**
	 * Created with the activity, so makeToast posts its work to the thread that built the
	 * activity.
	 */
	private Handler handler=new Handler();
	protected void onResume() {
	    ((BaseAdapter) galleryView.getAdapter()).notifyDataSetChanged();
	    super.onResume();
	}
	
	/**
	 * Row which of the dialog maps to pieces per side as which + 3, so "Easy (3x3)" at row 0 gives
	 * 3 and "Extreme (7x7)" at row 4 gives 7. The choice is stored in main.local_piece and the
	 * "piece" preference, and the puzzle opens only if main.setAndPlay is set.
	 */
	public void setDifficult() {
    	ArrayAdapter<String> arr = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, main.difficulties);
    	
     	AlertDialog.Builder builder = new AlertDialog.Builder(this);
     	builder.setTitle("Select Difficulty");
     	builder.setAdapter(arr, new DialogInterface.OnClickListener() {
     	    public void onClick(DialogInterface dialog, int which) {
     	    	main.local_piece = which + 3;
     	    	// commit writes synchronously on the UI thread here, unlike main's version, which
     	    	// writes on a worker thread.
     	    	main.pref.edit().putInt("piece", which + 3).commit();
     	    	
     	    	//Start
     	    	if(main.setAndPlay) {
     	    		gallery.this.startActivity(new Intent(gallery.this, puzzle.class));
     	    	}
     	    }
     	});
     	builder.show();
    }	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		// Must run before anything below reads puzzleImages, such as the preview and the adapter.
		main.initImages(puzzleImages);
		
		AdWhirlLayout adwhirl = (AdWhirlLayout)findViewById(R.id.adwhirl);
		float mDensity = getResources().getDisplayMetrics().density;
		// Ad size of 320x50 dp converted to pixels. At density 1.5 the height is (int)(75 + 0.5) =
		// 75 and the width is 480.
		final int scaledHeight = (int) (50 * mDensity + 0.5f);
		final int scaledWidth = (int) (320 * mDensity);
		// Each banner the ad layout adds whose first child is an ImageView gets at least that
		// size, and FIT_XY stretches the image to fill it.
		adwhirl.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof RelativeLayout) {
					RelativeLayout banner = (RelativeLayout) child;
					if (banner.getChildAt(0) instanceof ImageView) {
						// Get a reference to the ImageView
						ImageView im = (ImageView) banner.getChildAt(0);
						im.setMinimumHeight(scaledHeight);
						im.setMinimumWidth(scaledWidth);
						// Set appropriate size of image
						im.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}
			}
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		
		final ImageView imageView = (ImageView)findViewById(R.id.imageView);
		final TextView numberText = (TextView)findViewById(R.id.number);
		// Placeholder preview; the state check at the end of onCreate sets it again for the
		// current selection.
		imageView.setImageResource(puzzleImages.get(0));
		
		//Initializing gallery
	    TypedArray typedArray = obtainStyledAttributes(R.styleable.GalleryTheme);
		GalItemBg = typedArray.getResourceId(R.styleable.GalleryTheme_android_galleryItemBackground, 0);
		// recycle is required after reading a TypedArray.
		typedArray.recycle();	
		
		Button back = (Button)findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				finish();		
			}
		});
		
		final Button saveButton = (Button)findViewById(R.id.save);
		final Button startButton = (Button)findViewById(R.id.play);
		startButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// main.play holds a 1-based puzzle number.
				main.play = selected + 1;
				// A local_piece of 0 means no difficulty has been chosen yet. setAndPlay makes the
				// dialog launch the selected puzzle, fresh, once a choice is made.
				if(main.local_piece == 0) {					
					main.setAndPlay = true;
					main.puzzleMap = "";
					setDifficult();
				} else {
					// Restores the saved board only when both the puzzle number and the grid size
					// match the last game. For example, selected 4 with "last" 5 and an equal
					// "lastPiece" loads "lastPuzzleMap"; any mismatch starts fresh with an empty
					// map.
					if(selected + 1 == main.pref.getInt("last", 1) && main.local_piece == main.pref.getInt("lastPiece", 0)) {
						main.puzzleMap = main.pref.getString("lastPuzzleMap", "");
					} else {
						main.puzzleMap = "";
					}
					gallery.this.startActivity(new Intent(gallery.this, puzzle.class));
				}
				
			}
		});
		
		saveButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				askSave();
			}
		});
		
		final Button wallpaperButton = (Button)findViewById(R.id.wallpaper);
		wallpaperButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				Bitmap imgBitmap;
				try {
					// Decodes the full-size resource. An IOException from setWallpaper is only
					// printed, and no toast is shown.
					imgBitmap = BitmapFactory.decodeResource(getResources(), puzzleImages.get(selected));
					getBaseContext().setWallpaper(imgBitmap);
					makeToast("Wallpaper changed!");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		galleryView = (Gallery)findViewById(R.id.gallery1);	
        	    
	    galleryAdapter = new GalleryAdapter(this);
	    galleryView.setAdapter(galleryAdapter);
	    galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	// The "#n" label is 1-based, so position 0 shows "#1".
		    	selected = position;
		    	numberText.setText("#" + (selected + 1));
		    	
		    	// Locked means position >= main.local_game; with local_game 3, positions 0 to 2
		    	// are open and 3 onward are locked.
		    	if(position > main.local_game - 1) {
		    		startButton.setEnabled(false);
		    		wallpaperButton.setEnabled(false);
		    		saveButton.setEnabled(false);
		    	
					Bitmap imgBitmap = BitmapFactory.decodeResource(getResources(), puzzleImages.get(position));
					Bitmap lock = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
					
				    // Builds a mutable ARGB copy of the same size: the image is drawn first, then
				    // black at alpha 230 of 255 over the whole area, then the lock.
				    Bitmap bitmap = Bitmap.createBitmap(imgBitmap.getWidth(), imgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				    Canvas canvas = new Canvas(bitmap);
				    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

				    Rect src = new Rect(0, 0, imgBitmap.getWidth(), imgBitmap.getHeight());
				    Rect dst = new Rect(0, 0, imgBitmap.getWidth(), imgBitmap.getHeight());
				    canvas.drawBitmap(imgBitmap, src, dst, paint);
				    
				    paint.setColor(Color.BLACK);
				    paint.setAlpha(230);
				    canvas.drawRect(0, 0, imgBitmap.getWidth(), imgBitmap.getHeight(), paint);
				    // Restores full opacity so the lock icon is not dimmed along with the image.
				    paint.setAlpha(255);
				    
				    // Places the lock's top-left corner 16 dp up and left of the image centre.
				    canvas.drawBitmap(lock, imgBitmap.getWidth()/2-d2p(16), imgBitmap.getHeight()/2-d2p(16), paint);
				    
					imageView.setImageBitmap(bitmap);
		    	} else {
		    		startButton.setEnabled(true);
		    		// Position local_game - 1 is the newest unlocked puzzle: it can be started but
		    		// not set as wallpaper or saved. With local_game 3, position 2 enables only
		    		// Start.
		    		wallpaperButton.setEnabled(position != (main.local_game -1));
		    		saveButton.setEnabled(position != (main.local_game -1));
		    		imageView.setImageResource(puzzleImages.get(position));
		    	}
		    }
	     });
	     
	     // The click listener only runs on a click, so the same rule is applied once here to the
	     // initial selection. With the default local_game of 1, selected 0 equals local_game - 1,
	     // which leaves only Start enabled.
	     if(selected > main.local_game - 1) {
	    		startButton.setEnabled(false);
	    		wallpaperButton.setEnabled(false);
	    		saveButton.setEnabled(false);
	     } else {
	    		startButton.setEnabled(true);
	    		wallpaperButton.setEnabled(selected != (main.local_game -1));
	    		saveButton.setEnabled(selected != (main.local_game -1));
		    	imageView.setImageResource(puzzleImages.get(selected));
	     }
	     
	}
		
	/**
	 * Supplies galleryView's thumbnails from the outer puzzleImages list; both getItem and
	 * getItemId return the position itself.
	 */
	public class GalleryAdapter extends BaseAdapter {
		
	    public Context cont;
	    
	    public GalleryAdapter(Context c) {
	        cont = c;
	    }
	    
	    public int getCount() {
		    return puzzleImages.size();
	    } 
		    
	    public Object getItem(int position) {
	        return position;
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Reuses convertView only when it is an ImageView; otherwise it builds an 80 dp square
	        // with FIT_XY and the theme background.
	        if (!(convertView instanceof ImageView)) {
	        	convertView = new ImageView(cont);
	        	
	            // 80 x 80 dipi
	            convertView.setLayoutParams(new Gallery.LayoutParams((int)d2p(80), (int)d2p(80)));
	            ((ImageView)convertView).setScaleType(ImageView.ScaleType.FIT_XY);
	            convertView.setBackgroundResource(GalItemBg);
	    	}
	    	
	    	//Locked puzzles show the lock icon
	    	if(position > main.local_game - 1) {
	    		((ImageView)convertView).setImageResource(R.drawable.lock);
	    	} else {
		    	//100 x 100 thumbnail
		        int desSize = (int)d2p(100);
		        // Two-pass decode. The first pass uses inJustDecodeBounds to read only the
		        // dimensions, then the larger side is divided by the 100 dp target with integer
		        // division. A 1000x800 image at density 1 asks for a sample size of 10. A side
		        // smaller than the target gives 0, which BitmapFactory treats as 1.
		        int resourceId = puzzleImages.get(position);
		        int inSampleSize;
		        
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeResource(convertView.getResources(), resourceId, options);
		        inSampleSize = (options.outWidth > options.outHeight ? options.outWidth : options.outHeight);
		        inSampleSize = inSampleSize / desSize;
		
		        // A fresh Options object turns inJustDecodeBounds off again, so the second pass
		        // returns pixels.
		        options = new BitmapFactory.Options();
		        options.inSampleSize = inSampleSize;
		        
		        Bitmap bm = BitmapFactory.decodeResource(convertView.getResources(), resourceId, options);
		        ((ImageView)convertView).setImageBitmap(bm);
		        // Requests a collection after every thumbnail decode, including on each rebind.
		        System.gc();
	    	}
	    	
	        return convertView;
	    }
	    
	}
	
	/**
	 * Only Yes calls saveToSD; No just closes the dialog.
	 */
	protected void askSave() {
		 AlertDialog.Builder alert = new AlertDialog.Builder(this); 
		  alert.setTitle("Save to SD");  
		  alert.setMessage("Are you sure save to SD?");  

		  alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
		  public void onClick(DialogInterface dialog, int whichButton) {
			  //Save to SD!
			  saveToSD(); 
		  }
		  }); 

		  alert.setNegativeButton("No",  new DialogInterface.OnClickListener() {  
		  public void onClick(DialogInterface dialog, int whichButton) {  
		    // Canceled.  
		  }  
		  });  

		  alert.show(); 
		
	}
	
	public void saveToSD() {
		// Decodes the selected image at full resolution for the file.
		Bitmap rawImage = BitmapFactory.decodeResource(getResources(), puzzleImages.get(selected));
		
		//Save!
    	String root = Environment.getExternalStorageDirectory().toString();
 
    	// Folder named main.puzzle_saveDir under external storage, created with its parents if
    	// missing; the result of mkdirs is not checked.
    	String saveDirPath = root + "/" + main.puzzle_saveDir;
    	File saveDirectory = new File(saveDirPath);
    	saveDirectory.mkdirs();
		// File name is "Puzzle n.jpg" with n 1-based, so selected 0 writes "Puzzle 1.jpg".
		// FileOutputStream replaces an existing file.
		File file = new File(saveDirectory, "/Puzzle " + (selected + 1) + ".jpg");
 
 		try {
			OutputStream stream = new FileOutputStream(file);
			try {
				// JPEG at quality 100; the finally block closes the stream even if compress or
				// flush throws.
				rawImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	
				stream.flush();
			} finally {
				stream.close();
			}
						
			// The toast appears only after a successful write; both exception paths only print the
			// stack trace.
			makeToast("Puzzle saved to SD: \"" + saveDirPath + "/Puzzle " + (selected + 1) + ".jpg\"");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	    	
    }
	
    /**
     * Converts dp to pixels with the display metrics; at density 2, d2p(80) returns 160.
     */
    public float d2p(float dip) {
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
    
    /**
     * Posts through handler, so the toast is shown on the handler's thread whichever thread calls
     * this.
     */
    public void makeToast(final String message) { 
    	handler.post(new Runnable() { 
    		public void run() {
    			Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG);
       	     	toast.show();
    		}
    	}); 
    }

}
