/*
 * Lets a lifecycle owner expose its dispatcher for back-press callbacks.
 */
package wrapper.backpress;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.LifecycleOwner;

public interface BackPressProvider extends LifecycleOwner {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
