/*
 * Canvas that shows frames taken from the shared queue. A JpgShow thread, started from jbInit,
 * takes each Picture, decodes it into an Image in a three-slot ring and calls repaint. paint draws
 * the current slot centred on the canvas, and Exit asks the CommThread to shut down. scaleImg
 * resizes an image by copying single columns, then single rows, through one-pixel clips.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MonitoringCanvas extends Canvas implements CommandListener
{
	//图象
	private Image[] CurFrame = new Image[3];
	//队列
	private Queue FrameQueue = null;
	
	//退出命令
	private Command Exit = new Command("Exit", Command.EXIT, 1);
	//线程
	private CommThread CommunicateThread = null;
	//高
	private int Height = 0;
	//宽
	private int Width = 0;
	
	//开始时间
	private long mStartTime = 0;
	private long mEndTime = 0;
	
	//当前图片
	private int ncurrent = 0;
	
	public static class JpgShow extends Thread
	{
		final MonitoringCanvas canvas;
		
		public JpgShow(MonitoringCanvas canvasParam)
		{
			canvas = canvasParam;
		}
		
		public void run()
		{
			for(;;)
			{
				//获取数据
				Picture current = (Picture) canvas.FrameQueue.get();
				// If the current slot holds an image, it is released and the index advances before
				// decoding, so each new frame after the first goes to the next slot; System.gc
				// requests reclaiming the old image.
				if(canvas.CurFrame[canvas.ncurrent] != null)
				{
					canvas.CurFrame[canvas.ncurrent] = null;
					canvas.ncurrent = (canvas.ncurrent + 1) % 3;

					System.gc();
				}
				
	    		try
	    		{
	    			// Decodes only the first len bytes of framepic; on bad data the slot stays
	    			// null and paint draws nothing.
	    			canvas.CurFrame[canvas.ncurrent] = Image.createImage(current.framepic, 0, current.len);
	    		}
	    		catch(IllegalArgumentException e)
	    		{
	    			e.printStackTrace();
	    		}
	    		//重绘
	    		canvas.repaint();
			}
		}	
	}

	public MonitoringCanvas(CommThread cm, Queue q) 
	{
		CommunicateThread = cm;
		FrameQueue = q;
		// Read once here; paint centres frames on these cached values.
		Height = getHeight();
		Width = getWidth();
		System.out.println(Width);
		System.out.println(Height);
		try 
		{
			jbInit();
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void jbInit() throws Exception 
	{
		setCommandListener(this);
		addCommand(Exit);
		CurFrame[0] = null;
		CurFrame[1] = null;
		CurFrame[2] = null;
		
		new JpgShow(this).start();
	}

	//事件处理
	public void commandAction(Command command, Displayable displayable) 
	{
		if (command.getCommandType() == Command.EXIT) 
		{
			// sendShutDown closes the connection and quits; removing Exit keeps it from being
			// pressed again.
			CommunicateThread.sendShutDown();
			removeCommand(Exit);
		}
	}

	 //绘制方法
	protected void paint(Graphics g) 
	{
		//空时不绘制
		if(CurFrame[ncurrent] != null)
        {        	
			//在画布的图片绘制
        	g.drawImage(CurFrame[ncurrent], Width/2, Height/2, Graphics.VCENTER | Graphics.HCENTER);
        }
	}

	//图像拉伸
	private Image scaleImg(Image src, int dstW, int dstH) 
	{
		 int srcW = src.getWidth();
		 int srcH = src.getHeight();
		 // The first pass stretches width only: column x of buf1 comes from source column
		 // x*srcW/dstW, so with srcW 100 and dstW 200, x 51 maps to 25.
		 Image buf1 = Image.createImage(dstW, srcH);
		 Graphics bg = buf1.getGraphics();
		 
		 int srcX=0;
		 for (int x=0; x < dstW ; x++) 
		 {
			srcX = (x * srcW) / dstW;
			bg.setClip(x,0,1,srcH);
			// The one-pixel clip keeps only the shifted source column, which lands at x.
			bg.drawImage(src,x-srcX,0,0);
		}
		
		Image buf2 = Image.createImage(dstW, dstH);
		bg = buf2.getGraphics();
		int srcY=0;
		// The second pass does the same for rows, reading from the width-scaled buf1.
		for (int y=0; y< dstH ; y++) 
		{
		    srcY = (y * srcH ) / dstH;
		    bg.setClip(0, y, dstW,1);
		    bg.drawImage(buf1, 0, y - srcY, 0);
		}
		return buf2;
	}
}
