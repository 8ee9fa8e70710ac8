/*
 * Checks that get() blocks until another thread puts, then returns items oldest first and leaves
 * the queue empty.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueueTest
{
	@Test
	public void getWaitsForPutAndReturnsOldestFirst() throws Exception
	{
		final Queue queue = new Queue();
		Thread producer = new Thread()
		{
			public void run()
			{
				try
				{
					// The delay makes get() likely wait first.
					Thread.sleep(200);
				}
				catch(InterruptedException e)
				{
				}
				queue.put("first");
				queue.put("second");
			}
		};
		producer.start();
		assertEquals("first", queue.get());
		assertEquals("second", queue.get());
		assertEquals(0, queue.size());
	}
}
