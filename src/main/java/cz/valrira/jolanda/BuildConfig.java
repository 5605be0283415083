package cz.valrira.jolanda;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
