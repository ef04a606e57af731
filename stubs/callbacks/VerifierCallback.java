// Stand-in for the licence library's checker callback (the app's name for it):
// onLicensed() when the licence is granted, onError(..) when it is refused.
package callbacks;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

public interface VerifierCallback {

    void onLicensed();

    void onError(PiracyCheckerError error);
}
