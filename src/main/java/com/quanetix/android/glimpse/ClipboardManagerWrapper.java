package com.quanetix.android.glimpse;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ClipboardManagerWrapper {

	//- - - Member Variables
	private static ClipboardManagerWrapper instance = null;
	private Class<?> onPrimaryClipChangedListenerClass, clipDataClass, clipDataItemClass;
	private Object cbManager, onPrimaryClipChangedListener = null;
	private Method addPrimaryClipChangedListenerMethod, getPrimaryClipMethod, getItemAtMethod, getTextMethod;
	private Handler clipChangeHandler;
	private boolean available = false;
	
	//- - - Constructor

	private ClipboardManagerWrapper(Context context, Handler firstTimeClipChangeHandler) {
		try {			
			Class<?> cbManagerClass = Class.forName("android.content.ClipboardManager");			
			onPrimaryClipChangedListenerClass = Class.forName("android.content.ClipboardManager$OnPrimaryClipChangedListener");
			clipDataClass = Class.forName("android.content.ClipData");
			clipDataItemClass = Class.forName("android.content.ClipData$Item");
			
			cbManager = context.getSystemService(Context.CLIPBOARD_SERVICE);			
			addPrimaryClipChangedListenerMethod = cbManagerClass.getMethod("addPrimaryClipChangedListener", onPrimaryClipChangedListenerClass);
			getPrimaryClipMethod = cbManagerClass.getMethod("getPrimaryClip");
			getItemAtMethod = clipDataClass.getMethod("getItemAt", int.class);
			getTextMethod = clipDataItemClass.getMethod("getText");
			
			clipChangeHandler = firstTimeClipChangeHandler;
			if (clipChangeHandler != null) {
				addPrimaryClipChangedListener();
			}

			available = true;
			return;
		} catch (ClassNotFoundException e) {	
			//not a problem
		} catch (Exception e) {
			Log.i("ub", "e " + e.toString());
		}		
		cbManager = null;		
    }
	
	public static ClipboardManagerWrapper getWrapper(Context context, Handler firstTimeClipChangeHandler) {
		if(instance == null)
			instance = new ClipboardManagerWrapper(context, firstTimeClipChangeHandler); 
		return instance;
	}
	
	public void setClipChangeHandler(Handler clipChangeHandler) {
		this.clipChangeHandler = clipChangeHandler;
	}
	
    /**
     * Register a proxy listener that sends the clip text to the handler
     */    
    private void addPrimaryClipChangedListener() {
    	
		if(cbManager != null){	
	    			InvocationHandler ih = new InvocationHandler() {
	    				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
	    					
	    	        		if(clipChangeHandler != null){
	    	        			Message msg = new Message();
	    	        			try{
	    	        				Object cdObject = clipDataClass.cast(getPrimaryClipMethod.invoke(cbManager));
	    	        			    Object itemObject = clipDataItemClass.cast(getItemAtMethod.invoke(cdObject, 0));
	    	        			    String itemText = (String) getTextMethod.invoke(itemObject);    	        			    
	    	        			    msg.obj = itemText;
	    	        				
	    	    				}catch(ClassCastException cce){
	    	    					Log.e("ub", "cce: " + cce);
	    	    				}catch (InvocationTargetException ite) {
	    	    					Log.e("ub", "ite: " + ite);
	    	    				}
	    	        			
	    	        			clipChangeHandler.sendMessage(msg);
	    	        		}
	    					
	    					return null;
	    				}
	    			};
    			
					onPrimaryClipChangedListener = onPrimaryClipChangedListenerClass.cast(Proxy.newProxyInstance(
								ClassLoader.getSystemClassLoader(), new Class<?>[] { onPrimaryClipChangedListenerClass }, ih));
					try {
						addPrimaryClipChangedListenerMethod.invoke(cbManager, onPrimaryClipChangedListener);
					} catch (InvocationTargetException ite) {
						final Throwable cause = ite.getCause();
						if (cause instanceof RuntimeException) {
							throw (RuntimeException)cause;
						} else if (cause instanceof Error) {
							throw (Error)cause;
						} else {
							throw new RuntimeException(ite);
						}
					} catch (IllegalAccessException ie){
						System.err.println("unexpected " + ie);			    	          	    	          	
					}
    	  	} 
	}
  
    /**
     * Removing the listener is not implemented; this does nothing.
     */
    public void removePrimaryClipChangedListener() {
    	if(cbManager != null){
    		if(onPrimaryClipChangedListener != null){
    		}
    	}
    }

    public boolean isAvailable() {
    	return available;
    }
}
