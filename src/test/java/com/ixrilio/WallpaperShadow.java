/*
 * Records each bitmap passed to setBitmap in a static field that tests read and clear, and changes
 * no real wallpaper.
 */
package com.ixrilio;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps the wallpaper set through WallpaperManager, in place of Robolectric's shadow that can't load on SDK 35. */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
	static Bitmap wallpaper;

	@Implementation
	protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
		wallpaper = bitmap;
		// Always reports id 1, so callers see success; the platform returns 0 when setting fails.
		return 1;
	}
}
