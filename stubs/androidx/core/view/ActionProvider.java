// Stand-in for androidx.core's ActionProvider: here it extends the platform's
// android.view.ActionProvider, so that the platform MenuInflater can create a subclass named in
// a menu's android:actionProviderClass attribute.
package androidx.core.view;

import android.content.Context;

public abstract class ActionProvider extends android.view.ActionProvider {

    private final Context context;

    public ActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
