/*
 * Runs request messages against a NetDevice, each on its own worker thread, and delivers results
 * to per-message listeners and to an event listener on the Looper of the constructing thread, or
 * on the main Looper when that thread has none. makeRequest builds a Message subclass by
 * reflection, registers its listener in mResponceTable and starts the worker through
 * onMessageAlive. The worker encodes, sends and parses, then reports through
 * Message.performFinishOk or performFinishFailed, which call makeResponceOk or makeResponceFailed.
 * The size of mResponceTable drives delayed start and finish events, mSyncMessages lets
 * syncWithMessage block until a worker ends, and mMsgNet holds messages that failed for lack of
 * network until wakeNetMsg resends them.
 */
package ua.renlalix.framework.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.net.Authenticator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import ua.renlalix.framework.api.Message.ErrorCode;
import ua.renlalix.framework.api.Message.ServerError;
import ua.renlalix.framework.network.NetDevice;

@SuppressWarnings("rawtypes")
public abstract class Api<A extends Api> {

	/**
	 * Written by a worker thread from ServerError.fail and read back through the getter.
	 */
	private String mLastServerFailCode;

	private static final int MSG_API_START_REQUEST = 1;
    private static final int MSG_API_FINISH_REQUEST = 2;
    private static final int MSG_API_CATCH_ERROR = 3;

    public interface Callbackable extends ApiEventListener {
    	public void logout(Authenticator auth);
    }
    
    /**
     * Start, finish and error events arrive through mHandler, except in wakeNetMsg, which calls
     * onApiError directly on the caller's thread.
     */
    public interface ApiEventListener<A extends Api> {
        public void onApiStartRequest();
        public void onApiFinishRequest();
        public void onApiError(A api, ErrorCode error);
    }

    protected final Session mSession;
    private final NetDevice mNetDevice;
    private final Handler mHandler;
    private final Object[] mInitParams;
    private final ApiEventListener mEventListener;


    protected Api(NetDevice netDevice,
    			  Session session,
    			  ApiEventListener<A> eventListener) {
    	mSession = session;
    	mNetDevice = netDevice;
        // createInitParams runs inside this constructor, before subclass field initializers, so
        // implementations cannot rely on subclass instance fields.
        mInitParams = createInitParams();
        mEventListener = eventListener;
        Looper looper = Looper.myLooper();
        if (looper == null)
            looper = Looper.getMainLooper();
        mHandler = new Handler(looper) {
	        @Override
	        public void handleMessage(android.os.Message msg) {
	            switch (msg.what) {
	                case MSG_API_START_REQUEST:
	                    mEventListener.onApiStartRequest();
	                    break;
	                case MSG_API_FINISH_REQUEST:
	                    mEventListener.onApiFinishRequest();
	                    break;
	                case MSG_API_CATCH_ERROR:
	                    // msg.obj is the ErrorCode passed in by makeResponceFailed.
	                    mEventListener.onApiError(Api.this, (ErrorCode) msg.obj);
	                    break;
	            }
	        }
        };
    }
    
    public String getLastServerFailCode() {
		return mLastServerFailCode;
	}

	protected void setLastServerFailCode(String lastServerFailCode) {
		mLastServerFailCode = lastServerFailCode;
	}
	
	public boolean hasNetProblem() {
		synchronized (mMsgNet) {
			return mIsNetCalled;
		}
	}
	
	/**
	 * mMsgNet stays locked until after the clear, so a resent message that fails again is queued
	 * only after the clear and is kept for the next wake. Resends use pop false, so they raise no
	 * start event.
	 */
	public void wakeNetMsg() {
		if (mNetDevice.isSwitchedOn()) {
			synchronized (mMsgNet) {
				if (mIsNetCalled) {
					for (Message msg : mMsgNet) 
						onMessageAlive(msg, false);
					mMsgNet.clear();
					mIsNetCalled = false;
				}
			}
		} else {
			mEventListener.onApiError(this, ErrorCode.CODE_NETWORK_ACCESS);
		}
	}
	
	/**
	 * Drops queued messages and every pending listener without resending. Later results for those
	 * messages find no listener, and onFinishRequest throws IllegalStateException, which is caught
	 * and printed.
	 */
	public void wakeNetMsgManual() {
		synchronized (mMsgNet) {
			mIsNetCalled = false;
			mMsgNet.clear();
			synchronized (mResponceTable) {
				mResponceTable.clear();
			}
		}
	}
	
	public void drain() {
		synchronized (mResponceTable) {
			mResponceTable.clear();
		}
	}
	
    public static class InvalidRequestException extends IllegalArgumentException {
        public InvalidRequestException(String message) {
            super(message);
        }
    }

