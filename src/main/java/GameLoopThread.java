/**
 * Calls GameCanvas.tick in a loop and sleeps out the rest of each 50 ms period, so ticks start
 * about 20 times a second; a tick longer than 50 ms is followed at once.
 */
public final class GameLoopThread extends Thread {

	private GameCanvas canvas = null;
	
	public GameLoopThread (GameCanvas canvas) {
		this.canvas = canvas;
	}
	
	public final void run() {
		while (isAlive()) {
			long startTime = System.currentTimeMillis();
			
			canvas.tick();
			long timeSlept = 0L;
			
			// timpul scurs de la inceputul tick-ului pana acum
			long diff = System.currentTimeMillis() - startTime;
			if (diff < 50L) {
				timeSlept = 50 - diff;
			}
			
			try {
				sleep(timeSlept);
			} catch (Exception ex) {
			}
		}
	}
}
