package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this Android 16 class in its method signatures, and
 * android-all 15 lacks it, so WallpaperManager cannot load without it. Nothing calls it.
 */
public final class WallpaperDescription {
}
