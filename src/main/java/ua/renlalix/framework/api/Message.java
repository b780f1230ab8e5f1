/*
 * Base for one request: a subclass supplies the URL, the request body through onSend and response
 * parsing through onReceive, and defaults to POST with a text/json type. Api calls encode and
 * goSync, and the performFinish methods route results back to the owning Api.
 */
package ua.renlalix.framework.api;

import ua.renlalix.framework.network.NetDevice;

public abstract class Message<S extends Session, R extends Response> {
    
	public static enum ErrorCode {
    	CODE_TIMEOUT,
    	CODE_WRONG_OUTPUT,
    	CODE_WRONG_ANSWER,
    	CODE_NETWORK_ACCESS,
    	CODE_PAGE_NOT_FOUND,
    	CODE_SERVER_ERROR
    }
        
    protected final S session;
    private final Api api;

    protected String getMimeType() {
    	return "text/json";
    }
    
    protected boolean isGet() {
    	return false;
    }
    
    public boolean isRaw() {
		return true;
	}

    public NetDevice.ReadCallback getReadCallback() {
    	return null;
    }

    public Message(Api api, S session) {
        this.api = api;
        this.session = session;
    }

    protected abstract String getUrl();

    protected abstract String onSend();
    
    protected abstract R onReceive(String code) throws Exception;

    String encode() {
        return onSend();
    }
    
    /**
     * Must be synchronized, since notify requires the monitor. It wakes a thread waiting in
     * syncWithMessage.
     */
    synchronized void goSync() {
    	notify();
    }
    
    protected void performFinishOk(R response) {
    	api.makeResponceOk(this, response);
    }
    
    protected void performFinishFailed(ErrorCode code) {
    	api.makeResponceFailed(this, code);
    }
    
    /**
     * Thrown as an Error so Api catches it apart from other exceptions and stores fail as the last
     * server fail code.
     */
    public static class ServerError extends Error {
        public final String fail;
        public ServerError(String fail) { 
        	this.fail = fail; 
        }
    }
}
