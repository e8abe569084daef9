package readtv.ghs.tv.event;

/**
 * Event hub. Nothing posts events, so registering keeps nothing.
 */
public class EventDispatcher {

    private static EventDispatcher instance;

    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public void register(Object subscriber) {

    }
}
