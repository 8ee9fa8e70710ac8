import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the Login form, then the monitoring canvas once CommThread is connected.
 */
public final class iViewer extends MIDlet
{
	//运行中的实例
	public static iViewer instance = null;
	//帧队列, CommThread 填入, MonitoringCanvas 取出
	public static Queue FrameQueue = null;

	public iViewer()
	{
		instance = this;
		FrameQueue = new Queue();
	}

	protected void startApp()
	{
		Display.getDisplay(this).setCurrent(new LoginForm());
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	//显示监控画面
	public void navigateToMonitoringMode(CommThread cm)
	{
		Display.getDisplay(this).setCurrent(new MonitoringCanvas(cm, FrameQueue));
	}

	// One shutdown may call this twice ('E' or Exit, then sendShutDown); a second notifyDestroyed
	// would end the host's launcher too.
	public static synchronized void quitApp()
	{
		if(instance != null)
		{
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		}
	}
}
