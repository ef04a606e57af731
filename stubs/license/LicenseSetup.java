// Stand-in for the licence library's start-up initialisation (the app's name
// for it): the stand-in library needs no set-up, so init() does nothing and
// grants nothing.
package license;

public class LicenseSetup {

    private LicenseSetup() {
    }

    public static void init() {
    }
}
