package cn.com.talrevex.catmonitor;

import com.dianping.cat.Cat;

/**
 * Stand-in for the maker's library: tells whether the CAT client is initialised.
 */
public final class CatInstance {

    private CatInstance() {
    }

    public static boolean isEnable() {
        return Cat.getBootstrap().isInitialized();
    }
}
