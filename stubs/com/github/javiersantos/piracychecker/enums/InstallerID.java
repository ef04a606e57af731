// Stand-in for the licence library's InstallerID enum: the store an app may
// require as its installer. The stand-in checker accepts none of them.
package com.github.javiersantos.piracychecker.enums;

public enum InstallerID {
    GOOGLE_PLAY,
    AMAZON_APP_STORE
}
