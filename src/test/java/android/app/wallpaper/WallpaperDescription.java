package android.app.wallpaper;

/**
 * For tests only: Robolectric 4.18.1's shadow of WallpaperManager names this Android 16 class in
 * its methods, so WallpaperManager cannot load on the sdk 35 the tests run without it.
 */
public final class WallpaperDescription {
}
