/*
 * Runs a background thread that waits a set number of milliseconds and then either calls a click
 * listener with a null view or posts a Handler message, once or repeatedly. fsTimer starts its
 * TimerWorker thread in the constructor, and setInterval and stop change the running worker's
 * fields. The listener is called on the timer thread itself, while the Handler message is
 * delivered on the Handler's own thread with msgCode as what and the tag as obj.
 */
package com.elnelor.common;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class fsTimer {

	private TimerWorker worker;
	public String tag = "";
	public String label;
	
	public fsTimer(int mSecond, boolean repeat, Handler objHandler, int msgCode){
		worker = new TimerWorker(mSecond, repeat, objHandler, msgCode, "");
		new Thread(worker).start();
	}
	
	public fsTimer(int mSecond, boolean repeat, Handler objHandler, int msgCode, String tag){
		worker = new TimerWorker(mSecond, repeat, objHandler, msgCode, tag);
		new Thread(worker).start();
	}
	
	public fsTimer(int mSecond, boolean repeat, View.OnClickListener listener){
		worker = new TimerWorker(mSecond, repeat, listener);
		new Thread(worker).start();
	}
	
	/**
	 * The loop reads interval before each sleep, so a new value takes effect from the next wait,
	 * not the one already in progress.
	 */
	public void setInterval(int mSecond){
		worker.interval	= mSecond;
	}
	
	public void stop(){
		worker.cancel();
	}
	
	class TimerWorker implements Runnable{
		private int interval;
		private boolean repeat;
		private String tag;
		private int messageWhat;
		private Handler handler			= null;
		private View.OnClickListener clickListener	= null;
		private boolean stopped;
		
		public TimerWorker(int mSecond, boolean repeat, Handler objHandler, int messageWhat, String tag){
			this.interval	= mSecond;
			this.repeat		= repeat;
			this.handler	= objHandler;
			this.messageWhat= messageWhat;
			this.tag		= tag;
			stopped			= false;
		}
		
		public TimerWorker(int mSecond, boolean repeat, View.OnClickListener listener){
			this.interval	= mSecond;
			this.repeat		= repeat;
			this.clickListener	= listener;
			stopped			= false;
		}
		
		public void run(){
			try {
				while (true){
					if (stopped == true){
						return;
					}
					// stopped is checked both before and after the sleep, so a stop() that arrives
					// during the wait still prevents the callback from firing.
					sleep(interval);
					if (stopped == true){
						return;
					}
					if (clickListener != null){
						clickListener.onClick(null);
					}
					if (handler != null){
						Message m	= new Message();
						m.what	= messageWhat;
						m.obj	= tag;
						handler.sendMessage(m);
					}

					// A non-repeating timer leaves the loop after its first callback, so it fires
					// exactly once unless it is stopped first.
					if (repeat == false) {
						break;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void cancel(){
			stopped	= true;
		}
		
		private void sleep(int mSecond){
			try {
				Thread.sleep(mSecond);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

}
