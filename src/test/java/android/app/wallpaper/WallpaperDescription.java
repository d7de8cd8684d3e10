package android.app.wallpaper;

/**
 * Host shim, tests only: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class,
 * which the Android 15 runtime lacks, so WallpaperManager cannot load without it.
 */
public final class WallpaperDescription {
}
