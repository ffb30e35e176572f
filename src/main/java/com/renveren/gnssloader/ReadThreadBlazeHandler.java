/*
 * Background reader that pulls bytes from a stream, assembles lines running from '$' to CR or LF,
 * and stops once a line starts with mStrForSearch, keeping that line in mStrResult. mNoDataPort
 * turns false on the first byte read, so callers can tell a silent port apart. The thread also
 * ends on stopThread, an interrupt, end of stream or a read error.
 */
package com.renveren.gnssloader;

import java.io.IOException;
import java.io.InputStream;

public class ReadThreadBlazeHandler extends Thread {
    InputStream mIn = null;
    byte[] mBuffer = new byte[256];
    String mStrForSearch = null;
	String mStrResult = null;
	boolean mNoDataPort = true;
	
	volatile boolean mStop = false;

	State state = State.FIRST;
	
	public ReadThreadBlazeHandler(InputStream in, String str) {
		mIn = in;
		mStrForSearch = str; 
	}
	
	//check port on data
	public boolean isNotDataPort() {
		return mNoDataPort;
	}
	
	String getStrResult() {
		return mStrResult;
	}
	
	void setStrForSearch(String newStrForSearch) {
		mStrForSearch = newStrForSearch; 
	}
	
	int getByte() throws InterruptedException {

		// Polls available() every 25 ms instead of blocking in read() so that stopThread and
		// interrupt are noticed; an IOException or a null stream falls through to read(), whose
		// failures also return -1.
		while (!mStop) {
			if (interrupted()) {
				throw new InterruptedException();
			}
			try {
				if (mIn.available() > 0) {
					break;
				}
			}  catch (IOException e) {
				break;
			} catch (NullPointerException e) {
				break;
			} 
			sleep(25);
		}

		int ret = -1;
		try {
			ret = mIn.read();
		} catch (IOException e) {	
			ret = -1; 
		} catch (NullPointerException e) {
			ret = -1;
		}
		return ret;
	}
	
	public enum State {
		FIRST, DOLLAR, END
	}

	public void stopThread() {
		mStop = true;
	}

	@Override
	public void run() { 
		final int maxBufferSize = mBuffer.length;
		try { 
			int numberSym = 0;
			while (!mStop) {
				int b = getByte();
				if (b < 0) {
					return;
				}
				mNoDataPort = false;
				
				switch (state) {
				    case FIRST:
				    	if(b == '$') {
							state = State.DOLLAR;
							numberSym = 0;
							mBuffer[numberSym++] = (byte)b;
							break;
				    	}
				    	// any other byte is handled as in DOLLAR state
				    case DOLLAR:
				    	if(b == '\r' || b == '\n') {
							state = State.END;
				    	} else {
				    		// A '$' in mid-line restarts the buffer, so only the text from the
				    		// last '$' is kept.
				    		if(b == '$') {
								numberSym = 0;
				    		}
							mBuffer[numberSym++] = (byte)b;
				    	}
				    	break;
				    default:
				    	break;
				}
				
				if(state == State.END) {
					final String str = new String(mBuffer, 0,  numberSym);
					if(str.startsWith(mStrForSearch)) {
						mStrResult = str;
						return;
					} else {
						state = State.FIRST;
						numberSym = 0;
					}

				}
				
				// A line that reaches 256 bytes without CR or LF is dropped and scanning starts
				// over.
				if(numberSym == maxBufferSize) {
					state = State.FIRST;
					numberSym = 0;
				}

 			}
		}  catch (InterruptedException e) {
		
		} 
	}
}
