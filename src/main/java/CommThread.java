/*
 * Connects to port 6600 on the given server and receives frames in a loop, while a companion
 * sender thread polls the server for more. Each incoming byte is read as a header. 'D' starts a
 * length-prefixed frame, which is copied into one of three rotating Picture buffers and put on the
 * shared queue if its trailer byte is 'L'. 'E' closes the connection and quits. The sender writes
 * 'A' every 200 ms, but only when no frame is mid-read and the queue is empty; breadnow is the
 * flag between the two threads, and the run ends in sendShutDown.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class CommThread extends Thread 
{
	//网络连接
	private SocketConnection sc = null;
 	//输入流
 	private DataInputStream dis = null;
 	//输出流
 	private DataOutputStream dos = null;
 	//服务器地址
 	private String SrvAdd = null;
 	 //外部队列
 	private Queue FrameQueue;
 
 	/**
 	 * Set to 1 while readFramesToQueue is copying a frame and 0 otherwise; sendThread reads it to
 	 * hold off requests mid-frame.
 	 */
 	private int breadnow = 0;
 	/**
 	 * Index of the Picture slot the next frame fills, cycling 0, 1, 2.
 	 */
 	private int ncurrent = 0;
 	private Picture[] mPictureStore = new Picture[3];

	public CommThread(String SrvIP, Queue q) 
	{
		//线程优先级
		setPriority(Thread.MIN_PRIORITY);
        SrvAdd = new StringBuffer("socket://").append(SrvIP).append(":6600").toString();  
        FrameQueue = q;	
        mPictureStore[0] = new Picture(10240);
        mPictureStore[1] = new Picture(10240); 
        mPictureStore[2] = new Picture(10240);
    }
	
	//写数据线程
	private static class sendThread extends Thread  
	{
		final CommThread commThread;
		public sendThread(CommThread thread)
		{
			commThread = thread;
		}
		
		public void run() 
		{
			for(;;)
			{
				try 
				{	
					// Re-read on each pass; once 'E' or sendShutDown sets dos to null, the loop
					// breaks and this thread ends.
					DataOutputStream dos = commThread.dos;
					if(dos != null)
					{
						//未在读取且队列为空时请求下一帧
						if((commThread.breadnow != 1) && (commThread.FrameQueue.size() <= 0))
						{
							dos.writeByte('A');
							dos.flush();
						}
					}
					else
					{
						break ;
					}
				} catch(IOException E){}
				try 
				{
					sleep(200);
				}
				catch(Exception e){}
			}
		}
	}

	public void run() 
	{
		try 
		{         
			//连接服务器
            sc = (SocketConnection) Connector.open(SrvAdd);	
            if (sc == null)
			{
            	return;
			}
            //打开输入输出流
  			dis = sc.openDataInputStream();
  			dos = sc.openDataOutputStream();
  			//启动写数据线程
  			new sendThread(this).start();
  			//输出中转页面
  			iViewer.instance.navigateToMonitoringMode(this);
  			// Ends when 'E' sets dis to null or a read throws; either way control falls through to
  			// sendShutDown.
  			while(true)
  			{
  				//解析
  				if(dis == null)
  				{
  					break;
  				}

  				parseHeader(dis.readByte());
  			}					
		}
		catch(InterruptedIOException IntEx)
		{
			IntEx.printStackTrace();
		}
		catch(IOException IOEx)
		{
			IOEx.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		sendShutDown();
    }	
	
	//解析头
	private void parseHeader(byte header) throws IOException, InterruptedException
	{
		switch(header)
		{
			//读取帧
			case 'D':
				readFramesToQueue();
				break;

			case 'E':
				dis.close();
	    		dos.close();        	
	        	sc.close();
	        	dis = null;
	        	dos = null;
	        	iViewer.quitApp();
	        	break;
	        default:
	        	break;
		}
	}
	
	private void readFramesToQueue() throws IOException, InterruptedException
	{
		 try 
		 {
			int FrameLen = dis.readInt();
			// Accepts lengths 1 to 10239 only, so a length of 10240 is rejected and nothing is
			// queued.
			if(FrameLen <= 0 || FrameLen >= 10240)
			{
				return;
			}
			
			 //正在读取数据
       		breadnow = 1;
       		mPictureStore[ncurrent].len = FrameLen;
       		for(int pos = 0; pos < mPictureStore[ncurrent].len; ++pos)
       		{
       			mPictureStore[ncurrent].framepic[pos] = dis.readByte();
       		}

       		// Trailer byte: the frame is queued only if it is 'L', otherwise it is dropped, though
       		// the slot index still advances.
       		byte end = dis.readByte();
       		if(end == 'L')
       		{
       			FrameQueue.put(mPictureStore[ncurrent]);
       		}
       		
       		// A queued Picture's buffer is refilled when its slot comes round again three frames
       		// later.
       		ncurrent = (ncurrent + 1)%3;
       		breadnow = 0;
        } 
        catch(Exception e) 
        {
		    e.printStackTrace();
		    // Clears the flag so sendThread resumes requesting after a failed read.
		    breadnow = 0;
        }
	}
	
	// Also runs after 'E' or Exit has closed the streams, and when the connection never opened.
	synchronized void sendShutDown() 
	{
		try 
		{
			if(dis != null)
			{
				dis.close();
			}
			if(dos != null)
			{
				dos.close();
			}
			if(sc != null)
			{
				sc.close();
			}
			// Nulling dos also makes sendThread stop at its next pass.
			dis = null;
            dos = null;
            iViewer.quitApp();
        } 
		catch(IOException e) 
		{
		}
	}
}
