/*
 * A Runnable that disconnects the API client it reaches through the poster's service owner.
 */
package unnamed;

/**
 * Run on the main looper after the client's callback (its sign-out completed): disconnects the client.
 */
public final class ServiceRunnable implements Runnable {
    public final MainHandlerPoster poster;

    public ServiceRunnable(MainHandlerPoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        poster.service.client.disconnect();
    }
}
