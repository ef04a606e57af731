// Stand-in for the licence library's PiracyCheckerError enum: why a licence
// check refused, with a readable text (getText() and toString()).
package com.github.javiersantos.piracychecker.enums;

public enum PiracyCheckerError {
    NOT_LICENSED("This user is not using a licensed application from Google Play."),
    SERVICE_NOT_CONNECTED("The licence service could not be reached."),
    INVALID_PACKAGE_NAME("The application's package name is not valid."),
    NON_MATCHING_UID("The application's UID does not match the licence answer."),
    SIGNATURE_NOT_VALID("This app has been modified: its signing certificate is not valid."),
    INVALID_INSTALLER_ID("This app has not been installed from an allowed store."),
    UNKNOWN("Unknown error.");

    private final String text;

    PiracyCheckerError(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
