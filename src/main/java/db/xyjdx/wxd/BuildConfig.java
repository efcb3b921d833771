package db.xyjdx.wxd;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