    public static class InvalidParametersException extends IllegalArgumentException {
    	private final Object[] args;
        public InvalidParametersException(String message, Object[] args) {
            super(message);
            this.args = args;
        }
        public InvalidParametersException(String message, Exception ex, Object[] args) {
            super(message, ex);
            this.args = args;
        }
    }

    /**
     * Caches the chosen constructor for each message class, so the parameter matching runs only
     * once per class.
     */
    private final Map<Class, Constructor> mCache = new HashMap<Class, Constructor>();

    protected abstract Object[] createInitParams();
    
    /**
     * Maps each live message to its listener. Its size decides when start and finish events are
     * scheduled.
     */
    private final Map<Message, ResponseListener> mResponceTable = new HashMap<Message, ResponseListener>();
    
    /**
     * Throws if msg has no listener entry, for example after it has finished with pop or after
     * drain.
     */
    public void syncWithMessage(Message msg) {
    	synchronized (mResponceTable) {
    		if (!mResponceTable.containsKey(msg))
    			throw new RuntimeException("Message not found for sync");
		}
		// msg is in mSyncMessages from before its worker starts; the loop ends when the worker's
		// finally block has removed it, or when the caller is interrupted.
		synchronized (msg) {
			// The check runs while holding msg's monitor, and goSync needs that same monitor to
			// notify. A worker that ends right after the check therefore waits until this thread
			// is inside wait, and the wakeup cannot be missed.
			for (;;) {
				synchronized (mSyncMessages) {
					if (!mSyncMessages.contains(msg))
						break;
				}
				try {
					msg.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the caller can still see it after returning.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
    }
    
    protected Message makeRequestWide(final ResponseListener listener, 
    								  Class<? extends Message> msgClass, 
    								  boolean pop, 
    								  Object... params) throws InvalidRequestException, InvalidParametersException {

        try {
            boolean cached;
            synchronized (mCache) {
                cached = mCache.containsKey(msgClass);
            }
            Constructor constructor = null;
            if (cached) {
                synchronized (mCache) {
                    constructor = mCache.get(msgClass);
                }
            } else {
                Constructor[] constrs = msgClass.getConstructors();
                // the last constructor whose parameter types accept the arguments wins
                for (Constructor c : constrs) {
                    Class[] types = c.getParameterTypes();
                    // Matching example: with two init params and params ("a", 5), only
                    // four-parameter constructors are tried. A null argument fits any type, but
                    // Class.isInstance is false for primitive types, so an int parameter rejects
                    // the boxed Integer 5.
                    if (types.length == mInitParams.length + params.length) {
                        boolean accepted = true;
                        for (int i = 0; i < mInitParams.length; i++)
                            if (!(mInitParams[i] == null || types[i].isInstance(mInitParams[i]))) {
                                accepted = false;
                                break;
                            }
                        for (int i = 0; i < params.length; i++)
                            if (!(params[i] == null || types[mInitParams.length + i].isInstance(params[i]))) {
                                accepted = false;
                                break;
                            }
                        if (accepted) {
                            constructor = c;
                        }
                    }
                }
                // This exception and any reflection or constructor failure are caught below and
                // rethrown as InvalidParametersException named after the message class.
                if (constructor == null) {
                    throw new Exception("Message constructor not found");
                }
                synchronized (mCache) {
                    mCache.put(msgClass, constructor);
                }
            }
            // The argument array always has two leading slots, this and mSession, so a constructor
            // picked by the mInitParams match can be invoked only when createInitParams yields two
            // entries.
            Object[] init = new Object[2 + params.length];
            init[0] = this;
            init[1] = mSession;
            for (int i = 0; i < params.length; i++)
                init[i + 2] = params[i];
            final Message msg = (Message) constructor.newInstance(init);

    		// Registered before the worker starts, so the worker's size-equals-one check counts
    		// this message and onFinishRequest finds the listener.
    		synchronized (mResponceTable) {
    			mResponceTable.put(msg, listener);
			}
			onMessageAlive(msg, pop);
			return msg;

        } catch (Exception ex) {
        	if (mSession.debug)
        		ex.printStackTrace();
            throw new InvalidParametersException(msgClass.getSimpleName(), params);
        }
	}
	
    /**
     * Holds messages whose worker has not yet reached its finally block.
     */
    private final List<Message> mSyncMessages = new LinkedList<Message>();
    
	protected void onMessageAlive(final Message message, final boolean pop) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					if (!mNetDevice.isSwitchedOn()) 
						throw new Exception();

					String code = message.encode();
					if (mSession.debug)
						Log.i("Api: send to " + message.getUrl(), code);
					// When this message is the only one registered, pending start and finish
					// events are replaced by a start event after POPUP_TIME. A hide scheduled by
					// an earlier request is therefore cancelled, and the indicator stays up.
					if (pop) {
						synchronized (mResponceTable) {
		    				if (mResponceTable.size() == 1) {
		    					if (mHandler.hasMessages(MSG_API_START_REQUEST)) {
		        					mHandler.removeMessages(MSG_API_START_REQUEST);
		        				}
		        				if (mHandler.hasMessages(MSG_API_FINISH_REQUEST)) {
		        					mHandler.removeMessages(MSG_API_FINISH_REQUEST);
		        				}
		    					mHandler.sendEmptyMessageDelayed(MSG_API_START_REQUEST, POPUP_TIME);
		    				}
						}
	    			}
					String answer = mNetDevice.http(message.getUrl(),
							code, message.isGet(), message.getMimeType());
					if(mSession.debug) Log.i("Api: receive from " + message.getUrl(), answer);
					onReceiveByMessage(message, answer);
				} catch (ServerError ex) {
					if(mSession.debug)
						ex.printStackTrace();
					mLastServerFailCode = ex.fail;
					message.performFinishFailed(ErrorCode.CODE_SERVER_ERROR);
				} catch (TimeoutException e) {
					message.performFinishFailed(ErrorCode.CODE_TIMEOUT);
				} catch (FileNotFoundException e) {
					message.performFinishFailed(ErrorCode.CODE_PAGE_NOT_FOUND);
				} catch (Exception e) {
					if(mSession.debug)
						e.printStackTrace();
					onNetworkDisabled(message);
				} finally {
                	// release a thread waiting in syncWithMessage
                	synchronized (mSyncMessages) {
						mSyncMessages.remove(message);
					}
					message.goSync();
                }
			}
		};
		synchronized (mSyncMessages) {
			mSyncMessages.add(message);
		}
		thread.start();
	}

	protected void onReceiveByMessage(Message msg, String code) throws Exception {
		msg.performFinishOk(msg.onReceive(code));
	}

	private final List<Message> mMsgNet = new LinkedList<Message>();
	private boolean mIsNetCalled = false;
	/**
	 * Queues every failed message but reports only the first one since the last wake. If three
	 * requests fail offline, all three are queued and one error is reported.
	 */
	protected void onNetworkDisabled(final Message msg) {
		synchronized (mMsgNet) {
			mMsgNet.add(msg);
			if (!mIsNetCalled) {
				mIsNetCalled = true;
				msg.performFinishFailed(ErrorCode.CODE_NETWORK_ACCESS);
			}
		}
	}

	protected Message makeRequest(final ResponseListener responceListener, 
							      Class<? extends Message> msgClass, 
							      Object... params) throws InvalidRequestException, InvalidParametersException {
		return makeRequestWide(responceListener, msgClass, true, params);
	}

	/**
	 * Delays in milliseconds for the delayed start and finish events.
	 */
	private static final long POPUP_TIME = 100;
	private static final long HIDE_TIME = 600;

	/**
	 * With isPop false the entry stays, so the table cannot be empty and no finish event is
	 * scheduled for network failures.
	 */
	private ResponseListener onFinishRequest(final Message msg, final boolean isPop) throws IllegalStateException {
		synchronized (mResponceTable) {
			ResponseListener responseListener = mResponceTable.get(msg);
			if (responseListener == null)
				throw new IllegalStateException();
			if (isPop) mResponceTable.remove(msg);
			if (mResponceTable.isEmpty()) {
				if (mHandler.hasMessages(MSG_API_START_REQUEST)) {
    				mHandler.removeMessages(MSG_API_START_REQUEST);
    			}
    			if (mHandler.hasMessages(MSG_API_FINISH_REQUEST)) {
    				mHandler.removeMessages(MSG_API_FINISH_REQUEST);
    			}
				mHandler.sendEmptyMessageDelayed(MSG_API_FINISH_REQUEST, HIDE_TIME);
			}
			return responseListener;
		}
	}

	/**
	 * Posted to mHandler so the listener runs on the handler's Looper, and the entry is removed.
	 */
	void makeResponceOk(final Message msg, final Response response) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					onFinishRequest(msg, true).onResponseOk(response);
				} catch (IllegalStateException e) {
    				e.printStackTrace();
    			}
			}
		});
	}

	void makeResponceFailed(final Message msg, final ErrorCode code) {
		// Sent before the post below on the same Looper, so onApiError runs before the listener's
		// callback. Network failures keep their entry, so a resend from wakeNetMsg still finds the
		// listener.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_API_CATCH_ERROR, code));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (ErrorCode.CODE_NETWORK_ACCESS == code) {
						onFinishRequest(msg, false).onInternetAccessError();
					} else {
						onFinishRequest(msg, true).onResponseError();
					}
				} catch (IllegalStateException e) {
    				e.printStackTrace();
    			}
			}
		});
	}

}
