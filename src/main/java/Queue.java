import java.util.Vector;

/**
 * First-in first-out queue shared by the reading and the showing thread.
 */
public final class Queue
{
	private Vector items = new Vector();

	public synchronized void put(Object item)
	{
		items.addElement(item);
		notifyAll();
	}

	//等待直到队列非空, 取出最早的一项
	public synchronized Object get()
	{
		while(items.isEmpty())
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
			}
		}
		Object item = items.elementAt(0);
		items.removeElementAt(0);
		return item;
	}

	public synchronized int size()
	{
		return items.size();
	}
}
