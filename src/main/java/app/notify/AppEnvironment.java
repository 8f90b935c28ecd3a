package app.notify;

/**
 * The app's process-wide environment: created once by the application at start-up and fetched by
 * login and logout, which need the app to have started.
 */
public final class AppEnvironment {

  private static AppEnvironment instance;

  private AppEnvironment() {
  }

  /** Creates the environment; later calls keep the first one. */
  public static synchronized void init() {
    if (instance == null) {
      instance = new AppEnvironment();
    }
  }

  /** The environment made by init(), or null before it. */
  public static synchronized AppEnvironment getInstance() {
    return instance;
  }
}
