package hu.lanroro.microseqr;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
