package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Background polling thread that sends requests to the game server.
 * <p>
 * Every 500ms, this thread sends the next queued request, or a ping when none
 * is queued. The server's responses are forwarded to the
 * {@link RaceGame#handleResponse} method.
 */
public final class PollThread extends Thread {
	private String url;
	private RaceGame game;
	private HttpTransporter transporter = new HttpTransporter();
	private Vector queue = new Vector();
	private boolean stopped = false;

	/**
	 * Creates a new poll thread targeting the given server URL.
	 */
	public PollThread(String url, RaceGame game) {
		this.url = url;
		this.game = game;
	}

	/**
	 * Queues a request to go out at the next wake, and wakes the loop at once.
	 */
	public final synchronized void enqueue(QueryString request) {
		queue.addElement(request);
		notify();
	}

	/**
	 * Main polling loop. Waits 500ms, then sends the next queued request, or a
	 * ping when the queue is empty.
	 */
	public final void run() {
		while (!stopped) {
			try {
				QueryString queryString;
				synchronized (this) {
					// Waiting releases this monitor, so a notify on this thread can wake the loop
					// before 500 ms pass.
					this.wait(500);

					// Requests go out oldest first, one per wake; an empty queue sends a ping.
					if (!queue.isEmpty()) {
						queryString = (QueryString) queue.firstElement();
						queue.removeElementAt(0);
					} else {
						queryString = new QueryString("Cmd=Ping");
					}
				}
				// Every request carries the user id, added outside the lock.
				queryString.put("User", game.userId);
				String message = queryString.toString();
				try {
					String reply = HttpTransporter.send(url, message);
					game.handleResponse(reply);
				} catch (IOException e) {
					BaseCanvas.logError(e);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}
}
