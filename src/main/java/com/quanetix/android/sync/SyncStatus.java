/*
 * Keeps the latest sync progress and mirrors every change to one client Messenger, as a message
 * code with int arguments or a text bundle. Each setter stores the value before sending it, which
 * lets setClient replay the full state to a newly attached client. A failed send drops the client,
 * after which updates only change the stored fields until setClient is called again.
 */
package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SyncStatus {

  private Messenger client = null;
  private int numPhases = 1;
  private int curPhase = 0;
  private int curProg = 0;
  private int curProgMax = 1;  // don't allow divide by zero
  private String text = null;
  private boolean cancelRequested = false;
   
  public SyncStatus() {
  }
  
  public void setClient(Messenger m) {
    client = m;
    setNumPhases(numPhases);
    setCurPhase(curPhase);
    setText((text == null) ? "" : text);
    setProg(curProg, curProgMax);
  }
  
  public void removeClient() {
    removeClient(null);
  }
  
  /**
   * The result travels as its ordinal in arg1, or 0 when there is none; a pending cancel turns a
   * plain removal into set_request_cancel, which is also ordinal 0.
   */
  public void removeClient(SyncService.SyncResult sm) {
    if ((cancelRequested == true) && (sm == null)) {
      sm = SyncService.SyncResult.set_request_cancel;
    }
    sendMessageToClient(Message.obtain(null, SyncService.MSG_UNREGISTER_CLIENT, (sm == null) ? 0 : sm.ordinal(), 0));
  }
  
  public void setNumPhases(int numPhases) {
    this.numPhases = numPhases;
    sendMessageToClient(Message.obtain(null, SyncService.MSG_SET_NUM_PHASES, numPhases, 0));
  }
  
  /**
   * The client receives only the advance signal, not the new index, so it has to count phases
   * itself.
   */
  public void advancePhase() {
    ++curPhase;
    sendMessageToClient(Message.obtain(null, SyncService.MSG_ADVANCE_PHASE, 0, 0));
  }
  
  public void setCurPhase(int curPhase) {
    this.curPhase = curPhase;
    sendMessageToClient(Message.obtain(null, SyncService.MSG_SET_PHASE, curPhase, 0));
  }
  
  public void setText(String text) {
    this.text = text;
    Message msgToClient = Message.obtain(null, SyncService.MSG_SET_SYNC_TEXT, 0, 0);
    Bundle b = new Bundle();
    b.putString(SyncServiceConnection.BundleValues.SYNC_DISPLAY_TEXT.name(), text);
    msgToClient.setData(b);
    sendMessageToClient(msgToClient);
  }
  
  /**
   * x is progress out of n within the current phase, sent as arg1 and arg2; for example, 100 and
   * 100 at the end of a run.
   */
  public void setProg(int x, int n) {
    curProg = x;
    curProgMax = n;
    sendMessageToClient(Message.obtain(null, SyncService.MSG_SET_PROGRESS_IN_PHASE, x, n));
  }
  
  public void reportError(String error, boolean fatal) {
    
  }
  
  public void setCancelRequested() {
    cancelRequested = true;
  }
  
  public boolean getCancelRequested() {
    return cancelRequested;
  }
  
  /**
   * With no client, the NullPointerException is caught and the message is dropped; a
   * RemoteException, such as from a dead client process, also clears the client.
   */
  private void sendMessageToClient(Message msg) {
    try {
      client.send(msg);
    }
    catch (NullPointerException e) {
      client = null;
    } catch (RemoteException e) {
      client = null;
    }
  }
}
