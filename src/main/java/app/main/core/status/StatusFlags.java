package app.main.core.status;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Activity lifecycle callbacks that count the app's activity loads. A load is pending from an
 * activity's creation until it is first resumed; an activity destroyed before that counts as an
 * error. Main compares the counts with the limits.
 */
public class StatusFlags implements Application.ActivityLifecycleCallbacks {

  /** Activities created and not resumed yet. */
  public static int pendingLoads;

  /** More pending loads than this means activities are piling up unseen. */
  public static final int maxLoads = 1;

  /** Activities destroyed before they were ever resumed. */
  public static int errorCount;

  /** More errors than this means loads are failing. */
  public static final int maxErrors = 0;

  private final Set<Activity> pending = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

  public StatusFlags() {
    // One instance per process, registered by the application: the counts start with it.
    pendingLoads = 0;
    errorCount = 0;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    if (pending.add(activity)) {
      pendingLoads++;
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    if (pending.remove(activity)) {
      pendingLoads--;
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (pending.remove(activity)) {
      pendingLoads--;
      errorCount++;
    }
  }
}
