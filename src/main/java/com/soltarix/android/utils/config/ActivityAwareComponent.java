/*
 * Base for components that hold a Context and Preferences and track the current Activity through a
 * weak reference. The constructor calls the three setup hooks in a fixed order (context,
 * preferences, resources) before any subclass constructor body or field initialiser runs.
 * attachActivity and detachActivity set and clear the reference, and getActivity reads it.
 */
package com.soltarix.android.utils.config;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class ActivityAwareComponent {
    private WeakReference<Activity> activityRef;

    protected Context context;
    protected Preferences preferences;

    public ActivityAwareComponent(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;

        // These hooks are overridable, so they run while the subclass's own fields still hold
        // default values and must not rely on them.
        this.setupContext(this.context);
        this.setupPreferences(this.context, this.preferences);
        this.setupResources(this.context);
    }

    protected abstract void setupContext(Context context);

    protected abstract void setupPreferences(Context context, Preferences prefs);

    protected abstract void setupResources(Context context);

    public void attachActivity(Activity activity) {
        new StringBuilder("setActivityOnResume ").append(activity.toString());
        this.activityRef = new WeakReference<Activity>(activity);
    }

    public void detachActivity(Activity activity) {
        new StringBuilder("setActivityOnPause ").append(activity.toString());
        // The reference is cleared, not replaced, so getActivity returns null afterwards; the
        // argument is not compared, so detaching any activity clears the current one.
        if (this.activityRef != null)
            this.activityRef.clear();
    }

    /**
     * @return L'activity corrente, oppure null se l'app non la ha impostata, o ha perso il riferimento
     */
    public final Activity getActivity() {
        if (this.activityRef == null)
            return null;

        // null when never attached, after detach, or once the activity has been collected.
        return this.activityRef.get();
    }

    public final Context getContext() {
        return this.context;
    }
}
