package support.owner;

/**
 * A component that owns parts of the app's UI, such as an activity.
 */
public interface ComponentOwner {
}
