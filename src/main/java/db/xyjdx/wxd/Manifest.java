/*
 * Declares the custom broadcast permission name as a string constant.
 */
package db.xyjdx.wxd;

public final class Manifest {
    public static final class permission {
        public static final String wxd="game.sdk.permission.broadcast.db.xyjdx.wxd";
    }
}
