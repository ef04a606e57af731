// Stand-in for the licence library's checker (the app's name for it): a
// licence-server stand-in that ALWAYS REFUSES. No key, signature or installer
// is accepted; start() always posts callback.onError(NOT_LICENSED) on the main
// looper and never calls onLicensed().
package checker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import callbacks.VerifierCallback;

public class LicenseVerifier {

    private VerifierCallback callback;

    public LicenseVerifier(Context context) {
    }

    public LicenseVerifier setLicenseKey(String licenseKey) {
        return this;
    }

    public LicenseVerifier setSignature(String signature) {
        return this;
    }

    public LicenseVerifier setInstaller(InstallerID installerId) {
        return this;
    }

    public LicenseVerifier setCallback(VerifierCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        final VerifierCallback target = callback;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onError(PiracyCheckerError.NOT_LICENSED);
            }
        });
    }
}
