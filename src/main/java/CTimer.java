/**
 * Thread that repeatedly calls the canvas draw routine, which returns the wanted frame interval in
 * milliseconds. It sleeps for whatever part of that interval the drawing did not use.
 */
public class CTimer extends Thread
{
	private CCanvas Canvas = null;

	public CTimer(CCanvas c)
	{
		Canvas = c;
	}

	public void run()
	{
		long timeStart = 0;
		long timeEnd = 0;
		int sleepTime = 0;
		int Interval = 0;
		while(isAlive())
		{
///tact---->
			timeStart = System.currentTimeMillis();
			Interval = Canvas.draw();
			timeEnd = System.currentTimeMillis()-timeStart;
///<-------

			if(timeEnd < Interval)
			sleepTime = (int)(Interval-timeEnd);
			else
			sleepTime = 0;

			try
			{
				sleep(sleepTime);
			}
			catch(Exception e)
			{ ;}
		}
	}
}
